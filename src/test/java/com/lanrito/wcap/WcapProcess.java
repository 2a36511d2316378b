package com.lanrito.wcap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.sf.json.JSONObject;

/**
 * Test helper: WCAP started as its own process on free loopback ports, as the tool starts it,
 * the device stand-ins of stubs/device started beside it, and JSON-RPC lines on both sockets.
 */
public class WcapProcess implements AutoCloseable {

	/**
	 * Both ports are picked before WCAP starts and passed on its command line, the dispatcher port
	 * first. Each port is only known to be free when it is picked.
	 */
	public final int dispatcherPort = freePort();
	public final int managerPort = freePort();
	public final Process wcap;
	private final List<Process> standIns = new ArrayList<Process>();
	private Line manager;
	private Line dispatcher;
	private int nextId = 1;

	/** Starts WCAP; RXTX lists the given serial paths. */
	public WcapProcess(String... serialPaths) throws Exception {
		List<String> cmd = new ArrayList<String>();
		// Runs WCAP in the test's own JVM and class path, so it runs the classes under test.
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		if (serialPaths.length > 0) {
			// RXTX does not list paths like /tmp/ttyX by itself, so this property names them,
			// separated by colons.
			cmd.add("-Dgnu.io.rxtx.SerialPorts=" + String.join(":", serialPaths));
		}
		cmd.add(WCAP.class.getName());
		cmd.add(String.valueOf(dispatcherPort));
		cmd.add(String.valueOf(managerPort));
		// Merging stderr into stdout lets one drain thread read everything, so WCAP never blocks
		// on an unread pipe.
		wcap = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		BlockingQueue<String> out = drain(wcap.getInputStream(), true);
		// Each poll waits up to 20 s. Other lines are skipped, and the wait fails only once WCAP
		// has exited. drain keeps reading after this loop ends.
		while (!"managerSocketUp".equals(out.poll(20, TimeUnit.SECONDS))) {
			if (!wcap.isAlive()) {
				throw new IOException("WCAP ended before managerSocketUp");
			}
		}
		// Connecting before managerSocketUp could find the port closed.
		manager = new Line(new Socket(InetAddress.getLoopbackAddress(), managerPort));
	}

	/**
	 * Starts a stand-in of stubs/device, e.g. standIn("gateway.py", "/tmp/ttyX"), and waits
	 * for its "ready" line.
	 */
	public Process standIn(String script, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add("python3");
		// The script path is relative to the working directory, so tests must run from the project
		// root.
		cmd.add(new File("stubs/device", script).getAbsolutePath());
		for (String a : args) {
			cmd.add(a);
		}
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		standIns.add(p);
		BlockingQueue<String> out = drain(p.getInputStream(), true);
		String line;
		// A null line means 10 s of silence and fails the start; any line before "ready" is
		// skipped.
		while ((line = out.poll(10, TimeUnit.SECONDS)) == null || !line.startsWith("ready")) {
			if (line == null) {
				throw new IOException(script + " did not get ready");
			}
		}
		return p;
	}

	/** A method on the manager port; returns the response. */
	public JSONObject manage(String method, String params) throws IOException {
		return manager.call(request(method, params));
	}

	/** Writes a raw line on the manager port; returns the line it answers, null after 10 s. */
	public String manageRaw(String line) throws Exception {
		manager.write(line);
		return manager.lines.poll(10, TimeUnit.SECONDS);
	}

	/** Selects a mode on the manager port and connects to the dispatcher it starts. */
	public JSONObject mode(String method) throws Exception {
		JSONObject response = manage(method, null);
		// The old dispatcher connection and its notes are dropped. After a mode switch, notes()
		// starts empty.
		if (dispatcher != null) {
			dispatcher.socket.close();
		}
		long end = System.currentTimeMillis() + 10000;
		// The dispatcher port only opens after the mode command, so connecting is retried every
		// 100 ms for 10 s. After that the last connect error is thrown.
		while (true) {
			try {
				dispatcher = new Line(new Socket(InetAddress.getLoopbackAddress(), dispatcherPort));
				return response;
			} catch (IOException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	/** Drops both connections without a word, as a tool that quits does, and connects anew as the next one. */
	public void reconnect() throws IOException {
		// Needs a dispatcher from mode(); otherwise dispatcher is null here.
		manager.socket.close();
		dispatcher.socket.close();
		manager = new Line(new Socket(InetAddress.getLoopbackAddress(), managerPort));
		dispatcher = new Line(new Socket(InetAddress.getLoopbackAddress(), dispatcherPort));
	}

	/** A method on the dispatcher port; returns its response, notifications go to notes. */
	public JSONObject call(String method, String params) throws IOException {
		return dispatcher.call(request(method, params));
	}

	/** Writes a raw line on the dispatcher port. */
	public void send(String line) throws IOException {
		dispatcher.write(line);
	}

	/** The next line on the dispatcher port, null after the timeout. */
	public String readLine(long millis) throws InterruptedException {
		// Takes lines from the same queue that call() reads, so each line is seen by only one of
		// them.
		return dispatcher.lines.poll(millis, TimeUnit.MILLISECONDS);
	}

	/** Other lines (notifications, streamed text) received on the dispatcher port while waiting for responses. */
	public List<String> notes() {
		// This is the live list, which only grows; tests clear it before a call to see just that
		// call's notifications.
		return dispatcher.notes;
	}

	/** Opens the stand-in's serial port at 9600 8N1. */
	public JSONObject open(String path) throws IOException {
		return call("openSerialPort", "{\"name\":\"" + path + "\",\"baud\":9600,\"databits\":8,\"parity\":\"none\",\"stopbits\":1}");
	}

	/**
	 * params are inserted as raw JSON text, and null leaves the member out. Ids rise from 1 across
	 * both ports, so each request's id is unique.
	 */
	private String request(String method, String params) {
		return "{\"jsonrpc\":\"2.0\",\"method\":\"" + method + "\"" + (params == null ? "" : ",\"params\":" + params)
				+ ",\"id\":" + (nextId++) + "}";
	}

	@Override
	public void close() {
		for (Process p : standIns) {
			p.destroy();
		}
		wcap.destroyForcibly();
	}

	static int freePort() {
		// Port 0 lets the system choose. The socket is closed on return, so the port is not held.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The lines of a process's output (echoed to the test log) or of a socket, as they come. */
	private static BlockingQueue<String> drain(InputStream in, final boolean echo) {
		final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		final BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		// A daemon thread never keeps the test JVM alive. It stops at end of stream or when
		// reading fails, for example on a closed socket.
		Thread t = new Thread() {
			public void run() {
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						if (echo) {
							System.out.println("  | " + line);
						}
						// Trimmed, so the comparisons with "managerSocketUp" and "ready" ignore
						// surrounding spaces.
						lines.add(line.trim());
					}
				} catch (IOException e) {
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return lines;
	}

	/** One socket, one JSON-RPC object per line. */
	private static class Line {
		final Socket socket;
		final OutputStreamWriter writer;
		final BlockingQueue<String> lines;
		final List<String> notes = new ArrayList<String>();

		Line(Socket socket) throws IOException {
			this.socket = socket;
			writer = new OutputStreamWriter(socket.getOutputStream());
			lines = drain(socket.getInputStream(), false);
		}

		void write(String line) throws IOException {
			// Each request is one CRLF-terminated line.
			writer.write(line + "\r\n");
			writer.flush();
		}

		JSONObject call(String request) throws IOException {
			write(request);
			// The ids are compared as strings, so a numeric id 3 matches a response id of 3 or
			// "3".
			Object id = JSONObject.fromObject(request).get("id");
			while (true) {
				String line;
				try {
					// The 60 s limit applies to each line, not to the whole call, so unrelated
					// lines restart the wait.
					line = lines.poll(60, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				if (line == null) {
					throw new IOException("no response to " + request);
				}
				// A line that starts with { but is not valid JSON makes fromObject throw out of
				// call().
				if (line.trim().startsWith("{")) {
					JSONObject response = JSONObject.fromObject(line.trim());
					if (response.has("id") && String.valueOf(id).equals(response.getString("id"))) {
						return response;
					}
				}
				// Non-JSON lines and objects with another id are kept in arrival order.
				notes.add(line);
			}
		}
	}
}
