/*
 * Sends the optional pwr and mode settings to the device, pwr first, each as a command line
 * followed by a wait for the > prompt. A control character in either value rejects both before
 * anything is sent. An ACCESS DENIED reply stops the sequence with notOK after a bare carriage
 * return is resent.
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

public class SetTransNetRadioStatsCommand implements Command {

	private SerialPort port;
	private String mode = null;
	private String pwr = null;
		
	public SetTransNetRadioStatsCommand(SerialPort port, JSONObject parameters) {
		this.port = port;
		// A key that is not present leaves its field null, and execute skips null settings.
		if (parameters.containsKey("mode")) {
			mode = parameters.getString("mode");
		}
		if (parameters.containsKey("pwr")) {
			pwr = parameters.getString("pwr");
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
		if (hasControlChars(pwr) || hasControlChars(mode)) return "notOK";
		try {
			if (pwr != null) {
				String check = CommandHelpers.sendCommand(port, "pwr " + pwr + "\r", ">", 3000);
				// If pwr is denied, mode is never sent.
				if (check.contains("ACCESS DENIED")) {
					CommandHelpers.sendCommand(port, "\r", ">", 3000);
					return "notOK";
				}
			}
			// With mode absent, the result is OK once pwr was sent or skipped, and with neither
			// present no command is written.
			if (mode == null) return "OK";
			String check = CommandHelpers.sendCommand(port, "mode " + mode + "\r", ">", 3000);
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
