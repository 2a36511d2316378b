/*
 * Sets two device strings, name and message, over the serial port by sending an "own" command line
 * and then an "owm" command line, checking each reply for ACCESS DENIED. Both values are read in
 * the constructor, checked for control characters, and always sent in that fixed order.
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

import net.sf.json.JSONObject;

public class SetTransNetMessagesCommand implements Command {

	private SerialPort port;
	private String message;
	private String name;
	
	
	public SetTransNetMessagesCommand(SerialPort port, JSONObject parameters) {
		this.port = port;
		message = parameters.getString("owm");
		name  = parameters.getString("own");
	}

	/**
	 * Rejects any ISO control character, which includes \r and \n, since a carriage return inside
	 * a value would end the device command line early. A null value counts as having none.
	 */
	private static boolean hasControlChars(String value) {
		if (value == null) return false;
		for (int i = 0; i < value.length(); i++) {
			if (Character.isISOControl(value.charAt(i))) return true;
		}
		return false;
	}

	@Override
	public Object execute() throws WCAPException {
		if (port==null) throw new PortNotOpenException();
		if (hasControlChars(name) || hasControlChars(message)) return "notOK";
		try {
			String check = CommandHelpers.sendCommand(port, "own " + name + "\r", ">", 3000);
			// On denial a bare carriage return is sent and the > prompt awaited again, then notOK
			// is returned without sending the message.
			if (check.contains("ACCESS DENIED")) {
				CommandHelpers.sendCommand(port, "\r", ">", 3000);
				return "notOK";
			}
			check = CommandHelpers.sendCommand(port, "owm " + message + "\r", ">", 3000);
			if (check.contains("ACCESS DENIED")) {
				CommandHelpers.sendCommand(port, "\r", ">", 3000);
				return "notOK";
			}
		} catch (IOException e) {
			throw new UnknownErrorException("Timeout");
		} catch (TimeoutException e) {
			throw new UnknownErrorException("Timeout");
		}
		return "OK";
	}

}
