/*
 * Closes the held serial port when one was given; a null port is skipped, and execute always
 * returns null.
 */
package com.lanrito.wcap.commands.common;

import com.lanrito.wcap.exceptions.PortNotOpenException;

import gnu.io.SerialPort;

public class CloseSerialPortCommand implements Command {

	private SerialPort port;
	
	public CloseSerialPortCommand(SerialPort port) {
		this.port = port;
	}

	@Override
	public SerialPort execute() throws PortNotOpenException {
		if (this.port != null) {
			this.port.close();
		}
		return null;
	}

}
