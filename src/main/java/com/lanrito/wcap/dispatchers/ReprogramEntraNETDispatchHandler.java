/*
 * Handles the ENPROGRAM command the same way as ReprogramDispatchHandler but uses
 * ReprogramEntraNETCommand, passing the port, the request parameters and the dispatcher's writer,
 * and stores the output in result.
 */
package com.lanrito.wcap.dispatchers;

import com.lanrito.wcap.JsonRpcRequest;
import com.lanrito.wcap.commands.emgr.ReprogramEntraNETCommand;
import com.lanrito.wcap.exceptions.WCAPException;

class ReprogramEntraNETDispatchHandler
	implements AbstractDispatcher.DispatchHandler
{
	public boolean handleCommand(AbstractDispatcher target, String commandName, JsonRpcRequest request) throws WCAPException {
		target.result = new ReprogramEntraNETCommand(target.port, request.getParams(), target.writer).execute();
		
		return true;
	}
}
