/*
 * When isLoggedIn reports an active session, sends the stored logout command plus CR and waits 500
 * ms for a login prompt; otherwise nothing is sent. Both paths return "OK", and I/O errors and the
 * timeout become UnknownErrorException.
 */
package com.lanrito.wcap.commands.common;

import com.lanrito.wcap.exceptions.PortNotOpenException;
import com.lanrito.wcap.exceptions.UnknownErrorException;
import com.lanrito.wcap.exceptions.WCAPException;

import gnu.io.SerialPort;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class LogoutCommand implements Command {

	private SerialPort port;
	private String specificCommand;

	public LogoutCommand(SerialPort port, String command) {
		this.port = port;
		this.specificCommand = command;
	}

	@Override
	public Object execute() throws WCAPException {
		if (port == null){
			throw new PortNotOpenException();
		}

		try {
			if (CommandHelpers.isLoggedIn(port)) {
				CommandHelpers.sendCommand(port, specificCommand + CommandHelpers.CR, "ogin:", 500);
			}
		} catch (IOException e){
			throw new UnknownErrorException(e.getLocalizedMessage());
		} catch (TimeoutException e){
			throw new UnknownErrorException("timeout waiting for login prompt");
		}

		return "OK";
	}

}
