package com.lanrito.wcap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

/** The DLINK jobs (EmgrDispatcher and the manager's "DLINK"), against stubs/device/mds.py. */
public class DlinkTest {

	/**
	 * Two stub radios: the first in ASCII mode, the second in DLINK mode with remote units 2 and
	 * 5.
	 */
	@Test
	public void radioModeTransactionAndDlinkUtil() throws Exception {
		try (WcapProcess w = new WcapProcess("/tmp/ttyDLK0", "/tmp/ttyDLK1")) {
			w.standIn("mds.py", "/tmp/ttyDLK0");
			w.standIn("mds.py", "/tmp/ttyDLK1", "dlink", "units=2,5");
			w.mode("x790 A/C/E/S");
			w.open("/tmp/ttyDLK0");
			assertEquals("ascii", w.call("getRadioMode", "{}").getString("result"));
			assertEquals("ascii-dlinkoff", w.call("getRadioMode", "{\"checkDlinkOn\":true}").getString("result"));

			w.mode("x710 B");
			w.open("/tmp/ttyDLK1");
			assertEquals("dlink", w.call("getRadioMode", "{}").getString("result"));
			// Commands joined by "|" are sent in turn, and each gives one {command: reply} object
			// in that order.
			assertEquals("[{\"G05FEFF7001F4\":\"R05FEFF7001F4\"},{\"G03FEFF70\":\"R05FEFF7001F4\"}]",
					w.call("dlinkTrans", "{\"command\":\"G05FEFF7001F4|G03FEFF70\",\"timeout\":500,\"retries\":1,\"delay\":0,\"enable\":true}")
							.getString("result"));

			StringBuilder seen = new StringBuilder(w.call("dlinkUtil",
					"{\"command\":\"start\",\"mode\":\"discovery\",\"timeout\":200,\"delay\":0,\"startUnit\":1,\"endUnit\":6}").toString());
			String line;
			// Progress lines keep arriving until the summary line, or until 5 s pass with nothing.
			while (!seen.toString().contains("Discovery found") && (line = w.readLine(5000)) != null) {
				seen.append(line);
			}
			String found = seen.toString();
			// Unit 1 is the radio itself, plus units 2 and 5, which makes 3 devices.
			assertTrue(found, found.contains("Unit Address 1 responded with: x710") && found.contains("Unit Address 2 responded")
					&& found.contains("Unit Address 5 responded") && found.contains("Discovery found 3 devices"));
			assertFalse(found, found.contains("Unit Address 3 responded"));

			String throughput = "{\"command\":\"start\",\"mode\":\"throughput\",\"timeout\":200,\"delay\":50,\"startUnit\":2}";
			w.call("dlinkUtil", throughput);
			// a second start takes the place of the first
			w.call("dlinkUtil", throughput);
			Thread.sleep(500);
			assertEquals("OK", w.call("dlinkUtil", "{\"command\":\"stop\"}").getString("result"));
			// After stop, including the stop of the replaced run, no further line may arrive.
			assertNull(w.readLine(500));
			String notes = w.notes().toString();
			// The backreference \1 requires Received to equal Sent.
			assertTrue(notes, notes.contains("Response received: x710") && notes.matches("(?s).*Sent = (\\d+), Received = \\1, Lost = 0 .*"));
		}
	}

	@Test
	public void managerDlinkOverSerialAndTcp() throws Exception {
		int tcp;
		// Port 0 asks for any free port; the socket is closed so that the stub can bind it.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			tcp = s.getLocalPort();
		}
		try (WcapProcess w = new WcapProcess("/tmp/ttyDLK2")) {
			w.standIn("mds.py", "/tmp/ttyDLK2", "dlink", "tcp=" + tcp);
			assertEquals("OK", w.mode("DLINK").getString("result"));
			w.open("/tmp/ttyDLK2");
			assertEquals("[{\"G05000270ABCD\":\"R05000270ABCD\"}]",
					w.call("transmit", "{\"command\":\"G05000270ABCD\",\"timeout\":500}").getString("result"));
			w.mode("DLINK");
			assertEquals("OK", w.call("openIPPort", "{\"address\":\"127.0.0.1\",\"port\":" + tcp + "}").getString("result"));
			assertEquals("[{\"G03000270\":\"R05000270ABCD\"}]",
					w.call("transmit", "{\"command\":\"G03000270\",\"timeout\":500}").getString("result"));
			assertEquals("notOK", w.call("transmit", "{\"command\":\"G03000770\",\"timeout\":200,\"retries\":2}").getString("result"));
		}
	}
}
