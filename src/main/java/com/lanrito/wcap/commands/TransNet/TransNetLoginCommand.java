package com.lanrito.wcap.commands.TransNet;

import com.lanrito.wcap.commands.common.Command;
import com.lanrito.wcap.commands.common.CommandHelpers;
import com.lanrito.wcap.exceptions.PortNotOpenException;
import com.lanrito.wcap.exceptions.WCAPException;

import gnu.io.SerialPort;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import net.sf.json.JSONObject;

/**
 * Command used to log in to the device with a password.
 */
public class TransNetLoginCommand implements Command {
	
	private SerialPort port;
	/**
	 * The password.
	 */
	private String password;
	
	/**
	 * Constructs a command which is used to log in to the device.
	 *
	 * @param port
	 *            the serial port for the device
	 * @param parameters
	 *            the parameter in the JSON GET call; password String
	 */
	public TransNetLoginCommand(SerialPort port, JSONObject parameters) {
		this.port = port;
		password = parameters.getString("password");

	}

	/**
	 * Only ISO control characters are rejected. A carriage return inside the password would end
	 * the pass line early, so it cannot reach the device.
	 */
	private static boolean hasControlChars(String value) {
		if (value == null) return false;
		for (int i = 0; i < value.length(); i++) {
			if (Character.isISOControl(value.charAt(i))) return true;
		}
		return false;
	}

	/**
	 * Execute the login function.
	 */
	@Override
	public Object execute() throws WCAPException {
		// The port is checked before anything else, so a null port fails even for the "none"
		// password.
		if (port == null) throw new PortNotOpenException();
		// A password of "none", with surrounding spaces ignored, fails the login without sending
		// anything.
		if (password.trim().equals("none")) return "notOK";
		if (hasControlChars(password)) return "notOK";
		
		try {
			// The three steps run in order. A timeout on any of them leaves the later ones unsent.
			CommandHelpers.sendCommand(port, "deco\r", ">", 500);
			CommandHelpers.sendCommand(port, "pass " + password+"\r", "PASSWORD OK\r\n>", 500);
			CommandHelpers.sendCommand(port, "eeco\r", ">", 500);
		} catch (IOException e) {
			return "notOK";
		} catch (TimeoutException e) {
			// Wake the device and turn echo back on after a failed login
			CommandHelpers.sendWakeUp(port, ">", 300);
			// Errors while restoring are ignored, because the result is "notOK" either way. The
			// IOException path above returns without this restore.
			try {
				CommandHelpers.sendCommand(port, "eeco\r", ">", 500);
			} catch (IOException | TimeoutException e1) {
			}
			return "notOK";
		}
		return "OK";
	}


}
