/*
 * Logs in to a device's command line over a serial port, trying one baud rate after another. The
 * constructor reads the credentials and prompt patterns from the JSON parameters and orders the
 * rates with the port's current rate first. execute sets each rate, sends '+' three times with 100
 * ms gaps, then runs the LOGIN exchange. Once the reply contains "PASSWORD OK" it returns "<baud>
 * <last reply line>".
 */
package com.lanrito.wcap.commands.emgr;

import com.lanrito.wcap.commands.common.Command;
import com.lanrito.wcap.commands.common.CommandHelpers;
import com.lanrito.wcap.exceptions.LoginFailureException;
import com.lanrito.wcap.exceptions.PortNotOpenException;
import com.lanrito.wcap.exceptions.UnknownErrorException;
import com.lanrito.wcap.exceptions.WCAPException;

import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Logs in to an EntraNET device, trying the port's current baud rate first
 * and then the other common rates.
 *
 */
public class InitEntraNETCommand implements Command {
	private SerialPort port;
	private final static int[] BAUDS = {19200, 115200, 9600, 57600, 38400, 4800, 2400, 1200, 300, 110};
	private String username;
	private String password;
	private List<String> expectations;
	private List<Integer> baudRate;
	
	public InitEntraNETCommand(SerialPort port, JSONObject parameters) {
		this.port = port;
		this.username = parameters.getString("username");
		this.password = parameters.getString("password");
		
		JSONArray prompt = parameters.getJSONArray("prompt");
		this.expectations = new ArrayList<String>();
		for (int i=0; i < prompt.size(); i++) {
			expectations.add(prompt.getString(i));
		}
		
		int currBaud = port.getBaudRate();
		baudRate = new ArrayList<Integer>();
		// The current rate goes first and is skipped in the loop, so it is not tried twice; at
		// 9600 the order is 9600, 19200, 115200, 57600, 38400, 4800 and on down to 110.
		baudRate.add(currBaud);
		for (int i=0; i < BAUDS.length; i++) {
			if (currBaud != BAUDS[i]) {
				baudRate.add(BAUDS[i]);
			}
		}
	}

	@Override
	public Object execute() throws WCAPException {
		if (port == null) {
			throw new PortNotOpenException();
    	}
		
		/* Try to enter to the CLI with different baud rate */
		try {
			// Data bits, stop bits and parity are read once and reused, so only the baud rate
			// changes between attempts.
			int databits = port.getDataBits();
			
			int stopbits = port.getStopBits();
			int parity = port.getParity();
			for (int i=0; i < baudRate.size(); i++ ) {
				try {
					port.setSerialPortParams(baudRate.get(i), databits, stopbits, parity );
				} catch (UnsupportedCommOperationException e1) {
					// Ends the whole search instead of moving on to the next rate.
					throw new UnknownErrorException("Unable to change baud rate");
				}
				
				/* Attempts to enter CLI */
				try {					
					OutputStream os = port.getOutputStream();
					os.write('+');
					Thread.sleep(100);
					os.write('+');
					Thread.sleep(100);
					os.write('+');
					CommandHelpers.sendCommand(port, "\r", expectations, 500);
					CommandHelpers.sendCommand(port, "LOGIN\r", "Username: ", 500);
					CommandHelpers.sendCommand(port, username + "\r", "Password: ", 500);
					String resp = CommandHelpers.sendCommand(port, password + "\r", expectations, 500);
					if (resp.contains("PASSWORD OK")) {
						// At 19200, a reply ending "\r\nX>" gives "19200 X>".
						return String.valueOf(port.getBaudRate()) + " " + resp.substring(resp.lastIndexOf("\r\n")).trim();
					} else {
						// The catch below does not handle LoginFailureException, so a rejected
						// password stops the search; only a timeout or an interrupt moves on to
						// the next rate.
						throw new LoginFailureException();
					}
				} catch(TimeoutException | InterruptedException e) {}
			}
		} catch (IOException ioe) { 
			throw new UnknownErrorException("Unable to communicate to device");
		}

		throw new UnknownErrorException("Unable to find a suitable baud rate");
	}

}
