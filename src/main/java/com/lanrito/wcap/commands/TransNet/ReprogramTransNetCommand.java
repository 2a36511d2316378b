/*
 * Loads new firmware onto the radio over the serial port from an S28 file at a URL. The
 * constructor checks the "file" parameter and keeps the "fail" flag. execute opens the file and,
 * unless fail is "true", brings the device into its loader (wake-up, "program", "yes"). It then
 * erases, starts programming and streams the file in 1 KB chunks, pushing a reprogramStatus
 * notification to the client each time the whole percentage rises. Finally it sends "exit" and
 * returns "OK" or "notOK" from the reply; I/O errors and timeouts surface as
 * UnknownErrorException.
 */
package com.lanrito.wcap.commands.TransNet;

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
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import net.sf.json.JSONObject;

public class ReprogramTransNetCommand implements Command {
	
	/**
	 * Serial link to the radio; when null, execute throws PortNotOpenException before opening the
	 * file.
	 */
	private SerialPort port;
	private URL fileURL;
	/**
	 * When this equals "true", execute starts at the erase step, so the device must already be
	 * showing the LOADER> prompt; any other value runs the full loader entry first.
	 */
	private String fail = "";
	/**
	 * Receives one JSON-RPC notification line per progress increase while the file is streamed.
	 */
	private OutputStreamWriter clientWriter;

	/**
	 * Instantiates a new reprogram trans net command.
	 *
	 * @param port the port
	 * @param parameters the parameters
	 * @param writer the writer
	 * @throws WCAPException the WCAP exception
	 */
	public ReprogramTransNetCommand(SerialPort port, JSONObject parameters, OutputStreamWriter writer)
			throws WCAPException {
		this.port = port;
		this.clientWriter = writer;
		String file = parameters.getString("file");
		fail = parameters.getString("fail");
		file = file.trim();
		if (file == null || file.isEmpty() || file.equals("file:///")) {
			throw new InvalidParamsException("No file");
		}
		// Needs at least one character before ".S28" at the very end, with the extension matched
		// case-insensitively through (?i): "radio.s28" passes, while "radio.S28.bak" and a bare
		// ".S28" are rejected.
		if (!file.matches(".+\\.(?i)S28\\Z")) {
			throw new InvalidParamsException("File must have the file "
					+ "extension of .S28");
		}
		try {
			// A string with no known URL protocol throws MalformedURLException here and is
			// reported as a bad parameter rather than a read error.
			fileURL = new URL(file);
		} catch (MalformedURLException e) {
			throw new InvalidParamsException("Bad file URL");
		}
	}

	@Override
	public Object execute() throws WCAPException {
		if (port == null) {
			throw new PortNotOpenException();
		}

		URLConnection connection;
		InputStream fileStream;
		OutputStream out;
		try {
			// Failures in getting the port stream or opening the file are both reported as
			// FileReadException, before any command reaches the device.
			out = port.getOutputStream();
			out.flush();
			connection = fileURL.openConnection();
			fileStream = connection.getInputStream();
		} catch (IOException e) {
			throw new FileReadException(e.getLocalizedMessage());
		}

		try {

			System.out.println("What does fail equal "+ fail + "");
			
			if (!fail.equals("true")) {
				CommandHelpers.sendWakeUp(port, ">", 30);
				System.out.println("It so worked correctly not" + fail);
				// The device answers "program" with a confirmation prompt, which "yes" accepts to
				// enter the loader.
				CommandHelpers.sendCommand(port, "program\r", "ARE YOU SURE?>", 3000);
				try {
					CommandHelpers.sendCommand(port, "yes\r", "LOADER>", 3000);
				} catch (TimeoutException e) {
					// If LOADER> does not show within 3000 ms after "yes", a wake-up looking for
					// LOADER> is tried instead of failing the whole command.
					CommandHelpers.sendWakeUp(port, "LOADER>", 300);
				}
			}

			CommandHelpers.sendCommand(port, "erase\r", "LOADER>", 3000);
			// The data is only written after the reply shows "PROGRAM".
			CommandHelpers.sendCommand(port, "program\r", "PROGRAM", 3000);

			//establish buffer for stream and status
			byte[] buffer = new byte[1024];
			ArrayList<Object> statusParams = new ArrayList<Object>();
			
			//track progress and sent bytes
			double totalBytes = connection.getContentLengthLong();
			int numBytes;
			int progress = 0;
			double myBytes = 0;
			
			//read in buffer until the end of the file and track progress
			while ((numBytes = fileStream.read(buffer)) != -1) {
				out.write(buffer, 0, numBytes);
				myBytes += numBytes;
				// Progress is the whole percentage of bytes sent out of the content length: for a
				// 10240-byte file each full 1024-byte chunk adds 10, giving 10%, 20% and so on up
				// to 100%.
				int new_prog = (int) ((myBytes / totalBytes) * 100);
				if (new_prog > progress) {
					progress = new_prog;
					statusParams.clear();
					statusParams.add(progress + "%");
					// Flushing after each write lets the client see progress while the transfer is
					// still running.
					this.clientWriter.write(
							new JsonRpcNotify("reprogramStatus", statusParams).toString() 
							+ "\r\n");
					this.clientWriter.flush();
					System.out.println("Progress " + progress + "%");
				}
			}
			// A bare carriage return after the data, then waiting for LOADER>, marks the end of
			// the upload.
			CommandHelpers.sendCommand(port, "\r", "LOADER>", 3000);
			fileStream.close();
			out.flush();
		
			try {
				String check = CommandHelpers.sendCommand(port, "exit\r", ">", 3000);
				// Success means the reply to "exit" has neither "BAD" nor "NEEDS PROGRAMMING" in
				// it.
				if ((check.indexOf("BAD") == -1) && (check.indexOf("NEEDS PROGRAMMING") == -1)){
					return "OK"; //device programmed, command successful
				} else 
					return "notOK"; //device not programmed, command fail
			} catch (TimeoutException e) {
					// A timeout on "exit" is still counted as success once a wake-up with the >
					// prompt is sent.
					CommandHelpers.sendWakeUp(port, ">", 30);
					return "OK"; // Device returns late, but has been programmed
			}
		} catch (IOException e) {
			throw new UnknownErrorException(e.getLocalizedMessage());
		} catch (TimeoutException e){
			throw new UnknownErrorException("Timeout");
		} finally {
			try {
				// Runs on every path out of the try, including the returns above, so the file
				// stream is closed even after a timeout.
				fileStream.close();
			} catch (IOException e) {
				// nothing left to release
			}
		}
	}
}
