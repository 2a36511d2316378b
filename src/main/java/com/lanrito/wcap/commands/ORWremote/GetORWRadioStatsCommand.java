/*
 * Queries a radio over a serial port with a fixed series of console commands and turns the replies
 * into a list of one-key JSON objects. execute checks the port and the login first, then sends
 * eleven commands, each with the same expected prompt string and a timeout. It passes ten of the
 * split replies to formatResults, which drops echoes, prompts and empty pieces and leaves an
 * alternating key/value list that execute pairs up. The version reply is parsed on its own,
 * because its colon-delimited lines are grouped under image headings.
 */
package com.lanrito.wcap.commands.ORWremote;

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

public class GetORWRadioStatsCommand implements Command {
	private SerialPort port;
	
	/**
	 * Echoed command names that formatResults drops when a split piece equals one exactly. For
	 * example "radio nodeid=\r" splits into "radio nodeid" and later pieces, and the first is
	 * removed here; "srev" is listed too, which is what sends its reply to the special branch in
	 * formatResults.
	 */
	private static final ArrayList<String> COMMANDS = new ArrayList<String>(Arrays.asList(new String[] {"radio nodeid", "radio sernum", "radio type",
			"radio linkstatus", "dev temp", "dev vbatt", "dev vdc", "srev", "radio rssi", "radio sf"}));
	
	/**
	 * Instantiates a new command.
	 *
	 * @param port the port
	 */
	public GetORWRadioStatsCommand(SerialPort port)
	{
		this.port = port;
	}
	
	public ArrayList<Object> execute () throws WCAPException
	{
		// method returns a list of single-entry JSON objects describing the radio
		if (port == null)
			throw new PortNotOpenException();
		try {
			if (!CommandHelpers.isLoggedIn(port)) {
				throw new NotLoggedInException ();
			}
		} catch (IOException e) {
			throw new UnknownErrorException (e.getLocalizedMessage());
		}
		
		ArrayList<Object> stats = new ArrayList<Object>();
		try {
			// Each reply is split on CR, LF and '=' so that echoed text, field names and values
			// become separate array entries for formatResults.
			String[] radioNodeResults = CommandHelpers.sendCommand(port, "radio nodeid=\r",  "WiYZ> ", 100).split("[\\n\\r=]");
			String[] radioSerialResults = CommandHelpers.sendCommand(port, "radio sernum\r",  "WiYZ> ", 100).split("[\\n\\r=]");
			String[] radioSoftVersResults = CommandHelpers.sendCommand(port, "srev\r",  "WiYZ> ", 100).split("[\\n\\r=]");
			String[] radioTypeResults = CommandHelpers.sendCommand(port, "radio type\r",  "WiYZ> ", 100).split("[\\n\\r=]");
			String[] radioTempResults = CommandHelpers.sendCommand(port, "dev temp=\r",  "WiYZ> ", 100).split("[\\n\\r=]");
			String[] radioBattResults = CommandHelpers.sendCommand(port, "dev vbatt=\r",  "WiYZ> ", 100).split("[\\n\\r=]");
			String[] radioDCVoltResults = CommandHelpers.sendCommand(port, "dev vdc=\r",  "WiYZ> ", 100).split("[\\n\\r=]");
			String[] radioLinkStatusResults = CommandHelpers.sendCommand(port, "radio linkstatus=\r",  "WiYZ> ", 100).split("[\\n\\r=]");
			// The version reply gets a longer timeout and is split on tab and colon instead of
			// '=', since the image-prefix loop below parses it rather than formatResults.
			String[] radioVersionresults = CommandHelpers.sendCommand(port, "radio version\r",  "WiYZ> ", 300).split("[\\n\\r\\t:]");
			String[] radioRssiresults = CommandHelpers.sendCommand(port, "radio rssi=\r",  "WiYZ> ", 100).split("[\\n\\r=]");
			String[] radioSfresults = CommandHelpers.sendCommand(port, "radio sf=\r",  "WiYZ> ", 100).split("[\\n\\r=]");
			
			// The order of these arrays sets the order of the key/value pairs in the result; the
			// version reply is kept out because it is parsed separately.
			String [][] mylists = {radioNodeResults,
					radioSerialResults,
					radioSoftVersResults,radioTypeResults,
					radioTempResults,
			    radioBattResults,
			    radioDCVoltResults,
			    radioLinkStatusResults,
			    radioRssiresults,
			    radioSfresults};
			
			ArrayList<String> formattedresults = formatResults(mylists);
			// Reads the list two entries at a time, with the ++i in the put moving to the value,
			// so an unpaired last entry is dropped. For example ["A","1","B","2","C"] gives
			// {"A":"1"} and {"B":"2"}, and then 4 + 1 < 5 fails.
			for (int i = 0; i + 1 < formattedresults.size(); i++) {
				JSONObject temp = new JSONObject();
				temp.put(formattedresults.get(i), formattedresults.get(++i));
				stats.add(temp);
			}
			// Holds the current image heading, so fields after an "Image..." line become keys like
			// "<heading>-<field>"; before any heading the prefix is empty.
			String keyprefix = "";
			for (int i = 0; i < radioVersionresults.length; i++) {
				System.out.println(radioVersionresults[i]);
				// The trimmed match against "^=*" needs the whole piece to match, so it rejects
				// whitespace-only pieces and rule lines made only of '=' characters.
				if (!radioVersionresults[i].isEmpty() && !radioVersionresults[i].trim().matches("radio version") && !radioVersionresults[i].trim().matches("WiYZ>") && !radioVersionresults[i].trim().matches("^=*")) {
					if (radioVersionresults[i].trim().matches("^Image.*")) {
						// An active heading is recorded once as "active Image" with its text cut
						// before "(active)", and that same text plus '-' becomes the prefix.
						if (radioVersionresults[i].indexOf("(active)") >= 0) {
							keyprefix = radioVersionresults[i].substring(0, radioVersionresults[i].indexOf("(active)")).trim();
							JSONObject temp = new JSONObject ();
							temp.put("active Image", keyprefix);
							stats.add(temp);
							keyprefix += "-";
						} else {
							keyprefix = radioVersionresults[i].trim() +"-";
						}
					} else {
						JSONObject temp = new JSONObject ();
						// Any other piece is a field name and the next piece is its value, again
						// advancing i, so each field must be followed by a value piece.
						temp.put(keyprefix + radioVersionresults[i].trim(), radioVersionresults[++i].trim());
						stats.add(temp);
					}
				}
			}
			
		} catch (TimeoutException e) {
			throw new UnknownErrorException ("Timeout");
		} catch (IOException e) {
			throw new UnknownErrorException (e.getLocalizedMessage());
		}
		return stats;
	}
	
	/**
	 * Flattens the split replies into one list of trimmed pieces, leaving out empty pieces, exact
	 * command echoes and the prompt. When the "srev" echo is reached it adds the key "SREV" and
	 * the raw piece four places later, then breaks out of that reply, so this depends on the fixed
	 * layout of the srev reply.
	 */
	ArrayList<String> formatResults (String[][] myresults)
	{
		ArrayList<String> concatenatedList = new ArrayList<String>();
		for (int i =  0; i < myresults.length; i++) {
			for (int j = 0; j < myresults[i].length; j++) {
				System.out.println(myresults[i][j]);
				if (!myresults[i][j].isEmpty() && !COMMANDS.contains(myresults[i][j]) && !myresults[i][j].trim().matches("WiYZ>")){
					concatenatedList.add(myresults[i][j].trim());
				}
				else if (myresults[i][j].equalsIgnoreCase("srev"))
				{
					concatenatedList.add("SREV");
					concatenatedList.add(myresults[i][j+4]);
					break;
				}
			}
		}
		return concatenatedList;
	}
}
