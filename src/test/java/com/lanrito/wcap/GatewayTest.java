package com.lanrito.wcap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

/** The "WiYZ Gateway" jobs against stubs/device/gateway.py (user admin, password secret). */
public class GatewayTest {

	/**
	 * The same path is handed to WcapProcess and to gateway.py, and it is the only port the
	 * gateway modes are expected to list.
	 */
	private static final String TTY = "/tmp/ttyGWtest";
	private static final String SERIAL = "WG0042";
	private static final String KEY = "7788-KEY";

	private static WcapProcess gateway(String mode) throws Exception {
		WcapProcess w = new WcapProcess(TTY);
		// gateway.py takes, in order, the port, user, password, serial number and reset key.
		// login() and the reset checks rely on these exact values.
		w.standIn("gateway.py", TTY, "admin", "secret", SERIAL, KEY);
		assertEquals("OK", w.mode(mode).getString("result"));
		return w;
	}

	private static void login(WcapProcess w) throws IOException {
		assertEquals("OK", w.call("login", "{\"user\":\"admin\",\"password\":\"secret\"}").getString("result"));
	}

	/** The value of key in a stats result (a list of one-key objects), null when absent. */
	private static String stat(JSONObject response, String key) {
		// getJSONArray throws when the result is not an array, such as an error answer. The first
		// object holding the key wins.
		JSONArray stats = response.getJSONArray("result");
		for (int i = 0; i < stats.size(); i++) {
			if (stats.getJSONObject(i).has(key)) {
				return stats.getJSONObject(i).getString(key);
			}
		}
		return null;
	}

	/**
	 * This throws when the answer carries no error, so a call that unexpectedly succeeds fails the
	 * test here.
	 */
	private static int error(JSONObject response) {
		return response.getJSONObject("error").getInt("code");
	}

	@Test
	public void listsAndOpensThePort() throws Exception {
		try (WcapProcess w = gateway("WiYZ Gateway")) {
			// The result is the JSON text of the port list, compared as a string, so the manager
			// and the dispatcher must list this port and no other.
			assertEquals("[\"" + TTY + "\"]", w.manage("QUERY_PORTS", null).getString("result"));
			assertEquals("[\"" + TTY + "\"]", w.call("getSerialPorts", null).getString("result"));
			assertTrue(w.call("openSerialPort", "{\"name\":\"" + TTY
					+ "\",\"baud\":9600,\"databits\":8,\"parity\":\"mark\",\"stopbits\":1}").has("error"));
			// a baud the port refuses leaves it free for the next open
			assertTrue(w.call("openSerialPort", "{\"name\":\"" + TTY
					+ "\",\"baud\":12345,\"databits\":8,\"parity\":\"none\",\"stopbits\":1}").has("error"));
			assertEquals("OK", w.open(TTY).getString("result"));
		}
	}

	@Test
	public void loginStatsAndLogout() throws Exception {
		try (WcapProcess w = gateway("WiYZ Gateway")) {
			w.open(TTY);
			// -32003 answers a stats call made without a login session.
			assertEquals(-32003, error(w.call("getGWStats", null)));
			assertEquals(-32002, error(w.call("login", "{\"user\":\"admin\",\"password\":\"wrong\"}")));
			login(w);
			JSONObject stats = w.call("getGWStats", null);
			// The running image carries a suffix, as the "(running)" check after the reboot shows,
			// so only the prefix of Image 1 is compared.
			assertTrue(stat(stats, "Image 1").startsWith("WiYZ-GW 3.1.4"));
			assertEquals("WiYZ-GW 3.0.9", stat(stats, "Image 2"));
			assertEquals(SERIAL, stat(stats, "sernum"));
			assertEquals("OK", w.call("logout", null).getString("result"));
			assertEquals(-32003, error(w.call("getGWStats", null)));
		}
	}

	@Test
	public void configuresIPAndDefaults() throws Exception {
		try (WcapProcess w = gateway("WiYZ Gateway")) {
			w.open(TTY);
			login(w);
			JSONObject ip = w.call("getIPStats", null);
			// The starting address differs from the one defaultIP restores, so each step shows up
			// in getIPStats.
			assertEquals("192.168.10.1", stat(ip, "br0Static Addr"));
			assertEquals("disabled", stat(ip, "eth2"));
			assertEquals("WAN", stat(ip, "Default Route"));
			assertEquals("OK", w.call("configureIP",
					"{\"IPAddress\":\"10.1.2.3\",\"IPNetmask\":\"255.0.0.0\",\"DHCP\":\"static\"}").getString("result"));
			ip = w.call("getIPStats", null);
			assertEquals("10.1.2.3", stat(ip, "br0Static Addr"));
			assertEquals("255.0.0.0", stat(ip, "br0Static Mask"));
			assertEquals("OK", w.call("defaultIP", null).getString("result"));
			ip = w.call("getIPStats", null);
			assertEquals("192.168.1.1", stat(ip, "br0Static Addr"));
			assertEquals("enabled", stat(ip, "eth2"));
		}
		// a setting the gateway does not answer fails the reset to defaults
		try (WcapProcess w = new WcapProcess(TTY)) {
			w.standIn("gateway.py", TTY, "admin", "secret", SERIAL, KEY, "ipconfig eth2");
			w.mode("WiYZ Gateway");
			w.open(TTY);
			login(w);
			assertTrue(w.call("defaultIP", null).has("error"));
		}
	}

	@Test
	public void authKeyResetAndReboot() throws Exception {
		try (WcapProcess w = gateway("WiYZ Gateway")) {
			w.open(TTY);
			// resetGetSerial and reset are served before any login.
			assertEquals(SERIAL, w.call("resetGetSerial", null).getString("result"));
			assertEquals("OK", w.call("reset", "{\"authKey\":\"" + KEY + "\"}").getString("result"));
			assertEquals(SERIAL, w.call("resetGetSerial", null).getString("result"));
			// A wrong key is refused with -32602, as an invalid parameter.
			assertEquals(-32602, error(w.call("reset", "{\"authKey\":\"1234-WRONG\"}")));
			login(w);
			assertTrue(w.call("reboot", "{}").has("error")); // no image given: the session goes on
			assertEquals("OK", w.call("reboot", "{\"image\":\"2\"}").getString("result"));
			// A reboot ends the session, so stats need a new login.
			assertEquals(-32003, error(w.call("getGWStats", null)));
			login(w);
			assertTrue(stat(w.call("getGWStats", null), "Image 2").endsWith("(running)"));
			// a key sent when the gateway asks for none is not taken
			assertTrue(w.call("reset", "{\"authKey\":\"" + KEY + "\"}").has("error"));
		}
	}

	@Test
	public void passThroughUntilReset() throws Exception {
		try (WcapProcess w = gateway("WiYZ Gateway")) {
			w.open(TTY);
			login(w);
			w.send("{\"jsonrpc\":\"2.0\",\"method\":\"beginPassThrough\",\"id\":99}");
			// This gives WCAP time to switch the link before raw text is written.
			Thread.sleep(500);
			// This is sent as plain text, not JSON-RPC, so it reaches the gateway console and the
			// serial number comes back in the raw stream.
			w.send("sernum");
			assertTrue(waitFor(w, SERIAL));
			// The manager's RESET ends the passthrough. Request 99 is then answered, with its id
			// returned as a string.
			assertEquals("OK", w.manage("RESET", null).getString("result"));
			assertTrue(waitFor(w, "\"result\":\"OK\",\"id\":\"99\""));
			assertEquals(SERIAL, stat(w.call("getGWStats", null), "sernum"));
			// the tool quits during a passthrough: the next one is served
			w.send("{\"jsonrpc\":\"2.0\",\"method\":\"beginPassThrough\",\"id\":100}");
			Thread.sleep(500);
			// This drops the tool's connections while the passthrough is still running.
			w.reconnect();
			assertEquals(SERIAL, stat(w.call("getGWStats", null), "sernum"));
		}
	}

	/**
	 * Each read waits up to 5 s and lines that don't match are discarded. The first wait that gets
	 * no line returns false.
	 */
	private static boolean waitFor(WcapProcess w, String text) throws InterruptedException {
		String line;
		while ((line = w.readLine(5000)) != null) {
			if (line.contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void generalLoginAndCheck() throws Exception {
		try (WcapProcess w = gateway("General")) {
			w.open(TTY);
			// In the General mode a missing login gives "notOK" as a result, not an error.
			assertEquals("notOK", w.call("checklogin", null).getString("result"));
			login(w);
			assertEquals("OK", w.call("checklogin", null).getString("result"));
		}
	}

	@Test
	public void shutdownClosesPortAndDispatcher() throws Exception {
		try (WcapProcess w = gateway("WiYZ Gateway")) {
			w.open(TTY);
			w.send("{\"jsonrpc\":\"2.0\",\"method\":\"shutdown\",\"id\":98}");
			waitFor(w, "\"id\":\"98\""); // now the socket closes before the answer is written
			// A refused connection shows the dispatcher no longer listens.
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), w.dispatcherPort)) {
				fail("dispatcher still listening");
			} catch (IOException expected) {
			}
			// Choosing the mode again starts a new dispatcher. A successful open then shows
			// shutdown released the serial port.
			w.mode("WiYZ Gateway");
			assertEquals("OK", w.open(TTY).getString("result"));
		}
	}
}
