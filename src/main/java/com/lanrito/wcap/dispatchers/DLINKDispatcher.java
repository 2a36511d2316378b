/*
 * Adds a transmit command and static helpers that send a D-LINK command and wait for its reply.
 * The helpers use the open serial port, or the IP socket when no serial port is open. sendCommand
 * appends a carriage return, writes the command and retries on timeout. readResponse polls the
 * input stream and accepts the first line whose register field echoes the command's.
 */
package com.lanrito.wcap.dispatchers;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeoutException;

public class DLINKDispatcher extends AbstractDispatcher {
	
	static final boolean NOISY = false;

	static final String CMD_TRANSMIT = "transmit";
	static final String CMD_POLL = "poll";
	
	static final String DLINK_TERMINATOR = "\r";
	
	public DLINKDispatcher(int port) {
		super(port);
	}

	

	@Override
	protected void loadHandlers() {
		super.loadHandlers();

		handlers.put(CMD_TRANSMIT, new DLinkTransmitDispatchHandler());
	}



	/**
	 * The register field is characters 7-8 of the command, or 7-10 when the character at index 7
	 * is '8', and a line matches when its same characters are equal ignoring case. Non-matching
	 * lines and lines shorter than 9 (or 11) characters are discarded. The command itself must be
	 * at least that long.
	 */
	static String readResponse(final AbstractDispatcher target, final int timeout, final String command) throws IOException, TimeoutException {
		String readSoFar = new String();
		StringBuilder responseBuffer = new StringBuilder();
		InputStream is = null;
		
		if (target.port != null) {
			is = target.port.getInputStream();
		} else if (target.ipport != null) {
			is = target.ipport.getInputStream();
		} else {
			throw new IOException();
		}
		
		boolean done = false;
		String response = new String();
		long startTime = System.currentTimeMillis();

		do {
			if (is.available() > 0) {
				int nextChar = is.read();
				// A line feed ends a response line; carriage returns are dropped
				if (nextChar != '\n' && nextChar != '\r') {
					responseBuffer.append((char) nextChar);
				} else {
					if (nextChar == '\n') {
						response = responseBuffer.toString();
						// insure that the command is echoed back
						String cmdRegister = new String();
						boolean invalidResponseSize = false;
						//deal with Extended Register commands
						if (command.substring(7,8).equals("8")) {
							cmdRegister = command.substring(7, 11);
							if (response.length() < 11) {
								invalidResponseSize = true;
							}
						} else {
							cmdRegister = command.substring(7, 9);
							if (response.length() < 9) {
								invalidResponseSize = true;
							}
						}
						if (invalidResponseSize || !response.substring(7, 7 + cmdRegister.length()).equalsIgnoreCase(cmdRegister)) {
							//clear out the response because it doesn't match the command
							responseBuffer = new StringBuilder();
						} else {
							done = true;
						}
					}
				}
			} else {
				// Dont hammer the system or use '100% cpu' if we dont get anything..
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
				// The timeout counts from the start of this call, not from the last byte, and is
				// checked only while no input is waiting.
				if (System.currentTimeMillis() - startTime > timeout) {
					if (responseBuffer.length() > 0) {
						throw new TimeoutException("Timeout while reading: response gathered so far was '" + responseBuffer.toString() + "'");
					} else {
						throw new TimeoutException("Timeout while reading: no data gathered");
					}
				}
			}
		} while (!done);
		return response;
	}
	
	/**
	 * Synchronized on the class, so commands from all dispatchers run one after another. retries
	 * counts extra attempts: with retries = 2 it makes up to 3 tries and rethrows the third
	 * timeout. IOException is never retried.
	 */
	static synchronized String sendCommand(AbstractDispatcher target, String cmd, int timeout, int retries) throws IOException, TimeoutException {
		String sendCmd = cmd.endsWith(DLINK_TERMINATOR) ? cmd : cmd + DLINK_TERMINATOR;
		String result = null;
		for (int i = 0; result == null && i <= retries ; i++) {
			try {
				if (target.port != null) {
					target.port.getOutputStream().write(sendCmd.getBytes());
					target.port.getOutputStream().flush();
				} else if (target.ipport != null) {
					target.ipport.getOutputStream().write(sendCmd.getBytes());
					target.ipport.getOutputStream().flush();
				} else {
					throw new IOException();
				}
				result = readResponse(target, timeout, sendCmd);
			} catch (TimeoutException te) {
				if (i == retries) {
					throw te;
				}
				System.out.println("Retry #" + (i + 1) + " on exception: " + te);
			}
		}
		return result;
	}	
}
