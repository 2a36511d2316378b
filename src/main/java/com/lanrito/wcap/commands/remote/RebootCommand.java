/*
 * Asks a logged-in radio console on the serial port to reboot into the image named by the "image"
 * parameter, and returns "OK" or "notOK". A null port raises PortNotOpenException, and a console
 * that is not logged in raises NotLoggedInException. I/O failures and timeouts become
 * UnknownErrorException.
 */
package com.lanrito.wcap.commands.remote;

import com.lanrito.wcap.commands.common.Command;
import com.lanrito.wcap.commands.common.CommandHelpers;
import com.lanrito.wcap.exceptions.NotLoggedInException;
import com.lanrito.wcap.exceptions.PortNotOpenException;
import com.lanrito.wcap.exceptions.UnknownErrorException;
import com.lanrito.wcap.exceptions.WCAPException;

import gnu.io.SerialPort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import net.sf.json.JSONObject;

public class RebootCommand implements Command {
	private SerialPort port;
	private String image;
	public RebootCommand(SerialPort port, JSONObject parameters) throws WCAPException {
		this.port = port;
		// The image text is read once here and later appended unchanged after "radio reboot ".
		this.image = parameters.getString("image");
	}
	@Override
	public Object execute() throws WCAPException {
		if (port == null)
			throw new PortNotOpenException();
		try {
			if (!CommandHelpers.isLoggedIn(port))
				throw new NotLoggedInException();
		} catch (IOException e1) {
			throw new UnknownErrorException(e1.getLocalizedMessage());
		}
		try {
			ArrayList<String> responses = new ArrayList<String>();
			String check = "";
			// Either string ends the wait. Success depends only on "Reboot failed" being absent
			// from the returned text, so a "Login:" reply counts as OK.
			responses.add("Login:");
			responses.add("Reboot failed");
			check = CommandHelpers.sendCommand(port, "radio reboot " + image + "\r", responses, 30000);
			if (!check.contains("Reboot failed")){
				return "OK";
			}
			else{
				return "notOK";
			}
		} catch (IOException e) {
			throw new UnknownErrorException(e.getLocalizedMessage());
		} catch (TimeoutException e) {
			throw new UnknownErrorException("Timeout");
		}
	}
	
}
