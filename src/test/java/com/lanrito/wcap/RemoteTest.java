package com.lanrito.wcap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.CRC32;

import org.junit.Test;

import net.sf.json.JSONObject;

/** The "WiYZ Remote" and "WiYZR-C Remote" jobs against the stand-in stubs/device/remote.py. */
public class RemoteTest {

	/**
	 * This is the login the device accepts until its password is changed, and again after a reset.
	 */
	private static final String LOGIN = "{\"user\":\"admin\",\"password\":\"WiYZadmin\"}";

	private static WcapProcess start(String mode, String path, String... options) throws Exception {
		// remote.py gets the port first, followed by the options. The mode and open calls must
		// both answer OK.
		WcapProcess w = new WcapProcess(path);
		String[] args = new String[options.length + 1];
		args[0] = path;
		System.arraycopy(options, 0, args, 1, options.length);
		w.standIn("remote.py", args);
		assertEquals("OK", w.mode(mode).getString("result"));
		assertEquals("OK", w.open(path).getString("result"));
		return w;
	}

	private static void assertHas(JSONObject response, String... pairs) {
		String result = response.getJSONArray("result").toString();
		for (String pair : pairs) {
			// Each pair must appear as a whole one-key object, so key and value must match
			// exactly.
			assertTrue(pair + " in " + result, result.contains("{" + pair + "}"));
		}
	}

	private static int error(JSONObject response) {
		return response.getJSONObject("error").getInt("code");
	}

	@Test
	public void settingsAreKeptAndReadBack() throws Exception {
		try (WcapProcess w = start("WiYZ Remote", "/tmp/ttyRemoteTest1",
				"mute=prov commit,com2 commit,com2 terminal,sensor zerospan ai2,passwd change")) {
			// -32003 answers a call made before login.
			assertEquals(-32003, error(w.call("getStats", null)));
			assertEquals("OK", w.call("login", LOGIN).getString("result"));
			String prov = "\"joinkey\":\"00112233445566778899AABBCCDDEEFF\",\"subnetid\":\"42\"}";
			JSONObject bad = w.call("changeProvisions", "{\"smeui64\":\"0011:22\"," + prov);
			assertEquals(-32602, error(bad));
			// smeui64 needs four groups, and the message quotes the rejected value.
			assertTrue(bad.getJSONObject("error").getString("message").contains("smeui64 can not be \"0011:22\""));
			// a step the device leaves unanswered (muted once) fails the command
			assertEquals(-32603, error(w.call("changeProvisions", "{\"smeui64\":\"0011:2233:4455:6677\"," + prov)));
			assertEquals("OK", w.call("changeProvisions", "{\"smeui64\":\"0011:2233:4455:6677\"," + prov).getString("result"));
			String com2 = "{\"baud\":\"19200\",\"format\":\"E71\",\"mode\":\"RS485\",\"duplex\":\"half\"}";
			assertEquals(-32603, error(w.call("changeCom2", com2)));
			assertEquals("OK", w.call("changeCom2", com2).getString("result"));
			assertEquals(-32603, error(w.call("getCom2Stats", null)));
			assertEquals(-32603, error(w.call("getSensorStats", null)));
			assertEquals("OK", w.call("sensorNormalization", "{\"type\":\"lowhi\",\"channel\":\"ai1\",\"lowend\":\"4\",\"highend\":\"20\",\"ratio\":\"1\",\"settle\":\"250\"}").getString("result"));
			assertHas(w.call("getStats", null), "\"SREV Version\":\"3.2.1\"", "\"SMEUI64\":\"0011:2233:4455:6677\"", "\"Subnet ID\":\"42\"", "\"Remeui64\":\"0050:C2FF:FE73:4522\"");
			assertHas(w.call("getRadioStats", null), "\"active Image\":\"Image 1\"", "\"Image 2-Version\":\"3.1.0\"", "\"sernum\":\"10734522\"", "\"NIVIS Remote Stack Version\":\"2.0.5\"");
			assertHas(w.call("getCom2Stats", null), "\"baud\":\"19200\"", "\"format\":\"E71\"", "\"mode\":\"RS485\"", "\"duplex\":\"half\"", "\"terminal\":\"off\"");
			assertHas(w.call("getSensorStats", null), "\"SETTLE\":\"250\"", "\"lowhiai1low\":\"4.000\"", "\"lowhiai1high\":\"20.000\"");
			// A too-short password is refused with -32602 before it reaches the device, since the
			// muted step is still met by the next call.
			assertEquals(-32602, error(w.call("changePassword", "{\"password\":\"short\"}")));
			assertEquals(-32603, error(w.call("changePassword", "{\"password\":\"newpassw0rd\"}")));
			assertEquals("OK", w.call("changePassword", "{\"password\":\"newpassw0rd\"}").getString("result"));
			assertEquals("OK", w.call("logout", null).getString("result"));
			// The old password no longer works once the new one is set.
			assertEquals(-32002, error(w.call("login", LOGIN)));
			assertEquals("OK", w.call("login", "{\"user\":\"admin\",\"password\":\"newpassw0rd\"}").getString("result"));
		}
	}

	@Test
	public void resetWithTheAuthKeyAndReboot() throws Exception {
		try (WcapProcess w = start("WiYZ Remote", "/tmp/ttyRemoteTest2", "serial=20481234")) {
			assertEquals("OK", w.call("login", LOGIN).getString("result"));
			assertEquals("OK", w.call("changePassword", "{\"password\":\"newpassw0rd\"}").getString("result"));
			String serial = w.call("resetGetSerial", null).getString("result");
			assertEquals("20481234", serial);
			assertEquals(-32602, error(w.call("reset", "{\"authKey\":\"12345678\"}")));
			CRC32 crc = new CRC32();
			// The key is the CRC32 of the fixed prefix plus the serial, written as 8 upper-case
			// hex digits.
			crc.update(("WiYZ" + serial).getBytes());
			// A fresh resetGetSerial precedes the valid key, because the wrong key was sent after
			// the first one.
			w.call("resetGetSerial", null);
			assertEquals("OK", w.call("reset", "{\"authKey\":\"" + String.format("%08X", crc.getValue()) + "\"}").getString("result"));
			// The reset restores the original password, which was changed above.
			assertEquals("OK", w.call("login", LOGIN).getString("result"));
			assertEquals("OK", w.call("reboot", "{\"image\":\"2\"}").getString("result"));
			assertEquals("OK", w.call("login", LOGIN).getString("result"));
			assertHas(w.call("getRadioStats", null), "\"active Image\":\"Image 2\"");
		}
	}

	@Test
	public void reprogramThenRebootIntoTheNewImage() throws Exception {
		File mpk = File.createTempFile("remote", ".mpk");
		mpk.deleteOnExit();
		// The file is 2500 zero bytes, and the same size shows as "Image 2-Size" after the reboot.
		Files.write(mpk.toPath(), new byte[2500]);
		try (WcapProcess w = start("WiYZ Remote", "/tmp/ttyRemoteTest3", "mute=reprog start")) {
			assertEquals("OK", w.call("login", LOGIN).getString("result"));
			// A file that does not exist is refused with -32602.
			assertEquals(-32602, error(w.call("reprogram", "{\"file\":\"file:///tmp/firmware.bin\",\"bootloader\":0}")));
			// The "reprog start" mute makes this first try fail with -32603.
			assertEquals(-32603, error(w.call("reprogram", "{\"file\":\"" + mpk.toURI() + "\",\"bootloader\":0}")));
			assertEquals("OK", w.call("reprogram", "{\"file\":\"" + mpk.toURI() + "\",\"bootloader\":0}").getString("result"));
			List<String> notes = w.notes();
			// The last notification must be the 100% progress.
			assertTrue(notes.toString(), notes.get(notes.size() - 1).contains("\"reprogramStatus\",\"params\":[\"100%\"]"));
			assertEquals("OK", w.call("rebootReprog", "{\"image\":\"2\"}").getString("result"));
			assertEquals("OK", w.call("login", LOGIN).getString("result"));
			assertHas(w.call("getRadioStats", null), "\"active Image\":\"Image 2\"", "\"Image 2-Size\":\"2500\"");
		}
	}

	@Test
	public void orwRadioStatsAndSerialTransaction() throws Exception {
		try (WcapProcess w = start("WiYZR-C Remote", "/tmp/ttyRemoteTest4", "orw")) {
			assertEquals("OK", w.call("login", LOGIN).getString("result"));
			String set = "{\"command\":\"radio sf=9\",\"prompt\":\"WiYZ> \",\"timeout\":1000}";
			// The result is "sf=9" alone, without the prompt.
			assertEquals("sf=9", w.call("serialTransaction", set).getString("result"));
			assertHas(w.call("getRadioStats", null), "\"nodeid\":\"1\"", "\"SREV\":\"3.2.1\"", "\"sf\":\"9\"", "\"active Image\":\"Image 1\"", "\"Image 1-Size\":\"118784\"");
			String dump = w.call("serialTransaction", "{\"command\":\"radio DUMP\",\"prompt\":\"WiYZ> \",\"timeout\":1000}").getString("result");
			// The dump's lines are separated by \r\n, and the new sf value must appear in it.
			assertTrue(dump, dump.startsWith("nodeid=1\r\n") && dump.contains("sf=9\r\nlinkstatus=searching\r\n"));
		}
	}

	@Test
	public void orwSerialTransactionWhenThePortHangsUp() throws Exception {
		try (WcapProcess w = start("WiYZR-C Remote", "/tmp/ttyRemoteTest9", "orw", "hangup=radio reboot")) {
			assertEquals("OK", w.call("login", LOGIN).getString("result"));
			// the remote goes off the line while its answer is read: an error comes back
			assertTrue(w.call("serialTransaction", "{\"command\":\"radio reboot\",\"prompt\":\"WiYZ> \",\"timeout\":5000}").has("error"));
		}
	}
}
