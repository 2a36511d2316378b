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

/**
 * This class fulfills the getTNSAFStats command.  The command will execute a
 * number of commands on the device to acquire stats regarding its TransNet network,
 * and it will return all of them.
 */
public class GetTNSAFStatsCommand extends TransNetParser implements Command {

	/**
	 * Fields live on the instance, so one object keeps its list and retry count across calls to
	 * execute().
	 */
	private SerialPort port;
	private ArrayList<Object> stats;
	private int attempt;
	
	/**
	 * Instantiates a new command.
	 *
	 * @param port the port
	 */
	public GetTNSAFStatsCommand(SerialPort port) {
		this.port = port;
		stats = new ArrayList<Object>();
		attempt = 0;
	}
	
	@Override
	public ArrayList<Object> execute() throws WCAPException {
		if (this.port == null) {
			throw new PortNotOpenException();
		}
		
		// A retry re-enters execute() on this instance, so clearing drops entries left by the
		// attempt that timed out.
		stats.clear();
		
		try {
			if (!CommandHelpers.sendWakeUp(this.port, ">", 20)) {
				//The radio is unresponsive
				throw new UnknownErrorException("Timeout");
			}
			
			JSONObject temp = new JSONObject();
			
			CommandHelpers.sendCommand(this.port, "eeco\r", ">", 500);
			
			// Run the show sync command
			String sync[] = CommandHelpers.sendCommand(this.port, "SHOW SYNC\r", ">", NORMTIMEOUT).split("[\n]");
			if (sync[1].contains("NOT AVAIL")) {
				//If the radio returned not available set both fields as Not Available
				temp = new JSONObject();
				temp.put("Sync-XADDR", sync[1].trim());
				stats.add(temp);

				temp = new JSONObject();
				temp.put("Sync-UNIT", sync[1].trim());
				stats.add(temp);
			} else {
				temp = new JSONObject();
				// Skips the first six characters of the line, and five for the unit line below.
				temp.put("Sync-XADDR", sync[1].substring(6).trim());
				stats.add(temp);

				temp = new JSONObject();
				temp.put("Sync-UNIT", sync[2].substring(5).trim());
				stats.add(temp);
			}

			// Run the xmap command
			//The XMAP needs to decode the mapped addresses out of the returned hex
			String[] extensionMap = CommandHelpers.sendCommand(this.port, "XMAP\r", ">", NORMTIMEOUT).split("\r|  | ");
			
			// Token 2 of the reply, after splitting on CR, double space or single space, is parsed
			// as hex.
			String xmap = extensionMap[2].trim();
			
			String mapAddrs = "";
			
			Long decimalMap = Long.parseLong(xmap, 16);
			
			// Greedy subtraction from bit 32 down to bit 0, stopping once nothing is left. For
			// example, hex "25" = 37 gives bits 5, 2 and 0, so "5? 2? 0? ", trimmed to "5? 2? 0".
			for ( int i = 32; i >= 0 && decimalMap != 0; i-- )
			{
			    long test;
			    if ( (test = decimalMap - (long)Math.pow( 2, i )) >= 0 )
			    {
			        mapAddrs = mapAddrs + i + "? ";
			        decimalMap = test;
			    }
			}

			if ( mapAddrs == "" )
				mapAddrs = "NONE"; 
			else
			{
				// Drop the trailing separator
				mapAddrs = mapAddrs.substring(0, mapAddrs.length() - 2); 
			}
			
			temp = new JSONObject();
			temp.put("XMAP", mapAddrs);
			stats.add(temp);
			
			// Run the SAF command
			String[] saf = CommandHelpers.sendCommand(this.port, "SAF\r", ">", NORMTIMEOUT).split("\r|  | ");
			// Entries follow the order the commands are sent: sync address, sync unit, XMAP, SAF,
			// XADDR, XPRI, XRSSI.
			stats.add(this.parseStats(saf, 1, 1, 1));
			
			
			// Run the XADDR command
			String[] xaddr = CommandHelpers.sendCommand(this.port, "XADDR\r", ">", NORMTIMEOUT).split("\r|  | ");
			stats.add(this.parseStats(xaddr, 1, 1, 1));
			
			// Run the XPRI command
			String[] xpri = CommandHelpers.sendCommand(this.port, "XPRI\r", ">", NORMTIMEOUT).split("\r|  | ");
			stats.add(this.parseStats(xpri, 1, 1, 1));
						
			// Run the XRSSI command
			String[] xrssi = CommandHelpers.sendCommand(this.port, "XRSSI\r", ">", NORMTIMEOUT).split("\r|  | ");
			stats.add(this.parseStats(xrssi, 1, 2, 1));
			
		} catch (IOException e) {
			e.printStackTrace();
			throw new UnknownErrorException("Timeout");
		} catch (TimeoutException e) {
			// On timeout the whole sequence is rerun from the wake-up, up to three more times,
			// counted in the attempt field.
			if (attempt < 3) {
				attempt++;
				return execute();
			}
			throw new UnknownErrorException("Timeout");
		}
		System.out.println(stats.get(0));
		return stats;
	}
		
}
