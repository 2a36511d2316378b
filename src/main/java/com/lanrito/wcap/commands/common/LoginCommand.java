/*
 * Logs in over an open serial port using "user" and "password" from the JSON parameters. Because
 * the session state is unknown, it first probes with isLoggedIn and, if a session is active, runs
 * LogoutCommand with the supplied logout text. It then sends the user name, waits for "Password:",
 * sends the password and waits for a prompt. Timeouts become UnexpectedResponseException and I/O
 * errors UnknownErrorException.
 */
package com.lanrito.wcap.commands.common;

import com.lanrito.wcap.exceptions.InvalidParamsException;
import com.lanrito.wcap.exceptions.PortNotOpenException;
import com.lanrito.wcap.exceptions.UnexpectedResponseException;
import com.lanrito.wcap.exceptions.UnknownErrorException;
import com.lanrito.wcap.exceptions.WCAPException;

import gnu.io.SerialPort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;

import net.sf.json.JSONObject;

public class LoginCommand implements Command {

	private SerialPort port;
	private JSONObject parameters;
	private String logoutCMD;

	public LoginCommand (SerialPort port, JSONObject parameters, String logout){
		this.port = port;
		this.logoutCMD = logout;
		this.parameters = parameters;
	}

	@Override
	public Object execute() throws WCAPException {
		if(port == null) {
			throw new PortNotOpenException();
		}

		String user = parameters.getString("user");
		String password = parameters.getString("password");

		if(user == null || password == null) {
			throw new InvalidParamsException("No username or password");
		}

		// First see if we are already logged in (we never know what we have on first connect)
		try {
			if (CommandHelpers.isLoggedIn(port)) {
				// A WCAPException thrown by the logout propagates unchanged.
				new LogoutCommand(port, logoutCMD).execute();
			}
		} catch (IOException e){
			throw new UnknownErrorException(e.getLocalizedMessage());
		}

		// Now we can login
		try {
			// Either ">" or a lone ESC byte in the reply counts as a successful login.
			List<String> expectations = new ArrayList<>();
			expectations.add(">");
			expectations.add(new String(new byte[]{27}));

			expectations = Collections.unmodifiableList(expectations);

			// The user name gets 2 s to draw "Password:"; the password gets 7 s for a prompt.
			CommandHelpers.sendCommand(port, user + CommandHelpers.CR, "Password:", 2000);
			CommandHelpers.sendCommand(port, password + CommandHelpers.CR, expectations, 7000);
			
		} catch(TimeoutException e) {
			throw new UnexpectedResponseException("Failed to login");
		} catch(IOException e) {
			throw new UnknownErrorException(e.getLocalizedMessage());
		}

		return "OK";
	}


}
