/*
 * Turns the text printed by the gateway's "ipconfig" console command into a list of single-entry
 * JSON objects of interface settings. The reply is cut into blocks at blank lines, and each block
 * is cut into label and value tokens. The tokens are then sorted into interface names and the
 * rest. A final pass pairs labels with values, prefixing labels with the current interface name
 * until the WAN section begins.
 */
package com.lanrito.wcap.commands.gateway;

import com.lanrito.wcap.commands.common.Command;
import com.lanrito.wcap.commands.common.CommandHelpers;
import com.lanrito.wcap.exceptions.NotLoggedInException;
import com.lanrito.wcap.exceptions.PortNotOpenException;
import com.lanrito.wcap.exceptions.UnknownErrorException;
import com.lanrito.wcap.exceptions.WCAPException;

import gnu.io.SerialPort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import net.sf.json.JSONObject;

public class GetIPConfigStatsCommand implements Command {
	private SerialPort port;

	public GetIPConfigStatsCommand(SerialPort port) {
		this.port = port;
	}

	@Override
	public ArrayList<Object> execute() throws WCAPException {
		if (port == null) {
			throw new PortNotOpenException();
		}

		try {
			if (!CommandHelpers.isLoggedIn(port)) {
				throw new NotLoggedInException();
			}
		} catch (IOException e) {
			throw new UnknownErrorException(e.getLocalizedMessage());
		}

		ArrayList<Object> stats = new ArrayList<Object>();
		try {

			String[] firstcut = CommandHelpers.sendCommand(this.port, "ipconfig\r", "WiYZ >", 2000).split("\\r\\n\\r\\n");
			ArrayList<String[]> secondcut = new ArrayList<String[]>();

			for (int i = 0; i < firstcut.length; i++) {
				if (firstcut[i].indexOf("[") > 0) {
					firstcut[i] = firstcut[i].replace(": ", "*");
					firstcut[i] = firstcut[i].replace("  ", "*");
					firstcut[i] = firstcut[i].replace("[", "*");
					firstcut[i] = firstcut[i].replace("]", "*");
					secondcut.add(firstcut[i].split("[*\\r\\n]"));
				} else {
					firstcut[i] = firstcut[i].replace(": ", "*");
					firstcut[i] = firstcut[i].replace("  ", "*");
					secondcut.add(firstcut[i].split("[*\\r\\n]"));
				}
			}
			ArrayList<String> workable = new ArrayList<String>();
			ArrayList<String> specialCases = new ArrayList<String>();
			for (int i = 0; i < secondcut.size(); i++) {
				for (int j = 0; j < secondcut.get(i).length; j++) {
					// Two to four letters followed by one digit, such as "br0" or "wlan0", counts
					// as an interface name; tokens that are empty or a single non-word character
					// are discarded.
					if (secondcut.get(i)[j].matches("[A-Za-z]{2,4}[0-9]")) {
						specialCases.add(secondcut.get(i)[j].trim());
					} else if (!(secondcut.get(i)[j].matches("||\\W"))) {
						workable.add(secondcut.get(i)[j].trim());
					}
				}
			}

			int specialCaseCount = 0;
			boolean endOfInterfaces = false;
			int interfaceCount = -1;
			for (int i = 1; i < workable.size(); i++) {
				JSONObject temp = new JSONObject();
				// A value followed by a "Static Mask" label is stored under the next unused
				// interface name.
				if (workable.get(i + 1).equals("Static Mask")) {
					if (specialCaseCount < specialCases.size()) {
						temp.put((specialCases.get(specialCaseCount)), workable.get(i));
						stats.add(temp);
						specialCaseCount++;
					}
				} else if (workable.get(i).contains("Static Addr")) {
					interfaceCount++;
					// Each "Static Addr" moves to the next interface, so the key becomes e.g.
					// "br0Static Addr" and the next token is consumed as its value.
					String s = specialCases.get(interfaceCount) + workable.get(i);
					temp.put(s, workable.get(++i));
					stats.add(temp);
				} else if (workable.get(i).equals("WiYZ >")) {
					i++;
					break;
				} else if (workable.get(i + 1).equals("WiYZ >")) {
					temp.put(workable.get(i), " ");
					stats.add(temp);
					i++;
				} else {
					if (!endOfInterfaces) {
						String s = specialCases.get(interfaceCount) + workable.get(i);
						
						temp.put(s, workable.get(++i));
						stats.add(temp);
						if(workable.get(i+1).contains("WAN Interface")) {
							endOfInterfaces = true;
						}
					} else {
						temp.put(workable.get(i), workable.get(++i));
						stats.add(temp);
					}

				}

			}
			return stats;

		} catch (IOException e) {
			throw new UnknownErrorException("Timeout");
		} catch (TimeoutException e) {
			throw new UnknownErrorException("Timeout");
		}

	}
}
