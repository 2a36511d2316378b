package com.lanrito.wcap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;

import org.junit.Test;

import com.lanrito.wcap.commands.common.HttpRequestCommand;

import net.sf.json.JSONObject;

/**
 * The "WCI Device" jobs against stubs/device/wci.py, and addRemoteToGateway / httprequest against
 * the gateway web stand-in stubs/device/gateway_web.py.
 */
public class WciTest {

	@Test
	public void irProvisioningAndStats() throws Exception {
		try (WcapProcess w = new WcapProcess("/tmp/ttyWCI0")) {
			// the reply to the second request loses all but its preamble: WCAP asks again
			w.standIn("wci.py", "/tmp/ttyWCI0", "0022:4466:88AA:CCEE", "2");
			assertEquals("OK", w.mode("WCI Device").getString("result"));
			assertEquals("OK", w.open("/tmp/ttyWCI0").getString("result"));
			String key = ",\"joinkey\":\"00112233445566778899AABBCCDDEEFF\"}";
			// a refused smeui64 leaves no reader on the port for the next command
			assertTrue(w.call("IRProvisioning", "{\"smeui64\":\"zz11:2233:4455:6677\",\"subnetid\":1" + key).has("error"));
			// The smeui64 is sent in lower case, and the stats report it in upper case.
			assertEquals("OK", w.call("IRProvisioning", "{\"smeui64\":\"0011:2233:4455:66aa\",\"subnetid\":4660" + key)
					.getString("result"));
			JSONObject stats = w.call("getIRProvStats", null).getJSONObject("result");
			assertEquals(4660, stats.getInt("SUBNET"));
			assertEquals("0011:2233:4455:66AA", stats.getString("SMEUI64"));
			assertEquals("0022:4466:88AA:CCEE", stats.getString("DEUI64"));
		}
	}

	@Test
	public void addRemoteToGatewayAndHttpRequest() throws Exception {
		int port;
		// The port is only picked here and then released; gateway_web.py binds it when given it on
		// its command line.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		String url = "http://127.0.0.1:" + port;
		String login = "\"url\":\"" + url + "\",\"params\":\"username=admin&password=admin\"";
		String device = "{\"passkey\":\"00112233445566778899AABBCCDDEEFF\",\"location\":\"Tank 3\",\"description\":\"level\"," + login;
		try (WcapProcess w = new WcapProcess()) {
			// The expected result ["0019:E500:0000:1A2B","1234"] echoes the fourth and fifth
			// arguments here, and "1234" also appears as "s" in the ACL below.
			w.standIn("gateway_web.py", String.valueOf(port), "admin", "admin", "0019:E500:0000:1A2B", "1234");
			w.mode("WiYZ Remote");
			assertEquals("[\"0019:E500:0000:1A2B\",\"1234\"]", w.call("addRemoteToGateway",
					device + ",\"eui64\":\"0011:2233:4455:6677\",\"name\":\"R1\",\"deviceType\":\"LV\"}").getString("result"));
			// The same gateway login is used from another mode. The entry added here shows "t":4
			// in the ACL, while the R1 entry shows "Low-Voltage".
			w.mode("WCI Device");
			assertEquals("[\"0019:E500:0000:1A2B\",\"1234\"]", w.call("addRemoteToGateway",
					device + ",\"eui64\":\"0011:2233:4455:8899\",\"name\":\"W1\",\"deviceType\":\"WCI\"}").getString("result"));
			// Only the password differs from the call above, and the test checks just that an
			// error comes back instead of a result.
			assertTrue(w.call("addRemoteToGateway", device.replace("password=admin", "password=wrong")
					+ ",\"eui64\":\"0011:2233:4455:8899\",\"name\":\"W1\",\"deviceType\":\"WCI\"}").has("error"));

			String body = w.call("httprequest", "{" + login + ",\"method\":\"post\",\"type\":\"x-www-form-urlencoded\"}").getString("result");
			assertEquals("<html><body>Logged in as admin</body></html>", body);

			// the device list the stand-in keeps, read as the gateway's web pages read it
			JSONObject request = JSONObject.fromObject("{" + login + ",\"method\":\"post\",\"type\":\"x-www-form-urlencoded\"}");
			// The login response's Cookie entry is passed to the next request, so the ACL is read
			// in the same session.
			@SuppressWarnings("unchecked")
			ArrayList<Object> cookie = (ArrayList<Object>) new HttpRequestCommand(request, null).execute().get("Cookie");
			// The login request is reused with a new url and params; its method and type stay.
			request.put("url", url + "/testcgi/jsonDispatch");
			request.put("params", "{\"jsonrpc\":\"2.0\",\"method\":\"getDeviceAcl\",\"params\":[],\"id\":\"ACL\"}");
			String acl = (String) new HttpRequestCommand(request, cookie).execute().get("Content");
			// The ACL is matched by substrings, so entry order and any members after "n" don't
			// matter.
			assertTrue(acl, acl.contains("{\"e\":\"0011:2233:4455:6677\",\"s\":\"1234\",\"k\":\"00112233445566778899AABBCCDDEEFF\","
					+ "\"t\":\"Low-Voltage\",\"n\":\"R1\"") && acl.contains("{\"e\":\"0011:2233:4455:8899\",\"s\":\"1234\"")
					&& acl.contains("\"t\":4,\"n\":\"W1\""));
		}
	}
}
