/*
 * Collects identification, temperature, alarm, message and name details from a radio over a serial
 * port and returns them as a list of JSON entries. execute wakes the unit, sends "eeco", then
 * issues one console command after another. It builds some entries directly from reply pieces and
 * hands the rest to the inherited parseStats with index arguments chosen per command. A
 * TimeoutException reruns execute from the top, which clears stats, for up to three retries.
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

public class GetTNMiscAndDiagStatsCommand extends TransNetParser implements Command {
	private SerialPort port;
	/**
	 * One list reused by every call: it is cleared at the start of each pass so a retry keeps no
	 * entries from the failed pass, and the same object is returned.
	 */
	private ArrayList<Object> stats;
	/**
	 * Counts timeout retries; it is set to zero only in the constructor.
	 */
	private int attempt;

	
	public GetTNMiscAndDiagStatsCommand(SerialPort port) {
		this.port = port;
		stats= new ArrayList<Object>();
		attempt = 0;
	}
	
	public ArrayList<Object> execute () throws WCAPException
	{
		if (port == null)
			throw new PortNotOpenException();
		stats.clear();
		try {
			if (!CommandHelpers.sendWakeUp(port, ">", 20))
				//The radio is not responding
				throw new UnknownErrorException ("Timeout");
	    JSONObject temp = new JSONObject();
			CommandHelpers.sendCommand(port, "eeco\r", ">",500);
			// Splitting on CR and '>' makes srev[1] the revision ID and srev[2] plus srev[3] the
			// version, so the reply must yield at least four pieces.
			String[] srev = CommandHelpers.sendCommand(port, "SREV\r", ">", NORMTIMEOUT).split("\r|>");
			
			//"Software Revision ID:"
			temp.put("SWRevID", srev[1].trim());
			stats.add(temp);
	
			//Software Rev version
			temp = new JSONObject();
			temp.put("SWRevVer", srev[2].trim()+srev[3].trim());
			stats.add(temp);
			
			//"Radio Type"
			String radioType = "";
			// The type comes only from the ID suffix: A01 and A02 map to the two hopping types,
			// and any other suffix gives 900MHz Non-Hopping.
			if (srev[1].trim().endsWith("A01"))
				radioType = "900MHz Frequency Hopping";
			else if (srev[1].trim().endsWith("A02"))
				radioType = "2400MHz Frequency Hopping";
			else
				radioType = "900MHz Non-Hopping";
			temp = new JSONObject();
			temp.put("Radio Type", radioType);
			stats.add(temp);
			
			//Radio Serial Number: serstats
			String[] serialNum = CommandHelpers.sendCommand(port, "SER\r", ">",5000).split("\r|:");
			// The three index arguments to the inherited parseStats differ per command, matched to
			// how each reply splits.
			stats.add(parseStats(serialNum, 1,1,1));
			
			//Remote Transceiver Unit (RTU)
			String[] rtu = CommandHelpers.sendCommand(port, "RTU\r", ">", NORMTIMEOUT).split("\r|  | ");
			stats.add(parseStats(rtu, 1, 2,1));
			
	    //Device Type
			String[] dtype = CommandHelpers.sendCommand(port, "DTYPE\r", ">", NORMTIMEOUT).split("\r|  | ");
			stats.add(parseStats(dtype, 1,1,1));
			
			//Data Link Type
			String[] dlink = CommandHelpers.sendCommand(port, "DLINK\r", ">", NORMTIMEOUT).split("\r|  | ");
			stats.add(parseStats(dlink, 1, 2,1));
			
			//Temperature
			String[] temperature = CommandHelpers.sendCommand(port, "TEMP\r", ">", NORMTIMEOUT).split("\r|  | ");
			stats.add(parseStats(temperature, 1, 2,1));
	
	
			//Alarms: Alarms
			String[] alarms = CommandHelpers.sendCommand(port, "ALARMS\r", ">", NORMTIMEOUT).split("\r");
			// ALARMS is split on CR only, not on spaces, and is the only call here whose arguments
			// are 1, 5 and 0.
			stats.add(parseStats(alarms, 1, 5,0));
			
			
			//Diagnostics: Diagnostics
			String[] diagnostics = CommandHelpers.sendCommand(port, "options\r", ">", NORMTIMEOUT).replace(":", "").split("\r|  | ");
			stats.add(parseStats(diagnostics, 1,1,1));
						
			//Unit ID "unit status"
			String[] unitid = CommandHelpers.sendCommand(port, "UNIT\r", ">", NORMTIMEOUT).split("\r|  | ");
			stats.add(parseStats(unitid, 1,1,1));
						
			//Message  Message
			String[] message = CommandHelpers.sendCommand(port, "OWM\r", ">", NORMTIMEOUT).split("\r");
			temp = new JSONObject();
			// Message and name are taken whole from the second CR-separated piece, so their inner
			// spaces are kept.
			temp.put("Message",message[1].trim());
			stats.add(temp);
								
			//Name Name
			String[] name = CommandHelpers.sendCommand(port, "OWN\r", ">", NORMTIMEOUT).split("\r");
			temp = new JSONObject();
			temp.put("Name",name[1].trim());
			stats.add(temp);
			
		} catch (IOException e) {
			// An I/O failure is also reported as "Timeout", but it is not retried.
			e.printStackTrace();
			throw new UnknownErrorException ("Timeout");
		} catch (TimeoutException e) {
			// A timeout reruns the whole sequence from the wake-up; after three retries it is
			// passed on as "Timeout".
			if (attempt < 3) {
				attempt++;
				return execute();
			}
			throw new UnknownErrorException ("Timeout");
		} 
		System.out.println(stats.get(0));
		return stats;
	}
}
