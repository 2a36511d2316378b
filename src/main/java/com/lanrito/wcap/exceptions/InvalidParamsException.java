/*
 * Rejects bad request parameters with a message from the caller, mapped to the InvalidParams
 * JSON-RPC error code.
 */
package com.lanrito.wcap.exceptions;

import com.lanrito.wcap.JsonRpcResponse;

public class InvalidParamsException extends WCAPException {

	private static final long serialVersionUID = 8904797810457833338L;

	public InvalidParamsException(String string) {
		super(string);
	}

	@Override
	public JsonRpcResponse.JsonErrorCode getJSONError() {
		return JsonRpcResponse.JsonErrorCode.InvalidParams;
	}

}
