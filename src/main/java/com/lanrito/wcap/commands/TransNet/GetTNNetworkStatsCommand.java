/*
 * Reads a radio's network settings over a serial port into a list of one-key JSON entries. execute
 * wakes the unit and sends "eeco". It turns the ZONE DATA reply into one entry per zone, then
 * sends a fixed series of commands whose replies go through the inherited parseStats, with CSADDR
 * and LPM handled by their own checks. Timeouts clear stats and rerun the whole sequence, for up
 * to three retries counted in the attempt field.
 */
package com.lanrito.wcap.commands.TransNet;

import com.lanrito.wcap.commands.common.Command;
import com.lanrito.wcap.commands.common.CommandHelpers;
import com.lanrito.wcap.exceptions.PortNotOpenException;
import com.lanrito.wcap.exceptions.UnknownErrorException;
import com.lanrito.wcap.exceptions.WCAPException;

import gnu.io.SerialPort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import net.sf.json.JSONObject;

public class GetTNNetworkStatsCommand extends TransNetParser implements Command {
	/**
	 * Timeout retry counter; it is set to zero only in the constructor, so retries are counted
	 * across calls on one instance.
	 */
	private int attempt;
	private SerialPort port;
	/**
	 * Reused result list, cleared at the start of each pass and returned as the same object.
	 */
	private ArrayList<Object> stats;

	public GetTNNetworkStatsCommand(SerialPort port){
		this.port = port;
		stats = new ArrayList<Object>();
		attempt = 0;
	}
	
	public ArrayList<Object> execute () throws WCAPException
	{
		if (port == null)
			throw new PortNotOpenException();
	
		stats.clear();
		try {
			if (!CommandHelpers.sendWakeUp(port, ">", 20))
				throw new UnknownErrorException ("Timeout");
			CommandHelpers.sendCommand(port, "eeco\r", ">",500);
			
			//Get zone data for show freq
			JSONObject zone = new JSONObject();
			// Splits on CR and on an 'L' or 'R' followed by a space and a digit or a letter A to
			// E, so those markers disappear and the text between them becomes key and value
			// pieces.
			String[] freq = CommandHelpers.sendCommand(port, "ZONE DATA\r", ">", NORMTIMEOUT).split("\r|[LR] [0-9ABCDEabcde]");
			System.out.println("Starting freq list");
			// Starts at 1 to skip the echo and reads pairs, with ++i moving to the value, so an
			// unpaired last piece is ignored. For example [echo, "Zone 1:", "good", "Zone 2:",
			// "bad"] gives {"Zone 1-":"good"} and {"Zone 2-":"bad"}, because colons in keys become
			// '-'.
			for (int i=1;i+1<freq.length; i++) {
				zone = new JSONObject();
				zone.put(freq[i].trim().replace(":","-"),freq[++i].trim());
				stats.add(zone);
			}
			
			//SIEM mode
			String[] seamless = CommandHelpers.sendCommand(port, "BUFF\r", ">", NORMTIMEOUT).split("\r|  | ");
			stats.add(parseStats(seamless, 1,2,1));
			
			//SIEM timer
			String[] seamlessTimer = CommandHelpers.sendCommand(port, "RXD\r", ">", NORMTIMEOUT).split("\r|  | ");
			stats.add(parseStats(seamlessTimer, 1,2,1));

			//Address
			String[] address = CommandHelpers.sendCommand(port, "ADDR\r", ">", NORMTIMEOUT).split("\r|  | ");
			stats.add(parseStats(address, 1,1,1));

			//Sync Address
			String[] clockSync = CommandHelpers.sendCommand(port, "CSADDR\r", ">", NORMTIMEOUT).split("\r|  | ");
			// When the second piece is "NONE", parseStats gets 0 as its last argument instead of
			// 1.
			if (clockSync[1].trim().equals("NONE"))
				stats.add(parseStats(clockSync, 1,1,0));
			else
				stats.add(parseStats(clockSync, 1,1,1));

			
			//Hop Time
			String[] hopTime =  CommandHelpers.sendCommand(port, "HOPTIME\r", ">", NORMTIMEOUT).split("\r|  | ");
			stats.add(parseStats(hopTime, 1,1,1));
			
			//Skip zones
			String[] skipZones = CommandHelpers.sendCommand(port, "SKIP\r", ">", NORMTIMEOUT).split("\r|  | ");
			stats.add(parseStats(skipZones, 1,1,1));
			
			//Low power mode
			String[] lowPower = CommandHelpers.sendCommand(port, "LPM\r", ">", NORMTIMEOUT).split("\r|  | ");
			JSONObject lowPowerResult = new JSONObject();
			// LPM is mapped to text rather than parsed: a third piece of "0" means OFF and is
			// checked first, a second piece of "SELECTED" means NOT AVAILABLE, and anything else
			// is ON.
			if (lowPower[2].trim().equals("0"))
				lowPowerResult.put("LPM", "OFF");
			else if (lowPower[1].trim().equals("SELECTED"))
				lowPowerResult.put("LPM", "NOT AVAILABLE");
			else
				lowPowerResult.put("LPM", "ON");
			stats.add(lowPowerResult);
				
			//lowPower Hold Time
			String[] lowPowerHold = CommandHelpers.sendCommand(port, "LPMHOLD\r", ">", NORMTIMEOUT).split("\r|  | ");
			stats.add(parseStats(lowPowerHold, 1, 2,1));

			//Repeat
			String[] repeat = CommandHelpers.sendCommand(port, "REPEAT\r", ">", NORMTIMEOUT).split("\r|  | ");
			stats.add(parseStats(repeat, 1,2,1));

			//Retry
			String[] retry = CommandHelpers.sendCommand(port, "RETRY\r", ">", NORMTIMEOUT).split("\r|  | ");
			stats.add(parseStats(retry, 1,2,1));
	
			//FEC
			String[] fec = CommandHelpers.sendCommand(port, "FEC\r", ">", NORMTIMEOUT).split("\r|  | ");
			stats.add(parseStats(fec,1,1,1));
			
			//MRSSI
			String[] mrssi = CommandHelpers.sendCommand(port, "MRSSI\r", ">", NORMTIMEOUT).split("\r|  | ");
			stats.add(parseStats(mrssi, 1,2,1));
			
			} catch (IOException e) {
				// I/O failures are reported as "Timeout" without a retry.
				e.printStackTrace();
				throw new UnknownErrorException ("Timeout");
			} catch (TimeoutException e) {
				e.printStackTrace();
				// A timeout reruns execute from the wake-up, clearing stats; after three retries
				// it is passed on as "Timeout".
				if (attempt < 3) {
					attempt++;
					return execute();
				}
				throw new UnknownErrorException ("Timeout");
			} 
			return stats;
	}
}
