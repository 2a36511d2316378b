/*
 * Signals a failed file read with a message from the caller, reported to clients as the
 * FileReadError JSON-RPC code.
 */
package com.lanrito.wcap.exceptions;

import com.lanrito.wcap.JsonRpcResponse;

public class FileReadException extends WCAPException {

	private static final long serialVersionUID = 3791163805702352285L;

	public FileReadException(String string) {
		super(string);
	}

	@Override
	public JsonRpcResponse.JsonErrorCode getJSONError() {
		return JsonRpcResponse.JsonErrorCode.FileReadError;
	}

}
