package com.lanrito.wcap;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;

import net.sf.json.util.JSONBuilder;

/**
 * A notification to sent by WCAP to WiYZ tool based on the JSON-RPC 2.0 specification.
 */
public class JsonRpcNotify {
	private String method;
	private ArrayList<Object> paramList = null;
	
	public JsonRpcNotify(String method, ArrayList<Object> params) {
		this.method = method;
		this.paramList = params;
	}
	
	@Override
	public String toString() {
		StringWriter resp_writer = new StringWriter();
		JSONBuilder resp_obj = new JSONBuilder(resp_writer).object();
		resp_obj = resp_obj.key("jsonrpc").value("2.0");
		resp_obj = resp_obj.key("method").value(method);
		resp_obj = resp_obj.key("params").array();
		// paramList must not be null, or this throws NullPointerException; an empty list gives
		// "params":[].
		Iterator<Object> itr = paramList.iterator();
		while (itr.hasNext()) {
			resp_obj  = resp_obj.value(itr.next());
		}
		resp_obj = resp_obj.endArray();
		// The id key is always written, with a null value.
		resp_obj = resp_obj.key("id").value(null);
		resp_obj = resp_obj.endObject();
		return resp_writer.toString();
	}
}
