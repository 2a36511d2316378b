package com.lanrito.wcap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import net.sf.json.JSONObject;

/** The MDS radio jobs of the EmgrDispatcher in ASCII mode, against stubs/device/mds.py. */
public class MdsTest {

	/**
	 * This closes each command's params: wait for the ">" prompt, for at most 1000 ms.
	 */
	private static final String PROMPT = "\"prompt\":[\">\"],\"timeout\":1000";

	@Test
	public void transactionsRebootAndSwitchToDlink() throws Exception {
		try (WcapProcess w = new WcapProcess("/tmp/ttyMDS0")) {
			w.standIn("mds.py", "/tmp/ttyMDS0");
			assertEquals("OK", w.mode("x710 A/C/E/D/M").getString("result"));
			assertEquals("OK", w.open("/tmp/ttyMDS0").getString("result"));
			// mds.py starts the radio in DLINK. The ascii call switches it, and configuredmode
			// follows the switch.
			assertEquals("dlink", w.call("configuredmode", null).getString("result"));
			assertEquals("CompletedOK", w.call("ascii", null).getString("result"));
			assertEquals("ascii", w.call("configuredmode", null).getString("result"));
			assertEquals("OK", w.call("SWITCHRADIO", "{\"command\":\"RADIO 2400\"," + PROMPT + "}").getString("result"));
			// Commands joined by "|" each come back as one single-key object, in order, keyed by
			// the command text.
			assertEquals("[{\"TX 451.125\":\"PROGRAMMED OK\"},{\"TX\":\"451.125000\"},{\"RADIO\":\"2400\"},{\"CTS\":\"0\"}]",
					w.call("simpleSerialTransaction", "{\"command\":\"TX 451.125|TX|RADIO|CTS\"," + PROMPT + "}").getString("result"));
			JSONObject r = w.call("martialedSerialTransaction", "{\"command\":[\"STAT\",\"OWN\"]," + PROMPT + "}");
			String stat = r.getJSONArray("result").getJSONObject(0).getString("STAT");
			// The status answer spans the lines from TX to RSSI and must arrive whole, with no
			// "MORE" text left in it.
			assertTrue(stat, stat.startsWith("TX 451.125000\nRX ") && stat.endsWith("\nRSSI -80") && !stat.contains("MORE"));
			assertEquals("Lanrito", r.getJSONArray("result").getJSONObject(1).getString("OWN"));
			assertEquals("OK", w.call("REBOOT", "{\"command\":[\"PASSWORD admin\",\"REBOOT\"],\"timeout\":1000}").getString("result"));
			// DLINK ON, DLINK 9600, clos and the probe: the radio answers DLINK afterwards
			assertEquals("CompletedOK", w.call("dlink", "{\"baud\":\"9600\",\"enableDlink\":true}").getString("result"));
			assertEquals("dlink", w.call("configuredmode", null).getString("result"));
			assertEquals("dlink", w.call("getRadioMode", "{}").getString("result"));
		}
	}

	@Test
	public void loaderAndProgram() throws Exception {
		Path file = Files.createTempFile("mds", ".S28");
		// 2048 bytes in 32-byte records give 64 data records, at addresses 0x1000 to 0x17E0.
		Files.write(file, sRecords("x810-5.2.1", 0x1000, data(2048)).getBytes());
		// There are two ports because the second one serves the radio whose application does not
		// start.
		try (WcapProcess w = new WcapProcess("/tmp/ttyMDS1", "/tmp/ttyMDS4")) {
			w.standIn("mds.py", "/tmp/ttyMDS1");
			w.mode("x810");
			w.open("/tmp/ttyMDS1");
			w.call("ascii", null);
			assertEquals("notOK", w.call("LOADER", null).getString("result"));
			String url = file.toUri().toString();
			// A URL ending in .hex, naming no existing file, is refused with -32602.
			assertEquals(-32602, w.call("PROGRAM", "{\"file\":\"" + url.replace(".S28", ".hex") + "\",\"fail\":\"false\"}")
					.getJSONObject("error").getInt("code"));
			assertEquals("OK", w.call("PROGRAM", "{\"file\":\"" + url + "\",\"fail\":\"false\"}").getString("result"));
			// The progress notifications must reach "100%".
			assertTrue(w.notes().toString(), w.notes().toString().contains("\"100%\""));
			// After programming, SREV reports the version taken from the file's S0 header.
			assertEquals("x810-5.2.1", w.call("simpleSerialTransaction", "{\"command\":\"SREV\"," + PROMPT + "}")
					.getJSONArray("result").getJSONObject(0).getString("SREV"));
			// a radio whose application does not start after programming: the reprogram failed
			w.standIn("mds.py", "/tmp/ttyMDS4", "stuck");
			w.open("/tmp/ttyMDS4");
			assertEquals("notOK", w.call("PROGRAM", "{\"file\":\"" + url + "\",\"fail\":\"false\"}").getString("result"));
		} finally {
			Files.delete(file);
		}
	}

	@Test
	public void initSDx() throws Exception {
		try (WcapProcess w = new WcapProcess("/tmp/ttyMDS2")) {
			w.standIn("mds.py", "/tmp/ttyMDS2", "sdx", "dlink");
			w.mode("SDx");
			w.open("/tmp/ttyMDS2");
			assertEquals("OK", sdx(w, "checkMode", "DLINK"));
			assertEquals("notOK", sdx(w, "checkMode", "ASCII")); // its escape brings the SDx login
			assertEquals("notOK", sdx(w, "checkLogin", "ASCII"));
			assertEquals("OK", w.call("initSDx", "{\"command\":\"login\",\"mode\":\"ASCII\",\"user\":\"admin\",\"password\":\"admin\"}")
					.getString("result"));
			assertEquals("OK", sdx(w, "checkMode", "ASCII"));
			assertEquals("notOK", sdx(w, "checkMode", "DLINK")); // leaves the SDx in its menu
			assertEquals("OK", sdx(w, "checkLogin", "DLINK"));
			assertEquals("OK", sdx(w, "escapeMenu", "DLINK"));
			assertEquals("OK", sdx(w, "checkMode", "DLINK"));
		}
	}

	@Test
	public void initEntraNetAndEnprogram() throws Exception {
		ByteArrayOutputStream pkg = new ByteArrayOutputStream();
		pkg.write(new byte[] { 3, 7, 0x20, 3 }); // EntraNET package holding App1, App2 and TOR
		pkg.write(new byte[16]);
		pkg.write(3);
		pkg.write(new byte[6 * 16 + 3 * 4]);
		for (int type = 3; type <= 5; type++) {
			CRC32 crc = new CRC32();
			crc.update(data(2500 + type));
			// Each entry header holds the type, the version padded to 16 bytes, the CRC32 and the
			// length. These take 4+16+4+4 = 28 of its 32 bytes, and the last 4 stay zero.
			pkg.write(ByteBuffer.allocate(32).putInt(type).put(Arrays.copyOf("2.5.0".getBytes(), 16))
					.putInt((int) crc.getValue()).putInt(2500 + type).array());
			pkg.write(data(2500 + type));
		}
		Path file = Files.createTempFile("entranet", ".mpk");
		Files.write(file, pkg.toByteArray());
		Path dir = Files.createTempDirectory("entranet");
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", x -> {
			x.sendResponseHeaders(200, 0); // chunked
			try (OutputStream o = x.getResponseBody()) {
				// Each 100-byte write is flushed, so the package arrives in many small pieces.
				for (int i = 0; i < pkg.size(); i += 100) {
					o.write(pkg.toByteArray(), i, Math.min(100, pkg.size() - i));
					o.flush();
				}
			}
		});
		http.start();
		try (WcapProcess w = new WcapProcess("/tmp/ttyMDS3")) {
			w.standIn("mds.py", "/tmp/ttyMDS3", "entranet", "baud=19200");
			w.mode("EntraNet Remote");
			w.open("/tmp/ttyMDS3");
			String login = "{\"username\":\"admin\",\"password\":\"%s\",\"prompt\":[\">\"]}";
			// A wrong password gives -32001.
			assertEquals(-32001, w.call("initEntraNET", String.format(login, "wrong")).getJSONObject("error").getInt("code"));
			// The result holds the baud rate set by baud=19200, followed by the prompt.
			assertEquals("19200 >", w.call("initEntraNET", String.format(login, "admin")).getString("result"));
			w.call("ascii", null);
			assertEquals("OK", w.call("ENPROGRAM", "{\"file\":\"" + file.toUri() + "\",\"prompt\":[\">\"]}").getString("result"));
			assertTrue(w.notes().toString(), w.notes().toString().contains("Sending image OIB2")
					&& w.notes().toString().contains("\"100%\""));
			// the package from a file, then over HTTP in small pieces
			for (String url : new String[] { file.toUri().toString(), "http://127.0.0.1:" + http.getAddress().getPort() + "/p.mpk" }) {
				assertEquals("OK", w.call("ENPROGRAM", "{\"file\":\"" + url + "\",\"extractDir\":\"" + dir.toUri()
						+ "\",\"prompt\":[\">\"]}").getString("result"));
				// These are compared as exact text. Entry type 3 must become oibapp1.s28 at
				// 0xF80000, and type 4 oibapp2.s28 at 0xFC0000, in the format sRecords writes.
				assertEquals(sRecords("2.5.0", 0xF80000, data(2503)), Files.readString(dir.resolve("oibapp1.s28")));
				assertEquals(sRecords("2.5.0", 0xFC0000, data(2504)), Files.readString(dir.resolve("oibapp2.s28")));
				// Entry type 5 gives both tor files, and only their presence is checked.
				assertTrue(Files.exists(dir.resolve("oibtor1.s28")) && Files.exists(dir.resolve("oibtor2.s28")));
			}
		} finally {
			http.stop(0);
			Files.delete(file);
		}
	}

	private static String sdx(WcapProcess w, String command, String mode) throws Exception {
		return w.call("initSDx", "{\"command\":\"" + command + "\",\"mode\":\"" + mode + "\"}").getString("result");
	}

	/**
	 * Each byte is i*7 cut to 8 bits. Since 7 is odd, the pattern runs through all 256 values
	 * before repeating, so a shifted or misplaced block changes the compared bytes.
	 */
	private static byte[] data(int length) {
		byte[] d = new byte[length];
		for (int i = 0; i < length; i++) {
			d[i] = (byte) (i * 7);
		}
		return d;
	}

	/** A Motorola S-record file: version header, data at the address in 32-byte records, end. */
	private static String sRecords(String version, int address, byte[] data) {
		// The S0 header record has a 2-byte zero address and holds the version text.
		StringBuilder s28 = new StringBuilder(record(0, 2, 0, version.getBytes()));
		for (int a = 0; a < data.length; a += 32) {
			// S2 records use 3-byte addresses. The last record is shorter when the length is not a
			// multiple of 32.
			s28.append(record(2, 3, address + a, Arrays.copyOfRange(data, a, Math.min(a + 32, data.length))));
		}
		// The S8 end record carries the start address.
		return s28.append(record(8, 3, address, new byte[0])).toString();
	}

	/** One Motorola S-record line. */
	private static String record(int type, int addressBytes, int address, byte[] data) {
		ByteBuffer b = ByteBuffer.allocate(1 + addressBytes + data.length);
		// The count covers the address, the data and the checksum byte: 3 + 32 + 1 = 36 (0x24) for
		// a full S2 record.
		b.put((byte) (addressBytes + data.length + 1));
		// This takes the low addressBytes bytes of the big-endian address, so 0x1000 with 3 bytes
		// gives 00 10 00.
		b.put(ByteBuffer.allocate(4).putInt(address).array(), 4 - addressBytes, addressBytes).put(data);
		StringBuilder line = new StringBuilder("S" + type);
		int sum = 0;
		for (byte x : b.array()) {
			line.append(String.format("%02X", x));
			sum += x & 0xFF;
		}
		// The checksum is the ones' complement of the low byte of the sum over count, address and
		// data. An S8 record at 0x1000 sums 04+00+10+00 = 0x14 and ends in EB.
		return line.append(String.format("%02X\n", ~sum & 0xFF)).toString();
	}
}
