/*
 * Configures a sensor channel on a logged-in radio and returns "OK" once each command has been
 * answered with the prompt. It sends two console commands built from six string parameters, all
 * read before any serial traffic. I/O errors and timeouts become UnknownErrorException.
 */
package com.lanrito.wcap.commands.remote;

import com.lanrito.wcap.commands.common.Command;
import com.lanrito.wcap.commands.common.CommandHelpers;
import com.lanrito.wcap.exceptions.NotLoggedInException;
import com.lanrito.wcap.exceptions.PortNotOpenException;
import com.lanrito.wcap.exceptions.UnknownErrorException;
import com.lanrito.wcap.exceptions.WCAPException;

import gnu.io.SerialPort;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import net.sf.json.JSONObject;

public class SensorNormalizationCommand implements Command {

	private SerialPort port;
	private JSONObject params;

	public SensorNormalizationCommand(SerialPort port, JSONObject parameters) {
		this.port = port;
		this.params = parameters;

	}

	@Override
	public String execute() throws WCAPException {
		if (port == null)
			throw new PortNotOpenException();
		String type = params.getString("type");
		String channel = params.getString("channel");
		String lowend = params.getString("lowend");
		String highend = params.getString("highend");
		String ratio = params.getString("ratio");
		String settle = params.getString("settle");
		try {
			// The login check sits inside the try, so an I/O error while checking is reported like
			// the later ones.
			if (!CommandHelpers.isLoggedIn(port))
				throw new NotLoggedInException();
			// Values are joined with single spaces in a fixed order. For example, type A, channel
			// 1, lowend 0, highend 100 and ratio 2 give "sensor A 1 0 100 2". The settle time is
			// sent separately as SETTLE=.
			CommandHelpers.sendCommand(port, "sensor " + type + " " + channel + " " + lowend
					+ " " + highend + " " + ratio + "\r", "WiYZ>", 300);
			CommandHelpers.sendCommand(port, "sensor SETTLE=" + settle + "\r", "WiYZ>", 300);
		} catch (IOException e) {
			throw new UnknownErrorException(e.getLocalizedMessage());
		} catch (TimeoutException e) {
			throw new UnknownErrorException("Timeout");
		}
		return "OK";
	}

}
