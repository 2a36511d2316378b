/*
 * Sets the radio's device mode and CTS options from the optional JSON keys "device", "cts" and
 * "ctshold", read through TransNetParser.argument. Each value present is sent as its own command
 * in the order cts, ctshold, device, regardless of the order the constructor reads them. The first
 * reply with "ACCESS DENIED" makes execute return "notOK" without sending the rest.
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

public class SetTransNetDeviceCommand implements Command {
	
	private SerialPort port;
	private String device = null;
	private String cts = null;
	/**
	 * Null for any key not present; execute skips the matching command.
	 */
	private String ctshold = null;

	public SetTransNetDeviceCommand(SerialPort port, JSONObject parameters) {
		this.port = port;
		
		if (parameters.containsKey("device")){
			device = argument(parameters, "device");
		}
		if (parameters.containsKey("ctshold")){
			ctshold = argument(parameters, "ctshold");
		}
		if (parameters.containsKey("cts")){
			cts = argument(parameters, "cts");
		}

	}

	@Override
	public Object execute() throws WCAPException {
		if (port == null) {
			throw new PortNotOpenException();
		}
		
		try {
			if (cts != null) {
				String check = CommandHelpers.sendCommand(port, "cts " + cts + "\r", ">", 3000);
				// After a denial, a bare carriage return is sent and the > prompt awaited before
				// "notOK" is returned.
				if (check.contains("ACCESS DENIED"))	{
					CommandHelpers.sendCommand(port, "\r", ">", 3000);
					return "notOK";
				}
			}
			if (ctshold != null) {
				String check = CommandHelpers.sendCommand(port, "ctshold " + ctshold + "\r", ">", 3000);
				if (check.contains("ACCESS DENIED"))	{
					CommandHelpers.sendCommand(port, "\r", ">", 3000);
					return "notOK";
				}
			}
			// Device is sent last: with {device, cts}, "cts" goes out, then "device"; with no
			// keys, nothing is sent and "OK" is returned.
			if (device == null) {
				return "OK";
			}
			String check = CommandHelpers.sendCommand(port, "device " + device + "\r", ">", 3000);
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
