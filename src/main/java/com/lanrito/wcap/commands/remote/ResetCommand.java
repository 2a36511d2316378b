/*
 * Sends the "authKey" parameter to the serial console. If the key is accepted, it confirms a
 * reset, waits for the radio to return to its login prompt and returns "OK". Unlike the other
 * commands, it needs only an open port, not a logged-in session.
 */
package com.lanrito.wcap.commands.remote;

import com.lanrito.wcap.commands.common.Command;
import com.lanrito.wcap.commands.common.CommandHelpers;
import com.lanrito.wcap.exceptions.InvalidParamsException;
import com.lanrito.wcap.exceptions.PortNotOpenException;
import com.lanrito.wcap.exceptions.UnknownErrorException;
import com.lanrito.wcap.exceptions.WCAPException;

import gnu.io.SerialPort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import net.sf.json.JSONObject;

public class ResetCommand implements Command {

	private SerialPort port;
	private JSONObject params;

	public ResetCommand(SerialPort port, JSONObject parameters) {
		this.port = port;
		this.params = parameters;

	}

	@Override
	public String execute() throws WCAPException {
		if (port == null)
			throw new PortNotOpenException();
		String authKey = params.getString("authKey");
		try {
			ArrayList<String> responses = new ArrayList<String>();
			responses.add("<");
			responses.add("Login:");
			String check = "";
			check = CommandHelpers.sendCommand(port,
					authKey + "\r", responses, 10000);
			// Seeing "Login:" instead of a "<" prompt means the key was rejected, which is
			// reported as InvalidParamsException with an empty message.
			if (check.contains("Login:"))
				throw new InvalidParamsException("");
			else {
				// The "Y" answer waits for "Booting". A carriage return then waits, with the
				// longest timeout here, for the login prompt.
				CommandHelpers.sendCommand(port, "Y\r", "Booting", 5000);
				CommandHelpers.sendCommand(port, "\r", "Login:", 20000);
			}
		} catch (IOException e) {
			throw new UnknownErrorException(e.getLocalizedMessage());
		} catch (TimeoutException e) {
			throw new UnknownErrorException("Timeout");
		}
		return "OK";
	}
}
