/*
 * Collects image versions and the serial number from a logged-in gateway console and returns them
 * as a list of single-entry JSON objects. It sends "ver" and then "sernum", each waiting 100 ms
 * for the prompt. Both replies are split into lines and the empty ones dropped before the parsable
 * lines are picked out.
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

public class GetGWStatsCommand implements Command {
	private SerialPort port;

	public GetGWStatsCommand(SerialPort port) {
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
			String[] versions = (CommandHelpers.sendCommand(this.port, "ver\r", "WiYZ > ", 100)).split("[\\n\\r]");
			String[] sernum = CommandHelpers.sendCommand(this.port, "sernum\r", "WiYZ > ", 100).split("[\\n\\r]");
			ArrayList<String> WorkableVersions =new ArrayList<>();
			ArrayList<String> WorkableSernum =new ArrayList<>();
			for (int i = 0; i < versions.length; i++) {
				if (!(versions[i].isEmpty())) {
					WorkableVersions.add(versions[i]);
				}
			}
			for (int i = 0; i < WorkableVersions.size(); i++) {
				JSONObject temp = new JSONObject();
				// The "1)" test runs first, so a line containing both markers is stored as Image
				// 1; the value is the text after the first ") ", e.g. "1) X" gives "X".
				if (WorkableVersions.get(i).contains("1)")) {
					temp.put("Image 1", WorkableVersions.get(i).substring(WorkableVersions.get(i).indexOf(") ")+2));
					stats.add(temp);
				} else if (WorkableVersions.get(i).contains("2)")) {
					temp.put("Image 2", WorkableVersions.get(i).substring(WorkableVersions.get(i).indexOf(") ")+2));
					stats.add(temp);
				}
			}
			for (int i = 0; i < sernum.length; i++) {
				if (!(sernum[i].isEmpty())&&!sernum[i].contains("WiYZ")) {
					WorkableSernum.add(sernum[i]);
					System.out.println(i+"sernum[i]"+sernum[i]);
				}
			}
			// After empty lines and prompt lines are dropped, only a reply of exactly two lines is
			// used, the first as key and the second as value; any other count adds no serial
			// entry.
			if(WorkableSernum.size()==2){
				JSONObject temp = new JSONObject();
				temp.put(WorkableSernum.get(0),WorkableSernum.get(1));
				stats.add(temp);	
			}
			return stats;
		} catch (IOException e) {
			throw new UnknownErrorException("Timeout");
		} catch (TimeoutException e) {
			throw new UnknownErrorException("Timeout");
		}

	}
}
