package com.lanrito.wcap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import net.sf.json.JSONObject;

import org.junit.Test;

/**
 * rtuPoll on an Emgr dispatcher (RTUDispatchHandler, RTUPollThread): one WCAP runs the responder and the
 * poller against each other over TCP and UDP on loopback and over stubs/device/serial_pair.py.
 */
public class RtuPollTest {

	/**
	 * %1$s is the protocol and %2$d the port. Both sides use them, so the poller reaches the
	 * responder on 127.0.0.1.
	 */
	private static final String IP = "\"runResponder\":true,\"respMode\":\"ip\",\"respProtocol\":\"%1$s\",\"respPort\":%2$d,"
			+ "\"runPoller\":true,\"pollMode\":\"ip\",\"pollProtocol\":\"%1$s\",\"pollAddress\":\"127.0.0.1\",\"pollPort\":%2$d";

	@Test
	public void tcpTogglesStopAndReset() throws Exception {
		int port;
		// Binding to 0 and closing yields a port that is free at that moment, for the responder.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		String start = "\"command\":\"start\",\"rtulist\":[1,2],\"timeout\":1,\"respmsg\":1," + String.format(IP, "TCP", port);
		try (WcapProcess w = new WcapProcess()) {
			assertEquals("OK", w.mode("x810").getString("result"));
			rtu(w, "s1", start);
			expect(w, "s1", "OK");
			// Results read KIND/count/RTU/message. The counts vary with timing, hence \d+.
			expect(w, "s1", "POLL_RECV/\\d+/1/RTU Simulator OK");
			// The responder reports RTU 0 for what it receives.
			expect(w, "s1", "RESP_RECV/\\d+/0/RTU2#1");
			expect(w, "s1", "POLL_RECV/\\d+/2/RTU Simulator OK");
			// Commands sent while a start runs take their own ids, but the stream still comes
			// under s1.
			rtu(w, "t1", "\"command\":\"toggleRTU\",\"rtulist\":[5]");
			expect(w, "s1", "POLL_SENT/\\d+/5/RTU5#1");
			rtu(w, "t2", "\"command\":\"toggleMsg\",\"respmsg\":4");
			expect(w, "s1", "RESP_SENT/\\d+/0/The quick brown fox jumps over the lazy dog");
			expect(w, "s1", "POLL_RECV/\\d+/5/The quick brown fox jumps over the lazy dog");
			stop(w, "p1");

			rtu(w, "r1", "\"command\":\"reset\"");
			expect(w, "r1", "OK");
			rtu(w, "s2", start);
			// After reset, the poll count starts again at 1.
			assertEquals("POLL_SENT/1/1/RTU1#1", expect(w, "s2", "POLL_SENT/.*"));
			stop(w, "p2");
		}
	}

	@Test
	public void udpWithRtu80AndToggledMessage() throws Exception {
		int port;
		try (DatagramSocket s = new DatagramSocket(0)) {
			port = s.getLocalPort();
		}
		try (WcapProcess w = new WcapProcess()) {
			assertEquals("OK", w.mode("x810").getString("result"));
			rtu(w, "s1", "\"command\":\"start\",\"rtulist\":[1,80],\"timeout\":1,\"respmsg\":3," + String.format(IP, "UDP", port));
			expect(w, "s1", "RESP_RECV/\\d+/0/RTU1\\?");
			expect(w, "s1", "POLL_RECV/\\d+/80/Microwave Data Systems, INC\\.");
			rtu(w, "t1", "\"command\":\"toggleMsg\",\"respmsg\":0");
			expect(w, "s1", "RESP_RECV/\\d+/0/RTU1#0");
			expect(w, "s1", "POLL_RECV/\\d+/1/OK");
			expect(w, "s1", "POLL_RECV/\\d+/80/OK");
			stop(w, "p1");
			// RTU 80 goes out as byte 0x80, as over TCP and serial
			try (DatagramSocket rtu = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
				rtu(w, "s2", "\"command\":\"start\",\"rtulist\":[80],\"timeout\":1,\"respmsg\":0,\"runResponder\":false,"
						+ "\"runPoller\":true,\"pollMode\":\"ip\",\"pollProtocol\":\"UDP\",\"pollAddress\":\"127.0.0.1\",\"pollPort\":"
						+ rtu.getLocalPort());
				// 16 bytes leaves room enough for the 6-byte poll.
				DatagramPacket poll = new DatagramPacket(new byte[16], 16);
				rtu.setSoTimeout(5000);
				rtu.receive(poll);
				// The RTU number goes out as the single byte 0x80, not as the text "80".
				assertArrayEquals(new byte[] { 'R', 'T', 'U', (byte) 0x80, '#', '0' }, Arrays.copyOf(poll.getData(), poll.getLength()));
				stop(w, "p2");
			}
		}
	}

	@Test
	public void serialPair() throws Exception {
		String a = "/tmp/ttyRtuPollA", b = "/tmp/ttyRtuPollB";
		try (WcapProcess w = new WcapProcess(a, b)) {
			w.standIn("serial_pair.py", a, b);
			assertEquals("OK", w.mode("x810").getString("result"));
			// init lists the serial ports WCAP sees, and both ends of the pair must be there.
			String ports = w.call("rtuPoll", "{\"command\":\"init\"}").getString("result");
			assertTrue(ports, ports.contains(a) && ports.contains(b));
			String start = "\"command\":\"start\",\"rtulist\":[3,80],\"timeout\":2,\"respmsg\":6,"
					+ "\"runResponder\":true,\"respMode\":\"serial\",\"respName\":\"" + b + "\",\"respBaud\":9600,"
					+ "\"respDatabits\":8,\"respParity\":\"none\",\"respStopbits\":1,"
					+ "\"runPoller\":true,\"pollMode\":\"serial\",\"pollName\":\"" + a + "\",\"pollBaud\":9600,"
					+ "\"pollDatabits\":8,\"pollParity\":\"none\",\"pollStopbits\":1";
			rtu(w, "s1", start);
			expect(w, "s1", "RESP_RECV/\\d+/0/RTU3#7");
			expect(w, "s1", "RESP_SENT/\\d+/0/This is line 1 of test message 7This is line 2 .*line 7 of test message 7");
			expect(w, "s1", "POLL_RECV/\\d+/80/This is line 1 of test message 7This is line 2 .*line 7 of test message 7");
			expect(w, "s1", "POLL_RECV/\\d+/3/This is line 1 .*");
			stop(w, "p1");
			// stopping while the threads read the ports must leave WCAP running
			for (int round = 2; round <= 30; round++) {
				rtu(w, "s" + round, start);
				expect(w, "s" + round, "RESP_SENT/.*");
				stop(w, "p" + round);
			}
			// The ports must still be listed after all the rounds.
			ports = w.call("rtuPoll", "{\"command\":\"init\"}").getString("result");
			assertTrue(ports, ports.contains(a) && ports.contains(b));

			// a stray byte before a poll on the responder's line is passed over
			rtu(w, "s31", "\"command\":\"start\",\"rtulist\":[1],\"timeout\":2,\"respmsg\":0,\"runPoller\":false,"
					+ "\"runResponder\":true,\"respMode\":\"serial\",\"respName\":\"" + b + "\",\"respBaud\":9600,"
					+ "\"respDatabits\":8,\"respParity\":\"none\",\"respStopbits\":1");
			expect(w, "s31", "OK");
			try (FileOutputStream poller = new FileOutputStream(a)) {
				// The stray "x" comes first on the poller end, and the responder must still read
				// RTU1#0.
				poller.write("xRTU1#0".getBytes());
			}
			expect(w, "s31", "RESP_RECV/\\d+/0/RTU1#0");
			stop(w, "p31");
		}
	}

	@Test
	public void toolGoneMidTest() throws Exception {
		String start = "\"command\":\"start\",\"rtulist\":[1],\"timeout\":1,\"respmsg\":0,"
				+ String.format(IP, "TCP", WcapProcess.freePort());
		try (WcapProcess w = new WcapProcess()) {
			assertEquals("OK", w.mode("x810").getString("result"));
			// the tool goes away while the test runs: the stat updates fail, which stops the test
			rtu(w, "s1", start);
			expect(w, "s1", "RESP_SENT/.*");
			w.reconnect();
			// This gives the failed stat update time to stop the test before the tool returns.
			Thread.sleep(1000);
			// the tool comes back and starts again on the same port
			assertEquals("OK", w.mode("x810").getString("result"));
			rtu(w, "s2", start);
			expect(w, "s2", "RESP_SENT/.*");
			stop(w, "p2");
		}
	}

	@Test
	public void pollerWithoutResponderTimesOut() throws Exception {
		// The silent server accepts the poll connection but never answers.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				WcapProcess w = new WcapProcess()) {
			assertEquals("OK", w.mode("x810").getString("result"));
			rtu(w, "s1", "\"command\":\"start\",\"rtulist\":[4],\"timeout\":30,\"respmsg\":0,\"runResponder\":false,"
					+ "\"runPoller\":true,\"pollMode\":\"ip\",\"pollProtocol\":\"TCP\",\"pollAddress\":\"127.0.0.1\",\"pollPort\":"
					+ silent.getLocalPort());
			// With timeout 30 the first poll would outwait expect's 10 s. toggleTimeout cuts it to
			// 1 s, and the first poll already times out under the new value.
			expect(w, "s1", "POLL_SENT/1/4/RTU4#0");
			rtu(w, "t1", "\"command\":\"toggleTimeout\",\"timeout\":1");
			// A poll that times out reports null as its message.
			expect(w, "s1", "POLL_TOUT/1/4/null");
			expect(w, "s1", "POLL_SENT/2/4/RTU4#0");
			expect(w, "s1", "POLL_TOUT/2/4/null");
			stop(w, "p1");
		}
	}

	/** Sends an rtuPoll command with its own id (the stream of a start carries the start's id). */
	private static void rtu(WcapProcess w, String id, String params) throws IOException {
		w.send("{\"jsonrpc\":\"2.0\",\"method\":\"rtuPoll\",\"params\":{" + params + "},\"id\":\"" + id + "\"}");
	}

	/** Reads lines until one with this id has a result matching the pattern, and returns that result. */
	private static String expect(WcapProcess w, String id, String pattern) throws InterruptedException {
		// One 10 s deadline covers all the reads. Lines with other ids or results are skipped.
		long end = System.currentTimeMillis() + 10000;
		String line;
		while (System.currentTimeMillis() < end && (line = w.readLine(end - System.currentTimeMillis())) != null) {
			// Each line must be JSON, since fromObject throws otherwise.
			JSONObject o = JSONObject.fromObject(line.trim());
			if (id.equals(o.optString("id")) && o.optString("result").matches(pattern)) {
				return o.getString("result");
			}
		}
		fail("no " + pattern + " for " + id);
		return null;
	}

	/** Stops the job: OK, and nothing more is streamed. */
	private static void stop(WcapProcess w, String id) throws Exception {
		rtu(w, id, "\"command\":\"stop\"");
		expect(w, id, "OK");
		// A 500 ms wait with no line shows nothing is streamed after the stop.
		assertNull(w.readLine(500));
	}
}
