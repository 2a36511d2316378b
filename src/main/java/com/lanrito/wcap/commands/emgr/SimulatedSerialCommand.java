/*
 * Answers serial-style queries without a radio by looking each command up in a fixed table of
 * sample values and returning the hits as one-entry JSON objects.
 */
package com.lanrito.wcap.commands.emgr;

import com.lanrito.wcap.commands.common.Command;
import com.lanrito.wcap.exceptions.WCAPException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Simulates a set of serial commands by returning hard-coded values.
 */
public class SimulatedSerialCommand implements Command
{

	/**
	 * Shared by every instance; the static initializer fills it at class load, and resetRadioData
	 * replaces it with a fresh map holding the default values.
	 */
	private static Map<String, String> radioData = null;

	public static synchronized void resetRadioData()
	{
		radioData = new HashMap<String, String>();
		radioData.put("ALARM", "0000 0000");
		radioData.put("AMASK", "FFFF FFFF");
		radioData.put("ASENSE", "HI");
		radioData.put("PWR", "37 dBm");
		radioData.put("RSSI!", "-80 dBm");
		radioData.put("SNR!", "-40 dBm");
		radioData.put("RX", "17.000 MHz");
		radioData.put("TX", "18.000 MHz");
		// Empty values still count as found in execute, since only a null lookup is skipped.
		radioData.put("OWM", "");
		radioData.put("OWN", "");
		radioData.put("SER", "12345678");
		radioData.put("HREV", "Unknown HREV");
		radioData.put("SREV", "Unknown SREV");
		radioData.put("MODEL", "Simulated Radio");
		radioData.put("UNIT", "0000");
		radioData.put("TEMP", "+10c");

	}

	static
	{
		resetRadioData();
	}

	private Mode mode;
	private JSONObject params;

	public static enum Mode
	{
		Simple, Martialled
	}

	/**
	 * Constructs a new SimulatedSerialCommand
	 * 
	 * @param mode Whether the commands are passed as one '|'-separated string or as a JSON array
	 * @param parameters The command info
	 */
	public SimulatedSerialCommand(Mode mode, JSONObject parameters)
	{
		this.mode = mode;
		params = parameters;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object execute() throws WCAPException
	{

		ArrayList<Object> stats = new ArrayList<Object>();
		String[] commands = null;

		switch (mode)
		{
			case Simple:
				// A string with no '|' becomes a single command.
				commands = params.getString("command").split("\\|");
				System.out.println("Got commands: " + Arrays.asList(commands));
				break;
			case Martialled:
				JSONArray arr = params.getJSONArray("command");
				commands = new String[arr.size()];
				for (int i = 0; i < commands.length; i++)
				{
					commands[i] = arr.getString(i);
					System.out.println("Got command: " + commands[i]);
				}
				break;
		}

		for (int i = 0; i < commands.length; i++)
		{
			String cmd = commands[i];

			// Get the result
			String result = radioData.get(cmd);

			// Format the result if not null
			if (result != null)
			{
				JSONObject temp = new JSONObject();
				temp.put(cmd, result);
				stats.add(temp);
			}
		}
		return stats;
	}

}
