/*
 * Loads an S-record firmware file from a URL into a radio over a serial port. The constructor
 * validates the file parameter and keeps the URL and the fail flag. execute opens the stream and,
 * unless fail is "true", steers the radio into its loader. It then erases memory, sends the file
 * with line feeds stripped, and pushes percentage notifications to the client writer. Finally it
 * issues HELP and EXIT, returning "OK" once the exit response shows neither the loader prompt nor
 * an error and "notOK" otherwise.
 */
package com.lanrito.wcap.commands.emgr;

import com.lanrito.wcap.JsonRpcNotify;
import com.lanrito.wcap.commands.common.Command;
import com.lanrito.wcap.commands.common.CommandHelpers;
import com.lanrito.wcap.exceptions.FileReadException;
import com.lanrito.wcap.exceptions.InvalidParamsException;
import com.lanrito.wcap.exceptions.PortNotOpenException;
import com.lanrito.wcap.exceptions.UnknownErrorException;
import com.lanrito.wcap.exceptions.WCAPException;

import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import net.sf.json.JSONObject;

public class ReprogramCommand implements Command
{

	private SerialPort port;
	private URL fileURL;
	private String fail = "";
	private OutputStreamWriter clientWriter;
	private static final byte NEWLINE = 0x0A;

	// This will be constructed like any Command object but will have a file parameter
	public ReprogramCommand(SerialPort port, JSONObject parameters, OutputStreamWriter writer) throws WCAPException
	{
		this.port = port;
		this.clientWriter = writer;

		String file = parameters.getString("file");
		// Compared against the exact string "true" in execute, so any other value, including
		// "false", runs the full wake-up and program sequence.
		fail = parameters.getString("fail");

		// ensure we have a file
		file = file.trim();
		if ((file == null) || (file.isEmpty()) || (file.equals("file:///")))
		{
			throw new InvalidParamsException("No file");
		}
		else if (!file.matches(".+\\.(?i)S28\\Z"))
		{
			throw new InvalidParamsException("File must have the file extension of .S28");
		}

		// parse the file
		try
		{
			fileURL = new URL(file);
		}
		catch (MalformedURLException e)
		{
			throw new InvalidParamsException("Bad file URL");
		}
	}

	@Override
	public Object execute() throws WCAPException
	{

		if (port == null)
			throw new PortNotOpenException();

		InputStream fileStream;
		OutputStream out;
		try
		{
			out = port.getOutputStream();
			out.flush();
			fileStream = fileURL.openStream();
		}
		catch (IOException e)
		{
			throw new FileReadException(e.getLocalizedMessage());
		}

		try
		{
			// wake up the radio unless it is already in the loader
			if (!fail.equals("true"))
			{
				CommandHelpers.sendWakeUp(port, ">", 30);

				// try to go into programmer mode
				CommandHelpers.sendCommand(port, "program\r", "ARE YOU SURE?>", 3000);
				try
				{
					// confirm and wait for the loader prompt
					CommandHelpers.sendCommand(port, "yes\r", "LOADER>", 3000);
				}
				catch (TimeoutException e)
				{
					// If the confirmation times out, the radio may still reach the loader, so this
					// waits for the LOADER> prompt instead of failing.
					CommandHelpers.sendWakeUp(port, "LOADER>", 300);
				}
			}

			// erase memory to start
			CommandHelpers.sendWakeUp(port, "LOADER>", 1000);
			CommandHelpers.sendCommand(port, "erase\r", "ERASED OK\r\nLOADER>", 10000);

			ArrayList<String> prog_responses = new ArrayList<String>();
			prog_responses.add("PROGRAM");
			prog_responses.add("program");

			CommandHelpers.sendCommand(port, "program\r", prog_responses, 3000);

			System.out.println("Common after PROGRAM command");

			byte[] fromBuffer = new byte[1024];
			byte[] toBuffer = new byte[1024];

			double myBytes;
			int i, numBytes, j;

			ArrayList<Object> statusParams = new ArrayList<Object>();
			// Progress is measured against this starting available() count, and the same call
			// after each read gives what is left.
			double totalBytes = fileStream.available();

			int actualProgress;

			// send the file to the radio, reporting progress to the client
			int progress = 0;
			while ((numBytes = fileStream.read(fromBuffer, 0, 1024)) != -1)
			{

				myBytes = fileStream.available();

				// remove any new lines
				j = 0;
				// Only 0x0A bytes are dropped, so carriage returns pass through; j ends at most
				// numBytes, so toBuffer is never written past 1024.
				for (i = 0; i < numBytes; i++)
				{
					if (fromBuffer[i] != NEWLINE)
					{
						toBuffer[j] = fromBuffer[i];
						j++;
					}
				}

				out.write(toBuffer, 0, j);
				out.flush();

				// Example: totalBytes 2048 and 1024 left after the first read gives 100 - 50 = 50,
				// so a 50% notification goes out.
				actualProgress = (int) (100 - ((myBytes / totalBytes) * 100));

				// A notification is sent only when the whole percentage rises, so the same value
				// is never reported twice.
				if (actualProgress > progress)
				{
					progress = actualProgress;
					statusParams.clear();
					statusParams.add(progress + "%");
					clientWriter.write(new JsonRpcNotify("reprogramStatus", statusParams).toString() + "\r\n");
					clientWriter.flush();

					System.out.println("Progress " + progress + "%");
				}
			}

			boolean foundPrompt = false;

			// check for prompt
			for (int retries = 0; retries < 3 && !foundPrompt; retries++)
			{

				try
				{
					//HELP to make sure we have all of the code
					CommandHelpers.sendWakeUp(port, "LOADER>", 30);
					CommandHelpers.sendCommand(port, "HELP\r", "IF DONE\r\nLOADER>", 2000);

					ArrayList<String> responses = new ArrayList<String>();
					responses.add("EXIT");
					responses.add(">");

					// now exit down to app
					String check = CommandHelpers.sendCommand(port, "EXIT\r", responses, 2000);

					// These texts in the exit response end the command at once with notOK, without
					// further retries, and the finally block still closes the file.
					if (check.indexOf("BAD") != -1 || check.indexOf("NEEDS PROGRAMMING") != -1)
					{
						return "notOK";
					}

					if ((check.indexOf("LOADER>") != -1) || (check.indexOf("TYPE ") != -1))
					{
						// it didn't work...
						// retry.
					}
					else
					{
						foundPrompt = true;
						CommandHelpers.sendWakeUp(port, ">", 60);
					}
				}
				catch (TimeoutException e)
				{
					// drop back to programmer
					byte[] escape =
					{ 0x1B };
					// On a timeout an ESC byte is written before the next attempt.
					port.getOutputStream().write(escape);

					// and try again
					CommandHelpers.sendWakeUp(port, ">", 20);
				}
			}

			if (!foundPrompt)
			{
				return "notOK";
			}
		}
		catch (IOException e)
		{
			throw new UnknownErrorException(e.getLocalizedMessage());
		}
		catch (TimeoutException e)
		{
			throw new UnknownErrorException("Timeout");
		}
		finally
		{
			try
			{
				fileStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return "OK";
	}
}
