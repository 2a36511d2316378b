/*
 * Adds beginPassThrough, which pipes raw bytes both ways between the client socket and the open
 * serial port. It stops when either side closes, an I/O error occurs or reset is called. Two copy
 * threads share the volatile runPassThruThread flag, and whichever stops first clears it so the
 * other also ends. The handler blocks until both threads end, so no JSON commands are read in the
 * meantime.
 */
package com.lanrito.wcap.dispatchers;

import com.lanrito.wcap.JsonRpcRequest;
import com.lanrito.wcap.exceptions.PortNotOpenException;
import com.lanrito.wcap.exceptions.UnknownErrorException;
import com.lanrito.wcap.exceptions.WCAPException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class DispatcherWithPassthru extends AbstractDispatcher {

	public static final String MSG_BEGIN_PASSTHRU = "beginPassThrough";

	private volatile boolean runPassThruThread;
	private volatile boolean failureEncountered;

	public DispatcherWithPassthru(int port) {
		super(port); 	
	}

	@Override
	protected void loadHandlers() {
		super.loadHandlers();
		handlers.put(MSG_BEGIN_PASSTHRU, new PassthruDispatchHandler());
	}

	/**
	 * Clearing the flag makes both copy threads leave their loops.
	 */
	public void reset() {
		System.out.println("STOP WAS RECEIVED");
		runPassThruThread = false;
		super.reset();
	}

	private class PassthruDispatchHandler implements DispatchHandler {
		class SerialPassThruThread implements Runnable {
			InputStream incoming;
			OutputStream outgoing;
			String name;
			Thread t;
			boolean fromSocket; // reads wait up to the socket's timeout, so that the client going away is seen
			SerialPassThruThread(String threadname, InputStream in, OutputStream out, boolean fromSocket) {
				name = threadname;
				incoming = in;
				outgoing = out;
				this.fromSocket = fromSocket;
				t = new Thread(this, name);
				t.start();
			}
			public void run() {
				int numberRead = 0;
				try {
					while (runPassThruThread) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						int avail = incoming.available();
						// The socket side reads even when nothing is available and relies on the
						// 10 ms timeout; the serial side reads only bytes that are already
						// waiting.
						if (avail > 0 || fromSocket) {
							// Reads at least one byte: with avail = 0 on the socket side, a 1-byte
							// read waits up to 10 ms and then throws SocketTimeoutException, which
							// only restarts the loop.
							byte[] buffer = new byte[Math.max(avail, 1)];
							try {
								numberRead = incoming.read(buffer);
							} catch (SocketTimeoutException e) {
								continue;
							}
							if (numberRead != -1) {
								if (numberRead > 0) {
									outgoing.write(buffer, 0, numberRead);
									outgoing.flush();
								}
							} else{
								runPassThruThread = false; // terminate the other thread as well
								break; //stream is closed.
							}
						}
					}
				} catch (IOException e) {
					runPassThruThread = false; // terminate the other thread as well
					// Makes the handler reply with a "Connection lost" error.
					failureEncountered = true;
				} catch (ArrayIndexOutOfBoundsException e) {
					// port is closed under us
				}
				try {
					outgoing.flush();
				} catch (IOException e) {
				}
			}
		}

		@Override
		public boolean handleCommand(AbstractDispatcher target,
				String commandName, JsonRpcRequest request) throws WCAPException {
			// Passthrough needs a serial port; an open IP port alone is rejected.
			if (target.port == null) {
				throw new PortNotOpenException();
			}

			try {
				failureEncountered = false;
				runPassThruThread = true;
				Socket client = target.clientSocket;
				// The short timeout keeps the socket->serial reads from blocking forever, so that
				// thread can see the flag change.
				client.setSoTimeout(10);
				SerialPassThruThread thread1 = new SerialPassThruThread("serial->socket", target.port.getInputStream(), target.clientSocket.getOutputStream(), false);
				SerialPassThruThread thread2 = new SerialPassThruThread("socket->serial", target.socketInput, target.port.getOutputStream(), true);
				try {
					thread2.t.join();
					thread1.t.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				System.out.println("Threads joined");
				if (!client.isClosed()) {
					// Restores blocking reads for the JSON command loop.
					client.setSoTimeout(0);
				}
				if (failureEncountered) {
					throw new UnknownErrorException("Connection lost");
				} else {
					target.result = "OK";
					return true;
				}
			} catch (IOException e) {
				throw new UnknownErrorException("Error establishing connection");
			}
		}
	}
}
