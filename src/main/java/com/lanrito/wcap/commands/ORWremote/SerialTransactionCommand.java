package com.lanrito.wcap.commands.ORWremote;

import com.lanrito.wcap.commands.common.Command;
import com.lanrito.wcap.commands.common.CommandHelpers;
import com.lanrito.wcap.exceptions.NotLoggedInException;
import com.lanrito.wcap.exceptions.PortNotOpenException;
import com.lanrito.wcap.exceptions.UnknownErrorException;
import com.lanrito.wcap.exceptions.WCAPException;

import gnu.io.SerialPort;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import net.sf.json.JSONObject;

// Class SerialTransactionCommand sends an arbitrary command to the unit and returns the result
public class SerialTransactionCommand implements Command {
	/**
	 * params must hold "command", "prompt" and "timeout". A missing key throws a runtime
	 * JSONException, not a WCAPException.
	 */
	private SerialPort port;
	private JSONObject params;
	
	// Constructor sets the port used and JSONObject containing the command string, prompt, and timeout period to wait for the prompt
	public SerialTransactionCommand(SerialPort port, JSONObject parameters)
	{
		this.port = port;
		this.params = parameters;
	}
	
	public String execute () throws WCAPException
	{
		String response;
		if (port == null)
			throw new PortNotOpenException();
		// Stale bytes are drained first so they are not read as part of the login check or the
		// reply.
		try {
			// clear the input stream
			CommandHelpers.drainInput (port.getInputStream());
		} catch (IOException e) {
			throw new UnknownErrorException (e.getLocalizedMessage());
		}
		try {
			if (!CommandHelpers.isLoggedIn(port)) {
				throw new NotLoggedInException ();
			}
		} catch (IOException e) {
			throw new UnknownErrorException (e.getLocalizedMessage());
		}
		response = new String();
		try {
			// send the command given by the user, delim and terminate the string
			String[] serTransResults = CommandHelpers.sendCommand(port, params.getString("command") + "\r", 
					params.getString("prompt"), params.getInt("timeout")).split("[\\n\\r]");
			// if the command was DUMP return every non-empty line of the answer
			String[] commands = this.params.getString("command").split(" ");
			// The second word of the command selects DUMP mode, e.g. "radio DUMP"; the comparison
			// ignores case.
			if (commands.length > 1 && commands[1].equalsIgnoreCase("DUMP"))
			{
				// skip the first entry, which is the echoed command
				for (int i = 1; i< serTransResults.length;i++) {
					// add each entry to the string response and add a newline character after the entries
					if (!serTransResults[i].isEmpty() && !serTransResults[i].equals(this.params.getString("prompt")))
					{
						// Every kept line ends in \r\n, including the last one. Lines equal to the
						// prompt are left out.
						response += (serTransResults[i]) + "\r\n";
					}
				}
			}
			else{
				// Without DUMP, only the first non-empty line after the echo is returned.
				int i = 0;
				do {
					// skip the first entry, which is the echoed command
					response = serTransResults[++i];
				}while (serTransResults[i].isEmpty());
			}
		
		} catch (TimeoutException e) {
			throw new UnknownErrorException ("Timeout");
		} catch (IOException e) {
			throw new UnknownErrorException (e.getLocalizedMessage());
		}
		return response;
	}
}
