package com.lanrito.wcap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONObject;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * fingTool on an Emgr dispatcher (FingToolDispatchHandler, FingToolThread over the org.jnetpcap replacement):
 * ARP sweeps from a bridge this test creates, to test hosts in network namespaces joined to it by veth pairs.
 * Needs root and ip netns; skipped otherwise.
 */
public class FingToolTest {

	private static final long TAG = ProcessHandle.current().pid() % 100000;
	private static final String NIC = "wf" + TAG + "br";
	private static final String NET = "10.77." + (TAG % 250 + 1) + ".";
	private static final String[] MACS = { "02:77:00:00:00:11", "02:77:00:00:00:12", "00:06:3D:77:00:13" };
	// an adapter that is down, which cannot be opened
	private static final String DOWN = "wf" + TAG + "dn";
	private static final String DOWN_NET = "10.78." + (TAG % 250 + 1) + ".";
	private static boolean made;

	@BeforeClass
	public static void testNetwork() throws Exception {
		Assume.assumeTrue("needs root", "root".equals(System.getProperty("user.name")));
		Assume.assumeTrue("needs ip netns", run("ip", "netns", "list") == 0);
		made = true;
		ip("link", "add", NIC, "address", "02:77:00:00:00:01", "type", "bridge");
		ip("addr", "add", NET + "1/24", "dev", NIC);
		ip("link", "set", NIC, "up");
		for (int i = 0; i < MACS.length; i++) {
			String ns = "wf" + TAG + "h" + i;
			ip("netns", "add", ns);
			ip("link", "add", "wf" + TAG + "v" + i, "type", "veth", "peer", "name", "eth0", "netns", ns);
			ip("link", "set", "wf" + TAG + "v" + i, "master", NIC, "up");
			ip("-n", ns, "link", "set", "eth0", "address", MACS[i]);
			ip("-n", ns, "addr", "add", NET + (11 + i) + "/24", "dev", "eth0");
			ip("-n", ns, "link", "set", "eth0", "up");
		}
		ip("link", "add", DOWN, "type", "bridge");
		ip("addr", "add", DOWN_NET + "1/24", "dev", DOWN);
	}

	@AfterClass
	public static void removeTestNetwork() throws Exception {
		if (made) {
			for (int i = 0; i < MACS.length; i++) {
				run("ip", "netns", "del", "wf" + TAG + "h" + i);
			}
			run("ip", "link", "del", NIC);
			run("ip", "link", "del", DOWN);
		}
	}

	@Test
	public void sweepFindsTestHostsAndFilterGE() throws Exception {
		try (WcapProcess w = new WcapProcess()) {
			assertEquals("OK", w.mode("x810").getString("result"));
			fing(w, "f1", false, NET + "11", NET + "13");
			List<String> seen = until(w, "f1", "Fing found.*");
			assertTrue(seen.toString(), seen.contains("OK") && seen.contains("50%") && seen.contains("100%"));
			for (int i = 0; i < MACS.length; i++) {
				assertTrue(seen.toString(), seen.contains(MACS[i] + " found at " + NET + (11 + i)));
			}
			assertEquals("Fing found 3 devices\u0004", last(seen));

			fing(w, "f2", true, NET + "11", NET + "13");
			seen = until(w, "f2", "Fing found.*");
			assertTrue(seen.toString(), seen.contains("00:06:3D:77:00:13 found at " + NET + "13"));
			assertFalse(seen.toString(), seen.toString().contains("02:77:00:00:00"));
			assertEquals("Fing found 1 device\u0004", last(seen));
		}
	}

	@Test
	public void badRangeAndStop() throws Exception {
		try (WcapProcess w = new WcapProcess()) {
			assertEquals("OK", w.mode("x810").getString("result"));
			fing(w, "f1", false, NET + "20", NET + "1");
			assertEquals("Internal error. Invalid IP Address Range", last(until(w, "f1", "Internal error.*")));
			w.send(fing("f0", DOWN, DOWN_NET + "1", false, DOWN_NET + "2", DOWN_NET + "3"));
			assertEquals("Internal error. Unable to open NIC device", last(until(w, "f0", "OK|Internal error.*")));

			// the requests are out at 100%; the sweep then waits 3 s for answers, unless stopped
			fing(w, "f2", false, NET + "11", NET + "13");
			until(w, "f2", "100%");
			long stopped = System.currentTimeMillis();
			w.send("{\"jsonrpc\":\"2.0\",\"method\":\"fingTool\",\"params\":{\"command\":\"stop\"},\"id\":\"p1\"}");
			until(w, "f2", "Fing found.*");
			assertTrue(System.currentTimeMillis() - stopped < 2000);
			until(w, "p1", "OK");
		}
	}

	@Test
	public void toolGoneMidSweep() throws Exception {
		try (WcapProcess w = new WcapProcess()) {
			assertEquals("OK", w.mode("x810").getString("result"));
			// the tool starts a sweep and goes away; the sweep still ends, so the tool can start one when back
			fing(w, "f1", false, NET + "2", NET + "254");
			w.reconnect();
			Thread.sleep(4000);
			fing(w, "f2", false, NET + "11", NET + "13");
			assertEquals("Fing found 3 devices\u0004", last(until(w, "f2", "Fing found.*")));
		}
	}

	private static void fing(WcapProcess w, String id, boolean filterGE, String start, String end) throws IOException {
		w.send(fing(id, NIC, NET + "1", filterGE, start, end));
	}

	private static String fing(String id, String nic, String ipAddress, boolean filterGE, String start, String end) {
		return "{\"jsonrpc\":\"2.0\",\"method\":\"fingTool\",\"params\":{\"command\":\"start\",\"filterGE\":" + filterGE
				+ ",\"nameNIC\":\"" + nic + "\",\"ipAddress\":\"" + ipAddress + "\",\"startAddress\":\"" + start
				+ "\",\"endAddress\":\"" + end + "\"},\"id\":\"" + id + "\"}";
	}

	/** Results (or error messages) of the lines with this id, up to the first that matches the pattern. */
	private static List<String> until(WcapProcess w, String id, String pattern) throws InterruptedException {
		List<String> seen = new ArrayList<String>();
		long end = System.currentTimeMillis() + 30000;
		String line;
		while (System.currentTimeMillis() < end && (line = w.readLine(end - System.currentTimeMillis())) != null) {
			JSONObject o = JSONObject.fromObject(line.trim());
			if (id.equals(o.optString("id"))) {
				seen.add(o.has("error") ? o.getJSONObject("error").getString("message") : o.getString("result"));
				if (last(seen).matches(pattern)) {
					return seen;
				}
			}
		}
		fail("no " + pattern + " for " + id + " in " + seen);
		return null;
	}

	private static String last(List<String> seen) {
		return seen.get(seen.size() - 1);
	}

	private static void ip(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = "ip";
		System.arraycopy(args, 0, cmd, 1, args.length);
		assertEquals(String.join(" ", cmd), 0, run(cmd));
	}

	private static int run(String... cmd) throws InterruptedException {
		try {
			return new ProcessBuilder(cmd).inheritIO().start().waitFor();
		} catch (IOException e) {
			return -1;
		}
	}
}
