/*
 * Switches the dispatcher back to the ASCII protocol and reloads its handlers without talking to
 * the device; the target must be an EmgrDispatcher.
 */
package com.lanrito.wcap.dispatchers;

import com.lanrito.wcap.JsonRpcRequest;
import com.lanrito.wcap.exceptions.WCAPException;

class DLinkToAsciiModeDispatchHandler implements AbstractDispatcher.DispatchHandler {
	@Override
	public boolean handleCommand(AbstractDispatcher target, final String command, final JsonRpcRequest request) throws WCAPException {
		target.result = "CompletedOK";
		((EmgrDispatcher)target).protocol = EmgrDispatcher.Protocol.ASCII;
		target.loadHandlers();
		return true;
	}
}
