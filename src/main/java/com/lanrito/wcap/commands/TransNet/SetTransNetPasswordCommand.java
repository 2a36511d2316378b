/*
 * Changes or clears the device password with the v4j9 command. A noPW value of NO, in any case,
 * sends v4j9 alone and returns at once, ignoring any password. Otherwise a given password is sent
 * as its argument, and with neither setting present nothing is sent and OK is returned.
 */
package com.lanrito.wcap.commands.TransNet;

import static com.lanrito.wcap.commands.TransNet.TransNetParser.argument;

import com.lanrito.wcap.commands.common.Command;
import com.lanrito.wcap.commands.common.CommandHelpers;
import com.lanrito.wcap.exceptions.PortNotOpenException;
import com.lanrito.wcap.exceptions.UnknownErrorException;
import com.lanrito.wcap.exceptions.WCAPException;

import gnu.io.SerialPort;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import net.sf.json.JSONObject;

public class SetTransNetPasswordCommand implements Command {

	private SerialPort port;
	private String noPW = null;
	private String password = null;
	
	public SetTransNetPasswordCommand(SerialPort port, JSONObject parameters) {
		this.port = port;
		if (parameters.containsKey("noPW")) {
			// noPW is read through argument, which throws IllegalArgumentException on \r or \n,
			// while password is checked later by hasControlChars.
			noPW = argument(parameters, "noPW");
		}
		if (parameters.containsKey("password")) {
			password = parameters.getString("password");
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
		// Only password is checked here, since noPW is only compared with NO and never sent
		// itself.
		if (hasControlChars(password)) return "notOK";
	    try {
			if (noPW != null && noPW.equalsIgnoreCase("NO")) {
				String check = CommandHelpers.sendCommand(port, "v4j9\r", ">", 3000);
				if (check.contains("ACCESS DENIED")) {
					CommandHelpers.sendCommand(port, "\r", ">", 3000);
					return "notOK";
				}
				return "OK";
			}
			if (password == null) return "OK";
			// Example: password "abc" sends "v4j9 abc\r", and a reply containing ACCESS DENIED
			// gives notOK.
			String check = CommandHelpers.sendCommand(port, "v4j9 " + password + "\r", ">", 3000);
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
