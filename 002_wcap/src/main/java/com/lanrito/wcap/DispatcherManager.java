package com.lanrito.wcap;

import com.lanrito.wcap.JsonRpcResponse.JsonErrorCode;
import com.lanrito.wcap.commands.common.GetSerialPortsCommand;
import com.lanrito.wcap.dispatchers.DLINKDispatcher;
import com.lanrito.wcap.dispatchers.Dispatcher;
import com.lanrito.wcap.dispatchers.EmgrDispatcher;
import com.lanrito.wcap.dispatchers.GatewayDispatcher;
import com.lanrito.wcap.dispatchers.ORWRemoteDispatcher;
import com.lanrito.wcap.dispatchers.RemoteDispatcher;
import com.lanrito.wcap.dispatchers.TransNetDispatcher;
import com.lanrito.wcap.dispatchers.WCICompliantDeviceDispatcher;
import com.lanrito.wcap.exceptions.UnexpectedResponseException;
import com.lanrito.wcap.exceptions.WCAPException;
import com.lanrito.wcap.threads.TFTPToolThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import net.sf.json.JSONObject;

public class DispatcherManager {
	private int dispatcherPort;
	private int managerPort;
	private boolean stop = false;
	private ServerSocket server = null;
	private Socket client = null;
	private BufferedReader myReader;
	private Thread dispatcherThread = null;
	private enum Mode { Gateway, Remote, ORWRemote, WCIDev, TransNet, Emgr, General, DLink }
	private TFTPToolThread tftp = null;
	private volatile Dispatcher currentDispatcher = null;

	public DispatcherManager (int dispatcherPort, int managerPort) {
		this.dispatcherPort = dispatcherPort;
		this.managerPort = managerPort;
	}

	public void run() {
		try {
			this.server = new ServerSocket(this.managerPort);
			System.out.println("managerSocketUp");
			this.client = server.accept();
			while (!stop) {
				try {
					OutputStreamWriter writer = new OutputStreamWriter(client.getOutputStream());
					myReader = new BufferedReader(new InputStreamReader(client.getInputStream()));
					String msg = "";
					while (((msg = myReader.readLine()) != null)) {
						msg = msg.trim();
						System.out.println("JavaServer got cmd: {" + msg + "}");
						JsonRpcResponse response = handleCommand(msg);
						if (response != null) {
							writer.write(response.toString() + "\r\n");
							writer.flush();
						}
						if (stop) {
							break;
						}
					} 
				} catch (IOException ex){ 
					ex.printStackTrace();
				}
			}
			server.close();
		}
		catch (IOException ex){ 
			ex.printStackTrace();
		}
	}

	private void manageDispatcher(Mode dispatcher) throws UnexpectedResponseException {
		/*
		 * This method checks to see what mode the Dispatcher needs to be in. 
		 * First, it stops the Dispatcher that is currently running. 
		 * Next, it creates a Dispatcher that handles client commands such as "WiYZ Gateway".
		 * The Dispatcher operates within a Thread and runs using the Runnable interface. 
		 * This allows it to be killed when a new command from the client is received. 
		 * Takeaway: only one Dispatcher can run at a time.
		 */
		if (currentDispatcher != null) { currentDispatcher.stop();  currentDispatcher = null;}
		if (dispatcherThread != null) { if (dispatcherThread.isAlive()) { try {dispatcherThread.wait();} catch (InterruptedException e) {e.printStackTrace();}}}
		switch (dispatcher) {
			case Gateway:
				currentDispatcher = new GatewayDispatcher(this.dispatcherPort);
				break;
			case Remote:
				currentDispatcher = new RemoteDispatcher(this.dispatcherPort);
				break;
			case ORWRemote:
				currentDispatcher = new ORWRemoteDispatcher(this.dispatcherPort);
				break;
			case WCIDev:
				currentDispatcher = new WCICompliantDeviceDispatcher(this.dispatcherPort);
				break;
			case TransNet:
				currentDispatcher = new TransNetDispatcher(this.dispatcherPort);
				break;
			case Emgr:
				currentDispatcher = new EmgrDispatcher(this.dispatcherPort);
				break;
			case DLink:
				currentDispatcher = new DLINKDispatcher(this.dispatcherPort);
				break;
			default:
				throw new UnexpectedResponseException("Not a valid mode");				
		}
		dispatcherThread = new Thread(new DispatcherRunnable());
		dispatcherThread.start();
	}

	private JsonRpcResponse handleCommand(String msg) {
		String result = null;
		JSONObject jsonObject = null;
		try {
			jsonObject = JSONObject.fromObject(msg);
		} catch (Exception e) {
			return new JsonRpcResponse(JsonErrorCode.ParseError);
		}

		JsonRpcRequest request = null;
		try {
			request = new JsonRpcRequest();
			request.setJsonrpc((String) jsonObject.get("jsonrpc"));
			request.setMethod((String)jsonObject.get("method"));
			request.setParams((JSONObject)jsonObject.get("params"));
			request.setId(String.valueOf(jsonObject.get("id")));
		} catch (Exception e) {
			e.printStackTrace();
			return new JsonRpcResponse(JsonErrorCode.InvalidRequest);
		}
		try {
			String method = request.getMethod();
			if (method.equalsIgnoreCase("WiYZ Remote")) {
				manageDispatcher(Mode.Remote);
				result = "OK";
			} else if (method.equalsIgnoreCase("WiYZR-C Remote")) {
				manageDispatcher(Mode.ORWRemote);
				result = "OK";
			} else if (method.equalsIgnoreCase("WiYZ Gateway")) {
				manageDispatcher(Mode.Gateway);
				result = "OK";
			} else if (method.equalsIgnoreCase("WCI Device")) {
				manageDispatcher(Mode.WCIDev);
				result = "OK";
			} else if (method.equalsIgnoreCase("x710 A/C/E/D/M") || method.equalsIgnoreCase("x710 B") || method.equalsIgnoreCase("x790 A/C/E/S") || method.equalsIgnoreCase("x790 B") || method.equalsIgnoreCase("x810") || method.equalsIgnoreCase("SDx") || method.equalsIgnoreCase("TransNet") || method.equalsIgnoreCase("EntraNet Remote") || method.equalsIgnoreCase("Any - Command line only")) {
				manageDispatcher(Mode.Emgr);
				result = "OK";
			} else if (method.equalsIgnoreCase("DLINK")) {
				manageDispatcher(Mode.DLink);
				result = "OK";
			} else if (method.equalsIgnoreCase("TFTP")) {
				if (tftp == null || !tftp.isAlive()) {
					// At this point, there is no TFTP Dispatcher that is running.
					// However, there may be an existing Gateway Dispatcher that is running. 
					try {
						JSONObject params = request.getParams();
						if (params != null) {
							int tftpPort = params.getInt("port");
							String tftpPath = params.getString("path");
							tftp = new TFTPToolThread(tftpPort, tftpPath);
							tftp.start();
						}
					} catch (IOException ex) {

					}					
				} 
				result = "OK";
			} else if (method.equalsIgnoreCase("DISCONNECT")) {
				currentDispatcher.stop();
				result = "OK";
			} else if (method.equalsIgnoreCase("RESET")) {
				currentDispatcher.reset();
				result = "OK";
			} else if (method.equalsIgnoreCase("SHUTDOWN")) {
				this.stop = true;
				result = "OK";
			} else if (method.equalsIgnoreCase("QUERY_PORTS")) {
				ArrayList<Object> resultArray = new GetSerialPortsCommand().execute();
				return new JsonRpcResponse(request.getId(), resultArray);
			} else {
				return new JsonRpcResponse(request.getId(), JsonErrorCode.MethodNotFound);
			}
		}catch( WCAPException e ){
			return new JsonRpcResponse(request.getId(),e.getJSONError(),e.getMessage());
		} catch( Exception e ){// a failsafe, that hopefully will never be hit.
			e.printStackTrace();
			return new JsonRpcResponse(request.getId(), JsonErrorCode.InternalError);
		}
		return new JsonRpcResponse(request.getId(), result);
	}

	private class DispatcherRunnable implements Runnable {
		@Override
		public void run() {
			currentDispatcher.run();
		}
	}
}
