package com.lanrito.wcap.commands.emgr;

import com.lanrito.wcap.commands.common.Command;
import com.lanrito.wcap.commands.common.CommandHelpers;
import com.lanrito.wcap.exceptions.PortNotOpenException;
import com.lanrito.wcap.exceptions.UnknownErrorException;
import com.lanrito.wcap.exceptions.WCAPException;

import gnu.io.SerialPort;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Runs a two-step reboot from the "command" array. The first command must answer with "PASSWORD
 * OK"; the second restarts the device.
 */
public class RebootCommand implements Command {
	private SerialPort port;
	private String cmdOne, cmdTwo;
	private int timeout;
	
	/**
	 * The "command" array needs at least two entries; "timeout" is passed unchanged to each
	 * sendCommand call.
	 */
	public RebootCommand(SerialPort port, JSONObject params) throws WCAPException {
		this.port = port;
		JSONArray commands = params.getJSONArray("command");
		// We need to send a carriage return after each command is sent so we know we need to append "\r"
		this.cmdOne = commands.getString(0) + "\r";
		this.cmdTwo = commands.getString(1) + "\r";
		this.timeout = params.getInt("timeout");
	}

	@Override
	public Object execute() throws WCAPException {
		if (port == null) {
			throw new PortNotOpenException();
    	}
		try {
			String check = CommandHelpers.sendCommand(port, cmdOne, ">", timeout);
			System.out.println(check);
			if (check.indexOf("PASSWORD OK") == -1) {
				return "notOK";
			}
			
			// send the second command to reboot the device
			try {
				// A prompt coming back here means the device did not restart, so it counts as
				// notOK; the expected path is the timeout below.
				CommandHelpers.sendCommand(port, cmdTwo, ">", timeout);
				return "notOK";
			} catch (TimeoutException e) {
				// no prompt came back, send escape and wait for the prompt
				port.getOutputStream().write(27);
				// After the escape, success needs the ">" prompt from sendWakeUp with a count of
				// 100; otherwise notOK.
				if (!CommandHelpers.sendWakeUp(port, ">", 100)) {
					return "notOK";
				}
			}
		} catch (IOException ioe) { 
    		throw new UnknownErrorException("Timeout");
    	}  catch (TimeoutException te) {
    		throw new UnknownErrorException("Timeout");
    	}
		return "OK";
	}

}
