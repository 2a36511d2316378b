/*
 * Sets master link options on the radio from the optional JSON keys "retry", "repeat", "fec" and
 * "hoptime", read through TransNetParser.argument. Each value present is sent as its own command
 * in the order retry, repeat, fec, hoptime, whatever order the constructor reads them in. A reply
 * with "ACCESS DENIED" makes execute send a bare carriage return, wait for the > prompt and return
 * "notOK" without sending the later settings. Settings already accepted before a denial are not
 * reverted.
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

public class SetTransNetMasterConfigCommand implements Command {
	
	private SerialPort port;
	/**
	 * Each stays null when its key is missing; execute then skips that command.
	 */
	private String repeat = null;
	private String retry = null;
	private String hoptime = null;
	private String fec = null;

	public SetTransNetMasterConfigCommand(SerialPort port, JSONObject parameters) {
		this.port = port;
		
		if (parameters.containsKey("repeat")){
			repeat = argument(parameters, "repeat");
		}
		if (parameters.containsKey("retry")){
			retry = argument(parameters, "retry");
		}
		if (parameters.containsKey("hoptime")){
			hoptime = argument(parameters, "hoptime");
		}
		if (parameters.containsKey("fec")){
			fec = argument(parameters, "fec");
		}

	}

	@Override
	public Object execute() throws WCAPException {
		if (port == null) {
			throw new PortNotOpenException();
		}
		
		try {
			if (retry != null) {
				String check = CommandHelpers.sendCommand(port, "retry " + retry + "\r", ">", 3000);
				// The reply is scanned for "ACCESS DENIED" only; any other text counts as
				// accepted.
				if (check.contains("ACCESS DENIED"))	{
					CommandHelpers.sendCommand(port, "\r", ">", 3000);
					return "notOK";
				}
			}
			if (repeat != null) {
				String check = CommandHelpers.sendCommand(port, "repeat " + repeat + "\r", ">", 3000);
				if (check.contains("ACCESS DENIED"))	{
					CommandHelpers.sendCommand(port, "\r", ">", 3000);
					return "notOK";
				}
			}
			if (fec != null) {
				String check = CommandHelpers.sendCommand(port, "fec " + fec + "\r", ">", 3000);
				if (check.contains("ACCESS DENIED"))	{
					CommandHelpers.sendCommand(port, "\r", ">", 3000);
					return "notOK";
				}
			}
			// hoptime is sent last: with {hoptime, retry}, "retry" goes out, then "hoptime"; with
			// no keys, nothing is sent and "OK" is returned.
			if (hoptime == null) {
				return "OK";
			}
			String check = CommandHelpers.sendCommand(port, "hoptime " + hoptime + "\r", ">", 3000);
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
