/*
 * Carries a message from the caller for failures with no more specific type, and maps them to the
 * InternalError JSON-RPC code.
 */
package com.lanrito.wcap.exceptions;

import com.lanrito.wcap.JsonRpcResponse;

public class UnknownErrorException extends WCAPException {

	private static final long serialVersionUID = 4464795929999026350L;

	public UnknownErrorException(String string) {
		super(string);
	}

	@Override
	public JsonRpcResponse.JsonErrorCode getJSONError() {
		return JsonRpcResponse.JsonErrorCode.InternalError;
	}

}
