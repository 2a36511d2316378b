// Small replacement for the com.globalros.tftp library, written for WCAP's TFTPToolThread.
package com.globalros.tftp.server;

import com.globalros.tftp.common.VirtualFileSystem;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.time.Duration;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPAckPacket;
import org.apache.commons.net.tftp.TFTPDataPacket;
import org.apache.commons.net.tftp.TFTPErrorPacket;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPPacketException;
import org.apache.commons.net.tftp.TFTPReadRequestPacket;
import org.apache.commons.net.tftp.TFTPWriteRequestPacket;

/**
 * TFTP server on UDP port 69 of all the machine's addresses. Serves read and write
 * requests one at a time on its own thread; netascii is treated as octet.
 */
public class TFTPServer implements Runnable {

	private static final Duration TIMEOUT = Duration.ofSeconds(1);
	private static final int RETRIES = 5;
	private static final int BLOCK_SIZE = TFTPDataPacket.MAX_DATA_LENGTH;

	private final VirtualFileSystem vfs;
	private final EventListener listener;
	private TFTP socket;
	private Thread thread;
	private volatile boolean running;

	public TFTPServer(VirtualFileSystem vfs, EventListener listener) {
		this.vfs = vfs;
		this.listener = listener;
	}

	/**
	 * Binds UDP port 69 on every address and starts serving requests.
	 */
	public synchronized void start() throws Exception {
		if (running) {
			return;
		}
		socket = new TFTP();
		socket.open(TFTP.DEFAULT_PORT);
		socket.setSoTimeout(TIMEOUT);
		running = true;
		thread = new Thread(this, "TFTPServer");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Stops serving and waits until the port is released.
	 */
	public synchronized void stop() {
		if (!running) {
			return;
		}
		running = false;
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public void run() {
		try {
			while (running) {
				TFTPPacket packet;
				try {
					packet = socket.receive();
				} catch (SocketTimeoutException | TFTPPacketException e) {
					continue;
				} catch (IOException e) {
					break;
				}
				if (packet instanceof TFTPReadRequestPacket) {
					sendFile((TFTPReadRequestPacket) packet);
				} else if (packet instanceof TFTPWriteRequestPacket) {
					receiveFile((TFTPWriteRequestPacket) packet);
				}
			}
		} finally {
			socket.close();
			running = false;
		}
	}

	// answers a read request (RRQ) from its own port
	private void sendFile(TFTPReadRequestPacket request) {
		InetAddress address = request.getAddress();
		int port = request.getPort();
		String name = request.getFilename();
		boolean ok = false;
		listener.onBeforeDownload(address, name);
		TFTP tftp = new TFTP();
		try {
			tftp.open();
			tftp.setSoTimeout(TIMEOUT);
			try (InputStream in = vfs.getInputStream(name)) {
				byte[] buffer = new byte[BLOCK_SIZE];
				int block = 1;
				int length;
				do {
					length = in.readNBytes(buffer, 0, BLOCK_SIZE);
					TFTPPacket data = new TFTPDataPacket(address, port, block, buffer, 0, length);
					if (exchange(tftp, data, address, port, TFTPPacket.ACKNOWLEDGEMENT, block) == null) {
						return;
					}
					block = (block + 1) & 0xFFFF;
				} while (length == BLOCK_SIZE);
				ok = true;
			} catch (FileNotFoundException e) {
				sendError(tftp, address, port, TFTPErrorPacket.FILE_NOT_FOUND, "File not found: " + name);
			} catch (IOException e) {
				sendError(tftp, address, port, TFTPErrorPacket.ACCESS_VIOLATION, String.valueOf(e.getMessage()));
			}
		} catch (IOException e) {
			// socket could not be opened
		} finally {
			tftp.close();
			listener.onAfterDownload(address, name, ok);
		}
	}

	// answers a write request (WRQ) from its own port
	private void receiveFile(TFTPWriteRequestPacket request) {
		InetAddress address = request.getAddress();
		int port = request.getPort();
		String name = request.getFilename();
		boolean ok = false;
		listener.onBeforeUpload(address, name);
		TFTP tftp = new TFTP();
		try {
			tftp.open();
			tftp.setSoTimeout(TIMEOUT);
			try (OutputStream out = vfs.getOutputStream(name)) {
				int block = 0;
				TFTPPacket ack = new TFTPAckPacket(address, port, block);
				while (true) {
					block = (block + 1) & 0xFFFF;
					TFTPDataPacket data = (TFTPDataPacket) exchange(tftp, ack, address, port, TFTPPacket.DATA, block);
					if (data == null) {
						return;
					}
					out.write(data.getData(), data.getDataOffset(), data.getDataLength());
					ack = new TFTPAckPacket(address, port, block);
					if (data.getDataLength() < BLOCK_SIZE) {
						break;
					}
				}
				out.close();
				tftp.send(ack);
				ok = true;
			} catch (IOException e) {
				sendError(tftp, address, port, TFTPErrorPacket.ACCESS_VIOLATION, String.valueOf(e.getMessage()));
			}
		} catch (IOException e) {
			// socket could not be opened
		} finally {
			tftp.close();
			listener.onAfterUpload(address, name, ok);
		}
	}

	/**
	 * Sends a packet and waits for the answer of the given type and block,
	 * resending on timeout. Returns null when the transfer must end.
	 */
	private TFTPPacket exchange(TFTP tftp, TFTPPacket packet, InetAddress address, int port, int type, int block) throws IOException {
		int timeouts = 0;
		tftp.send(packet);
		while (running) {
			TFTPPacket reply;
			try {
				reply = tftp.receive();
			} catch (SocketTimeoutException e) {
				if (++timeouts > RETRIES) {
					return null;
				}
				tftp.send(packet);
				continue;
			} catch (TFTPPacketException e) {
				continue;
			}
			if (!reply.getAddress().equals(address) || reply.getPort() != port) {
				sendError(tftp, reply.getAddress(), reply.getPort(), TFTPErrorPacket.UNKNOWN_TID, "Unknown transfer id");
			} else if (reply.getType() == TFTPPacket.ERROR) {
				return null;
			} else if (type == TFTPPacket.ACKNOWLEDGEMENT && reply instanceof TFTPAckPacket
					&& ((TFTPAckPacket) reply).getBlockNumber() == block) {
				return reply;
			} else if (type == TFTPPacket.DATA && reply instanceof TFTPDataPacket) {
				if (((TFTPDataPacket) reply).getBlockNumber() == block) {
					return reply;
				}
				// duplicate of an earlier block: our ack got lost
				tftp.send(packet);
			}
		}
		return null;
	}

	private static void sendError(TFTP tftp, InetAddress address, int port, int code, String message) {
		try {
			tftp.send(new TFTPErrorPacket(address, port, code, message));
		} catch (IOException e) {
			// nothing more to tell the client
		}
	}

}
