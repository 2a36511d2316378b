/*
 * Serves line-based JSON-RPC commands from one local TCP client at a time and routes each command
 * to a handler looked up by method name. run binds a loopback server socket and fills the handler
 * map. It then accepts clients and reads lines until the client disconnects or keepRunning becomes
 * false. Handlers report through the shared result and resultArray fields, which handleCommand
 * clears before each request and turns into the reply. The opened serial port and IP socket are
 * held in fields, so a device opened by one command is used by later ones.
 */
package com.lanrito.wcap.dispatchers;

import com.lanrito.wcap.JsonRpcRequest;
import com.lanrito.wcap.JsonRpcResponse;
import com.lanrito.wcap.VersionData;
import com.lanrito.wcap.JsonRpcResponse.JsonErrorCode;
import com.lanrito.wcap.commands.common.GetSerialPortsCommand;
import com.lanrito.wcap.commands.common.HttpRequestCommand;
import com.lanrito.wcap.commands.common.LoginCommand;
import com.lanrito.wcap.commands.common.OpenIPPortCommand;
import com.lanrito.wcap.commands.common.OpenSerialPortCommand;
import com.lanrito.wcap.commands.common.ShutdownCommand;
import com.lanrito.wcap.commands.emgr.InitEntraNETCommand;
import com.lanrito.wcap.commands.emgr.InitSDxCommand;
import com.lanrito.wcap.exceptions.WCAPException;

import gnu.io.SerialPort;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

/**
 * Manages client connections on the specified port.
 *
 */
public abstract class AbstractDispatcher implements Dispatcher {

	/**
	 * Callback for one command: it stores its outcome in target.result or target.resultArray and
	 * returns true when the command is handled; false turns the request into a MethodNotFound
	 * error.
	 */
	public interface DispatchHandler {
		boolean handleCommand(AbstractDispatcher target, String commandName, JsonRpcRequest request) throws WCAPException;
	}

   	/**
   	 * Method names compared with the request's "method" field wherever they are used as handler
   	 * keys.
   	 */
   	public static final String MSG_GET_VERSION = "getVersion";
    public static final String MSG_GET_SERIAL_PORTS = "getSerialPorts";
    public static final String MSG_OPEN_SERIAL_PORT = "openSerialPort";
    public static final String MSG_OPEN_IP_PORT = "openIPPort";
    public static final String MSG_SHUTDOWN = "shutdown";
    public static final String MSG_HTTPREQUEST = "httprequest";
    public static final String MSG_LOGIN = "login";
    public static final String MSG_PASSWORD = "password";
    public static final String MSG_SDX_INIT = "initSDx";	
	public static final String MSG_ENTRANET_INIT = "initEntraNET";	
	
    /**
     * Device connections opened by the open commands; they stay open across client connections
     * until shutdown or cleanUp.
     */
    protected SerialPort port = null;
    protected Socket ipport = null;
    private int listenPort; 
    /**
     * Read by both the accept loop and the per-client read loop; shutdown and stop clear it to end
     * run.
     */
    private boolean keepRunning = true;
    private ServerSocket serverSocket = null;
    /**
     * Streams of the current client; the passthrough and DLINK utility handlers reach the client
     * through these fields.
     */
    protected Socket clientSocket = null;
    protected OutputStreamWriter writer ;
    protected BufferedReader bufferedSocketReader;
    protected InputStream socketInput ;

    /**
     * Per-request outcome slots filled by handlers; when both are set, result is sent and
     * resultArray is ignored.
     */
    protected Object result;
    protected ArrayList<Object> resultArray;

    /**
     * Maps method name to handler; loadHandlers rebuilds it, and subclasses add their entries
     * after calling the base version.
     */
    protected Map<String, DispatchHandler> handlers = new HashMap<String, DispatchHandler>();

    public AbstractDispatcher(int port) {
    	this.listenPort = port;
    }
    
    /**
     * Load the Map of commands to handlers
     */
    protected void loadHandlers() {
    	
    	// Clearing first lets loadHandlers run again after a protocol switch without keeping
    	// handlers from the previous set.
    	handlers.clear();
    	
        handlers.put(MSG_GET_VERSION, new DispatchHandler() {
          	public boolean handleCommand(AbstractDispatcher target, String commandName, JsonRpcRequest request) {
          		target.result = getVersion();
          		return true;
        	}
        });

        handlers.put(MSG_OPEN_SERIAL_PORT, new DispatchHandler() {
        	public boolean handleCommand(AbstractDispatcher target, String commandName, JsonRpcRequest request)
					throws WCAPException {
            	// The opened serial port is kept on the dispatcher so that later commands such as
            	// login and the init commands use it.
            	target.port = new OpenSerialPortCommand(request.getParams()).execute();
            	target.result = "OK";
            	return true;
        	}
        });

        handlers.put(MSG_OPEN_IP_PORT, new DispatchHandler() {
          	public boolean handleCommand(AbstractDispatcher target, String commandName, JsonRpcRequest request)
					throws WCAPException {
        		target.ipport = new OpenIPPortCommand(request.getParams()).execute();
            	target.result = "OK";
               	return true;
        	}
        });

        handlers.put(MSG_GET_SERIAL_PORTS, new DispatchHandler() {
          	public boolean handleCommand(AbstractDispatcher target, String commandName, JsonRpcRequest request)
					throws WCAPException {
        		// Only resultArray is set, so the reply carries the port list as an array.
        		target.resultArray = new GetSerialPortsCommand().execute();
            	return true;
        	}
        });

        handlers.put(MSG_SHUTDOWN, new DispatchHandler() {
          	public boolean handleCommand(AbstractDispatcher target, String commandName, JsonRpcRequest request)
					throws WCAPException {
        		// Passes the currently held connections to the shutdown command, then drops the
        		// references so cleanUp does not touch them again.
        		new ShutdownCommand(port, ipport).execute();
        		target.port = null;
        		target.ipport = null;
        		target.result = "OK";
        		//Shutdown sets keepRunning to false so the thread will stop.
        		target.keepRunning = false;
        		//But we also need to close the client socket to unblock any operations that might be waiting for data
        		target.stop();
            	return true;
        	}
        });

        handlers.put(MSG_HTTPREQUEST, new DispatchHandler() {
          	public boolean handleCommand(AbstractDispatcher target, String commandName, JsonRpcRequest request)
					throws WCAPException {
         		// Only the "Content" entry of the HTTP command's result becomes the reply.
         		target.result = new HttpRequestCommand(request.getParams(), null).execute().get("Content");
            	return true;
        	}
        });

        handlers.put(MSG_LOGIN, new DispatchHandler() {
          	public boolean handleCommand(AbstractDispatcher target, String commandName, JsonRpcRequest request)
					throws WCAPException {
             	new LoginCommand(port, request.getParams(), "logout").execute();
            	target.result = "OK";
            	return true;
        	}
        });

        handlers.put(MSG_SDX_INIT, new DispatchHandler() {
          	public boolean handleCommand(AbstractDispatcher target, String commandName, JsonRpcRequest request)
					throws WCAPException {
            	target.result = new InitSDxCommand(port, request.getParams()).execute();
            	return true;
        	}
        });
		
		handlers.put(MSG_ENTRANET_INIT, new DispatchHandler() {
          	public boolean handleCommand(AbstractDispatcher target, String commandName, JsonRpcRequest request)
					throws WCAPException {
            	target.result = new InitEntraNETCommand(port, request.getParams()).execute();
            	return true;
        	}
        });		
    }

    public String getVersion() {
    	return VersionData.VERSION;
    }

    /**
     * An unknown name only logs the recognized names and returns false, which handleCommand
     * answers with MethodNotFound.
     */
    boolean checkSpecificCommands(String commandName, JsonRpcRequest request) throws WCAPException {
    	boolean processed = false;
    	DispatchHandler h = handlers.get(commandName);
    	if (h != null) {
  			processed = h.handleCommand(this, commandName, request);
    	} else {
    		System.out.println("*** Didn't find handler for command '" + commandName + "'!");
    		System.out.println("*** Recognized handlers for active " + getClass() + " are: " + handlers.keySet());
    	}
        return processed;
  }
    
    /**
     * Process a command message.
     * @param msg JSON representing the command
     * @return JsonRpcResponse reflecting the result.
     */
    private JsonRpcResponse handleCommand(String msg) {
		// Cleared so that a value left over from the previous request is never sent as the answer
		// to this one.
		result = null;
		resultArray = null;

		JSONObject jsonObject;
		try {
			// Text that is not a JSON object fails here and gets a ParseError reply that has no
			// id.
			jsonObject = JSONObject.fromObject(msg);
		} catch (Exception e) {
			return new JsonRpcResponse(JsonErrorCode.ParseError);
		}
		JsonRpcRequest request;
		try {
			request = new JsonRpcRequest();
            // A field of the wrong type fails its cast and yields InvalidRequest; the id is always
            // turned into a string by String.valueOf.
            request.setJsonrpc((String) jsonObject.get("jsonrpc"));
            request.setMethod((String) jsonObject.get("method"));
            request.setParams((JSONObject) jsonObject.get("params"));
            request.setId(String.valueOf(jsonObject.get("id")));
        } catch (Exception e) {
        	e.printStackTrace();
        	return new JsonRpcResponse(JsonErrorCode.InvalidRequest);
        }

        try {
        	String method = request.getMethod();
			// A WCAPException supplies its own JSON error code and message; any other exception
			// maps to InternalError.
			boolean found = checkSpecificCommands(method, request);
			if (!found) {
        		return new JsonRpcResponse(request.getId(), JsonErrorCode.MethodNotFound);
				}
		} catch (WCAPException e) {
        	return new JsonRpcResponse(request.getId(), e.getJSONError(), e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
        	return new JsonRpcResponse(request.getId(), JsonErrorCode.InternalError);
		}
		// If a handler set neither slot, null is returned and run writes no reply for this line.
		if (result != null) {
			return new JsonRpcResponse(request.getId(), result);
		}
	 	if (resultArray != null) {
			return new JsonRpcResponse(request.getId(), resultArray);
		}
		System.out.println("No response for '" + msg + "'");
		return null;
    }

    /**
     * Run the dispatcher
     */
    public void run() {
    	try {
    		// If the loopback port cannot be bound, run returns before loading any handler.
    		setupSocket();
    	} catch (IOException e) {
        	e.printStackTrace();
            return;
    	}
    	// Handlers are loaded once and shared by every client this loop serves.
    	loadHandlers();
        while (this.keepRunning) {
            // Wait and accept a connection from the client
            try {
                // Only one client is served at a time; the next accept happens only after the
                // current client disconnects.
                clientSocket = serverSocket.accept();
            } catch (IOException e) {
                System.out.println("Accept failed: " + e.getLocalizedMessage());
                // After stop closes the server socket, accept fails here and the now-false loop
                // condition ends run.
                continue;
            }
            try {
                    // Get an InputStream for reading from the clientSocket
                System.out.println("===> Getting I/O streams");
                bufferedSocketReader = new BufferedReader(
                        new InputStreamReader(clientSocket.getInputStream()));
                // The raw stream is kept alongside the reader so that passthrough can copy bytes.
                socketInput = clientSocket.getInputStream();
                writer = new OutputStreamWriter(clientSocket.getOutputStream());
                // Each line is one request, and each non-null response is written back followed by
                // CRLF.
                do {
                    String msg = bufferedSocketReader.readLine();
                    if (msg == null) {
                        // the client went away, release its socket
                        clientSocket.close();
                        break;
                    }
                    System.out.println("Got command: " + msg);
                    
                    JsonRpcResponse response = handleCommand(msg);
                    if (response != null) {
                    	writer.write(response.toString() + "\r\n");
                        writer.flush();
                    }
                } while (this.keepRunning);
            
            } catch (SocketException e) {
                // A socket error on one client ends the whole dispatcher, not just that client.
                System.out.println(e.toString());
                this.keepRunning = false;
                break;
            } catch (IOException e) {
                this.keepRunning = false;
                e.printStackTrace();
                break;
            }
        }
        // Runs on every exit from the loop, closing device connections and sockets.
        cleanUp();
        System.out.println("exiting dispatcher");
    }

    /**
     * Closes each resource that is still set, ignores close errors and nulls the field, so calling
     * stop and then run's own cleanUp closes nothing twice.
     */
    private void cleanUp() {
    	if (port != null) {
    		try{
    			port.close();
    		} catch (Exception e) {}
    		port = null;
    	}
		if (ipport != null) {
    		try{
    			ipport.close();
    		} catch (Exception e) {}
    		ipport = null;
    	}
	 	if (serverSocket != null) {
    		try{
    			serverSocket.close();
    		} catch (Exception e) {}
    		serverSocket = null;
    	}
	 	if (clientSocket != null) {
    		try{
    			clientSocket.close();
    		} catch (Exception e) {}
    		clientSocket = null;
    	}
    }
    
    /**
     * Closing the sockets unblocks a pending accept or read, so run can notice that keepRunning is
     * false.
     */
    public void stop() {
    	this.keepRunning = false;
    	cleanUp();
    } 

    /**
     * Does nothing here; DispatcherWithPassthru overrides it to end an active passthrough.
     */
    public void reset() {
    }

    private void setupSocket() throws IOException {
    	try {
          	// Bound to the loopback address only, so only local processes can connect; a backlog
          	// of 0 requests the default queue length.
          	serverSocket = new ServerSocket(this.listenPort, 0, InetAddress.getLoopbackAddress());
           	System.out.println("dispatcherSocketUp");
        } catch (IOException e) {
            throw new IOException("Could not listen on port: " + this.listenPort, e);
        }
    }
}
