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

public class SetTransNetMasterConfigCommand implements Command {

	private SerialPort port;
	private String repeat = null, retry = null, hoptime = null, fec = null;

	public SetTransNetMasterConfigCommand(SerialPort port, JSONObject parameters) {
		this.port = port;
		if (parameters.containsKey("repeat")) {
			this.repeat = argument(parameters, "repeat");
		}
		if (parameters.containsKey("retry")) {
			this.retry = argument(parameters, "retry");
		}
		if (parameters.containsKey("hoptime")) {
			this.hoptime = argument(parameters, "hoptime");
		}
		if (parameters.containsKey("fec")) {
			this.fec = argument(parameters, "fec");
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

			if (this.retry != null) {
				String check = CommandHelpers.sendCommand(this.port, "retry " + this.retry + "\r", ">", 3000);
				if (check.contains("ACCESS DENIED")) {
					CommandHelpers.sendCommand(this.port, "\r", ">", 3000);
					return "notOK";
				}
			}
			if (this.repeat != null) {
				String check = CommandHelpers.sendCommand(this.port, "repeat " + this.repeat + "\r", ">", 3000);
				if (check.contains("ACCESS DENIED")) {
					CommandHelpers.sendCommand(this.port, "\r", ">", 3000);
					return "notOK";
				} 
			}
			if (this.fec != null) {
				String check = CommandHelpers.sendCommand(this.port, "fec " + this.fec + "\r", ">", 3000);
				if (check.contains("ACCESS DENIED")) {
					CommandHelpers.sendCommand(this.port, "\r", ">", 3000);
					return "notOK";
				}
			}
			if (this.hoptime != null) {
				String check = CommandHelpers.sendCommand(this.port, "hoptime " + this.hoptime + "\r", ">", 3000);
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
