/*
 * Closes whichever of the serial port and socket were supplied, skipping nulls, and returns null.
 * A socket close failure is ignored so it does not stop the shutdown.
 */
package com.lanrito.wcap.commands.common;

import com.lanrito.wcap.exceptions.WCAPException;

import gnu.io.SerialPort;

import java.io.IOException;
import java.net.Socket;

public class ShutdownCommand implements Command {

	private SerialPort port;
	private Socket ipport;

	/**
	 * Serial-only form; the socket stays null and is skipped.
	 */
	public ShutdownCommand(SerialPort port) {
		this.port = port;
	}

	public ShutdownCommand(SerialPort port, Socket ipport) {
		this.port = port;
		this.ipport = ipport;
	}

	@Override
	public Object execute() throws WCAPException {
		if (this.port != null) {
			this.port.close();
		}

		if (this.ipport != null) {
			try {
				this.ipport.close();
			} catch (IOException e) {

				// ignore this
			}
		}
		return null;
	}

}
