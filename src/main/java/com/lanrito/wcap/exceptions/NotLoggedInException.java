/*
 * Stands for a not-logged-in condition, mapped to the NotLoggedIn JSON-RPC error code, with an
 * empty message.
 */
package com.lanrito.wcap.exceptions;

import com.lanrito.wcap.JsonRpcResponse;

public class NotLoggedInException extends WCAPException {

	private static final long serialVersionUID = 439037205220803735L;

	@Override
	public JsonRpcResponse.JsonErrorCode getJSONError() {
		return JsonRpcResponse.JsonErrorCode.NotLoggedIn;
	}
}
