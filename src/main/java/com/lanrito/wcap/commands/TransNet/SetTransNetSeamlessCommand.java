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

/**
 * Command used to set Seamless on the device (<buff> and <rxd>). Response: OK, or notOK when access is denied.
 */
public class SetTransNetSeamlessCommand implements Command {
	
	private SerialPort port;
	/**
	 * The rxd to set.
	 */
	private String rxd = null;
	/**
	 * The buffer to set.
	 */
	private String buff = null;
		
	/**
	 * Constructs a command which is used to set Seamless on the device.
	 *
	 * @param port
	 *            the serial port for the device
	 * @param parameters
	 *            the parameters given in the JSON GET request; rxd, buff
	 */
	public SetTransNetSeamlessCommand(SerialPort port, JSONObject parameters) {
		this.port = port;
		if (parameters.containsKey("rxd")) {
			// Both values are read as given, with getString.
			rxd = parameters.getString("rxd");
		}
		if (parameters.containsKey("buff")) {
			buff = parameters.getString("buff");
		}
	}

	/**
	 * A CR or other control character would end the device command line early. A null value counts
	 * as having none.
	 */
	private static boolean hasControlChars(String value) {
		if (value == null) return false;
		for (int i = 0; i < value.length(); i++) {
			if (Character.isISOControl(value.charAt(i))) return true;
		}
		return false;
	}

	/**
	 * Execute the buff; rxd.
	 *
	 * @throws UnknownErrorException
	 *             thrown when an error causes the command to fail
	 */
	@Override
	public Object execute() throws WCAPException {
		if (port==null) throw new PortNotOpenException();
		// Both values are checked before anything is sent, so a refused value leaves the device
		// untouched.
		if (hasControlChars(buff) || hasControlChars(rxd)) return "notOK";
		try {
			// buff goes before rxd, and if buff is denied, rxd is not sent.
			if (buff != null) {
				String check = CommandHelpers.sendCommand(port, "buff " + buff + "\r", ">", 3000);
				if (check.contains("ACCESS DENIED")) {
					// A bare CR waits for the prompt again before returning.
					CommandHelpers.sendCommand(port, "\r", ">", 3000);
					return "notOK";
				}
			}
			if (rxd == null) return "OK";
			String check = CommandHelpers.sendCommand(port, "rxd " + rxd + "\r", ">", 3000);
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
