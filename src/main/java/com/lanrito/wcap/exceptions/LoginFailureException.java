/*
 * Signals a failed login, mapped to the LoginFailed JSON-RPC code; it has only the inherited empty
 * message.
 */
package com.lanrito.wcap.exceptions;

import com.lanrito.wcap.JsonRpcResponse;

public class LoginFailureException extends WCAPException {

	private static final long serialVersionUID = -6735736803196246508L;

	@Override
	public JsonRpcResponse.JsonErrorCode getJSONError() {
		return JsonRpcResponse.JsonErrorCode.LoginFailed;
	}	
}
