package com.lanrito.wcap.threads;

import com.lanrito.wcap.JsonRpcResponse;
import com.lanrito.wcap.commands.common.OpenSerialPortCommand;
import com.lanrito.wcap.exceptions.UnknownErrorException;
import com.lanrito.wcap.exceptions.WCAPException;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

/**
 * <code>RTUPollThread</code> is responsible for Polling and Responding
 * to RTU messages. The statistics for these messages are captured and
 * returned to the client as requested.
 * 
 */
public class RTUPollThread {
	// Enums & constants
	private enum StatType {
		/**
		 * The first three count per RTU. RESP_RECV and RESP_SENT have one counter each. The ERR
		 * types are only reported, never counted.
		 */
		POLL_SENT, POLL_RECV, POLL_TOUT, POLL_ERR, RESP_RECV, RESP_SENT, RESP_ERR
	};

	private enum Mode {
		OFF, SERIAL, TCP, UDP
	};

	private static final int ASCIIZERO = 0x30;
	/**
	 * Indexed by msgId together with RESPMSG, so a poll of type msgId expects the reply
	 * RESPMSG[msgId]. The "n" is replaced by the RTU character.
	 */
	private static final String[] POLLMSG = { "RTUn#0", "RTUn#1", "RTUn#4",
			"RTUn?", "RTUn#2", "RTUn#3", "RTUn#7" };
	private static final String[] RESPMSG = {
			"OK",
			"RTU Simulator OK",
			"THIS SPACE FOR RENT",
			"Microwave Data Systems, INC.",
			"The quick brown fox jumps over the lazy dog",
			"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ",
			"This is line 1 of test message 7\r\n"
					+ "This is line 2 of test message 7\r\n"
					+ "This is line 3 of test message 7\r\n"
					+ "This is line 4 of test message 7\r\n"
					+ "This is line 5 of test message 7\r\n"
					+ "This is line 6 of test message 7\r\n"
					+ "This is line 7 of test message 7" };
	/**
	 * Matches any poll from POLLMSG after substitution, such as "RTU5#0" or "RTU5?". The dot takes
	 * the RTU character.
	 */
	private static final String RTUREGEX = "RTU.(\\?|(#[012347]))";

	// Thread control, synchronization & Communication
	private PollerThread poller;
	private ResponderThread responder;
	private OutputStreamWriter clientWriter;
	private Mode pollerMode, responderMode;
	/**
	 * Rows 0-2 are POLL_SENT, POLL_RECV and POLL_TOUT, with one column per RTU 1-80. Rows 3 and 4
	 * use column 0 only.
	 */
	private int[][] stats = new int[5][80];
	private String jsonRpcId;
	private volatile boolean isRunning;
	private volatile JSONArray rtus;
	private volatile int timeout, msgId;
	private volatile SerialPort pollerPort, responderPort;
	private volatile Socket pollerTCPSocket, responderTCPSocket; // Poller
																	// connects
																	// to
																	// Responder
																	// Accepts
																	// Connection
	private volatile ServerSocket responderTCPServer; // Poller connects to this
														// Responder
	private volatile DatagramSocket pollerUDPSocket, responderUDPSocket;
	private volatile InetSocketAddress pollerUDPAddress;
	private volatile int responderUDPPort;

	/**
	 * Constructor. Invalid Data entry exceptions are thrown back to the calling
	 * Command Class so that it can inform the user through JsonRPCResponse, or
	 * other appropriate exception(s)
	 * 
	 * @param stats
	 *            previously captured stats used to populate RTU message stats
	 *            returned to the client
	 * @param id
	 *            the id of the JSON-RPC command that caused this thread to be
	 *            started
	 * @param parameters
	 *            A series of RTU simulation configuration parameters
	 * @param writer
	 *            used to return data while the RTU Poll thread is running
	 * @throws WCAPException
	 *             If an error occurs while attempting to process the
	 *             Serial/Socket configuration
	 * @throws JSONException
	 *             If an error occurs while parsing/using the JSONObject
	 *             parameter
	 */
	public RTUPollThread(int[][] stats, String id, JSONObject parameters,
			OutputStreamWriter writer) throws WCAPException, JSONException {

		if (stats != null) // Otherwise stats is zeroed by initialization
			this.stats = stats;
		jsonRpcId = id;
		clientWriter = writer;
		rtus = parameters.getJSONArray("rtulist");
		timeout = parameters.getInt("timeout") * 1000; // Seconds to Milliseconds
		msgId = parameters.getInt("respmsg");
		poller = new PollerThread();
		responder = new ResponderThread();

		// Set up Responder
		if (parameters.getBoolean("runResponder")) {
			String respMode = parameters.getString("respMode");
			if (respMode.equals("serial")) {
				JSONObject params = new JSONObject();
				responderMode = Mode.SERIAL;
				params.put("name", parameters.get("respName"));
				params.put("baud", parameters.get("respBaud"));
				params.put("databits", parameters.get("respDatabits"));
				params.put("parity", parameters.get("respParity"));
				params.put("stopbits", parameters.get("respStopbits"));
				try {
					responderPort = new OpenSerialPortCommand(params)
							.execute();
				} catch (WCAPException e) {
					throw new UnknownErrorException(
							"Unable to open Serial Port for Responder"); // newTODO
																			// log
																			// the
																			// previous
																			// exception
				}
			} else if (respMode.equals("ip")) {
				String protocol = parameters.getString("respProtocol");
				if (protocol.equals("TCP")) {
					responderMode = Mode.TCP;
					try {
						responderTCPServer = new ServerSocket(
								parameters.getInt("respPort"));
					} catch (IOException e) {
						throw new UnknownErrorException(
								"Unable to listen on Port"); // newTODO log the
																// previous
																// exception
					}
				} else if (protocol.equals("UDP")) {
					responderMode = Mode.UDP;
					try {
						responderUDPPort = parameters.getInt("respPort");
						responderUDPSocket = new DatagramSocket(
								responderUDPPort);
					} catch (Exception e) {
						throw new UnknownErrorException(
								"Unable to listen to Port"); // newTODO log the
																// previous
																// exception
					}
				}
			}
		} else
			responderMode = Mode.OFF;

		// Set up Poller
		if (parameters.getBoolean("runPoller")) {
			// The responder is already open at this point. Each failure below closes it through
			// closeResponder() before throwing.
			String pollMode = parameters.getString("pollMode");
			if (pollMode.equals("serial")) {
				JSONObject params = new JSONObject();
				pollerMode = Mode.SERIAL;
				params.put("name", parameters.get("pollName"));
				params.put("baud", parameters.get("pollBaud"));
				params.put("databits", parameters.get("pollDatabits"));
				params.put("parity", parameters.get("pollParity"));
				params.put("stopbits", parameters.get("pollStopbits"));
				try {
					pollerPort = new OpenSerialPortCommand(params).execute();
				} catch (WCAPException e) {
					closeResponder();
					throw new UnknownErrorException(
							"Unable to open Serial Port for Poller"); // newTODO
																			// log
																			// the
																			// previous
																			// exception
				}
			} else if (pollMode.equals("ip")) {
				String protocol = parameters.getString("pollProtocol");
				if (protocol.equals("TCP")) {
					pollerMode = Mode.TCP;
					try {
						pollerTCPSocket = new Socket(
								parameters.getString("pollAddress"),
								parameters.getInt("pollPort"));
					} catch (Exception e) {
						closeResponder();
						throw new UnknownErrorException(
								"Unable to connect to Address"); // newTODO log
																	// the
																	// previous
																	// exception
					}
				} else if (protocol.equals("UDP")) {
					pollerMode = Mode.UDP;
					try {
						pollerUDPSocket = new DatagramSocket();
						// BUG?: There is no way to check if this worked
						// (without sending a message)
						pollerUDPAddress = new InetSocketAddress(
								parameters.getString("pollAddress"),
								parameters.getInt("pollPort"));
					} catch (Exception e) {
						closeResponder();
						throw new UnknownErrorException(
								"Unable to connect to Address"); // newTODO log
																	// the
																	// previous
																	// exception
					}
				}
			}
		} else
			pollerMode = Mode.OFF;
	}

	/**
	 * Closes the Responder's port or socket, when the Poller cannot be set up
	 */
	private void closeResponder() {
		if (responderPort != null)
			responderPort.close();
		try {
			if (responderTCPServer != null)
				responderTCPServer.close();
		} catch (IOException e) {
		}
		if (responderUDPSocket != null)
			responderUDPSocket.close();
	}

	/**
	 * Identifies all the available serial ports on this machine
	 * 
	 * @return a list of all the available serial ports on this machine
	 */
	public static ArrayList<Object> getPorts() {
		ArrayList<Object> names = new ArrayList<Object>();
		CommPortIdentifier com1;
		for (@SuppressWarnings("unchecked")
		Enumeration<CommPortIdentifier> thePorts = CommPortIdentifier
				.getPortIdentifiers(); thePorts.hasMoreElements();) {
			com1 = thePorts.nextElement();
			if (com1.getPortType() == CommPortIdentifier.PORT_SERIAL)
				names.add(com1.getName());
		}
		return names;
	}

	/**
	 * Starts the Poller and/or Responder threads
	 */
	public void start() {
		// Set before the threads start, because their loops end at once while it is false.
		isRunning = true;
		if (responderMode != Mode.OFF)
			responder.start();
		if (pollerMode != Mode.OFF)
			poller.start();
	}

	/**
	 * Stops the Poller and/or Responder threads and retrieves all stats and
	 * status the experiment has accumulated to this point
	 * 
	 * @return an array of acquired stats and status
	 */
	public int[][] finish() {

		isRunning = false;

		// Closing sockets unblocks threads waiting in accept() or receive(). Serial threads notice
		// isRunning on their own, since they read only when bytes are available.
		switch (pollerMode) {
		case TCP:
			try {
				if (pollerTCPSocket != null)
					pollerTCPSocket.close();
			} catch (IOException e) {
			} // newTODO log IOExceptions
			break;
		case SERIAL:
			break;
		case UDP:
			pollerUDPSocket.close();
			break;
		}
		switch (responderMode) {
		case TCP:
			try {
				if (responderTCPSocket != null)
					responderTCPSocket.close();
				responderTCPServer.close();
			} catch (IOException e) {
			} // newTODO log IOExceptions
			break;
		case SERIAL:
			break;
		case UDP:
			responderUDPSocket.close();
			break;
		}

		try {
			// Joining a thread that was never started returns at once, which covers modes set to
			// OFF.
			poller.join();
			responder.join();
		} catch (InterruptedException e) {
			e.printStackTrace(); // newTODO log these exceptions
		}
		// serial ports close once their threads are done: reading a closed port crashes RXTX
		if (pollerMode == Mode.SERIAL)
			pollerPort.close();
		if (responderMode == Mode.SERIAL)
			responderPort.close();
		// The same array can be passed back to the constructor to keep counting.
		return stats;
	}

	/**
	 * Will zero the contents of the array holding the stats and status
	 */
	public void reset() {
		// A new array is made, so one returned earlier by finish() keeps its values.
		stats = new int[5][80];
	}

	/**
	 * Will change the active list of RTUs
	 * 
	 * @param rtuArray
	 *            the new list of RTUs
	 */
	public void toggleRTUs(JSONArray rtuArray) {
		// The poller reads rtus on every step, so a new list takes effect within the current
		// cycle.
		this.rtus = rtuArray;
	}

	/**
	 * Will change the active canned response message
	 * 
	 * @param msgId
	 *            the id of the new canned message
	 */
	public void toggleRespMsgId(int msgId) {
		this.msgId = msgId;
	}

	/**
	 * Will change the active polling timeout threshold
	 * 
	 * @param timeout
	 *            the value of the new timeout threshold
	 */
	public void toggleTimeout(int timeout) {
		this.timeout = timeout * 1000; // Seconds to Milliseconds
	}

	/**
	 * Used to update the stats of this thread. Retrieves the current value of
	 * the requested stat, increments the value, and writes this updated value
	 * to the output stream
	 * 
	 * @param stat
	 *            the StatType of the stat that needs to be incremented
	 * @param rtu
	 *            the RTU to which the stat belongs 0 (1) belongs to RTU 1
	 * @param msg
	 *            the message text reported along with this stat
	 */
	private synchronized void incrementStat(StatType stat, int rtu, String msg) {
		// Both threads report here, and synchronized keeps counter updates and client lines from
		// interleaving. Nothing is reported once stopped.
		if (!isRunning)
			return;
		String result = new String("");
		int r = 0;
		// RTU n uses column n-1. The value 0 stands for no particular RTU and shares column 0.
		if (rtu != 0)
			r = rtu - 1;

		switch (stat) {
		case POLL_SENT:
			stats[0][r] = stats[0][r] + 1;
			result = "POLL_SENT/";
			result = result + String.valueOf(stats[0][r]) + "/";
			break;
		case POLL_RECV:
			stats[1][r] = stats[1][r] + 1;
			result = "POLL_RECV/";
			result = result + String.valueOf(stats[1][r]) + "/";
			break;
		case POLL_TOUT:
			stats[2][r] = stats[2][r] + 1;
			result = "POLL_TOUT/";
			result = result + String.valueOf(stats[2][r]) + "/";
			break;
		case POLL_ERR:
			result = "POLL_ERR//";
			break;
		case RESP_RECV:
			stats[3][0] = stats[3][0] + 1;
			result = "RESP_RECV/";
			result = result + String.valueOf(stats[3][0]) + "/";
			break;
		case RESP_SENT:
			stats[4][0] = stats[4][0] + 1;
			result = "RESP_SENT/";
			result = result + String.valueOf(stats[4][0]) + "/";
			break;
		case RESP_ERR:
			result = "RESP_ERR//";
			break;
		}
		// For example, the third poll of RTU 5 with msgId 0 gives "POLL_SENT/3/5/RTU5#0".
		result = result + rtu + "/" + msg;
		// Newlines are stripped so the response stays on a single line
		result = result.replace("\r\n", "");
		try {
			clientWriter.write(new JsonRpcResponse(jsonRpcId, result).toString() + "\r\n");
			clientWriter.flush();
		} catch (IOException e) {
			// Assuming IOException means that the client disconnected so the test is stopped,
			// by another thread as finish() waits for this one to end
			isRunning = false;
			new Thread() {
				public void run() {
					finish();
				}
			}.start();
		}
	}

	/**
	 * <code>Poller</code> cycles through the list of RTUs one by one and polls
	 * each one once, gathering appropriate stats
	 * 
	 */
	private class PollerThread extends Thread {
		private InputStream is;
		private OutputStream os;

		@Override
		public void run() {
			try {
				switch (pollerMode) {
				case TCP:
					try {
						is = pollerTCPSocket.getInputStream();
						os = pollerTCPSocket.getOutputStream();
						// Each pass polls every RTU in turn, then starts over.
						while (isRunning) {
							for (int i = 0; i < rtus.size() && isRunning; i++) {
								poll(rtus.getInt(i));
							}
						}
					} catch (Exception e) {
						is.close();
						os.close();
						// newTODO Log the previous exception
					}
					break;
				case SERIAL:
					try {
						is = pollerPort.getInputStream();
						os = pollerPort.getOutputStream();
						while (isRunning) {
							for (int i = 0; i < rtus.size() && isRunning; i++) {
								poll(rtus.getInt(i));
							}
						}
					} catch (Exception e) {
						is.close();
						os.close();
						// newTODO Log the previous exception
					}
					break;
				case UDP:
					try {
						// no need to input/outputStream for UDP
						while (isRunning) {
							for (int i = 0; i < rtus.size() && isRunning; i++) {
								pollUDP(rtus.getInt(i));
							}
						}
					} catch (Exception e) {
						// Errors end the polling; reported below if still running
					}
					break;
				}
			} catch (IOException e) {
				// Errors end the polling; reported below if still running
			}
			// Reached when the loop ended by an error rather than through finish(). A stop through
			// finish() reports nothing.
			if (isRunning)
				incrementStat(StatType.POLL_ERR, 0, null);
		} // END: Run()

		private void poll(int rtuId) throws InterruptedException, IOException {
			StringBuilder builder = new StringBuilder();
			String cmd = new String();

			// RTU 80 is sent as the euro sign instead of character 128
			if (rtuId == 80)
				cmd = POLLMSG[msgId].replace("n", "\u20AC");
			else
				cmd = POLLMSG[msgId].replace("n",
						Character.toString((char) (rtuId + ASCIIZERO)));
			// rtuId + 0x30 gives the RTU character, so RTU 1 is '1' and RTU 10 is ':'. In Cp1252
			// the euro sign is byte 0x80 = 80 + 0x30, so every RTU n goes out as byte n + 48.
			os.write(cmd.getBytes("Cp1252"));
			os.flush();

			incrementStat(StatType.POLL_SENT, rtuId, cmd);

			long timestamp = System.currentTimeMillis();
			// The timeout counts from the send and is read again on each pass, so toggleTimeout
			// affects a poll that is already waiting.
			while (isRunning) {
				if (is.available() > 0) {
					builder.append((char) is.read());
					// The reply may arrive with other bytes around it; it counts once it appears
					// anywhere in what was read.
					if (builder.toString().indexOf(RESPMSG[msgId]) != -1) {
						incrementStat(StatType.POLL_RECV, rtuId, RESPMSG[msgId]);
						break;
					}
				} else {
					if (System.currentTimeMillis() - timestamp > timeout) {
						incrementStat(StatType.POLL_TOUT, rtuId, null);
						break;
					}
				}
			} // END: while (isRunning)
		} // END: Poll()

		private void pollUDP(int rtuId) throws InterruptedException,
				IOException {
			try {
				String cmd = POLLMSG[msgId].replace("n", rtuId == 80 ? "\u20AC"
						: Character.toString((char) (rtuId + ASCIIZERO)));
				// cmd.length() equals the byte count, because Cp1252 uses one byte per character.
				DatagramPacket packet = new DatagramPacket(cmd.getBytes("Cp1252"),
						cmd.length(), pollerUDPAddress);
				pollerUDPSocket.send(packet);
				incrementStat(StatType.POLL_SENT, rtuId, cmd);

				long timestamp = System.currentTimeMillis();
				// A timeout of 0 seconds means no limit here, so receive() waits until a datagram
				// arrives.
				pollerUDPSocket.setSoTimeout(timeout);

				// The buffer is sized to the expected reply. A longer datagram is cut to this
				// size, and a shorter one leaves zeros at the end.
				byte[] buf = new byte[RESPMSG[msgId].length()];
				DatagramPacket response = new DatagramPacket(buf, buf.length);
				pollerUDPSocket.receive(response);
				String resp = new String(response.getData());

				if (resp.indexOf(RESPMSG[msgId]) != -1) {
					incrementStat(StatType.POLL_RECV, rtuId, RESPMSG[msgId]);
				} else {
					// A wrong reply waits out the rest of the timeout and counts as a timeout, so
					// it takes as long as no reply.
					Thread.sleep(timeout
							- (System.currentTimeMillis() - timestamp));
					incrementStat(StatType.POLL_TOUT, rtuId, null);
				}
			} catch (SocketTimeoutException e) {
				incrementStat(StatType.POLL_TOUT, rtuId, null);
			} catch (SocketException e) {
				// This block prevents erroneous firing of a POLL_ERR if the
				// socket was closed by an external thread
			}
		} // END: pollUDP()
	} // END: class Poller/PollerThread

	/**
	 * <code>Responder</code> cycles through checking to see if an RTU has
	 * polled it. If so, it counts the occurrence and responds to the polling
	 * RTU with the assigned message
	 * 
	 */
	private class ResponderThread extends Thread {
		private InputStream is;
		private OutputStream os;

		@Override
		public void run() {
			// TODO: Log any Exceptions here
			try {
				switch (responderMode) {
				case TCP:
					// Serves only the first connection. accept() blocks until the poller connects
					// or finish() closes the server.
					responderTCPSocket = responderTCPServer.accept();
					try {
						is = responderTCPSocket.getInputStream();
						os = responderTCPSocket.getOutputStream();
						respond();
					} catch (Exception e) {
						is.close();
						os.close();
						// newTODO Log the previous exception
					}
					break;
				case SERIAL:
					try {
						is = responderPort.getInputStream();
						os = responderPort.getOutputStream();
						respond();
					} catch (Exception e) {
						is.close();
						os.close();
						// newTODO Log the previous exception
					}
					break;
				case UDP:
					try {
						// no need to input/outputStream for UDP
						respondUDP();
					} catch (Exception e) {
						// Errors end the responding; reported below if still running
					}

					break;
				}
			} catch (IOException e) {
				// Errors end the responding; reported below if still running
			}
			if (isRunning)
				incrementStat(StatType.RESP_ERR, 0, null);
		} // END: Run

		private void respond() throws InterruptedException, IOException {

			StringBuilder builder = new StringBuilder();
			while (isRunning) {
				if (is.available() > 0) {
					builder.append((char) is.read());
					// bytes that cannot begin a poll (strays) are dropped
					Matcher poll = Pattern.compile(RTUREGEX).matcher(builder);
					// Drops leading characters until what is left is either a full poll or could
					// still become one. For example, "xRTU5#" loses the "x" and then waits. An
					// empty builder ends the loop because it hits the end.
					while (!poll.matches() && !poll.hitEnd()) {
						builder.deleteCharAt(0);
						poll.reset();
					}
					if (poll.matches()) {
						incrementStat(StatType.RESP_RECV, 0, builder.toString());
						os.write(RESPMSG[msgId].getBytes());
						os.flush();
						incrementStat(StatType.RESP_SENT, 0, RESPMSG[msgId]);
						builder = new StringBuilder(); // new string is ready to
														// go
					}
				}
			}
		} // END: Respond()

		private void respondUDP() throws InterruptedException, IOException {

			byte[] buf = new byte[256];
			DatagramPacket respPacket = new DatagramPacket(buf, buf.length);
			while (isRunning) {
				responderUDPSocket.receive(respPacket);

				// Only the received bytes are compared, and the whole datagram must be a single
				// poll.
				String received = new String(respPacket.getData(), 0, respPacket.getLength());
				if (received.matches(RTUREGEX)) {
					incrementStat(StatType.RESP_RECV, 0, received);
					buf = RESPMSG[msgId].getBytes();
					DatagramPacket response = new DatagramPacket(buf,
							buf.length, respPacket.getSocketAddress());
					responderUDPSocket.send(response);
					incrementStat(StatType.RESP_SENT, 0, RESPMSG[msgId]);
				}
			}
		} // END: respondUDP()
	} // END: class Responder/ResponderThread
} // END: class RTUPollThread
