/*
 * Uploads a .mpk firmware file, given as a URL, to the radio over the serial port and reports
 * progress to the client as "reprogramStatus" JSON-RPC notifications. The constructor validates
 * and parses the URL. Execute checks the port and login, opens the file, starts the console's
 * reprogramming dialog, streams the bytes and inspects the final reply. If that reply signals
 * failure, the radio is told to boot the image number recorded at the start, and "notOK" is
 * returned.
 */
package com.lanrito.wcap.commands.remote;

import com.lanrito.wcap.JsonRpcNotify;
import com.lanrito.wcap.commands.common.Command;
import com.lanrito.wcap.commands.common.CommandHelpers;
import com.lanrito.wcap.exceptions.FileReadException;
import com.lanrito.wcap.exceptions.InvalidParamsException;
import com.lanrito.wcap.exceptions.NotLoggedInException;
import com.lanrito.wcap.exceptions.PortNotOpenException;
import com.lanrito.wcap.exceptions.UnexpectedResponseException;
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

public class ReprogramCommand implements Command {
	private SerialPort port;
	private URL fileURL;
	private boolean bootloader;
	private OutputStreamWriter clientWriter;

	public ReprogramCommand(SerialPort port, JSONObject parameters, OutputStreamWriter writer) throws WCAPException {
		this.port = port;
		this.clientWriter = writer;
		String file = parameters.getString("file");
		file = file.trim();
		if (file == null || file.isEmpty() || file.equals("file:///"))
			throw new InvalidParamsException("No file");
		if (!file.matches(".+\\.mpk\\Z"))
			throw new InvalidParamsException("File must have the file extension of .mpk");
		try {
			this.fileURL = new URL(file);
		} catch (MalformedURLException e) {
			throw new InvalidParamsException("Bad file URL");
		}
		// Only the value 1 selects bootloader mode. Any other number means a normal firmware
		// upload.
		this.bootloader = (parameters.getInt("bootloader") == 1);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object execute() throws WCAPException {
		if (port == null)
			throw new PortNotOpenException();
		try {
			if (!CommandHelpers.isLoggedIn(port))
				throw new NotLoggedInException();
		} catch (IOException e1) {
			throw new UnknownErrorException(e1.getLocalizedMessage());
		}
		InputStream fileStream;
		try {
			fileStream = this.fileURL.openStream();
		} catch (IOException e) {
			throw new FileReadException(e.getLocalizedMessage());
		}
		try (fileStream) {
			// In bootloader mode only "reprog boot" is sent, and the opened file is never written
			// to the port.
			if (this.bootloader) {
				CommandHelpers.sendCommand(port, "reprog boot\r", "<Y|N>?",
						100);
				return "OK";
			}
			String resp = CommandHelpers.sendCommand(port, "reprog start\r", "<Y|N>?",
					100);
			int oldImageNum;
			// A reply naming image #1 records 2 as the image to fall back to, and #2 records 1.
			// Any other reply aborts before the file is sent.
			if (resp.indexOf("image #1") >= 0)
				oldImageNum = 2;
			else if (resp.indexOf("image #2") >= 0)
				oldImageNum = 1;
			else
				throw new UnexpectedResponseException(resp);
			CommandHelpers.sendCommand(port, "y", "Send firmware file now", 3000);
			OutputStream out = port.getOutputStream();
			byte buffer[] = new byte[1024];
			double totalBytes = fileStream.available();
			double myBytes;
			int numBytes;
			int progress = 0;
			ArrayList<Object> statusParams = new ArrayList<Object>();
			while ((numBytes = fileStream.read(buffer)) != -1) {
				out.write(buffer, 0, numBytes);
				myBytes = fileStream.available();
				/* Notify client of progress */
				int new_prog = (int) (100.0  - ((myBytes / totalBytes) * 100.0));
				if (new_prog > progress) {
					progress = new_prog;
					statusParams.clear();
					statusParams.add(progress + "%");
					this.clientWriter.write(new JsonRpcNotify("reprogramStatus", statusParams).toString() + "\r\n");
					this.clientWriter.flush();
				}
			}
			ArrayList<String> responses = new ArrayList<String>();
			String check = "";
			responses.add("Select image to reboot <1|2>");
			responses.add("Error");
			check = CommandHelpers.sendCommand(port, "\r", responses, 30000);
			fileStream.close();
			out.flush();
			// Either word in the final reply is treated as a failed parse. The fallback image
			// number is then sent after a carriage return, and the wait ends at the login prompt.
			if (check.contains("Booting") || check.contains("Error")){
				statusParams.clear();
				statusParams.add("Failed to parse the file, rebooting to Image " + oldImageNum);
				this.clientWriter.write(new JsonRpcNotify("reprogramStatus", statusParams).toString() + "\r\n");
				this.clientWriter.flush();
				CommandHelpers.sendCommand(port, "\r" + Integer.toString(oldImageNum),
						"Login:", 30000);
				return "notOK";
			}
			else{
				return "OK";
			}
		} catch (IOException e) {
			throw new UnknownErrorException(e.getLocalizedMessage());
		} catch (TimeoutException e) {
			throw new UnknownErrorException("Timeout");
		}
	}
}
