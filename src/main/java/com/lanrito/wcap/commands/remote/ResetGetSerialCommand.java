/*
 * Logs out any open console session and logs in again with the given credential. It returns the
 * serial number that the console prints before asking for an authorization code. The credential
 * string is sent twice, first answered by "Password:" and then by the authorization prompt.
 */
package com.lanrito.wcap.commands.remote;

import com.lanrito.wcap.commands.common.Command;
import com.lanrito.wcap.commands.common.CommandHelpers;
import com.lanrito.wcap.commands.common.LogoutCommand;
import com.lanrito.wcap.exceptions.PortNotOpenException;
import com.lanrito.wcap.exceptions.UnknownErrorException;
import com.lanrito.wcap.exceptions.WCAPException;

import gnu.io.SerialPort;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class ResetGetSerialCommand implements Command {

	private SerialPort port;
	private String authlogin; 

	public ResetGetSerialCommand(SerialPort port, String auth) {
		this.port = port; 
		this.authlogin = auth; 

	}

	@Override
	public String execute() throws WCAPException {
		if (port == null)
			throw new PortNotOpenException();
		String serialnumber = new String(); 
		// this is the response variable
		try {
			// end any open session before logging in again
			if (CommandHelpers.isLoggedIn(port)){
				// The credential "authcode" ends the old session with "exit", and any other one
				// uses "logout".
				if ("authcode".equals(authlogin))
					new LogoutCommand(port, "exit").execute(); 
				else 
					new LogoutCommand(port, "logout").execute();
			}
			// log in with the new authentication
			CommandHelpers.sendCommand(port, authlogin + "\r", "Password:", 300);
			serialnumber = CommandHelpers.sendCommand(port, authlogin + "\r","Enter Authorization Code>", 300);
			// get the serial number
			serialnumber = serialnumber.substring(serialnumber.indexOf(":")+2, serialnumber.indexOf("Enter"));
			serialnumber = serialnumber.replaceAll("[\r\n]", " ");
			serialnumber = serialnumber.trim();
		} catch (IOException e) {
			throw new UnknownErrorException(e.getLocalizedMessage());
		} catch (TimeoutException e) {
			throw new UnknownErrorException("Timeout");
		}
		return serialnumber;
	}

}
