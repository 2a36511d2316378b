/*
 * Logs out by sending "pass none" to the device, returning OK once the > prompt comes back, or
 * notOK on an I/O error or timeout.
 */
package com.lanrito.wcap.commands.TransNet;

import com.lanrito.wcap.commands.common.Command;
import com.lanrito.wcap.commands.common.CommandHelpers;
import com.lanrito.wcap.exceptions.PortNotOpenException;
import com.lanrito.wcap.exceptions.WCAPException;

import gnu.io.SerialPort;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class TransNetLogoutCommand implements Command {
	
	private SerialPort port;
		
	public TransNetLogoutCommand(SerialPort port) {
		this.port = port;

	}

	@Override
	public Object execute() throws WCAPException {
		//This function performs the logout of device
		if (port == null) throw new PortNotOpenException();		
		try {
			// This uses a limit of 500 rather than the 3000 of the setting commands, and the reply
			// text is not inspected.
			CommandHelpers.sendCommand(port, "pass none\r", ">", 500);
			return "OK";
		} catch (IOException e) {
			return "notOK";
		} catch (TimeoutException e) {
			return "notOK";
		}
	}


}
