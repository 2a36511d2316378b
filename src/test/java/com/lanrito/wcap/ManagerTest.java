package com.lanrito.wcap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPClient;
import org.junit.Test;

/** The manager port's jobs: the modes, TFTP, errors and SHUTDOWN (no device needed). */
public class ManagerTest {

	@Test
	public void everyModeStartsItsDispatcher() throws Exception {
		// The first mode is listed twice, so choosing the mode already running is checked as well.
		String[] modes = { "WiYZ Gateway", "WiYZ Gateway", "WiYZ Remote", "WiYZR-C Remote", "WCI Device",
				"x710 A/C/E/D/M", "x710 B", "x790 A/C/E/S", "x790 B", "x810", "SDx", "EntraNet Remote",
				"Any - Command line only", "General", "DLINK", "TransNet" };
		try (WcapProcess w = new WcapProcess()) {
			for (String mode : modes) {
				assertEquals(mode, "OK", w.mode(mode).getString("result"));
				// Every dispatcher answers getVersion with "1.0", which shows the mode switch took
				// effect.
				assertEquals(mode, "1.0", w.call("getVersion", null).getString("result"));
			}
			// TransNetDispatcher knows getTransNetStats: no port open, not "method not found"
			assertEquals(-32000, w.call("getTransNetStats", null).getJSONObject("error").getInt("code"));
			// -32601 is the JSON-RPC "method not found" code.
			assertEquals(-32601, w.call("noSuchMethod", null).getJSONObject("error").getInt("code"));
			// listing the serial ports leaves the dispatcher serving
			assertTrue(w.call("getSerialPorts", null).has("result"));
			assertEquals("1.0", w.call("getVersion", null).getString("result"));
			w.send("this is not JSON");
			// -32700 is the JSON-RPC parse error. It comes back as a line on the dispatcher
			// connection.
			assertTrue(w.readLine(5000).contains("-32700"));
			assertTrue(w.manageRaw("this is not JSON either").contains("-32700"));
			assertEquals(-32601, w.manage("No Such Mode", null).getJSONObject("error").getInt("code"));
			// the tool quits without SHUTDOWN: the next one is served on both ports
			w.reconnect();
			assertEquals("1.0", w.call("getVersion", null).getString("result"));
			assertEquals("OK", w.manage("SHUTDOWN", null).getString("result"));
			// SHUTDOWN ends the WCAP process. waitFor returns false if the process still runs
			// after 10 s.
			assertTrue(w.wcap.waitFor(10, TimeUnit.SECONDS));
		}
	}

	@Test
	public void tftpServesAFile() throws Exception {
		File dir = Files.createTempDirectory("wcap-tftp").toFile();
		// 1300 = 2 × 512 + 276, so two full blocks and a short last one.
		byte[] image = new byte[1300]; // more than two 512-byte blocks
		for (int i = 0; i < image.length; i++) {
			image[i] = (byte) (i * 7);
		}
		Files.write(new File(dir, "gw.img").toPath(), image);
		int port;
		// Binding to port 0 and closing again yields a port that is free at that moment, which the
		// manager then uses for the control session.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		try (WcapProcess w = new WcapProcess()) {
			try (Socket control = session(w, port, dir)) {
				OutputStream out = control.getOutputStream();
				BufferedReader in = new BufferedReader(new InputStreamReader(control.getInputStream()));
				out.write("START\r\n".getBytes());
				assertEquals("TFTP Server started", in.readLine());
				// This receiveFile overload contacts the default TFTP port, so the server started
				// by START listens there, apart from the control port.
				assertArrayEquals(image, fetch("gw.img"));
				// The status lines queue on the control socket during the transfer and are read
				// afterwards.
				assertEquals("Request to send gw.img to 127.0.0.1", in.readLine());
				assertEquals("Transfer of gw.img to 127.0.0.1 completed", in.readLine());
				out.write("STOP\r\n".getBytes());
			}
			Thread.sleep(2000); // the TFTP server takes up to a second to stop
			// the client names the folder, then quits without STOP
			try (Socket control = session(w, port, Files.createTempDirectory("wcap-tftp-empty").toFile())) {
				BufferedReader in = new BufferedReader(new InputStreamReader(control.getInputStream()));
				// PATH replaces the empty folder given with TFTP, so the file is found only if
				// PATH takes effect.
				control.getOutputStream().write(("PATH " + dir + "\r\nSTART\r\n").getBytes());
				assertEquals("TFTP Server started", in.readLine());
				assertArrayEquals(image, fetch("gw.img"));
				assertEquals("Request to send gw.img to 127.0.0.1", in.readLine());
				assertEquals("Transfer of gw.img to 127.0.0.1 completed", in.readLine());
			}
			Thread.sleep(2000);
			// Starting again on the same port shows that a session closed without STOP released
			// it.
			try (Socket control = session(w, port, dir)) {
				control.getOutputStream().write("START\r\n".getBytes());
				assertEquals("TFTP Server started", new BufferedReader(new InputStreamReader(control.getInputStream())).readLine());
			}
		}
	}

	/** Asks the manager for a TFTP session on the port and connects to it. */
	private static Socket session(WcapProcess w, int port, File path) throws Exception {
		assertEquals("OK", w.manage("TFTP", "{\"port\":" + port + ",\"path\":\"" + path + "\"}").getString("result"));
		Socket control = new Socket(InetAddress.getLoopbackAddress(), port);
		// A missing status line then fails the read after 10 s instead of hanging the test.
		control.setSoTimeout(10000);
		return control;
	}

	private static byte[] fetch(String name) throws Exception {
		TFTPClient client = new TFTPClient();
		client.open();
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		client.receiveFile(name, TFTP.BINARY_MODE, received, "127.0.0.1");
		client.close();
		return received.toByteArray();
	}
}
