package com.lanrito.wcap.threads;

import com.globalros.tftp.FileSystem;
import com.globalros.tftp.common.VirtualFileSystem;
import com.globalros.tftp.server.EventListener;
import com.globalros.tftp.server.TFTPServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Control thread for a TFTP server. It accepts one client on a loopback port, reads line commands
 * (START, STOP, PATH <dir>) from it, and writes each transfer event back to that client.
 */
public class TFTPToolThread extends Thread implements EventListener {
	
	private TFTPServer tftpServer; 
	private String tftpPath = ".";
	// required for outputting to the stream
	private OutputStreamWriter writer;
	private BufferedReader reader;
	// required for external communication
	private ServerSocket server = null;
	private Socket client = null;
	// used for exiting out of the loop/run method
	private boolean stop = false;
	
	// constructor which requires a port number
	public TFTPToolThread(int tftpPort, String tftpPath) throws IOException {
		// try listening for new client on defined port
		try {
			this.tftpPath = tftpPath;
			// Binding to the loopback address means only local processes can reach the control
			// port.
			server = new ServerSocket(tftpPort, 50, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			// if error, close the socket entirely
			if (server != null) {
				server.close();
			}
			// exit out with IO error
			throw new IOException("Could not listen on port: " + tftpPort, e);
		}
	}
	
	// runnable thread which pulls from the input stream and 
	// executes commands
	public void run() {
		// detecting when streams require closing
		try {
			// accepts new connections
			client = server.accept();
			// output stream for handling responses
			writer = new OutputStreamWriter(client.getOutputStream());
			// used to read incoming requests
			reader = new BufferedReader(new InputStreamReader(client.getInputStream()));
			// start processing while we aren't finished
			while (!stop) {
				// reset the message
				String msg = "";
				// loop through each line received
				while ((msg = reader.readLine()) != null) {
					// trim surrounding whitespace
					msg = msg.trim();
					// The root is taken from tftpPath here, so a PATH command only takes effect at
					// the next START. Any earlier server is stopped first, so at most one runs per
					// session.
					if (msg.equalsIgnoreCase("START")) {
						// stop a server started before in this session
						if (tftpServer != null) {
							tftpServer.stop();
						}
						// create the virtual file system
						// and define root
						VirtualFileSystem vfs = new FileSystem(tftpPath);
						// create the server and listen for events
						tftpServer = new TFTPServer(vfs, this);
						// try starting the server
						try {
							this.connect();
						} catch (Exception e) {
							System.out.println("Cannot start TFTP Server");
							writer.write("Cannot start TFTP Server\r\n");
							writer.flush();
							// This also closes the listening socket, but the client stays
							// connected and can still send commands.
							disconnect();
							continue;
						}
						writer.write("TFTP Server started\r\n");
						writer.flush();
					} else if (msg.equalsIgnoreCase("STOP")) {
						// signal a close
						stop = true;
						// Leaves the read loop with msg non-null; the stop flag then ends the
						// outer loop.
						break;
					} else if (msg.length() >= 4 && msg.substring(0,4).equalsIgnoreCase("PATH")) {
						// Redefine the path
						tftpPath = msg.substring(4).trim();
					}
				}
				// the client went away without STOP, close as on STOP
				if (msg == null) {
					// readLine returns null at end of stream.
					stop = true;
				}
				// close on a stop command
				if (stop) {
					System.out.println("Closed on command");
					disconnect();
				}
			}
		} catch (IOException e) {
			System.out.println("Closed from IO");
			// disconnect on an IO Exception
			disconnect();
		} finally {
			// the session is over, close the client connection
			try {
				// The listening socket is closed by disconnect; only the accepted client
				// connection is closed here.
				if (client != null) {
					client.close();
				}
			} catch (IOException e) { }
		}
	}
	
	/**
	 * Starts the TFTP server.
	 */
	public void connect() throws Exception {
		// Before the first START there is no server, so this does nothing.
		if (tftpServer == null) {
			return;
		}
		// start the tftp server
		tftpServer.start();
	}


	/**
	 * Stops the TFTP server and closes the listening socket.
	 */
	public void disconnect() {
		// stop the tftp server
		if (tftpServer != null) {
			tftpServer.stop();
		}
		// close the socket entirely
		try {
			server.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// functions for determining if a file was received or sent
	
	/**
	 * This function is called after a download has been completed.
	 */
	public void onAfterDownload(InetAddress address, String filename, boolean ok) {
		// Transfer callbacks only come from a server created by START, after writer exists. A
		// write failure is ignored so that a lost client does not interrupt the transfer.
		try {
			if (ok) {
				writer.write("Transfer of " + filename + " to " + address.getHostAddress() + " completed\r\n");
			} else {
				writer.write("Failed to transfer " + filename + " to " + address.getHostAddress() + "\r\n");
			}
			writer.flush();
		} catch (IOException e) { }
	}

	/**
	 * This function is called after an upload has been completed.
	 */
	public void onAfterUpload(InetAddress address, String filename, boolean ok) {
		try {
			if (ok) {
				writer.write("Transfer of " + filename + " from " + address.getHostAddress() + " completed\r\n");
			} else {
				writer.write("Failed to transfer " + filename + " from " + address.getHostAddress() + "\r\n");
			}
			writer.flush();
		} catch (IOException e) { }
	}

	/**
	 * This function is called when sending a file to a client.
	 */
	public void onBeforeDownload(InetAddress address, String filename) {
		try {
			writer.write("Request to send " + filename + " to " + address.getHostAddress() + "\r\n");
			writer.flush();
		} catch (IOException e) { }
	}

	/**
	 * This function is called when receiving a file from a client.
	 */
	public void onBeforeUpload(InetAddress address, String filename) {
		try {
			writer.write("Request to receive " + filename + " from " + address.getHostAddress() + "\r\n");
			writer.flush();
		} catch (IOException e) { }
	}

}
