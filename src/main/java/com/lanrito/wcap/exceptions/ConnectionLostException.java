/*
 * Signals a lost device connection, reported to JSON-RPC clients as the ConnectionLost code, with
 * the inherited empty message.
 */
package com.lanrito.wcap.exceptions;

import com.lanrito.wcap.JsonRpcResponse;

public class ConnectionLostException extends WCAPException {

	private static final long serialVersionUID = 5673096706494316672L;

	@Override
	public JsonRpcResponse.JsonErrorCode getJSONError() {
		return JsonRpcResponse.JsonErrorCode.ConnectionLost;
	}	
}
