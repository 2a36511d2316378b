package com.lanrito.wcap.commands.remote;

import com.lanrito.wcap.commands.common.Command;
import com.lanrito.wcap.commands.common.CommandHelpers;
import com.lanrito.wcap.exceptions.NotLoggedInException;
import com.lanrito.wcap.exceptions.PortNotOpenException;
import com.lanrito.wcap.exceptions.UnknownErrorException;
import com.lanrito.wcap.exceptions.WCAPException;

import gnu.io.SerialPort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeoutException;

import net.sf.json.JSONObject;

/**
 * Collects radio stats from four console commands and returns them as a list of single-entry JSON
 * objects, one per key/value pair.
 */
public class GetStatsCommand implements Command {

	private SerialPort port; 
	/*
	 * Lists the commands that are sent to the radio to gather the stats; their echoes are skipped in the results
	 */
	private final static ArrayList<String> COMMANDS = new ArrayList<String>(Arrays.asList("srev", "dev", "prov read", "prov remeui64")); 

	public GetStatsCommand(SerialPort port) {
		this.port = port; 
	}

	@Override
	public ArrayList<Object> execute() throws WCAPException {
		if (port == null)
			throw new PortNotOpenException();
		try {
			if (!CommandHelpers.isLoggedIn(port))
				throw new NotLoggedInException();
		} catch (IOException e1) {
			throw new UnknownErrorException(e1.getLocalizedMessage());
		}
		ArrayList<Object> stats = new ArrayList<Object>();
		try {
			// srev and dev replies split on line breaks and '=', so "key=value" lines become key,
			// value; prov read splits on ": " instead; remeui64 only on line breaks.
			String[] srevresults = CommandHelpers.sendCommand(port, "srev\r", "WiYZ> ", 1500).split("[\\n\\r=]");
			String[] devresults = CommandHelpers.sendCommand(port, "dev\r", "WiYZ> ", 1500).split("[\\n\\r=]");
			String[] provstats = CommandHelpers.sendCommand(port, "prov read\r", "WiYZ> ", 3000).split("[\\n\\r]|: ");
			String[] remeui64stats = CommandHelpers.sendCommand(port, "prov remeui64\r", "WiYZ> ", 3000).split("[\\n\\r]");
			String[][] results = { srevresults, devresults,
					provstats, remeui64stats };
			ArrayList<String> formatedresults = formatResults(results);
			// entries alternate between key and value
			for (int i = 0; i < formatedresults.size(); i++) {
				JSONObject temp = new JSONObject();
				// Reads the key at i and the value at i+1; the loop's own i++ then moves to the
				// next key. Relies on formatResults yielding an even count.
				temp.put(formatedresults.get(i++), formatedresults.get(i));
				stats.add(temp);
			}
			return stats;
		} catch (TimeoutException e) {
			throw new UnknownErrorException("Timeout");
		} catch (IOException e) {
			throw new UnknownErrorException(e.getLocalizedMessage());
		}
	}

	/**
	 * @param myresults 2D array of split command responses
	 * @return ArrayList with all of the elements from the 2D array 
	 */
	ArrayList<String> formatResults(String[][] myresults) {
		ArrayList<String> concatedList = new ArrayList<String>(); 
		for (int i = 0; i < myresults.length; i++) {
			for (int j = 0; j < myresults[i].length; j++) {
				/*
				 * This if controls the information that is collected before it is added to the JSONObject
				 */
				if (!myresults[i][j].isEmpty()
						&& !COMMANDS.contains(myresults[i][j])
						&& !(myresults[i][j].trim().matches("WiYZ>"))) {
					concatedList.add(myresults[i][j].trim());
				}
				// add in the additional strings here or else they will be lost
				else if (myresults[i][j].equalsIgnoreCase("srev")) {
					concatedList.add("SREV");
					concatedList.add(myresults[i][j += 2]);
					concatedList.add("SREV Version");
					concatedList.add(myresults[i][j += 2]);
					concatedList.add("SREV Date");
					concatedList.add(myresults[i][j += 2]);
				} else if (myresults[i][j]
						.equalsIgnoreCase("prov remeui64")) {
					concatedList.add("Remeui64");
					concatedList.add(myresults[i][j += 2]);
				}
			}
		}
		return concatedList;
	}
}
