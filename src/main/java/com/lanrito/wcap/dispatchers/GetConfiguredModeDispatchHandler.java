package com.lanrito.wcap.dispatchers;

import com.lanrito.wcap.JsonRpcRequest;
import com.lanrito.wcap.exceptions.WCAPException;

class GetConfiguredModeDispatchHandler
	implements AbstractDispatcher.DispatchHandler
{
	/**
	 * Works only when the target is an EmgrDispatcher, and any other dispatcher fails at the cast.
	 */
	public boolean handleCommand(AbstractDispatcher target, String commandName, JsonRpcRequest request) throws WCAPException {
		// Returns what mode the gateway is configured by querying the dispatcher class

		target.result = ((EmgrDispatcher) target).protocol.toString();
		
		return true;
	}
}
