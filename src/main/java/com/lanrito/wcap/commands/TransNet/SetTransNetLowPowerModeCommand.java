/*
 * Sets the radio's low-power mode and its hold value from the optional JSON keys "lpm" and
 * "lpmhold", read through TransNetParser.argument. lpmhold is sent before lpm, and a reply with
 * "ACCESS DENIED" to either one returns "notOK" at once. With no keys present, nothing is sent.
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

public class SetTransNetLowPowerModeCommand implements Command {
	
	private SerialPort port;
	private String lpm = null;
	/**
	 * Null when the key is absent, which skips the matching command.
	 */
	private String lpmhold = null;

	public SetTransNetLowPowerModeCommand(SerialPort port, JSONObject parameters) {
		this.port = port;
		
		if (parameters.containsKey("lpm")){
			lpm = argument(parameters, "lpm");
		}
		if (parameters.containsKey("lpmhold")){
			lpmhold = argument(parameters, "lpmhold");
		}

	}

	@Override
	public Object execute() throws WCAPException {
		if (port == null) {
			throw new PortNotOpenException();
		}
		
		try {
			if (lpmhold != null) {
				String check = CommandHelpers.sendCommand(port, "lpmhold " + lpmhold + "\r", ">", 3000);
				// A denial on lpmhold means lpm is never sent; a bare carriage return is sent and
				// the > prompt awaited first.
				if (check.contains("ACCESS DENIED"))	{
					CommandHelpers.sendCommand(port, "\r", ">", 3000);
					return "notOK";
				}
			}
			// lpm goes out last: with {lpm, lpmhold}, "lpmhold" is sent, then "lpm".
			if (lpm == null) {
				return "OK";
			}
			String check = CommandHelpers.sendCommand(port, "lpm " + lpm + "\r", ">", 3000);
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
