/*
 * Sends one or more pipe-separated commands to a device through a dispatcher's serial or IP
 * connection and collects each reply. It first drains pending input and can wake the device. It
 * then sends the commands in order via DLINKDispatcher.sendCommand, pausing between them. The
 * result is a list of single-entry JSON objects, each mapping a command to its reply.
 */
package com.lanrito.wcap.dispatchers;

import com.lanrito.wcap.commands.common.Command;
import com.lanrito.wcap.commands.common.CommandHelpers;
import com.lanrito.wcap.exceptions.ConnectionLostException;
import com.lanrito.wcap.exceptions.UnknownErrorException;
import com.lanrito.wcap.exceptions.WCAPException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import net.sf.json.JSONObject;

/**
 * Holds the dispatcher whose open connection is used and the request parameters; nothing is read
 * from them until execute runs.
 */
class TransmitDLinkCommand implements Command {
	private final AbstractDispatcher target;
	private final JSONObject params;
	
	public TransmitDLinkCommand(AbstractDispatcher target, JSONObject params) {
		this.target = target;
		this.params = params;
	}

	@Override
	public Object execute() throws WCAPException {
		// timeout and command are read with no has() check, unlike retries, delay and enable,
		// which default to 0, 0 and false.
		int timeout = params.getInt("timeout");
		int retries = params.has("retries") ? params.getInt("retries") : 0;
		int delay = params.has("delay") ? params.getInt("delay") : 0;
		boolean enable = params.has("enable") ? params.getBoolean("enable") : false;
		// The pipe is escaped because split takes a regex, so "ATI|ATS1" yields two commands sent
		// in that order.
		String commands[] = params.getString("command").split("\\|");
		ArrayList<Object> results = new ArrayList<Object>();
		
		// Flush pending input; if requested, wake the device and close any open diagnostics session.
		try {
			// The serial port wins when it is set, even if an IP port also exists; with neither,
			// the IOException becomes "No connection".
			if(target.port != null) {
				CommandHelpers.drainInput(target.port.getInputStream());
				if(enable && CommandHelpers.sendWakeUp(target.port, ">", 8)) {
					// A timeout while closing diagnostics is ignored so the command loop still
					// runs.
					try {
						CommandHelpers.sendCommand(target.port, "CLOS\r", "DIAGNOSTICS CLOSED", 1000);
					}
					catch(TimeoutException e) {}
				}
			}
			else if(target.ipport != null) {
				CommandHelpers.drainInput(target.ipport.getInputStream());
				if(enable && CommandHelpers.sendWakeUp(target.ipport, ">", 8)) {
					try {
						CommandHelpers.sendCommand(target.ipport.getInputStream(), target.ipport.getOutputStream(), "CLOS\r", "DIAGNOSTICS CLOSED", 1000);
					}
					catch(TimeoutException e) {}
				}
			}
			else throw new IOException();
		} catch (IOException e) {
			throw new UnknownErrorException("No connection");
		}
		
		
		for(String cmd: commands) {
			JSONObject temp = new JSONObject();
			try {
				String result = DLINKDispatcher.sendCommand(target, cmd, timeout, retries);
				temp.put(cmd, result);
				results.add(temp);
				// The delay also follows the last command, so three commands with delay 500 add
				// 1.5 seconds.
				Thread.sleep(delay);
			} catch(TimeoutException e) { 
				System.out.println("Caught timeout exception: " + e);
				// A timeout on any command throws away replies already collected.
				results.clear();
				break; // Give up and return an empty list.
			} catch (InterruptedException e) {
				// An interrupt stops the loop but keeps the replies gathered so far.
				break;
			} catch (IOException e) {
				throw new ConnectionLostException();
			}
		}
		return results;
	}
}
