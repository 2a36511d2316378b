/*
 * Sets the address, netmask and mode of the br0 interface on a logged-in gateway console from
 * three string fields of a JSON object held since construction. The fields are read and checked
 * for control characters, the login is confirmed, then one ipconfig line is sent, and "OK" comes
 * back once the prompt appears.
 */
package com.lanrito.wcap.commands.gateway;

import com.lanrito.wcap.commands.common.Command;
import com.lanrito.wcap.commands.common.CommandHelpers;
import com.lanrito.wcap.exceptions.InvalidParamsException;
import com.lanrito.wcap.exceptions.NotLoggedInException;
import com.lanrito.wcap.exceptions.PortNotOpenException;
import com.lanrito.wcap.exceptions.UnknownErrorException;
import com.lanrito.wcap.exceptions.WCAPException;

import gnu.io.SerialPort;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import net.sf.json.JSONObject;

public class ConfigueIPCommand implements Command {

	private SerialPort port;
	private JSONObject params;

	public ConfigueIPCommand(SerialPort port, JSONObject parameters) {
		this.port = port;
		this.params = parameters;

	}

	@Override
	public String execute() throws WCAPException {
		String address = params.getString("IPAddress");
		String mask = params.getString("IPNetmask");
		String DHCP = params.getString("DHCP");

		if (this.port == null) {
			throw new PortNotOpenException();
		}

		if (hasControlCharacter(address) || hasControlCharacter(mask) || hasControlCharacter(DHCP)) {
			throw new InvalidParamsException("");
		}

		try {
			if (!CommandHelpers.isLoggedIn(port)) {
				throw new NotLoggedInException();
			}
			
				CommandHelpers.sendCommand(port, "ipconfig br0 " + address + " mask " + mask + " " + DHCP + "\r",
						"WiYZ > ", 3000);
			
			
		} catch (IOException e) {
			throw new UnknownErrorException(e.getLocalizedMessage());
		} catch (TimeoutException e) {
			throw new UnknownErrorException("Timeout");
		}
		return "OK";

	}

	private static boolean hasControlCharacter(String value) {
		for (int i = 0; i < value.length(); i++) {
			if (Character.isISOControl(value.charAt(i))) {
				return true;
			}
		}
		return false;
	}

}
