package com.lanrito.wcap;

import net.sf.json.JSONObject;

/**
 * A request sent by WiYZ tool to WCAP based on the JSON-RPC 2.0 specification.
 */
public class JsonRpcRequest {
	
	/**
	 * These fields are filled straight from the parsed JSON without validation. Only method,
	 * params and id have getters.
	 */
	private String jsonrpc = null;
	private String method = null;
	private JSONObject params = null;
	private String id = null;
	
	public JsonRpcRequest() {
	}
	
	public void setJsonrpc(String jsonrpc) {
		this.jsonrpc = jsonrpc;
	}
	public void setMethod(String method) {
		this.method = method;
	}
	public void setParams(JSONObject params) {
		this.params = params;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getMethod() {
		return method;
	}
	public JSONObject getParams() {
		return params;
	}
	public String getId() {
		return id;
	}
}
