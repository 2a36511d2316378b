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

public class SetTransNetNetworkCommand implements Command {

	private SerialPort port;
	private String mrssi = null, csaddr = null, skip = null, addr = null;


	public SetTransNetNetworkCommand(SerialPort port, JSONObject parameters) {
		this.port = port;
		if (parameters.containsKey("mrssi")) {
			this.mrssi = argument(parameters, "mrssi");
		}
		if (parameters.containsKey("csaddr")) {
			this.csaddr = argument(parameters, "csaddr");
		}
		if (parameters.containsKey("skip")) {
			this.skip = argument(parameters, "skip");
		}
		if (parameters.containsKey("addr")) {
			this.addr = argument(parameters, "addr");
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

			if (this.csaddr != null) {
				String check = CommandHelpers.sendCommand(this.port, "csaddr " + this.csaddr + "\r", ">", 3000);
				if (check.contains("ACCESS DENIED")) {
					CommandHelpers.sendCommand(this.port, "\r", ">", 3000);
					return "notOK";
				}
			}
			if (this.mrssi != null) {
				String check = CommandHelpers.sendCommand(this.port, "mrssi " + this.mrssi + "\r", ">", 3000);
				if (check.contains("ACCESS DENIED")) {
					CommandHelpers.sendCommand(this.port, "\r", ">", 3000);
					return "notOK";
				} 
			}
			if (this.addr != null) {
				String check = CommandHelpers.sendCommand(this.port, "addr " + this.addr + "\r", ">", 3000);
				if (check.contains("ACCESS DENIED")) {
					CommandHelpers.sendCommand(this.port, "\r", ">", 3000);
					return "notOK";
				} 
			}
			if (this.skip != null) {
				String check = CommandHelpers.sendCommand(this.port, "skip " + this.skip + "\r", ">", 3000);
				if (check.contains("ACCESS DENIED")) {
					CommandHelpers.sendCommand(this.port, "\r", ">", 3000);
					return "notOK";
				}
				else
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
