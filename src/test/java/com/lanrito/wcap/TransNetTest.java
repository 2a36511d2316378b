package com.lanrito.wcap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

import net.sf.json.JSONObject;

import org.junit.Test;

/**
 * The TransNET jobs through WCAP's sockets ("TransNet" mode) against stubs/device/transnet.py.
 * Each setter is checked through the stats command that reports what it set.
 */
public class TransNetTest {

	private static final String TTY = "/tmp/ttyTNtest";

	/** WCAP in TransNet mode with the stand-in's port open, logged in with its first password. */
	private static WcapProcess loggedIn() throws Exception {
		WcapProcess w = new WcapProcess(TTY);
		try {
			w.standIn("transnet.py", TTY);
			assertEquals("OK", w.mode("TransNet").getString("result"));
			assertEquals("OK", w.open(TTY).getString("result"));
			ok(w, "login", "{\"password\":\"PASSWORD\"}");
			return w;
		} catch (Exception | AssertionError e) {
			w.close();
			throw e;
		}
	}

	private static void ok(WcapProcess w, String method, String params) throws IOException {
		assertEquals(method + " " + params, "OK", w.call(method, params).getString("result"));
	}

	/** A stats command's list of one-entry objects, as one object. */
	private static JSONObject stats(WcapProcess w, String method) throws IOException {
		JSONObject all = new JSONObject();
		for (Object entry : w.call(method, null).getJSONArray("result")) {
			all.putAll((JSONObject) entry);
		}
		return all;
	}

	@Test
	public void loginLogoutAndChangePassword() throws Exception {
		try (WcapProcess w = loggedIn()) {
			ok(w, "logout", null);
			assertEquals("notOK", w.call("setUnit", "{\"unit\":\"9\"}").getString("result"));
			assertEquals("notOK", w.call("login", "{\"password\":\"wrong\"}").getString("result"));
			ok(w, "login", "{\"password\":\"PASSWORD\"}");
			ok(w, "changePassword", "{\"password\":\"s3cret\"}");
			ok(w, "logout", null);
			assertEquals("notOK", w.call("login", "{\"password\":\"PASSWORD\"}").getString("result"));
			ok(w, "login", "{\"password\":\"s3cret\"}");
			ok(w, "setUnit", "{\"unit\":\"9\"}");
			assertEquals("9", stats(w, "getTransNetStats").getString("UNIT"));
		}
	}

	@Test
	public void transNetStatsShowUnitMessagesAndDiagnostics() throws Exception {
		try (WcapProcess w = loggedIn()) {
			ok(w, "setUnit", "{\"unit\":\"42\"}");
			assertEquals("notOK", w.call("setUnit", "{\"unit\":\"43\\u0007\"}").getString("result"));
			ok(w, "setMessages", "{\"owm\":\"pump house\",\"own\":\"Tank 3\"}");
			ok(w, "setDiagnostics", "{\"rtuOn\":\"ON\",\"rtu\":\"12\",\"dlinkOn\":\"OFF\",\"dlink\":\"9600\",\"dtype\":\"ROOT\"}");
			JSONObject s = stats(w, "getTransNetStats");
			assertEquals("42", s.getString("UNIT"));
			assertEquals("pump house", s.getString("Message"));
			assertEquals("Tank 3", s.getString("Name"));
			assertEquals("ON 12", s.getString("RTU"));
			assertEquals("OFF 9600", s.getString("DLINK"));
			assertEquals("ROOT", s.getString("DTYPE"));
		}
	}

	@Test
	public void radioStatsShowRadioSettings() throws Exception {
		try (WcapProcess w = loggedIn()) {
			ok(w, "setMiscRadio", "{\"sleep\":\"ON\",\"ot\":\"5\"}");
			ok(w, "setAlarm", "{\"amask\":\"0000 00FF\",\"asense\":\"LO\"}");
			ok(w, "setDeviceCTS", "{\"device\":\"DTE\",\"cts\":\"3\",\"ctshold\":\"7\"}");
			JSONObject e = w.call("setDeviceCTS", "{\"cts\":\"4\\r5\"}").getJSONObject("error");
			assertEquals(-32603, e.getInt("code"));
			ok(w, "setRadioCom", "{\"baud\":\"19200 7E1\",\"port\":\"RS485\",\"rxtot\":\"40\"}");
			ok(w, "setRadioStats", "{\"mode\":\"M\",\"pwr\":\"27\"}");
			JSONObject s = stats(w, "getRadioStats");
			assertEquals("ON", s.getString("SLEEP"));
			assertEquals("5", s.getString("OT"));
			assertEquals("0000 00FF", s.getString("AMASK"));
			assertEquals("LO", s.getString("ASENSE"));
			assertEquals("DTE", s.getString("DEVICE"));
			assertEquals("3", s.getString("CTS"));
			assertEquals("7", s.getString("CTSHOLD"));
			assertEquals("19200", s.getString("BAUD"));
			assertEquals("7E1", s.getString("BAUD FORMAT"));
			assertEquals("RS485", s.getString("PORT"));
			assertEquals("40", s.getString("RXTOT"));
			assertEquals("Master", s.getString("mode"));
			assertEquals("27", s.getString("PWR"));
			assertEquals("27 dBm", s.getString("RF POWER"));
		}
	}

	@Test
	public void networkStatsShowNetworkSettingsAndZoneReset() throws Exception {
		try (WcapProcess w = loggedIn()) {
			assertEquals("GOOD 110 BAD 1", stats(w, "getNetworkStats").getString("ZONE 1-"));
			ok(w, "setNetwork", "{\"mrssi\":\"-90\",\"csaddr\":\"4\",\"skip\":\"3\",\"addr\":\"77\"}");
			ok(w, "setSeamless", "{\"buff\":\"ON\",\"rxd\":\"50\"}");
			ok(w, "setLowPowerMode", "{\"lpm\":\"1\",\"lpmhold\":\"500\"}");
			ok(w, "setMasterConfiguration", "{\"repeat\":\"2\",\"retry\":\"5\",\"hoptime\":\"28\",\"fec\":\"OFF\"}");
			ok(w, "resetZoneData", null);
			JSONObject s = stats(w, "getNetworkStats");
			assertEquals("GOOD 0 BAD 0", s.getString("ZONE 1-"));
			assertEquals("-90", s.getString("MRSSI"));
			assertEquals("4", s.getString("CSADDR"));
			assertEquals("3", s.getString("SKIP"));
			assertEquals("77", s.getString("ADDR"));
			assertEquals("ON", s.getString("BUFF"));
			assertEquals("50", s.getString("RXD"));
			assertEquals("ON", s.getString("LPM"));
			assertEquals("500", s.getString("LPMHOLD"));
			assertEquals("2", s.getString("REPEAT"));
			assertEquals("5", s.getString("RETRY"));
			assertEquals("28", s.getString("HOPTIME"));
			assertEquals("OFF", s.getString("FEC"));
		}
	}

	@Test
	public void safStatsShowStoreAndForward() throws Exception {
		try (WcapProcess w = loggedIn()) {
			ok(w, "setStoreAndForward", "{\"saf\":\"ON\",\"xmap\":\"1, 3\",\"xrssi\":\"-95\",\"xaddr\":\"2\",\"xpri\":\"1\"}");
			JSONObject s = stats(w, "getSAFStats");
			assertEquals("3? 1", s.getString("XMAP"));
			assertEquals("ON", s.getString("SAF"));
			assertEquals("-95", s.getString("XRSSI"));
			assertEquals("2", s.getString("XADDR"));
			assertEquals("1", s.getString("XPRI"));
			assertEquals("0", s.getString("Sync-XADDR"));
			assertEquals("1", s.getString("Sync-UNIT"));
			ok(w, "setStoreAndForward", "{\"xmap\":\"0, 31\"}");
			assertEquals("31? 0", stats(w, "getSAFStats").getString("XMAP"));
		}
	}

	/** One S-record: type, address and data in hex; adds the count and the checksum. */
	private static String record(String type, String addressAndData) {
		String body = String.format("%02X", addressAndData.length() / 2 + 1) + addressAndData;
		int sum = 0;
		for (int i = 0; i < body.length(); i += 2) {
			sum += Integer.parseInt(body.substring(i, i + 2), 16);
		}
		return "S" + type + body + String.format("%02X", ~sum & 0xFF) + "\r\n";
	}

	@Test
	public void reprogramSendsS28WithProgress() throws Exception {
		StringBuilder image = new StringBuilder(record("0", "0000322E392E39")); // header "2.9.9"
		for (int a = 0x1000; a < 0x1800; a += 16) {
			image.append(record("2", String.format("%06X", a) + "00112233445566778899AABBCCDDEEFF"));
		}
		image.append(record("8", "001000"));
		File good = File.createTempFile("transnet", ".S28");
		File bad = File.createTempFile("transnet", ".S28");
		good.deleteOnExit();
		bad.deleteOnExit();
		Files.write(good.toPath(), image.toString().getBytes());
		Files.write(bad.toPath(), image.toString().replace("S8", "S2FF\r\nS8").getBytes());
		// a server that sends the image (header "3.0.0") in two parts, the second after a pause
		byte[] served = image.toString().replace(record("0", "0000322E392E39"), record("0", "0000332E302E30")).getBytes();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, served.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(served, 0, served.length / 2);
				body.flush();
				Thread.sleep(2000);
				body.write(served, served.length / 2, served.length - served.length / 2);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		});
		server.start();
		try (WcapProcess w = loggedIn()) {
			JSONObject e = w.call("reprogram", "{\"file\":\"file://" + good + ".txt\",\"fail\":\"false\"}").getJSONObject("error");
			assertEquals(-32602, e.getInt("code"));
			assertEquals("notOK", w.call("reprogram", "{\"file\":\"file://" + bad + "\",\"fail\":\"false\"}").getString("result"));
			// the radio stays in its loader after a bad image: "fail" says so
			w.notes().clear();
			ok(w, "reprogram", "{\"file\":\"file://" + good + "\",\"fail\":\"true\"}");
			assertTrue(w.notes().toString(), w.notes().size() > 1 && w.notes().get(0).contains("\"reprogramStatus\""));
			assertTrue(w.notes().toString(), w.notes().get(w.notes().size() - 1).contains("\"100%\""));
			assertEquals("2.9.9", stats(w, "getTransNetStats").getString("SWRevVer"));
			ok(w, "reprogram", "{\"file\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/image.S28\",\"fail\":\"false\"}");
			assertEquals("3.0.0", stats(w, "getTransNetStats").getString("SWRevVer"));
		} finally {
			server.stop(0);
		}
	}
}
