/*
 * Handles the Emgr PROGRAM command by running ReprogramCommand on the dispatcher's port with the
 * request parameters and the dispatcher's writer, and returns the command's output as result.
 */
package com.lanrito.wcap.dispatchers;

import com.lanrito.wcap.JsonRpcRequest;
import com.lanrito.wcap.commands.emgr.ReprogramCommand;
import com.lanrito.wcap.exceptions.WCAPException;

class ReprogramDispatchHandler
	implements AbstractDispatcher.DispatchHandler
{
	public boolean handleCommand(AbstractDispatcher target, String commandName, JsonRpcRequest request) throws WCAPException {
		target.result = new ReprogramCommand(target.port, request.getParams(), target.writer).execute();
		
		return true;
	}
}
