/*
 * Sets diagnostic options on the radio from up to five optional JSON keys, read through
 * TransNetParser.argument. The commands go out in a fixed order: dlink with dlinkOn, rtu with
 * rtuOn, dlink with dlink, rtu with rtu, then dtype. Each one is printed to the console, sent, and
 * its reply checked for "ACCESS DENIED", which ends the run with "notOK". Because two keys feed
 * each of the dlink and rtu commands, giving both dlinkOn and dlink sends "dlink" twice, the value
 * from dlink last.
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

public class SetTransNetDiagnosticsCommand implements Command {
	
	private SerialPort port;
	private String rtu = null;
	private String dlink = null;
	private String rtuOn = null;
	/**
	 * Sent with the same "dlink" command word as dlink, but earlier in execute.
	 */
	private String dlinkOn = null;
	private String dtype = null;

	public SetTransNetDiagnosticsCommand(SerialPort port, JSONObject parameters) {
		this.port = port;
		
		if (parameters.containsKey("rtu")){
			rtu = argument(parameters, "rtu");
		}
		if (parameters.containsKey("rtuOn")){
			rtuOn = argument(parameters, "rtuOn");
		}
		if (parameters.containsKey("dlinkOn")){
			dlinkOn = argument(parameters, "dlinkOn");
		}
		if (parameters.containsKey("dlink")){
			dlink = argument(parameters, "dlink");
		}
		if (parameters.containsKey("dtype")){
			dtype = argument(parameters, "dtype");
		}

	}

	@Override
	public Object execute() throws WCAPException {
		if (port == null) {
			throw new PortNotOpenException();
		}
		
		try {
			
			if (dlinkOn != null) {
				// Console trace only; it shows "+r" where the sent command ends in a carriage
				// return.
				System.out.println("SENDING--dlink +" + dlinkOn + "+r");
				String check = CommandHelpers.sendCommand(port, "dlink " + dlinkOn + "\r", ">", 3000);
				// After a denial, a bare carriage return is sent and the > prompt awaited before
				// returning.
				if (check.contains("ACCESS DENIED"))	{
					CommandHelpers.sendCommand(port, "\r", ">", 3000);
					return "notOK";
				}
			}
			if (rtuOn != null) {
				System.out.println("SENDING--rtu +" + rtuOn + "+r");
				String check = CommandHelpers.sendCommand(port, "rtu " + rtuOn + "\r", ">", 3000);
				if (check.contains("ACCESS DENIED"))	{
					CommandHelpers.sendCommand(port, "\r", ">", 3000);
					return "notOK";
				}
			}
			if (dlink != null) {
				System.out.println("SENDING--dlink +" + dlink + "+r");
				String check = CommandHelpers.sendCommand(port, "dlink " + dlink + "\r", ">", 3000);
				if (check.contains("ACCESS DENIED"))	{
					CommandHelpers.sendCommand(port, "\r", ">", 3000);
					return "notOK";
				}
			}
			if (rtu != null) {
				System.out.println("SENDING--rtu +" + rtu + "+r");
				String check = CommandHelpers.sendCommand(port, "rtu " + rtu + "\r", ">", 3000);
				if (check.contains("ACCESS DENIED"))	{
					CommandHelpers.sendCommand(port, "\r", ">", 3000);
					return "notOK";
				}
			}
			// dtype is sent last; with no keys at all, nothing is sent and the result is "OK".
			if (dtype == null) {
				return "OK";
			}
			System.out.println("SENDING--dtype +" + dtype + "+r");
			String check = CommandHelpers.sendCommand(port, "dtype " + dtype + "\r", ">", 3000);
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
