/*
 * Sends one or more text commands to a device over a serial port and collects each reply as a
 * one-entry JSON object. execute reads the prompt list and the commands from the parameters,
 * drains pending input, then passes each command to handleOneCommand, which returns the reply
 * split into lines. Those lines go through formatResults to produce the key and value. The prompts
 * field is filled in execute and must be set before handleOneCommand runs, because it holds the
 * responses each send waits for.
 */
package com.lanrito.wcap.commands.emgr;

import com.lanrito.wcap.commands.common.CommandHelpers;
import com.lanrito.wcap.exceptions.UnknownErrorException;
import com.lanrito.wcap.exceptions.WCAPException;

import gnu.io.SerialPort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class SerialTransactionCommand extends AbstractCommand
{

	/**
	 * Simple takes the command parameter as one string split on '|', while Martialled takes it as
	 * a JSON array of strings.
	 */
	public static enum Mode
	{
		Simple, Martialled
	}

	private JSONObject params;
	private Mode mode;
	private ArrayList<String> prompts;

	public SerialTransactionCommand(SerialPort port, JSONObject parameters)
	{
		this(port, Mode.Simple, parameters);
	}

	public SerialTransactionCommand(SerialPort port, Mode mode, JSONObject parameters)
	{
		super(port);
		this.mode = mode;
		params = parameters;
	}

	final static String CMD_DUMP = "DUMP";
	final static boolean NOISY = false;

	private String[] handleOneCommand(String command) throws IOException, TimeoutException
	{

		int timeout = params.getInt("timeout");
		List<String> expectations = prompts;
		String[] cmdResults = null;

		// Special case: commands whose output may be split over several prompts
		if (command.equalsIgnoreCase("STAT") || command.equalsIgnoreCase("STAT A") || command.equalsIgnoreCase("STAT B")
				|| command.equalsIgnoreCase("LOG") || command.equalsIgnoreCase("ZONE DATA"))
		{

			// For these paging commands the two continuation prompts are added to the
			// expectations, so a send also stops at them.
			expectations.add("MORE>");
			expectations.add("NEXT ZONE?>");
			expectations = Collections.unmodifiableList(expectations);
			boolean keepGoing = false;
			List<String> fullResults = new ArrayList<String>();

			// do commands in a loop if there are MORE> prompts or NEXT ZONE?> prompts
			do
			{

				String[] roundResults = CommandHelpers.sendCommand(port, command + "\r", expectations, timeout).split(
						"[\n\r]");
				for (String s : roundResults)
				{
					fullResults.add(s);
				}
				// split drops trailing empty strings, so the last element is the final prompt
				// line. While it is MORE> or NEXT ZONE?>, the loop sends a bare carriage return to
				// fetch the next page and appends its lines.
				keepGoing = (roundResults != null)
						&& (roundResults[roundResults.length - 1].equalsIgnoreCase("MORE>") || roundResults[roundResults.length - 1]
								.equalsIgnoreCase("NEXT ZONE?>"));

				if (keepGoing)
				{
					command = "";
				}

			}
			while (keepGoing);
			cmdResults = fullResults.toArray(new String[fullResults.size()]);

		}
		else
		{
			// Splitting on either CR or LF turns each CRLF into an empty entry between lines.
			cmdResults = CommandHelpers.sendCommand(port, command + "\r", expectations, timeout).split("[\n\r]");
		}
		return cmdResults;
	}

	/**
	 * Any value of this system property turns on a 10 ms pause before every command but the first.
	 */
	final static boolean INJECT_DELAY_BETWEEN_COMMANDS = System.getProperty("com.lanrito.injectDelay") != null;

	@SuppressWarnings("unchecked")
	@Override
	public Object execute() throws WCAPException
	{
		checkDeviceReady();

		ArrayList<Object> stats = new ArrayList<Object>();

		JSONArray prompt = params.getJSONArray("prompt");
		prompts = new ArrayList<String>();
		for (int i = 0; i < prompt.size(); i++)
		{
			prompts.add(prompt.getString(i));
		}

		String[] commands = null;

		switch (mode)
		{
			case Simple:
				// Example: "SER|PWR" becomes the two commands SER and PWR.
				commands = params.getString("command").split("\\|");
				break;
			case Martialled:
				JSONArray arr = params.getJSONArray("command");
				commands = new String[arr.size()];
				for (int i = 0; i < commands.length; i++)
				{
					commands[i] = arr.getString(i);
				}
				break;
		}

		try
		{
			// Read anything currently in input
			CommandHelpers.drainInput(port.getInputStream());
			for (int i = 0; i < commands.length; i++)
			{
				if (INJECT_DELAY_BETWEEN_COMMANDS)
				{
					if (i > 0)
					{
						try
						{
							Thread.sleep(10);
						}
						catch (InterruptedException ignore)
						{
						}
					}
				}
				String cmd = commands[i];
				String[] cmdResults = handleOneCommand(cmd);

				String[] formattedResults = formatResults(cmd, cmdResults, prompts);
				JSONObject temp = new JSONObject();
				temp.put(formattedResults[0], formattedResults[1]);
				stats.add(temp);
			}
		}
		catch (TimeoutException e)
		{
			throw new UnknownErrorException("Timeout");
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new UnknownErrorException("Unable to communicate to device");
		}

		return stats;
	}

}
