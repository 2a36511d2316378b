/*
 * Sends up to four optional network settings to the device in the fixed order csaddr, mrssi, addr,
 * skip, one command line each. The constructor copies whichever keys are present. Execute first
 * refuses all of them if any one holds a control character, then sends the non-null ones and stops
 * at the first ACCESS DENIED reply.
 */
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
	private String mrssi = null;
	private String csaddr = null;
	private String skip = null;
	private String addr = null;
	
	public SetTransNetNetworkCommand(SerialPort port, JSONObject parameters) {
		this.port = port;
		if (parameters.containsKey("mrssi")) {
			mrssi = parameters.getString("mrssi");
		}
		if (parameters.containsKey("csaddr")) {
			csaddr = parameters.getString("csaddr");
		}
		if (parameters.containsKey("skip")) {
			skip = parameters.getString("skip");
		}
		if (parameters.containsKey("addr")) {
			addr = parameters.getString("addr");
		}
	}

	private static boolean hasControlChars(String value) {
		if (value == null) return false;
		for (int i = 0; i < value.length(); i++) {
			if (Character.isISOControl(value.charAt(i))) return true;
		}
		return false;
	}

	@Override
	public Object execute() throws WCAPException {
		if (port==null) throw new PortNotOpenException();
		// Every setting is checked before anything is sent, so a bad skip value also prevents
		// csaddr from being written.
		if (hasControlChars(csaddr) || hasControlChars(mrssi) || hasControlChars(addr) || hasControlChars(skip)) return "notOK";
		try {
			// Example: with only csaddr "5" and skip "3" given, the device receives "csaddr 5\r"
			// then "skip 3\r", and OK is returned.
			if (csaddr != null) {
				String check = CommandHelpers.sendCommand(port, "csaddr " + csaddr + "\r", ">", 3000);
				if (check.contains("ACCESS DENIED")) {
					CommandHelpers.sendCommand(port, "\r", ">", 3000);
					return "notOK";
				}
			}
			if (mrssi != null) {
				String check = CommandHelpers.sendCommand(port, "mrssi " + mrssi + "\r", ">", 3000);
				if (check.contains("ACCESS DENIED")) {
					CommandHelpers.sendCommand(port, "\r", ">", 3000);
					return "notOK";
				}
			}
			if (addr != null) {
				String check = CommandHelpers.sendCommand(port, "addr " + addr + "\r", ">", 3000);
				// A denial here returns notOK, but csaddr and mrssi have already been sent without
				// denial and are not undone.
				if (check.contains("ACCESS DENIED")) {
					CommandHelpers.sendCommand(port, "\r", ">", 3000);
					return "notOK";
				}
			}
			// Because skip comes last, a null skip ends the sequence with OK.
			if (skip == null) return "OK";
			String check = CommandHelpers.sendCommand(port, "skip " + skip + "\r", ">", 3000);
			if (check.contains("ACCESS DENIED")) {
				CommandHelpers.sendCommand(port, "\r", ">", 3000);
				return "notOK";
			}
		} catch (IOException e) {
			throw new UnknownErrorException("Timeout");
		} catch (TimeoutException e) {
			throw new UnknownErrorException("Timeout");
		}
		
	    return "OK";
	}

}
