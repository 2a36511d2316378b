/*
 * Starts and stops a FingToolThread held by this handler instance, chosen by the request's command
 * parameter, and answers OK for both start and stop.
 */
package com.lanrito.wcap.dispatchers;

import com.lanrito.wcap.JsonRpcRequest;
import com.lanrito.wcap.exceptions.WCAPException;
import com.lanrito.wcap.threads.FingToolThread;

/**
 * 
 * Handler for the "fingTool" command
 * 
 * 
 */
class FingToolDispatchHandler
	implements AbstractDispatcher.DispatchHandler
{
	private FingToolThread fing;
	
	public boolean handleCommand(AbstractDispatcher target, String commandName, JsonRpcRequest request)
		throws WCAPException 
	{
		String command = request.getParams().getString("command");
		if(command.equals("start")) {
			// A start while the held thread is alive leaves that thread running and still answers
			// OK; any command other than start or stop leaves result unset.
			if(fing == null || !fing.isAlive()) {
				fing = new FingToolThread(request, target.writer);
				fing.start();
			}
			target.result = "OK";
		}
		else if(command.equals("stop")) {
			if(fing != null) {
				fing.finish();
				fing = null;
			}
			target.result = "OK";
		}
		return true;
	}

}
