/*
 * Prepares a serial-port device according to the "command" and "mode" parameters. checkMode probes
 * which interface answers, checkLogin tests the login state, login runs LoginCommand and then
 * leaves the menu, and escapeMenu sends escape keystrokes until the menu is left. Outcomes come
 * back as the strings "OK", "notOK" or "x710"; only a null port or missing parameters raise an
 * exception.
 */
package com.lanrito.wcap.commands.emgr;

import com.lanrito.wcap.commands.common.Command;
import com.lanrito.wcap.commands.common.CommandHelpers;
import com.lanrito.wcap.commands.common.LoginCommand;
import com.lanrito.wcap.exceptions.InvalidParamsException;
import com.lanrito.wcap.exceptions.PortNotOpenException;
import com.lanrito.wcap.exceptions.WCAPException;

import gnu.io.SerialPort;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;

public class InitSDxCommand implements Command {
	private SerialPort port;
	private JSONObject parameters;
	final static int maxTries = 10;
	/**
	 * The ESC byte (27) that escapeMenu writes.
	 */
	byte[] escape = new byte[]{27};
	String strEscape = new String(escape);
	private static final String DLINK_GET_RADIO_MODE_CMD = "G04FEFF89B1";
	
	public InitSDxCommand(SerialPort port, JSONObject parameters) {
		this.port = port;
		this.parameters = parameters;
		
	}
	
	/**
	 * Writes ESC up to escapeTimes times and reads for 1000 after each write; the early stop on
	 * the main menu applies only when more than one try is allowed. An x710 notice gets another
	 * ESC and an information screen gets 'g'. If the main menu is showing, it is left with "q" for
	 * DLINK or "x" for ASCII; any other mode leaves it open.
	 */
	private void escapeMenu(int escapeTimes, String mode) throws IOException, TimeoutException {
		
		String resp = new String("");
		//escape few times if getting into menu 
		for (int i=0; i < escapeTimes; i++) {
			port.getOutputStream().write(escape);
			resp = CommandHelpers.drainInput(port.getInputStream(), 1000);
			if (resp.contains("Main Menu") && resp.contains("'Q' to exit menu") && escapeTimes > 1) {
				break;
			}
		}
		
		// x710 has special message
		if (resp.contains("switch to x710 prompt")) {
			port.getOutputStream().write(escape);
			resp = CommandHelpers.drainInput(port.getInputStream(), 1000);
		}
		
		// information screen shown, answer with 'g'
		if (resp.contains("Starting Information Screen")) {
			port.getOutputStream().write('g');
			resp = CommandHelpers.drainInput(port.getInputStream(), 1000);
		}
		
		if (resp.contains("Main Menu") && resp.contains("'Q' to exit menu")) {
			if (mode.equals("DLINK")) {
				CommandHelpers.sendCommand(port, "q", "dlink mode", 1000);
			} else if (mode.equals("ASCII")) {
				CommandHelpers.sendCommand(port, "x", ">>", 1000);
			}
		}
	}
	
	@Override
	public Object execute() throws WCAPException {
		if (port == null) {
			throw new PortNotOpenException();
    	}
		
		String command = new String("");
		String mode = new String("");
		
		try {
			command = parameters.getString("command");
			mode = parameters.getString("mode");
		} catch (JSONException e) {
			throw new InvalidParamsException("param not found");
		}
				
		if (command.equals("checkMode")) {
			try {
				String result = CommandHelpers.sendDLINKCommand(port, DLINK_GET_RADIO_MODE_CMD, 3000, ">");
                
				if (result != null) {
					// A reply ending "89B100" gives "x710"; one ending "89B101" to "89B103" gives
					// "OK" only in DLINK mode. Any other reply falls through to the prompt probes.
					if(result.matches(".*89B100\\s*")) 
						return "x710";
					
					if(result.matches(".*89B10[123]\\s*") && mode.equals("DLINK")) 
						return "OK";
				}
				
				if (!CommandHelpers.sendWakeUp(port, ">>", 6)) {
					if (!CommandHelpers.sendWakeUp(port, "\r\n>", 6)) {
						return "notOK";
					} else {
						return "x710";
					}
				} else if (!mode.equals("DLINK")) {
					return "OK";
				}
				
				// In DLINK mode a ">>" answer still gives "notOK", after this opens the menu.
				CommandHelpers.sendCommand(port, "menu\r", "'Q' to exit menu", 3000);
				return "notOK";
			} catch (Exception e) {
				return "notOK";
			}
		} else if (command.equals("checkLogin")) {
			try {
				if (CommandHelpers.sendWakeUp(port, "\r\n>", 6)) {
					return "x710";
				} else if (CommandHelpers.isLoggedIn(port)) {
					return "OK";
				}
				return "notOK";
			} catch (Exception e) {
				return "notOK";
			}
		} else if (command.equals("login")) {
			try {
				new LoginCommand(port, parameters, "logout").execute();
				escapeMenu(1, mode);
			} catch (Exception e) {
				return "notOK";
			}
			
		} else if (command.equals("escapeMenu")) {
			try {
				escapeMenu(maxTries, mode);
				return "OK";
			} catch (Exception e) {
				return "notOK";
			}
		}
		// Reached after a successful login, and also for any unrecognised command, which does no
		// I/O.
		return "OK";
	}

}
