/*
 * Opens a TCP socket to the "address" and "port" JSON parameters and returns it connected.
 */
package com.lanrito.wcap.commands.common;

import com.lanrito.wcap.exceptions.UnknownErrorException;
import com.lanrito.wcap.exceptions.WCAPException;

import java.net.Socket;

import net.sf.json.JSONObject;

public class OpenIPPortCommand implements Command {
	
	private JSONObject parameters;
	
	public OpenIPPortCommand(JSONObject parameters) {
		this.parameters = parameters;
	}

	@Override
	public Socket execute() throws WCAPException {
		int port;
		String address;
		
		try {
			port = parameters.getInt("port");
			address = parameters.getString("address");		
		
			try {
				return new Socket(address, port);
			} catch(Exception e) {
				// The outer catch also receives this exception and wraps it again, using its
				// localized message, in a new UnknownErrorException.
				throw new UnknownErrorException("Unable to connect to Address");
			}
		} catch(Exception e) {
			throw new UnknownErrorException(e.getLocalizedMessage());
		}
	}

}
