/*
 * Stands for a port that is not open, reported as the PortNotOpen JSON-RPC code, with the
 * inherited empty message.
 */
package com.lanrito.wcap.exceptions;

import com.lanrito.wcap.JsonRpcResponse;

public class PortNotOpenException extends WCAPException {

	private static final long serialVersionUID = 6438295801136232793L;

	@Override
	public JsonRpcResponse.JsonErrorCode getJSONError() {
		return JsonRpcResponse.JsonErrorCode.PortNotOpen;
	}

}
