package com.lanrito.wcap;

import com.lanrito.wcap.JsonRpcResponse.JsonErrorCode;
import com.lanrito.wcap.commands.common.GetSerialPortsCommand;
import com.lanrito.wcap.dispatchers.DLINKDispatcher;
import com.lanrito.wcap.dispatchers.Dispatcher;
import com.lanrito.wcap.dispatchers.EmgrDispatcher;
import com.lanrito.wcap.dispatchers.GatewayDispatcher;
import com.lanrito.wcap.dispatchers.GeneralDispatcher;
import com.lanrito.wcap.dispatchers.ORWRemoteDispatcher;
import com.lanrito.wcap.dispatchers.RemoteDispatcher;
import com.lanrito.wcap.dispatchers.TransNetDispatcher;
import com.lanrito.wcap.dispatchers.WCICompliantDeviceDispatcher;
import com.lanrito.wcap.exceptions.UnexpectedResponseException;
import com.lanrito.wcap.exceptions.UnknownErrorException;
import com.lanrito.wcap.exceptions.WCAPException;
import com.lanrito.wcap.threads.TFTPToolThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import net.sf.json.JSONObject;

/**
 * Serves one local client at a time on managerPort. It reads newline-delimited JSON-RPC requests
 * and writes one reply line, ending in \r\n, for each. It keeps at most one dispatcher thread and
 * one TFTP thread.
 */
public class DispatcherManager{
	private int dispatcherPort;
	private int managerPort;
	private boolean stop = false;
	private ServerSocket server = null;
	private Socket client = null;
	private BufferedReader myReader;
	private Thread dispatcherThread = null;
	private TFTPToolThread tftp = null;
	private volatile Dispatcher currentDispatcher = null;
	
	private enum Mode{
		Gateway, Remote, ORWRemote, WCIDev,TransNet, Emgr, General, DLink
	}

	//constructor, stores the dispatcher and manager ports
	public DispatcherManager(int dispatcherPort, int managerPort){
		this.dispatcherPort = dispatcherPort;
		this.managerPort = managerPort;
	}

	//this is the method that listens to commands
	public void run(){
		//create the socket used to listen to calls from WiYZtool
		try {
			// Binding to the loopback address lets only processes on this machine connect; the
			// backlog is 50.
			server = new ServerSocket(managerPort, 50, InetAddress.getLoopbackAddress());
			//Let GUI know, the sockets are up.
			System.out.println("managerSocketUp");
			// Only this one client is served; later connections wait in the backlog until it
			// disconnects.
			client = server.accept();
			
			//run the listen loop
			while(!stop){
				try{
					//create the streams for reads and writes on the socket
					OutputStreamWriter writer = new OutputStreamWriter(client.getOutputStream());
					// Streams are rebuilt on each pass of the outer loop, so each new client gets
					// fresh ones.
					myReader = new BufferedReader(new InputStreamReader(client.getInputStream()));

					String msg = "";
					//since the readline method has the ability to block, exit loop on reception of a null line
					while((msg = myReader.readLine()) != null){
						msg = msg.trim();
						System.out.println("JavaServer got cmd: {"+msg+"}");
						
						JsonRpcResponse response = handleCommand(msg);
						if (response != null) {
							writer.write(response.toString()+"\r\n");
							writer.flush();
						}
						// The SHUTDOWN reply has already been written here, so the client receives
						// "OK" before the loop ends.
						if(stop){
							break;
						}
					}
				}catch(IOException e){
					//catch here, socket read or write errors could happen here
					e.printStackTrace();
				}
				//the client went away without SHUTDOWN, wait for the next one
				if(!stop){
					// The old socket is closed before blocking in accept for the next client.
					client.close();
					client = server.accept();
				}
			}

			//close the socket
			server.close();

		}catch(IOException e){
			//catch here if the socket failed to open
			e.printStackTrace();
		}
	}
	
	//this method deals making the dispatchers 
	//Input: Dispatcher mode to use
	private void manageDispatcher(Mode dispatcher) throws UnexpectedResponseException{
		/*
		 * This method checks to see what mode the Dispatcher needs to be in. 
		 * First, it stops the Dispatcher that is currently running. 
		 * Next, it creates a Dispatcher that handles client commands such as "WiYZ Gateway".
		 * The Dispatcher operates within a Thread and runs using the Runnable interface. 
		 * This allows it to be killed when a new command from the client is received. 
		 * Takeaway: only one Dispatcher can run at a time.
		 */
		
		//Check if there is a dispatcher, if there is stop it 
		if(currentDispatcher != null){
			// The old dispatcher is stopped and its thread joined before a new one is built, so
			// two dispatchers never run on dispatcherPort together.
			currentDispatcher.stop();
			currentDispatcher = null;
		}
		
		//Wait for the dispatcher thread to die if it is still alive
		if(dispatcherThread != null && dispatcherThread.isAlive()){
			try {
				// This join has no timeout, so the command loop blocks until the old dispatcher's
				// run returns. If interrupted, the switch goes ahead anyway.
				dispatcherThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		//create the dispatcher
		switch(dispatcher){
			case Gateway:{
				currentDispatcher = new GatewayDispatcher(dispatcherPort);
				break;
			}
			case Remote:{
				currentDispatcher = new RemoteDispatcher(dispatcherPort);
				break;
			}
			case ORWRemote:{
				currentDispatcher = new ORWRemoteDispatcher(dispatcherPort);
				break;
			}
			case WCIDev:{
				currentDispatcher = new WCICompliantDeviceDispatcher(dispatcherPort);
				break;
			}
			case TransNet:{
				currentDispatcher = new TransNetDispatcher(dispatcherPort);
				break;
			}
			case Emgr:{
				currentDispatcher = new EmgrDispatcher(dispatcherPort);
				break;
			}
			case General:{
				currentDispatcher = new GeneralDispatcher(dispatcherPort);
				break;
			}
			case DLink:{
				currentDispatcher = new DLINKDispatcher(dispatcherPort);
				break;
			}
			// Only reachable if a Mode value is added without a matching case.
			default:{
				//throw error
				throw new UnexpectedResponseException("Not a valid mode");
			}
		}
		
		//create the thread and start it
		dispatcherThread = new Thread(new DispatcherRunnable());
		dispatcherThread.start();
	}
	
	/**
	 * Returns a response for every input. Parse errors and invalid requests are answered without
	 * an id.
	 */
	private JsonRpcResponse handleCommand(String msg) {
		String result = null;
		JSONObject jsonObject;
		try {
			jsonObject = JSONObject.fromObject(msg);
		} catch (Exception e) {
			// Error parsing JSON
			return new JsonRpcResponse(JsonErrorCode.ParseError);
		}
		// Check for valid request
		JsonRpcRequest request;
		try {
			request = new JsonRpcRequest();
			// A field of the wrong JSON type fails its cast and gives InvalidRequest. The jsonrpc
			// value is stored but never checked.
			request.setJsonrpc((String) jsonObject.get("jsonrpc"));
			request.setMethod((String) jsonObject.get("method"));
			request.setParams((JSONObject) jsonObject.get("params"));
			// Numeric ids become their text, e.g. 7 gives "7"; a missing id becomes the text
			// "null".
			request.setId(String.valueOf(jsonObject.get("id")));
		} catch (Exception e) {
			// Not a valid JSON-RPC request
			e.printStackTrace();
			return new JsonRpcResponse(JsonErrorCode.InvalidRequest);
		}
		// Valid request, go through command list.
		try {
			// A request without "method" passes the checks above and is answered with
			// InternalError from the catch below.
			String method = request.getMethod();

			// Only the TFTP command uses params.
			if (method.equalsIgnoreCase("WiYZ Remote")) {
				manageDispatcher(Mode.Remote);
				result = "OK";
			}
			else if (method.equalsIgnoreCase("WiYZR-C Remote")) {
				manageDispatcher(Mode.ORWRemote);
				result = "OK";
			}
			else if (method.equalsIgnoreCase("WiYZ Gateway")) {
				manageDispatcher(Mode.Gateway);
				result = "OK";
			}
			else if (method.equalsIgnoreCase("WCI Device")) {
				manageDispatcher(Mode.WCIDev);
				result = "OK";
			}
			else if (method.equalsIgnoreCase("x710 A/C/E/D/M") ||
					method.equalsIgnoreCase("x710 B") ||
					method.equalsIgnoreCase("x790 A/C/E/S") ||
					method.equalsIgnoreCase("x790 B") ||
					method.equalsIgnoreCase("x810") ||
					method.equalsIgnoreCase("SDx") ||
					method.equalsIgnoreCase("EntraNet Remote") ||
					method.equalsIgnoreCase("Any - Command line only")) {
				manageDispatcher(Mode.Emgr);
				result = "OK";
			}
			else if (method.equalsIgnoreCase("TransNet")) {
				manageDispatcher(Mode.TransNet);
				result = "OK";
			}
			else if (method.equalsIgnoreCase("General")) {
				manageDispatcher(Mode.General);
				result = "OK";
			}
			else if (method.equalsIgnoreCase("DLINK")) {
				manageDispatcher(Mode.DLink);
				result = "OK";
			}
			else if (method.equalsIgnoreCase("TFTP")) {
				// A TFTP request while a TFTP thread is alive, or one with no params, starts
				// nothing but still answers "OK". A missing port or path throws from getInt or
				// getString and is answered with InternalError.
				if (tftp == null || !tftp.isAlive()) {
					// At this point, there is no TFTP Dispatcher that is running.
					// However, there may be an existing Gateway Dispatcher that is running. 
					try {
						JSONObject params = request.getParams();
						if (params != null) {
							// Create TFTP thread
							int tftpPort = params.getInt("port");
							String tftpPath = params.getString("path");
							tftp = new TFTPToolThread(tftpPort, tftpPath);
							tftp.start();
						}
					} catch (IOException e) {
						throw new UnknownErrorException(e.getMessage());
					}
				}
				result = "OK";
			}
			else if (method.equalsIgnoreCase("DISCONNECT")) {
				// The reference is kept, so the next mode change calls stop again and then joins
				// the thread.
				if (currentDispatcher != null) {
					currentDispatcher.stop();
				}
				result = "OK";
			}
			else if (method.equalsIgnoreCase("RESET")) {
				if (currentDispatcher != null) {
					currentDispatcher.reset();
				}
				result = "OK";
			}
			else if (method.equalsIgnoreCase("SHUTDOWN")) {
				// This only sets the flag. The read loop ends after this reply, and WCAP.main then
				// exits the JVM, which ends the dispatcher and TFTP threads.
				stop = true;
				result = "OK";
			}
			else if (method.equalsIgnoreCase("QUERY_PORTS")) {
				GetSerialPortsCommand getPortCommand = new GetSerialPortsCommand();
				ArrayList<Object> resultArray = getPortCommand.execute();
				// This is the only command whose result is data rather than "OK".
				return new JsonRpcResponse(request.getId(), resultArray);
			} else {
				// Command not in list
				return new JsonRpcResponse(request.getId(), JsonErrorCode.MethodNotFound);
			}
		} catch (WCAPException e) {
			return new JsonRpcResponse(request.getId(), e.getJSONError(), e.getMessage());
		} catch (Exception e) {
			// a failsafe, that hopefully will never be hit.
			e.printStackTrace();
			return new JsonRpcResponse(request.getId(), JsonErrorCode.InternalError);
		}
		return new JsonRpcResponse(request.getId(), result);
	}

	
	private class DispatcherRunnable implements Runnable{
		// the dispatcher this thread was made for, even if another mode replaces it before the thread starts
		private final Dispatcher dispatcher = currentDispatcher;
		
		@Override
		public void run() {
			dispatcher.run();
		}
	}
}
