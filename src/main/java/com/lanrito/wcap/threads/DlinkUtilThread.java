/*
 * Runs a request/response utility on a background thread against units addressed by a 16-bit
 * number, and reports every step to a client as JSON-RPC responses through the shared writer. The
 * constructor reads the mode, timeout, delay and unit addresses from the request. run then either
 * sweeps a range of addresses (discovery) or repeatedly polls one address (throughput). Each
 * attempt drains stale input, sends a command built from a prefix, four hex digits of the address
 * and a suffix, then polls the input stream byte by byte until a line feed arrives or the timeout
 * passes. Another thread stops the work through finish, which clears the volatile flag, waits for
 * this thread to end and drains the input once more.
 */
package com.lanrito.wcap.threads;

import com.lanrito.wcap.JsonRpcRequest;
import com.lanrito.wcap.JsonRpcResponse;
import com.lanrito.wcap.JsonRpcResponse.JsonErrorCode;
import com.lanrito.wcap.exceptions.UnknownErrorException;
import com.lanrito.wcap.exceptions.WCAPException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;

public class DlinkUtilThread extends Thread {
	/**
	 * Upper bound on throughput attempts, so the throughput loop in practice runs until finish is
	 * called.
	 */
	private static final int max = Integer.MAX_VALUE;
	
	/**
	 * Read by this thread at every loop test and cleared by finish from another thread; volatile
	 * makes that write visible without locking.
	 */
	private volatile boolean isRunning = true;
	private String jsonRpcId;
	private Mode utilMode;
	private int timeout;
	private int delay;
	private int startUnitAddress;
	private int endUnitAddress;
	private InputStream is;
	private OutputStream os;
	private OutputStreamWriter writer;
	
	private enum Mode {
		DISCOVERY, THROUGHPUT
	}
	
	private static final String DL_CMD_PREFIX = "G03";
	private static final String DL_CMD_SUFFIX = "66";
	/**
	 * Formats the loss percentage and the average time with two decimals, so 12.5 becomes "12.50".
	 */
	private static final DecimalFormat df = new DecimalFormat("0.00");	
	
	
	public DlinkUtilThread(JsonRpcRequest request, InputStream is, OutputStream os, OutputStreamWriter writer) throws WCAPException {
		this.is = is;
		this.os = os;
		this.writer = writer;
		
		try {
			jsonRpcId = request.getId();
			
			// The bare Exception thrown for an unknown mode is caught just below, so an unknown
			// mode reports the same "Parameter is missing" error as an absent key.
			String mode = request.getParams().getString("mode");
			if (mode.equals("discovery"))
				utilMode = Mode.DISCOVERY;
			else if (mode.equals("throughput"))
				utilMode = Mode.THROUGHPUT;
			else
				throw new Exception();
			
			timeout = request.getParams().getInt("timeout");			
			delay = request.getParams().getInt("delay");
			startUnitAddress = request.getParams().getInt("startUnit");
			// endUnit is read only for discovery; in throughput mode endUnitAddress keeps its
			// default of 0 and passes the check below.
			if (utilMode == Mode.DISCOVERY)
				endUnitAddress = request.getParams().getInt("endUnit");
		} catch (Exception e) {
			throw new UnknownErrorException("Parameter is missing");
		}
		
		// Addresses must fit in the four hex digits of the command; 65535 is ffff.
		if (startUnitAddress > 65535)
			throw new UnknownErrorException("Invalid Unit Address");
		if (endUnitAddress > 65535)
			throw new UnknownErrorException("Invalid Unit Address");
	}
	
	/**
	 * The loops see the cleared flag at their next test; the wait on isAlive makes the drain run
	 * only after this thread has stopped reading the stream.
	 */
	public void finish() {
		isRunning = false;
		while (this.isAlive()) { }
		drainInput();
	}
	
	public void run() {
		switch(utilMode) {
		case DISCOVERY: runDiscovery(); break;
		case THROUGHPUT: runThroughput(); break;
		}
	}
	
	private void runDiscovery() {
		try {
			// r counts valid replies for the final summary.
			int r = 0;
			for (int i = startUnitAddress; i <= endUnitAddress && isRunning; i++) {
				write("%%%Scanning for " + String.valueOf(i));
				
				// Left-pads to four hex digits: unit 26 gives "1a", padded to "001a", so the
				// command is "G03001a66".
				String uAddr = Integer.toHexString(i).toLowerCase();
				uAddr = "0000".substring(uAddr.length()) + uAddr;
				String dLinkCmd = DL_CMD_PREFIX + uAddr + DL_CMD_SUFFIX;
				boolean done = false;
				
				// Discards bytes left over from an earlier late reply so they are not read as this
				// unit's answer.
				drainInput();
				
				long startTime = System.currentTimeMillis();
				long endTime = 0;
				StringBuilder resp = new StringBuilder();
				os.write((dLinkCmd + "\r\n").getBytes());
				os.flush();
				while (!done && isRunning) {
					if (is.available() > 0) {
						int nextChar = is.read();
						// Carriage returns are dropped and a line feed ends the reply; the elapsed
						// time is taken at that line feed.
						if (nextChar != 0x0a && nextChar != 0x0d) {
							resp.append((char)nextChar);
						} else if (nextChar == 0x0a) {
							done = true;
							endTime = System.currentTimeMillis();
						}
					} else {
						// The timeout is checked only when no byte is waiting, with a 1 ms pause
						// between empty polls.
						Thread.sleep(1);
						if (System.currentTimeMillis() - startTime > timeout)
							break;
					}
				}
				
				if (done) {
					// attempt to parse the response
					try {
						String dlResp = resp.toString().toLowerCase();
						// Reply layout after lowercasing: "r", two hex digits giving dataLen, the
						// echoed address and suffix, then data bytes as hex pairs; the total
						// length must be 3 + dataLen*2, so dataLen also counts the three echoed
						// bytes. Example: unit 001a answering "OK" sends "r05001a664f4b", length
						// 13 = 3 + 5*2. A reply too short for substring throws and is handled like
						// a mismatch.
						int dataLen = Integer.parseInt(dlResp.substring(1, 3), 16);
						if (dlResp.substring(0, 1).equals("r") && dlResp.substring(3, 9).equals(uAddr+DL_CMD_SUFFIX) && dlResp.length() == (3 + dataLen * 2)) {
							dlResp = dlResp.substring(9);
							StringBuilder dlData = new StringBuilder();
							// Each hex pair after position 9 becomes one character, so "4f4b"
							// yields "OK".
							for (int j = 0; j < dlResp.length(); j+=2)
								dlData.append((char)Integer.parseInt(dlResp.substring(j, j+2), 16));
							r++;
							// Parses uAddr back from hex so the report shows the decimal address.
							write("Unit Address " + Integer.parseInt(uAddr, 16) + " responded with: " + dlData.toString() + " (" + String.valueOf(endTime - startTime) + "ms)");
						} else {
							throw new Exception();
						}
					} catch (Exception e) {
						// invalid responses are ignored during discovery
					}
				}
				
				// wait a bit 
				if (isRunning)
					Thread.sleep(delay);
			}
			
			// The summary ends with the control character 4 (end-of-transmission), as the
			// throughput summary does, marking the end of this run's output.
			if (r == 1)
				write("Discovery found " + String.valueOf(r) + " device" + Character.toString((char)4));
			else
				write("Discovery found " + String.valueOf(r) + " devices" + Character.toString((char)4));
		} catch (IOException e) {
			// An IOException from the stream or the writer ends the sweep with a ConnectionLost
			// error and no summary.
			writeError();
		} catch (InterruptedException e) {
			
		}
	}
	
	/**
	 * Unlike discovery, this loop checks the timeout on every empty poll without pausing, reports
	 * each timeout and invalid reply, and adds every valid round-trip time to total for the
	 * average.
	 */
	private void runThroughput() {
		String uAddr = Integer.toHexString(startUnitAddress).toLowerCase();
		uAddr = "0000".substring(uAddr.length()) + uAddr;
		String dLinkCmd = DL_CMD_PREFIX + uAddr + DL_CMD_SUFFIX;
		
		try {
			int i = 0;
			int r = 0;
			long total = 0;
			// i counts attempts sent and r counts valid replies; both feed the loss figures below.
			while (isRunning && i < max) {
				i++;
				boolean done = false;
				
				drainInput();
				
				long startTime = System.currentTimeMillis();
				long endTime = 0;
				StringBuilder resp = new StringBuilder();
				os.write((dLinkCmd + "\r\n").getBytes());
				os.flush();
				while (!done && isRunning) {
					if (is.available() > 0) {
						int nextChar = is.read();
						if (nextChar != 0x0a && nextChar != 0x0d) {
							resp.append((char)nextChar);
						} else if (nextChar == 0x0a) {
							done = true;
							endTime = System.currentTimeMillis();
						}
					} else {
						if (System.currentTimeMillis() - startTime > timeout) {
							write("Timeout contacting unit address " + Integer.parseInt(uAddr, 16));
							break;
						}
					}
				}
				
				if (done) {
					// attempt to parse the response
					try {
						String dlResp = resp.toString().toLowerCase();
						int dataLen = Integer.parseInt(dlResp.substring(1, 3), 16);
						if (dlResp.substring(0, 1).equals("r") && dlResp.substring(3, 9).equals(uAddr+DL_CMD_SUFFIX) && dlResp.length() == (3 + dataLen * 2)) {
							dlResp = dlResp.substring(9);
							StringBuilder dlData = new StringBuilder();
							for (int j = 0; j < dlResp.length(); j+=2)
								dlData.append((char)Integer.parseInt(dlResp.substring(j, j+2), 16));
							r++;
							// Only valid replies add to total, so the average divides by r rather
							// than by i.
							total += endTime - startTime;
							write("Response received: " + dlData.toString() + " (" + String.valueOf(endTime - startTime) + "ms)");
						} else {
							throw new Exception();
						}
					} catch (Exception e) {
						// Invalid replies are reported here, whereas discovery ignores them.
						write("Invalid response from unit address " + Integer.parseInt(uAddr, 16));
					}
				}
				
				// don't count an attempt cut short by stopping
				if (!done && !isRunning)
					i--;
				
				// wait a bit 
				if (isRunning)
					Thread.sleep(delay);
			}
			
			// Example: i=10, r=8, total=400 gives "Lost = 2 (20.00% loss), Avg = 50.00ms"; the
			// zero guards print 0.00 when nothing was sent or received.
			write("Sent = " + String.valueOf(i) + ", Received = " + String.valueOf(r) + ", Lost = " + 
					String.valueOf(i-r) + " (" + df.format(i == 0 ? 0 : (double)(i - r) / i * 100)+ "% loss), Avg = " + df.format(r == 0 ? 0 : (double)total / r) + "ms" + Character.toString((char)4));
		} catch (IOException e) {
			writeError();
		} catch (InterruptedException e) {
			
		}
	}
	
	/**
	 * Each line carries the request's id and ends with CRLF; flushing at once sends progress to
	 * the client line by line.
	 */
	private void write(String text) throws IOException {
		writer.write(new JsonRpcResponse(jsonRpcId, text).toString() + "\r\n");
		writer.flush();
	}
	
	private void writeError() {
		// the radio's stream failed: the client is told, unless it is the client that is gone
		try {
			writer.write(new JsonRpcResponse(jsonRpcId, JsonErrorCode.ConnectionLost).toString() + "\r\n");
			writer.flush();
		} catch (IOException e) { }
	}
	
	private void drainInput() {
		// drain the input stream of any residual characters
		try {
			// Reads only while available reports bytes, so the drain never blocks; bytes that
			// arrive after it ends are left for the next drain.
			while (is.available() > 0)
				is.read();
		} catch (IOException e) { }
	}
}
