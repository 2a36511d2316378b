package com.lanrito.wcap.commands.emgr;

import com.lanrito.wcap.commands.common.Command;
import com.lanrito.wcap.commands.common.CommandHelpers;
import com.lanrito.wcap.exceptions.PortNotOpenException;
import com.lanrito.wcap.exceptions.UnknownErrorException;
import com.lanrito.wcap.exceptions.WCAPException;

import gnu.io.SerialPort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Command that sends a switch command to the radio and checks that it reports PROGRAMMED OK.
 */
public class SwitchRadioCommand implements Command
{

	private SerialPort port;
	private String cmd;
	private List<String> expectations;
	private int timeout;

	/**
	 * Constructs a new command.
	 * 
	 * @param port The port to send it on.
	 * @param parameters The command parameters
	 * @throws WCAPException
	 */
	public SwitchRadioCommand(SerialPort port, JSONObject parameters) throws WCAPException
	{
		this.port = port;
		// The CRLF line ending is added here, so the command parameter should carry only the text
		// itself.
		cmd = parameters.getString("command") + "\r\n";
		timeout = parameters.getInt("timeout");
		JSONArray prompt = parameters.getJSONArray("prompt");
		expectations = new ArrayList<String>();
		for (int i = 0; i < prompt.size(); i++)
		{
			expectations.add(prompt.getString(i));
		}
	}

	@Override
	public Object execute() throws WCAPException
	{
		// Checked before anything is sent, so a closed port fails with its own exception.
		if (port == null)
		{
			throw new PortNotOpenException();
		}

		try
		{
			String check = CommandHelpers.sendCommand(port, cmd, expectations, timeout);

			// Case-insensitive search anywhere in the reply. Any other reply returns "notOK"
			// instead of throwing.
			if (check.toUpperCase().contains("PROGRAMMED OK"))
			{

				return "OK";
			}
			else
			{

				return "notOK";
			}
		}
		catch (TimeoutException e)
		{
			throw new UnknownErrorException("Timeout");
		}
		catch (IOException e)
		{
			throw new UnknownErrorException("Timeout");
		}
	}
}
