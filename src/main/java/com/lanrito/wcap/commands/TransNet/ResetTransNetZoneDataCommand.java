/*
 * Clears the radio's zone data by sending "zone clear" and waiting up to 500 ms for the > prompt;
 * once the prompt arrives it returns "OK".
 */
package com.lanrito.wcap.commands.TransNet;

import com.lanrito.wcap.commands.common.Command;
import com.lanrito.wcap.commands.common.CommandHelpers;
import com.lanrito.wcap.exceptions.PortNotOpenException;
import com.lanrito.wcap.exceptions.UnknownErrorException;
import com.lanrito.wcap.exceptions.WCAPException;

import gnu.io.SerialPort;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class ResetTransNetZoneDataCommand implements Command {

	private SerialPort port;

	public ResetTransNetZoneDataCommand(SerialPort port) {
		this.port = port;
	}

	@Override
	public Object execute() throws WCAPException {
		if (port == null) {
			throw new PortNotOpenException();
		}
		
		try {
			// The reply text is not inspected, and both an I/O error and a timeout are reported as
			// UnknownErrorException with the message "Timeout".
			CommandHelpers.sendCommand (port, "zone clear\r", ">", 500);
			return "OK";
		} catch (IOException e) {
			throw new UnknownErrorException("Timeout");
		} catch (TimeoutException e) {
			throw new UnknownErrorException("Timeout");
		}
		
	}
}
