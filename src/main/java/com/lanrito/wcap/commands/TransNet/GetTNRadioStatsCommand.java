/*
 * Reads a radio's operating settings, such as mode, power, port, timing and alarm options, over a
 * serial port into a list of one-key JSON entries. execute wakes the unit, sends "eeco", then
 * issues commands in a fixed order. The mode and baud-format entries are built directly from reply
 * pieces, and the rest go through the inherited parseStats with index arguments chosen per
 * command. RSSI is read with two accepted endings, then an extra carriage return is sent before
 * the next command. A timeout clears stats and reruns everything, for up to three retries.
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

public class GetTNRadioStatsCommand extends TransNetParser implements Command {
	private SerialPort port;
	/**
	 * Reused result list, cleared at the start of each pass and returned as the same object.
	 */
	private ArrayList<Object> stats;
	/**
	 * Timeout retry counter; it is set to zero only in the constructor.
	 */
	private int attempt;
	
	public GetTNRadioStatsCommand(SerialPort port) {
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
	    JSONObject temp = new JSONObject();
			CommandHelpers.sendCommand(port, "eeco\r", ">",500);
			
			
			//Mode: Mode
			String[] mode = CommandHelpers.sendCommand(port, "MODE\r", ">", NORMTIMEOUT).split("\r|  | ");
			temp = new JSONObject();
			String myMode ="";
			// The mode comes from the third piece. It is checked for R, then X, then M, so a piece
			// holding both R and M reads as Remote, and a piece with none of them leaves mode as
			// an empty string.
			if (mode[2].contains("R"))
				myMode = "Remote";
			else if (mode[2].contains("X"))
				myMode = "Extension";
			else if (mode[2].contains("M"))
				myMode = "Master";
			temp.put("mode", myMode);
			stats.add(temp);
			
			//Power Settings: Power Settings
			String[] power = CommandHelpers.sendCommand(port,  "PWR\r", ">", NORMTIMEOUT).split("\r|  | ");
			stats.add(parseStats(power,1,2,1));
			
			//Rf Power (dB | Watts) : RF Power
			String[] rfPower = CommandHelpers.sendCommand(port, "SHOW PWR\r", ">", NORMTIMEOUT).split("\r|  | ");
			// SHOW PWR is the only reply here parsed with 2 for all three index arguments.
			stats.add(parseStats(rfPower, 2,2,2));
			
			//Device Mux Port: device mux port
			String[] device = CommandHelpers.sendCommand(port, "DEVICE\r", ">", NORMTIMEOUT).split("\r|  | ");
			stats.add(parseStats(device, 1,2,1));
			
			//Clear to Send
			String[] cts = CommandHelpers.sendCommand(port, "CTS\r", ">", NORMTIMEOUT).split("\r|  | ");
			stats.add(parseStats(cts, 1,2,1));
			
			//Clear to Send hold
			String[] ctshold = CommandHelpers.sendCommand(port, "CTSHOLD\r", ">", NORMTIMEOUT).split("\r|  | ");
			stats.add(parseStats(ctshold,1, 2,1));
			
			//Receiver time-out
			String[] tot = CommandHelpers.sendCommand(port, "RXTOT\r", ">", NORMTIMEOUT).split("\r|  | ");
			stats.add(parseStats(tot,1,2,1));
			
			//Baud Rates Terminal Port  baud
			String[] baud = CommandHelpers.sendCommand(port, "BAUD\r", ">", NORMTIMEOUT).split("\r|  | ");
			stats.add(parseStats(baud,1,1,1));			
			temp = new JSONObject();
			// The fourth piece of the BAUD reply, untrimmed, is stored as a second entry next to
			// the parseStats one.
			temp.put("BAUD FORMAT", baud[3]);
			stats.add(temp);
			
			//RSSI (dBm)  rssi
			ArrayList <String> rssiExpected = new ArrayList<String>();
			// The RSSI reply counts as complete when either '>' or "dBm" is seen, so sendCommand
			// gets a list of endings here.
			rssiExpected.add(">");
			rssiExpected.add("dBm");
			String[] rssi = CommandHelpers.sendCommand(port, "RSSI\r", rssiExpected, NORMTIMEOUT).split("\r|  | ");
	    // A bare carriage return is then sent up to the '>' prompt and its reply discarded, so the
	    // next command is not sent while the unit is still mid-reply.
	    CommandHelpers.sendCommand(port, "\r", ">", NORMTIMEOUT);
			stats.add(parseStats(rssi,1,2,2));
			
			//Port Type  Port Type
			String[] portType = CommandHelpers.sendCommand(port, "PORT\r", ">", NORMTIMEOUT).split("\r|  | ");
			stats.add(parseStats(portType,1,1,1));
			
			//Alarm mask
			String[] amask = CommandHelpers.sendCommand(port, "AMASK\r", ">", NORMTIMEOUT).replace(":", "").split("\r|  | ");
			stats.add(parseStats(amask, 1,2,1));
			
			//Alarm sense
			String[] asense = CommandHelpers.sendCommand(port, "ASENSE\r", ">", NORMTIMEOUT).split("\r|  | ");
			// ASENSE is parsed with 1, 3 and 0, unlike the other settings here.
			stats.add(parseStats(asense, 1,3,0));

			//Sleep
			String[] sleep = CommandHelpers.sendCommand(port, "SLEEP\r", ">", NORMTIMEOUT).split("\r|  | ");
			stats.add(parseStats(sleep, 1,1,1));
			
			//Output trigger
			String[] outputTrig = CommandHelpers.sendCommand(port, "OT\r", ">", NORMTIMEOUT).split("\r|  | ");
			stats.add(parseStats(outputTrig,1,1,1));
			
		} catch (IOException e) {
			// I/O failures are reported as "Timeout" without a retry.
			e.printStackTrace();
			throw new UnknownErrorException ("Timeout");
		} catch (TimeoutException e) {
			// A timeout reruns execute from the wake-up; after three retries it is passed on as
			// "Timeout".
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
