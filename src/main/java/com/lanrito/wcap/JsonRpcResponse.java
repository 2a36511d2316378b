package com.lanrito.wcap;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;

import net.sf.json.util.JSONBuilder;

/**
 * A response sent by WCAP to WiYZ tool based on the JSON-RPC 2.0 specification.
 */
public class JsonRpcResponse {
	
	/**
	 * Codes -32700 to -32603 are the standard JSON-RPC 2.0 errors; -32000 to -32005 sit in the
	 * range the specification leaves for server-defined errors.
	 */
	public static enum JsonErrorCode {
		ParseError(-32700, "Parse error."),
		InvalidRequest(-32600, "Invalid Request."),
		MethodNotFound(-32601, "Method not found."),
		InvalidParams(-32602, "Invalid params."),
		InternalError(-32603, "Internal error."),
		PortNotOpen(-32000, "The serial port is not open."),
		LoginFailed(-32001, "Failed to login with given credentials"),
		UnexpectedResponse(-32002, "Unexpected response from device"),
		NotLoggedIn(-32003, "The device is not logged in"),
		FileReadError(-32004, "Failed to read the file"),
		ConnectionLost(-32005, "Connection lost");
		
		public int code;
		public String message;
		JsonErrorCode(int code, String msg) {
			this.code = code;
			this.message = msg;
		}
	};
	/**
	 * Each constructor sets only one of error, result or resultArray, so at most one of them is
	 * written.
	 */
	private JsonErrorCode error = null;
	private String id = null;
	private Object result = null;
	private ArrayList<Object> resultArray = null;
	private String extraMessage = null;
	
	public JsonRpcResponse(String id, Object result) {
		this.id = id;
		this.result = result;
	}
	public JsonRpcResponse(String id, ArrayList<Object> resultArray) {
		this.id = id;
		this.resultArray = resultArray;
	}
	public JsonRpcResponse(String id, JsonErrorCode error) {
		this.id = id;
		this.error = error;
	}
	public JsonRpcResponse(JsonErrorCode error) {
		this.error = error;
	}
	public JsonRpcResponse(String id, JsonErrorCode error, String msg) {
		this.id = id;
		this.error = error;
		this.extraMessage = msg;
	}
	
	@Override
	public String toString() {
		StringWriter resp_writer = new StringWriter();
		JSONBuilder resp_obj = new JSONBuilder(resp_writer).object();
		resp_obj = resp_obj.key("jsonrpc").value("2.0");
		
		// Add error if there is an error
		if (error != null) {
			// extraMessage is appended after a space, e.g. FileReadError with "x" gives "Failed to
			// read the file x".
			resp_obj = resp_obj.key("error")
								.object()
									.key("code")
									.value(error.code)
									.key("message")
									.value(error.message + (extraMessage == null ? "" : " " + extraMessage))
								.endObject();
		}
		// Add result if request was successful
		if (result != null) {
			// A null result writes neither a result nor an error key.
			resp_obj = resp_obj.key("result").value(result);
		}
		// Add array of results
		if (resultArray != null) {
			resp_obj = resp_obj.key("result").array();
			Iterator<Object> itr = resultArray.iterator();
			while (itr.hasNext()) {
				resp_obj  = resp_obj.value(itr.next());
			}
			resp_obj = resp_obj.endArray();
		}
		// The id key is always written; the error-only constructor leaves it null, giving
		// "id":null.
		resp_obj = resp_obj.key("id").value(id);
		resp_obj = resp_obj.endObject();
		return resp_writer.toString();
	}
}
