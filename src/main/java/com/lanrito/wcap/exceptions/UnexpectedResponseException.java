/*
 * Carries a message about a device reply that did not match what was expected, mapped to the
 * UnexpectedResponse JSON-RPC code.
 */
package com.lanrito.wcap.exceptions;

import com.lanrito.wcap.JsonRpcResponse;

public class UnexpectedResponseException extends WCAPException {

	private static final long serialVersionUID = -2040924092154721737L;

	public UnexpectedResponseException(String string) {
		super(string);
	}

	@Override
	public JsonRpcResponse.JsonErrorCode getJSONError() {
		return JsonRpcResponse.JsonErrorCode.UnexpectedResponse;
	}

}
