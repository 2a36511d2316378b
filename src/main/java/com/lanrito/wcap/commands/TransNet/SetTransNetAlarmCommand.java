/*
 * Sets the radio's alarm sense and alarm mask from the optional JSON parameters "asense" and
 * "amask". Each value present is sent as its own command and the reply is searched for "ACCESS
 * DENIED". Sense always goes first, so a denial there stops the mask from being sent.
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

public class SetTransNetAlarmCommand implements Command {
	
	private SerialPort port;
	/**
	 * Null means the key was absent and its command is skipped.
	 */
	private String mask = null;
	private String sense = null;

	public SetTransNetAlarmCommand(SerialPort port, JSONObject parameters) {
		this.port = port;
		
		if (parameters.containsKey("amask")){
			mask = parameters.getString("amask");
		}
		if (parameters.containsKey("asense")){
			sense = parameters.getString("asense");
		}

	}

	@Override
	public Object execute() throws WCAPException {
		if (port == null) {
			throw new PortNotOpenException();
		}
		
		try {
			if (sense != null) {
				String check = CommandHelpers.sendCommand(port, "asense " + sense + "\r", ">", 3000);
				// On denial, a bare carriage return is sent and the > prompt awaited before
				// "notOK" is returned.
				if (check.contains("ACCESS DENIED"))	{
					CommandHelpers.sendCommand(port, "\r", ">", 3000);
					return "notOK";
				}
			}
			// With neither key present, nothing is sent at all and the result is "OK".
			if (mask == null) {
				return "OK";
			}
			String check = CommandHelpers.sendCommand(port, "amask " + mask + "\r", ">", 3000);
			if (check.contains("ACCESS DENIED"))	{
				CommandHelpers.sendCommand(port, "\r", ">", 3000);
				return "notOK";
			}
			return "OK";
		} catch (IOException e) {
			throw new UnknownErrorException("Timeout");
		} catch (TimeoutException e) {
			throw new UnknownErrorException("Timeout");
		}
	}
}
