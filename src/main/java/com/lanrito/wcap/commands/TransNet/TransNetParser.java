package com.lanrito.wcap.commands.TransNet;

import net.sf.json.JSONObject;

/**
 * Base class for parsing all of the TRANSNET commands.
 */
public abstract class TransNetParser {
	/**
	 * The timeout for commands send to the device when getting status or parameters.
	 */
	protected final int NORMTIMEOUT = 1000;
	/**
	 * The string used to determine that the command has finished and the port is ready to be used again.
	 */
	protected final String NORMEXPECT = ">";
	/**
	 * The regex used to split device responses.
	 */
	protected final String NORMREGEX = "\r|  | ";
	

	
	
	/**
	 * Takes an array of strings and collects them into one json object.
	 * @param newStat the array to be parsed.
	 * @param amountFirst the amount of strings the first section should have.
	 * @param amountSecond the amount of strings the second section should have.
	 * @param off the strings offset.
	 * @return a json object containing the stats.
	 */
	protected JSONObject parseStats(String newStat[], int amountFirst, int amountSecond, int off){
		
		// Example: ["RSSI","-80","dBm",">"] with amountFirst 1, amountSecond 3 and off 0 gives
		// {"RSSI":"-80 dBm"}, because the ">" prompt is dropped. The array needs at least three
		// elements, since indexes 1 and 2 are read unconditionally.
		JSONObject temp = new JSONObject();
		String firstString = "";
		String secondString = "";
		// This branch takes the name from index 0 and ignores off.
		if ((newStat[1].trim().equals("NOT")||newStat[1].trim().equals("SELECTED")) || (newStat[2].trim().equalsIgnoreCase("n/a")))
		{
			for(int i = 0; i < amountFirst && i < newStat.length; i++){
				firstString+=newStat[i].trim()+" ";
			}
			
			return addNotAvailable(firstString);
		}
		
		// After a full loop, place is amountFirst+off, so the value starts right after the name.
		int place = off;
		for(int i = off; i < amountFirst+off && i < newStat.length; i++){
			firstString+=newStat[i].trim()+" ";
			if (i+1 >= amountFirst+off){
				place = i+1;
			}
			
		}
		
		
		for(int i = place; i < amountSecond+place && i < newStat.length; i++){
			if (!newStat[i].trim().equals(">")){
				secondString+= newStat[i].trim()+" ";
			}
			
		}
		// Commas in the value are stored as "?". Both name and value are trimmed, so the trailing
		// separator spaces are dropped.
		temp.put(firstString.trim(), secondString.trim().replaceAll(",", "?"));
		return temp;
	}
	
	
	
	/**
	 * Adds NOT AVAILABLE to the first string in a json object.
	 * @param statName the first string.
	 * @return the json object with NOT AVAILABLE added.
	 */
	@SuppressWarnings("unchecked")
	protected JSONObject addNotAvailable(String statName){
		JSONObject temp = new JSONObject();
		temp.put(statName.trim(), "NOT AVAILABLE");
		return temp;
	}
	
	
	/**
	 * Reads a setting for a TransNet command; a value holding a line break would send a second
	 * command line to the radio, so it is refused.
	 */
	static String argument(JSONObject parameters, String key) {
		String value = parameters.getString(key);
		if (value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0) {
			throw new IllegalArgumentException("Line break in parameter " + key);
		}
		return value;
	}
}
