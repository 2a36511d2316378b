/*
 * Applies the radio's receive timeout, port type and baud rate from the optional JSON keys
 * "rxtot", "port" and "baud". Values are read through TransNetParser.argument, and each one
 * present is sent as a command in the order rxtot, port, baud. The first reply that has "ACCESS
 * DENIED" ends the run with "notOK", and commands already sent are not undone.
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

public class SetTransNetComCommand implements Command {
	
	private SerialPort port;
	/**
	 * Each setting stays null when its key is absent, and its command is then skipped.
	 */
	private String baud = null;
	private String rxtot = null;
	/**
	 * Filled from the JSON key "port"; it is a value for the radio, not the serial port used to
	 * talk to it.
	 */
	private String portType = null;

	public SetTransNetComCommand(SerialPort port, JSONObject parameters) {
		this.port = port;
		
		if (parameters.containsKey("baud")){
			baud = argument(parameters, "baud");
		}
		if (parameters.containsKey("port")){
			portType = argument(parameters, "port");
		}
		if (parameters.containsKey("rxtot")){
			rxtot = argument(parameters, "rxtot");
		}

	}

	@Override
	public Object execute() throws WCAPException {
		if (port == null) {
			throw new PortNotOpenException();
		}
		
		try {
			if (rxtot != null) {
				String check = CommandHelpers.sendCommand(port, "rxtot " + rxtot + "\r", ">", 3000);
				// After a denial, a bare carriage return is sent and the > prompt awaited before
				// returning.
				if (check.contains("ACCESS DENIED"))	{
					CommandHelpers.sendCommand(port, "\r", ">", 3000);
					return "notOK";
				}
			}
			if (portType != null) {
				String check = CommandHelpers.sendCommand(port, "port " + portType + "\r", ">", 3000);
				if (check.contains("ACCESS DENIED"))	{
					CommandHelpers.sendCommand(port, "\r", ">", 3000);
					return "notOK";
				}
			}
			// Baud is sent last: with {baud, rxtot}, "rxtot" goes out first and then "baud", and
			// with no keys nothing is sent and the result is "OK".
			if (baud == null) {
				return "OK";
			}
			String check = CommandHelpers.sendCommand(port, "baud " + baud + "\r", ">", 3000);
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
