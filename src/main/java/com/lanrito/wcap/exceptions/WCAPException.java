/*
 * Base type for the application's checked exceptions; each concrete subclass names, through
 * getJSONError, the JSON-RPC error code sent back to clients.
 */
package com.lanrito.wcap.exceptions;

import com.lanrito.wcap.JsonRpcResponse;

public abstract class WCAPException extends Exception {
	
	private static final long serialVersionUID = -5300454978488993898L;
	
	/**
	 * The no-argument form passes an empty string instead of leaving the message null, so
	 * getMessage is not null for subclasses built this way.
	 */
	public WCAPException() {
		super("");
	}
	
	public WCAPException(String msg) {
		super(msg);
	}
	
	public abstract JsonRpcResponse.JsonErrorCode getJSONError();

}
