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

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

public class RTUPollThread {

	private static final int ASCIIZERO = 48;
	private static final String RTUREGEX = "RTU.(\\?|(#[012347]))";
	private static final String[] POLLMSG = { "RTUn#0", "RTUn#1", "RTUn#4",
			"RTUn?", "RTUn#2", "RTUn#3", "RTUn#7" };
	private static final String[] RESPMSG = {
			"OK",
			"RTU Simulator OK",
			"THIS SPACE FOR RENT",
			"Microwave Data Systems, INC.",
			"The quick brown fox jumps over the lazy dog",
			"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ",
			"This is line 1 of test message 7\r\nThis is line 2 of test message 7\r\nThis is line 3 of test message 7\r\nThis is line 4 of test message 7\r\nThis is line 5 of test message 7\r\nThis is line 6 of test message 7\r\nThis is line 7 of test message 7", };

	private enum Mode {
		OFF, SERIAL, TCP, UDP
	}

	private enum StatType {
		POLL_SENT, POLL_RECV, POLL_TOUT, POLL_ERR, RESP_RECV, RESP_SENT, RESP_ERR
	}

	private OutputStreamWriter clientWriter;
	private String jsonRpcId;
	private int[][] stats = new int[5][80];
	private volatile int timeout;
	private volatile JSONArray rtus;
	private volatile int msgId;
	private PollerThread poller;
	private ResponderThread responder;

	private Mode pollerMode;
	private Mode responderMode;

	private volatile boolean isRunning;

	private volatile SerialPort pollerPort;
	private volatile SerialPort responderPort;

	private volatile Socket pollerTCPSocket;
	private volatile ServerSocket responderTCPServer;
	private volatile Socket responderTCPSocket;

	private volatile DatagramSocket pollerUDPSocket;
	private volatile DatagramSocket responderUDPSocket;
	private volatile InetSocketAddress pollerUDPAddress;
	private volatile int responderUDPPort;

	public RTUPollThread(int[][] existingStats, String id,
			JSONObject parameters, OutputStreamWriter writer)
			throws WCAPException, JSONException {

		if (existingStats != null) {
			stats = existingStats;
		}
		jsonRpcId = id;
		clientWriter = writer;
		rtus = parameters.getJSONArray("rtulist");
		timeout = parameters.getInt("timeout") * 1000;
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
					responderPort = new OpenSerialPortCommand(
							params).execute();
				} catch (WCAPException e) {
					throw new UnknownErrorException(
							"Unable to open Serial Port for Responder");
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
								"Unable to listen on Port");
					}

				} else if (protocol.equals("UDP")) {
					responderMode = Mode.UDP;
					try {
						responderUDPPort = parameters.getInt("respPort");
						responderUDPSocket = new DatagramSocket(
								responderUDPPort);
					} catch (Exception e) {
						throw new UnknownErrorException(
								"Unable to listen to Port");
					}
				}

			}
		} else {
			responderMode = Mode.OFF;
		}

		// Set up Poller
		if (parameters.getBoolean("runPoller")) {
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
					pollerPort = new OpenSerialPortCommand(params)
							.execute();
				} catch (WCAPException e) {
					throw new UnknownErrorException(
							"Unable to open Serial Port for Poller");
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
						throw new UnknownErrorException(
								"Unable to connect to Address");
					}

				} else if (protocol.equals("UDP")) {
					pollerMode = Mode.UDP;
					try {
						pollerUDPSocket = new DatagramSocket(
								parameters.getInt("pollPort"));
						pollerUDPAddress = new InetSocketAddress(
								parameters.getString("pollAddress"),
								parameters.getInt("pollPort"));
					} catch (Exception e) {
						throw new UnknownErrorException(
								"Unable to connect to Address");
					}
				}

			}
		} else {
			pollerMode = Mode.OFF;
		}
	}

	public static ArrayList<Object> getPorts() {
		ArrayList<Object> names = new ArrayList<Object>();
		Enumeration thePorts = CommPortIdentifier.getPortIdentifiers();
		CommPortIdentifier com;

		while (thePorts.hasMoreElements()) {
			com = (CommPortIdentifier) thePorts.nextElement();

			if (com.getPortType() == CommPortIdentifier.PORT_SERIAL)
				names.add(com.getName());
		}
		return names;
	}

	public void start() {
		isRunning = true;
		if (responderMode != Mode.OFF) {
			responder.start();
		}
		if (pollerMode != Mode.OFF) {
			poller.start();
		}
	}

	public int[][] finish() {
		isRunning = false;

		switch (pollerMode) {
		case SERIAL:
			pollerPort.close();
			break;

		case TCP:
			try {
				if (pollerTCPSocket != null) {
					pollerTCPSocket.close();
				}
			} catch (IOException e) {
			}
			break;

		case UDP:
			pollerUDPSocket.close();
			break;

		default:
			// Off Case
			break;

		}

		switch (responderMode) {
		case SERIAL:
			responderPort.close();
			break;

		case TCP:
			try {
				if (responderTCPSocket != null) {
					responderTCPSocket.close();
				}
				responderTCPServer.close();
			} catch (IOException e) {
			}
			break;

		case UDP:
			responderUDPSocket.close();
			break;

		default:
			// Off Case
			break;

		}

		try {
			poller.join();
			responder.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return stats;
	}

	public void reset() {
		stats = new int[5][80];
	}

	public void toggleRTUs(JSONArray rtuArray) {
		this.rtus = rtuArray;
	}

	public void toggleRespMsgId(int msgId) {
		this.msgId = msgId;
	}

	public void toggleTimeout(int timeout) {
		this.timeout = timeout * 1000;
	}

	private synchronized void incrementStat(StatType stat, int rtu, String msg) {
		if (!isRunning) {
			return;
		}

		String result = new String("");
		int r = 0;
		if (rtu != 0) {
			r = rtu - 1;
		}

		switch (stat) {
		case POLL_SENT:
			stats[0][r]++;
			result = "POLL_SENT/";
			result += String.valueOf(stats[0][r]) + "/";
			break;

		case POLL_RECV:
			stats[1][r]++;
			result = "POLL_RECV/";
			result += String.valueOf(stats[1][r]) + "/";
			break;

		case POLL_TOUT:
			stats[2][r]++;
			result = "POLL_TOUT/";
			result += String.valueOf(stats[2][r]) + "/";
			break;

		case POLL_ERR:
			result = "POLL_ERR//";
			break;

		case RESP_RECV:
			stats[3][0]++;
			result = "RESP_RECV/";
			result += String.valueOf(stats[3][0]) + "/";
			break;

		case RESP_SENT:
			stats[4][0]++;
			result = "RESP_SENT/";
			result += String.valueOf(stats[4][0]) + "/";
			break;

		case RESP_ERR:
			result = "RESP_ERR//";
			break;
		}

		result += rtu + "/";
		result += msg;
		result = result.replace("\r\n", "");

		try {
			clientWriter.write(new JsonRpcResponse(jsonRpcId, result)
					.toString() + "\r\n");
			clientWriter.flush();
		} catch (IOException e) {
			finish();
		}
	}

	private class PollerThread extends Thread {

		private InputStream is;
		private OutputStream os;

		@Override
		public void run() {
			try {
				switch (pollerMode) {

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
					}
					break;

				case TCP:
					try {
						is = pollerTCPSocket.getInputStream();
						os = pollerTCPSocket.getOutputStream();
						while (isRunning) {
							for (int i = 0; i < rtus.size() && isRunning; i++) {
								poll(rtus.getInt(i));
							}
						}
					} catch (Exception e) {
						is.close();
						os.close();
					}
					break;

				case UDP:
					try {
						while (isRunning) {
							for (int i = 0; i < rtus.size() && isRunning; i++) {
								pollUDP(rtus.getInt(i));
							}
						}
					} catch (Exception e) {
					}
					break;

				default:
					break;
				}
			} catch (IOException e) {
			}

			if (isRunning) {
				incrementStat(StatType.POLL_ERR, 0, null);
			}
		}

		private void poll(int rtuId) throws InterruptedException, IOException {
			StringBuilder builder = new StringBuilder();
			long timestamp;

			String cmd = new String();
			if (rtuId == 80) {
				cmd = POLLMSG[msgId].replace("n", "\u20ac");
			} else {
				cmd = POLLMSG[msgId].replace("n",
						Character.toString((char) (rtuId + ASCIIZERO)));
			}

			os.write(cmd.getBytes());
			os.flush();
			incrementStat(StatType.POLL_SENT, rtuId, cmd);

			timestamp = System.currentTimeMillis();
			while (isRunning) {
				if (is.available() > 0) {
					builder.append((char) is.read());
					if (builder.toString().indexOf(RESPMSG[msgId]) != -1) {
						incrementStat(StatType.POLL_RECV, rtuId, RESPMSG[msgId]);
						break;
					}
				} else if (System.currentTimeMillis() - timestamp > timeout) {
					incrementStat(StatType.POLL_TOUT, rtuId, null);
					break;
				}
			}
		}

		private void pollUDP(int rtuId) throws InterruptedException,
				IOException {

			try {
				String cmd = POLLMSG[msgId].replace("n",
						Character.toString((char) (rtuId + ASCIIZERO)));
				DatagramPacket packet = new DatagramPacket(cmd.getBytes(),
						cmd.length(), pollerUDPAddress);
				pollerUDPSocket.send(packet);
				incrementStat(StatType.POLL_SENT, rtuId, cmd);
				long timestamp = System.currentTimeMillis();
				pollerUDPSocket.setSoTimeout(timeout);
				byte[] buf = new byte[RESPMSG[msgId].length()];
				DatagramPacket response = new DatagramPacket(buf, buf.length);
				pollerUDPSocket.receive(response);
				String resp = new String(response.getData());
				if (resp.indexOf(RESPMSG[msgId]) != -1) {
					incrementStat(StatType.POLL_RECV, rtuId, RESPMSG[msgId]);
				} else {
					Thread.sleep(timeout
							- (System.currentTimeMillis() - timestamp));
					incrementStat(StatType.POLL_TOUT, rtuId, null);
				}
			} catch (SocketTimeoutException e) {
				incrementStat(StatType.POLL_TOUT, rtuId, null);
			} catch (SocketException e) {
				// Socket was probably closed
			}
		}

	}

	private class ResponderThread extends Thread {

		private InputStream is;
		private OutputStream os;

		@Override
		public void run() {
			try {
				switch (responderMode) {

				case SERIAL:
					try {
						is = responderPort.getInputStream();
						os = responderPort.getOutputStream();
						respond();
					} catch (Exception e) {
						is.close();
						os.close();
					}
					break;

				case TCP:
					responderTCPSocket = responderTCPServer.accept();
					try {
						is = responderTCPSocket.getInputStream();
						os = responderTCPSocket.getOutputStream();
						respond();
					} catch (Exception e) {
						is.close();
						os.close();
					}
					break;

				case UDP:
					try {
						respondUDP();
					} catch (Exception e) {
					}
					break;

				default:
					break;
				}
			} catch (IOException e) {
			}

			if (isRunning) {
				incrementStat(StatType.RESP_ERR, 0, null);
			}
		}

		private void respond() throws InterruptedException, IOException {
			StringBuilder builder = new StringBuilder();

			while (isRunning) {
				if (is.available() > 0) {
					builder.append((char) is.read());
					if (builder.toString().matches(RTUREGEX)) {
						incrementStat(StatType.RESP_RECV, 0, builder.toString());
						os.write(RESPMSG[msgId].getBytes());
						os.flush();
						incrementStat(StatType.RESP_SENT, 0, RESPMSG[msgId]);
						builder = new StringBuilder();
					}
				}
			}
		}

		private void respondUDP() throws InterruptedException, IOException {
			byte[] buf = new byte[POLLMSG[msgId].length()];
			DatagramPacket respPacket = new DatagramPacket(buf, buf.length);
			while (isRunning) {
				responderUDPSocket.receive(respPacket);
				String received = new String(respPacket.getData());
				if (received.matches(RTUREGEX)) {
					incrementStat(StatType.RESP_RECV, 0, received);
					buf = RESPMSG[msgId].getBytes();
					DatagramPacket response = new DatagramPacket(buf,
							buf.length, respPacket.getAddress(), responderUDPPort);
					responderUDPSocket.send(response);
					incrementStat(StatType.RESP_SENT, 0, RESPMSG[msgId]);
				}
			}
		}

	}

}
