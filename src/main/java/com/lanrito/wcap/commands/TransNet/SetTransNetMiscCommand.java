/*
 * Sends the optional ot and sleep settings to the device, in that order, each as one command line
 * ending in \r, and reports OK or notOK. Settings absent from the JSON stay null and are skipped;
 * with neither present, nothing is sent and OK is returned.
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

public class SetTransNetMiscCommand implements Command {

	private SerialPort port;
	private String sleep = null;
	private String ot = null;
	
	public SetTransNetMiscCommand(SerialPort port, JSONObject parameters) {
		this.port= port;
		// The containsKey guards make each setting optional; a missing key leaves the field null,
		// which execute treats as "do not send".
		if (parameters.containsKey("sleep")) {
			sleep = parameters.getString("sleep");
		}
		if (parameters.containsKey("ot")) {
			ot = parameters.getString("ot");
		}

	}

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
		if (hasControlChars(ot) || hasControlChars(sleep)) return "notOK";
		try {
			if (ot != null) {
				String check = CommandHelpers.sendCommand(port, "ot " + ot + "\r", ">", 3000);
				if (check.contains("ACCESS DENIED")) {
					CommandHelpers.sendCommand(port, "\r", ">", 3000);
					return "notOK";
				}
			}
			// This line is reached only after ot succeeded or was skipped, so a denial on ot means
			// sleep is never sent.
			if (sleep == null) return "OK";
			String check = CommandHelpers.sendCommand(port, "sleep " + sleep + "\r", ">", 3000);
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
