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

/**
 * Command used to set the device unit ID.
 */
public class SetTransNetUnitAddressCommand implements Command {
	
	private SerialPort port;
	/**
	 * The unit address.
	 */
	private String unit = null;
		
	/**
	 * Constructs a command which is used to set the device unit ID.
	 *
	 * @param port
	 *            the serial port for the device
	 * @param parameters
	 *            the parameter in the JSON GET call; unit (unit ID) String
	 */
	public SetTransNetUnitAddressCommand(SerialPort port, JSONObject parameters) {
		this.port = port;
		// Read as given with getString, and required, since there is no presence check.
		unit  = parameters.getString("unit");
	}

	/**
	 * A CR or other control character would end the device command line early. A null value counts
	 * as having none.
	 */
	private static boolean hasControlChars(String value) {
		if (value == null) return false;
		for (int i = 0; i < value.length(); i++) {
			if (Character.isISOControl(value.charAt(i))) return true;
		}
		return false;
	}

	/**
	 * Execute the Unit ID function.
	 *
	 * @throws UnknownErrorException
	 *             thrown when an error causes the command to fail
	 */
	@Override
	public Object execute() throws WCAPException {
		if (port==null) throw new PortNotOpenException();
		// Refused before sending, so the unit address is left unchanged.
		if (hasControlChars(unit)) return "notOK";
		try {
			String check = CommandHelpers.sendCommand(port, "unit " + unit + "\r", ">", 3000);
			if (check.contains("ACCESS DENIED")) {
				// A bare CR waits for the prompt again before "notOK" is returned.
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
