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

public class SetTransNetDiagnosticsCommand implements Command {

	private SerialPort port;
	private String rtu = null, dlink = null, rtuOn = null, dlinkOn = null, dtype = null;

	public SetTransNetDiagnosticsCommand(SerialPort port, JSONObject parameters) {
		this.port = port;
		if (parameters.containsKey("rtu")) {
			this.rtu = argument(parameters, "rtu");
		}
		if (parameters.containsKey("rtuOn")) {
			this.rtuOn = argument(parameters, "rtuOn");
		}
		if (parameters.containsKey("dlinkOn")) {
			this.dlinkOn = argument(parameters, "dlinkOn");
		}
		if (parameters.containsKey("dlink")) {
			this.dlink = argument(parameters, "dlink");
		}
		if (parameters.containsKey("dtype")) {
			this.dtype = argument(parameters, "dtype");
		}
	}

	private static String argument(JSONObject parameters, String key) {
		String value = parameters.getString(key);
		if (value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0) {
			throw new IllegalArgumentException("Line break in parameter " + key);
		}
		return value;
	}

	@Override
	public Object execute() throws WCAPException {
		if (this.port == null) {
			throw new PortNotOpenException();
		}
		try {
			
			if (this.dlinkOn != null) {
				System.out.println("SENDING--dlink +" + this.dlinkOn + "+r");
				String check = CommandHelpers.sendCommand(this.port, "dlink " + this.dlinkOn + "\r", ">", 3000);
				if (check.contains("ACCESS DENIED")) {
					CommandHelpers.sendCommand(this.port, "\r", ">", 3000);
					return "notOK";
				}
			}
			if (this.rtuOn != null) {
				System.out.println("SENDING--rtu +" + this.rtuOn + "+r");
				String check = CommandHelpers.sendCommand(this.port, "rtu " + this.rtuOn + "\r", ">", 3000);
				if (check.contains("ACCESS DENIED")) {
					CommandHelpers.sendCommand(this.port, "\r", ">", 3000);
					return "notOK";
				}					
			}
			if (this.dlink != null) {
				System.out.println("SENDING--dlink +" + this.dlink + "+r");
				String check = CommandHelpers.sendCommand(this.port, "dlink " + this.dlink + "\r", ">", 3000);
				if (check.contains("ACCESS DENIED")) {
					CommandHelpers.sendCommand(this.port, "\r", ">", 3000);
					return "notOK";
				}					
			}
			if (this.rtu != null) {
				System.out.println("SENDING--rtu +" + this.rtu + "+r");
				String check = CommandHelpers.sendCommand(this.port, "rtu " + this.rtu + "\r", ">", 3000);
				if (check.contains("ACCESS DENIED")) {
					CommandHelpers.sendCommand(this.port, "\r", ">", 3000);
					return "notOK";
				} 
			}
			if (this.dtype != null) {
				System.out.println("SENDING--dtype +" + this.dtype + "+r");
				String check = CommandHelpers.sendCommand(this.port, "dtype " + this.dtype + "\r", ">", 3000);
				if (check.contains("ACCESS DENIED")) {
					CommandHelpers.sendCommand(this.port, "\r", ">", 3000);
					return "notOK";
				} else
					return "OK";
			}
			return "OK";

		} catch (IOException e) {
			throw new UnknownErrorException("Timeout");
		} catch (TimeoutException e) {
			throw new UnknownErrorException("Timeout");
		}
	}

}
