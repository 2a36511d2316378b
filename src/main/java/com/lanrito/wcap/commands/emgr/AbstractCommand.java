/*
 * Base for emgr commands that talk to a device over a serial port. It holds the device command
 * names and the reply prefixes that formatResults strips, so a reply of "SN:12345" to SER becomes
 * "12345". Subclasses can call checkDeviceReady before sending and then pass the raw reply lines
 * through formatResults. formatResults drops blank lines, the echoed command and prompt lines,
 * trims the rest, removes a command-specific prefix and joins what remains with newlines into a
 * two-element {command, text} array.
 */
package com.lanrito.wcap.commands.emgr;

import com.lanrito.wcap.commands.common.Command;
import com.lanrito.wcap.commands.common.CommandHelpers;
import com.lanrito.wcap.exceptions.PortNotOpenException;
import com.lanrito.wcap.exceptions.UnknownErrorException;
import com.lanrito.wcap.exceptions.WCAPException;

import gnu.io.SerialPort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

public abstract class AbstractCommand implements Command {
	// common string/char used by all command
	protected final SerialPort port;
	public final static String PROMPT = ">";
	final static String SETUP_PROMPT = "SETUP>";
	final static String MORE_PROMPT = "MORE>";
	final static String NEXT_ZONE_PROMPT = "NEXT ZONE?>";
	final static String NOT_AVAILABLE = "NOT AVAILABLE";
	
    final static String CMD_SERIAL_NUM = "SER";
    
    final static String CMD_TX = "TX";
    
    /* Modify or query params which can be followed by "!" */
    protected final static String CMD_NOW_MARKER = "!";
    
    final static String CMD_SNR = "SNR";
    /**
     * Gives "SNR!"; for this form formatResults strips only "SNR" from the reply, found through
     * the marker's index in the command.
     */
    final static String CMD_SNR_NOW = CMD_SNR + CMD_NOW_MARKER;
    final static String CMD_RSSI = "RSSI";
    final static String CMD_RSSI_NOW = CMD_RSSI + CMD_NOW_MARKER;
        
    final static String CMD_RX = "RX";
    final static String CMD_PWR = "PWR";
	final static String CMD_TEMP = "TEMP";
    final static String CMD_UNIT = "UNIT";
    final static String CMD_CKEY = "CKEY";
    final static String CMD_STAT = "STAT";
    final static String CMD_STAT_A = CMD_STAT + " A";
    final static String CMD_STAT_B = CMD_STAT + " B";
    final static String CMD_LOG = "LOG";
    final static String CMD_ZONE_DATA = "ZONE DATA";
    final static String CMD_PTT = "PTT";
    /**
     * Stripped from PTT replies by formatResults; PTT is not in the generic prefix list, so this
     * is the only prefix removed for it.
     */
    private final static String PTT_DELAY_PREFIX = "PTT DELAY";
    final static String CMD_CTS = "CTS";
    /**
     * The generic branch skips lines starting with this, so CTS replies of that form reach the CTS
     * branch, which strips the whole "CTS DELAY" rather than just "CTS".
     */
    private final static String CTS_DELAY_PREFIX = "CTS DELAY";
    final static String CMD_BATT = "BATT";
    private final static String BATT_PREFIX = "BATTERY";
   
    private final static String SN_PREFIX = "SN:";
    private final static String CODE_PREFIX = "CODE:";
    
    /* Alarms */
    final static String CMD_ASENSE = "ASENSE";
    private final static String ALARM_ACTIVE_PREFIX = "ALARM ACTIVE";
    final static String CMD_AMASK = "AMASK";
    final static String CMD_NMASK = "NMASK";
    final static String CMD_SLEEP = "SLEEP";
    private final static String ALARM_MASK_PREFIX = "MASK:";    
    private final static String ALARMS_PRESENT_TAG = "ALARMS PRESENT";
    private final static String SLEEP_PREFIX = "SLEEP";
    /**
     * Checked before SLEEP_PREFIX because both begin with "SLEEP"; the other order would leave
     * "n/a" in the result.
     */
    private final static String SLEEP_PREFIX_NA = SLEEP_PREFIX + " n/a";
    
	final static String CMD_ALARM = "ALARM";

    final static String CMD_DTYPE = "DTYPE";
    final static String CMD_SHOW_POWER = "SHOW PWR";
    private final static String SHOW_POWER_PREFIX = "RF POWER";
    final static String CMD_DMGAP = "DMGAP";
    private final static String DMGAP_PREFIX = "MESSAGE GAP";
    final static String CMD_MADDR = "MADDR";
    private final static String MADDR_PREFIX = CMD_MADDR + ":";
    final static String CMD_SKIPSYNC = "SKIPSYNC";
    private final static String SKIPSYNC_PREFIX = "SYNCSKIP";  
    
    // separator placed between the formatted response lines
    private static final String INTER_RESPONSE_SPACING = "\n";
    
	public AbstractCommand(SerialPort port) {
		this.port = port;
	}

	/**
	 * A null port fails at once. It then sends a wake-up expecting PROMPT (argument 8) and waits
	 * for the prompt with a 3000 argument. IOException becomes PortNotOpenException and
	 * TimeoutException becomes UnknownErrorException("Timeout"), so callers only see
	 * WCAPException.
	 */
	protected void checkDeviceReady() throws WCAPException {
		if (port == null) {
			throw new PortNotOpenException();
    	}
    	// may have extra prompt in the port
    	try {
			CommandHelpers.sendWakeUp(port, PROMPT, 8);
    		CommandHelpers.checkForPrompt(port, PROMPT, 3000);
    	} catch (IOException ioe) {
    		throw new PortNotOpenException();
    	} catch (TimeoutException te) {
    		throw new UnknownErrorException("Timeout");
    	}		
	}

	/**
	 * True when the trimmed line fully matches any entry, with entries used as regular expressions
	 * rather than plain text; an empty list gives false. With prompts [">"], the line " > "
	 * matches.
	 */
	private boolean containPrompt(String result, ArrayList<String> prompts) {
        for (int i=0; i < prompts.size(); i++) {
	        if (result.trim().matches(prompts.get(i))) {
	        	return true;
	        }
	    }            
		return false;
	}
	
	/*
	 * remove command, change responses to list style when multi-line from device
	 */
	protected String[] formatResults(String command, String[] results, ArrayList<String> prompts) {
		// Holds kept lines; a separator goes only before the second and later entries, so the text
		// has no leading or trailing newline.
		StringBuilder b = new StringBuilder();
		
		for (int j = 0; j < results.length; j++) {
			// Skips a line that is empty before trimming, one that echoes the command (trimmed,
			// any case) or a prompt line. For SER with prompts [">"], the lines "SER", "SN:12345"
			// and ">" keep only "SN:12345".
			if (results[j].isEmpty() || 
					command.trim().equalsIgnoreCase(results[j].trim()) ||
					containPrompt(results[j], prompts) ) {
				continue;
			}
			// The prefix branches below are tried in order and at most one runs per line; a line
			// that matches none is kept, trimmed.
			String newData = results[j].trim();
			
			// removing the prefix for some commands
			if ((command.equalsIgnoreCase(CMD_SERIAL_NUM) || 
					command.equalsIgnoreCase(CMD_SERIAL_NUM + " A") ||
					command.equalsIgnoreCase(CMD_SERIAL_NUM + " B")) &&
					newData.startsWith(SN_PREFIX)) {
				newData = newData.substring(SN_PREFIX.length());
			} else if ((command.equalsIgnoreCase(CMD_TX) ||
					command.equalsIgnoreCase(CMD_RX) || command.equalsIgnoreCase(CMD_PWR) ||
					command.equalsIgnoreCase(CMD_TEMP) || command.equalsIgnoreCase(CMD_UNIT) ||
					command.equalsIgnoreCase(CMD_CKEY)|| command.equalsIgnoreCase(CMD_DTYPE) ||
					command.equalsIgnoreCase("RTU") || command.equalsIgnoreCase("DLINK") ||
					command.equalsIgnoreCase("LBC") || command.equalsIgnoreCase("DIAGLEV") ||
					command.equalsIgnoreCase("MODEM") || command.equalsIgnoreCase("MODE") ||
					command.equalsIgnoreCase("SWC") || command.equalsIgnoreCase("SCD") ||
					command.equalsIgnoreCase("STE") || command.equalsIgnoreCase("TOT") ||
					command.equalsIgnoreCase("TXLEVEL") || command.equalsIgnoreCase("RXLEVEL") ||
					command.equalsIgnoreCase("EMP") || command.equalsIgnoreCase("RXTOT") ||
					command.equalsIgnoreCase("DIN") ||command.equalsIgnoreCase("BUFF") ||
					command.equalsIgnoreCase("DEVICE") || command.equalsIgnoreCase("DATAKEY") ||
					command.equalsIgnoreCase("BAUD") || command.equalsIgnoreCase("REPEATER") ||
					command.equalsIgnoreCase("RXMUTE") || command.equalsIgnoreCase("RXPAD")||
					command.equalsIgnoreCase("STANDBY") || command.equalsIgnoreCase("TXGAIN") ||
					command.equalsIgnoreCase("RADIO") || command.equalsIgnoreCase("ADDR") ||
					command.equalsIgnoreCase("HOPTIME") || command.equalsIgnoreCase("SEND") ||
					command.equalsIgnoreCase("SIMPLEX") ||command.equalsIgnoreCase("TDD") ||
					command.equalsIgnoreCase("CTSHOLD") || command.equalsIgnoreCase("SKIP") ||
					command.equalsIgnoreCase("XMAP") || command.equalsIgnoreCase("FEC") ||
					command.equalsIgnoreCase("AT") ||
					command.equalsIgnoreCase("SAF") ||
					command.equalsIgnoreCase("OT") ||
					command.equalsIgnoreCase("PORT") ||
					command.equalsIgnoreCase("CODE") ||
					command.equalsIgnoreCase("XRSSI") ||
					command.equalsIgnoreCase("CSADDR") ||
					command.equalsIgnoreCase("BAND") ||
					command.equalsIgnoreCase("CTS") ||
					command.equalsIgnoreCase("LPM") ||
					command.equalsIgnoreCase("LPMHOLD") ||
					command.equalsIgnoreCase("MRSSI") ||
					command.equalsIgnoreCase("REPEAT") ||
					command.equalsIgnoreCase("RETRY") ||
					command.equalsIgnoreCase("RXD") ||
					command.equalsIgnoreCase("XADDR") ||
					command.equalsIgnoreCase("XPRI") ||
					command.equalsIgnoreCase("XRSSI")
					)
					&& newData.startsWith(command) && !newData.startsWith(CTS_DELAY_PREFIX)) {
				// Command names in this list match in any case, but the prefix test on the line is
				// case-sensitive. "TX" turns "TX 450" into "450" after the later trim, while "tx"
				// leaves the line whole.
				newData = newData.substring(command.length());
			} else if ((command.equalsIgnoreCase(CMD_SNR_NOW) && newData.startsWith(CMD_SNR)) ||
					(command.equalsIgnoreCase(CMD_RSSI_NOW) && newData.startsWith(CMD_RSSI))) {
				// The index of "!" in "SNR!" is 3, the length of "SNR", so "SNR 25" becomes " 25";
				// for "RSSI!" it is 4. The reply line need not contain the marker.
				newData = newData.substring(command.indexOf(CMD_NOW_MARKER));
			} else if (command.matches(CMD_ALARM + ".*")) {
				if (newData.equalsIgnoreCase("NO ALARMS PRESENT")) 
					continue;
				if (newData.startsWith(CODE_PREFIX)) {
					newData = newData.substring(CODE_PREFIX.length());
				} else if (newData.contains(ALARMS_PRESENT_TAG)) {
					// Keeps only the text after the tag: "2 ALARMS PRESENT 0004" becomes "0004"
					// after the trim.
					newData = newData.substring(newData.indexOf(ALARMS_PRESENT_TAG) + ALARMS_PRESENT_TAG.length());
				}
			} else if (command.equalsIgnoreCase(AbstractCommand.CMD_ASENSE) && newData.startsWith(ALARM_ACTIVE_PREFIX) ) {
				newData = newData.substring(ALARM_ACTIVE_PREFIX.length());
			} else if ((command.equalsIgnoreCase(AbstractCommand.CMD_AMASK) || command.equalsIgnoreCase(AbstractCommand.CMD_NMASK))
				&& newData.startsWith(ALARM_MASK_PREFIX)) {
				newData = newData.substring(ALARM_MASK_PREFIX.length());
			} else if (command.equalsIgnoreCase(AbstractCommand.CMD_SLEEP)) {
				if (newData.startsWith(SLEEP_PREFIX_NA)) {
					newData = newData.substring(SLEEP_PREFIX_NA.length());
				} else if (newData.startsWith(SLEEP_PREFIX)) {
					newData = newData.substring(SLEEP_PREFIX.length());
				}
			} else if (command.equalsIgnoreCase(CMD_PTT)) {
				if (newData.startsWith(PTT_DELAY_PREFIX)) {
					newData = newData.substring(PTT_DELAY_PREFIX.length());
				}
			} else if (command.equalsIgnoreCase(CMD_CTS)) {
				if (newData.startsWith(CTS_DELAY_PREFIX)) {
					newData = newData.substring(CTS_DELAY_PREFIX.length());
				}
			} else if (command.equalsIgnoreCase(CMD_MADDR) && newData.startsWith(MADDR_PREFIX) ) {
				newData = newData.substring(MADDR_PREFIX.length());
			} else if (command.equalsIgnoreCase(CMD_SKIPSYNC) && newData.startsWith(SKIPSYNC_PREFIX) ) {
				newData = newData.substring(SKIPSYNC_PREFIX.length());
			} else if (command.equalsIgnoreCase(CMD_BATT) && newData.startsWith(BATT_PREFIX) ) {
				newData = newData.substring(BATT_PREFIX.length());
			} else if (command.equalsIgnoreCase(CMD_SHOW_POWER) && newData.startsWith(SHOW_POWER_PREFIX) ) {
				newData = newData.substring(SHOW_POWER_PREFIX.length());
			} else if (command.equalsIgnoreCase(CMD_DMGAP) && newData.startsWith(DMGAP_PREFIX) ) {
				newData = newData.substring(DMGAP_PREFIX.length());
			}
			// trim to remove whitespaces
			newData = newData.trim();
			
			// concatenate both lines to one
			if (b.length() > 0)
				b.append(INTER_RESPONSE_SPACING);
			
			b.append(newData);
		}
		
		// The first element is the command exactly as passed, untrimmed; the second is "" when
		// every line was skipped.
		return new String[] {command, b.toString()};
	}
	
}
