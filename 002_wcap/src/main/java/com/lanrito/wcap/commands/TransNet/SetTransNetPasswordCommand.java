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

public class SetTransNetPasswordCommand implements Command {

	private SerialPort port;
	private String noPW, password;
	
	public SetTransNetPasswordCommand(SerialPort port, JSONObject parameters) {
		this.port = port;
		if (parameters.containsKey("noPW")) {
			this.noPW = argument(parameters, "noPW");
		}		
		if (parameters.containsKey("password")) {
			this.password = argument(parameters, "password");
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
			
			if ("NO".equalsIgnoreCase(noPW)) {
				String check = CommandHelpers.sendCommand(this.port, "v4j9\r", ">", 
						3000);

				if (check.contains("ACCESS DENIED")) {
					CommandHelpers.sendCommand(this.port, "\r", ">", 3000);
					return "notOK";
				}
				else
					return "OK";
			}
			else {
				if (this.password != null){
					String check = CommandHelpers.sendCommand(this.port, "v4j9 "+this.password+"\r", ">",
							3000);
					if (check.contains("ACCESS DENIED")) {
						CommandHelpers.sendCommand(this.port, "\r", ">", 3000);
						return "notOK";
					} else
						return "OK";
				}
			}
		} catch (IOException e) {
			throw new UnknownErrorException("Timeout");
		} catch (TimeoutException e) {
			throw new UnknownErrorException("Timeout");
		}
		return "OK";
	}

}
