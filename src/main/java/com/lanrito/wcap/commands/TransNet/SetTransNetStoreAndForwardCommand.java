package com.lanrito.wcap.commands.TransNet;

import com.lanrito.wcap.commands.common.Command;
import com.lanrito.wcap.commands.common.CommandHelpers;
import com.lanrito.wcap.exceptions.InvalidParamsException;
import com.lanrito.wcap.exceptions.PortNotOpenException;
import com.lanrito.wcap.exceptions.UnknownErrorException;
import com.lanrito.wcap.exceptions.WCAPException;

import gnu.io.SerialPort;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import net.sf.json.JSONObject;

/**
 * Command used to set store and forward on the device (<xmap>, <saf>, <xaddr>, <xpri>, <xrssi>). Response: OK, or
 * notOK when access is denied.
 */
public class SetTransNetStoreAndForwardCommand implements Command {
	
	private SerialPort port;
	/**
	 * The store and forward setting.
	 */
	private String saf = null;
	/**
	 * The xmap to set; a list of bit numbers or "none".
	 */
	private String xmap = null;
	/**
	 * The xrssi to set.
	 */
	private String xrssi = null;
	/**
	 * The xaddr to set.
	 */
	private String xaddr = null;
	/**
	 * The priority.
	 */
	private String xpri = null;
		
	/**
	 * Constructs a command which is used to set store and forward on the device.
	 *
	 * @param port
	 *            the serial port for the device
	 * @param parameters
	 *            the parameters given in the JSON GET request; saf, xmap, xrssi, xaddr, xpri
	 */
	public SetTransNetStoreAndForwardCommand(SerialPort port, JSONObject parameters) {
		this.port = port;
		if (parameters.containsKey("saf")) {
			saf = parameters.getString("saf");
		}
		if (parameters.containsKey("xmap")) {
			xmap = parameters.getString("xmap");
		}
		if (parameters.containsKey("xrssi")) {
			xrssi = parameters.getString("xrssi");
		}
		if (parameters.containsKey("xaddr")) {
			xaddr = parameters.getString("xaddr");
		}
		if (parameters.containsKey("xpri")) {
			xpri = parameters.getString("xpri");
		}
	}

	private static boolean hasControlChars(String value) {
		if (value == null) return false;
		for (int i = 0; i < value.length(); i++) {
			if (Character.isISOControl(value.charAt(i))) return true;
		}
		return false;
	}

	/**
	 * Execute the xmap; saf; xaddr; xpri; xrssi.
	 *
	 * @throws UnknownErrorException
	 *             thrown when an error causes the command to fail
	 */
	@Override
	public Object execute() throws WCAPException {
		if (port==null) throw new PortNotOpenException();
		// All five values are checked before anything is sent, so a refused value leaves the
		// device untouched.
		if (hasControlChars(xmap) || hasControlChars(saf) || hasControlChars(xaddr)
				|| hasControlChars(xpri) || hasControlChars(xrssi)) return "notOK";
		try {
			if (xmap != null) {
				 // Convert the listed positions into a bitmask sent as hex
				 if (!(xmap.trim().equalsIgnoreCase("none"))) {
					 int runningTotal = 0;
					 // Commas and whitespace both separate entries. For example, "0, 2 5" sets
					 // bits 0, 2 and 5, which is 37, sent as "25". Repeated numbers set the same
					 // bit again with no effect. An empty list fails to parse and ends in "Bad
					 // xmap".
					 String[] xmapArray = xmap.trim().replace(",", " ").split("\\s+");
					 for (int i = 0; i < xmapArray.length; i++) {
						 System.out.println(xmapArray[i]);
						 System.out.println("RunningTotal" + runningTotal);
						 int bit = Integer.parseInt(xmapArray[i]);
						 // The 0..31 limit keeps 1 << bit inside an int. Bit 31 makes the total
						 // negative, but toHexString prints it unsigned as "80000000".
						 if (bit < 0 || bit > 31) throw new NumberFormatException(xmapArray[i]);
						 runningTotal |= 1 << bit;
						 System.out.println("RunningTotal" + runningTotal);
					 }
					 xmap = Integer.toHexString(runningTotal);
					 System.out.println(xmap);
				 }
				// "none" in any case is sent without conversion.
				String check = CommandHelpers.sendCommand(port, "xmap " + xmap + "\r", ">", 3000);
				if (check.contains("ACCESS DENIED")) {
					CommandHelpers.sendCommand(port, "\r", ">", 3000);
					return "notOK";
				}
			}
			// The order is xmap, saf, xaddr, xpri, xrssi. Settings accepted before a denial stay
			// applied.
			if (saf != null) {
				String check = CommandHelpers.sendCommand(port, "saf " + saf + "\r", ">", 3000);
				if (check.contains("ACCESS DENIED")) {
					CommandHelpers.sendCommand(port, "\r", ">", 3000);
					return "notOK";
				}
			}
			if (xaddr != null) {
				String check = CommandHelpers.sendCommand(port, "xaddr " + xaddr + "\r", ">", 3000);
				if (check.contains("ACCESS DENIED")) {
					CommandHelpers.sendCommand(port, "\r", ">", 3000);
					return "notOK";
				}
			}
			if (xpri != null) {
				String check = CommandHelpers.sendCommand(port, "xpri " + xpri + "\r", ">", 3000);
				if (check.contains("ACCESS DENIED")) {
					CommandHelpers.sendCommand(port, "\r", ">", 3000);
					return "notOK";
				}
			}
			if (xrssi == null) return "OK";
			String check = CommandHelpers.sendCommand(port, "xrssi " + xrssi + "\r", ">", 3000);
			if (check.contains("ACCESS DENIED")) {
				CommandHelpers.sendCommand(port, "\r", ">", 3000);
				return "notOK";
			}
		} catch (IOException e) {
			throw new UnknownErrorException("Timeout");
		} catch (TimeoutException e) {
			throw new UnknownErrorException("Timeout");
		} catch (NumberFormatException e) {
			// A bad entry is caught before xmap, the first command, is sent, so nothing from this
			// call reaches the device.
			throw new InvalidParamsException("Bad xmap");
		}
		 
	    return "OK";
	}

}
