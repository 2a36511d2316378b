/*
 * Controls one RTU polling thread through the command parameter: init lists ports, start launches
 * the thread, the toggle commands adjust it, and reset and stop clear or keep its statistics.
 * Stats returned when a thread finishes are handed to the next thread started.
 */
package com.lanrito.wcap.dispatchers;

import com.lanrito.wcap.JsonRpcRequest;
import com.lanrito.wcap.exceptions.WCAPException;
import com.lanrito.wcap.threads.RTUPollThread;

import net.sf.json.JSONException;

class RTUDispatchHandler
	implements AbstractDispatcher.DispatchHandler
{
	private RTUPollThread rtupoll;
	private int[][] rtustats = null;
	
	public boolean handleCommand(AbstractDispatcher target, String commandName, JsonRpcRequest request)
		throws WCAPException 
	{
		String command = request.getParams().getString("command");
		if(command.equals("init")) {
			target.resultArray = RTUPollThread.getPorts();
		}
		else if(command.equals("start")) {
			// Only one thread is kept. A start while one is held answers OK without starting
			// another, and bad parameters leave no thread and answer notOK.
			if(rtupoll == null) {
				try {
					rtupoll = new RTUPollThread(rtustats, request.getId(), request.getParams(), target.writer);
					rtupoll.start();
				}
				catch (JSONException e)
				{
					target.result = "notOK";
					return true;
				}
			}
			target.result = "OK";
		}
		else if(command.equals("reset")) {
			// Clears out stats
			if(rtupoll != null) {
				rtupoll.reset();
			}
			rtustats = null;
			target.result = "OK";
		}
		else if(command.equals("toggleRTU")) {
			// The toggle commands are ignored when no thread is held, yet they still answer OK.
			if(rtupoll != null) {
				rtupoll.toggleRTUs(request.getParams().getJSONArray("rtulist"));
			}
			target.result = "OK";
		}
		else if(command.equals("toggleMsg")) {
			if(rtupoll != null) {
				rtupoll.toggleRespMsgId(request.getParams().getInt("respmsg"));
			}
			target.result = "OK";
		}
		else if(command.equals("toggleTimeout")) {
			if(rtupoll != null ) {
				try {
					rtupoll.toggleTimeout(request.getParams().getInt("timeout"));
				}
				catch (JSONException e)
				{
					target.result = "notOK";
					return true;
				}
			}
			target.result = "OK";
		}
		else if(command.equals("stop")) {
			stop();
			target.result = "OK";
		}
		return true;
	}

	public void stop() {
		if(rtupoll != null) {
			// Keeps the final stats for the next start; EmgrDispatcher.stop also calls this
			// method.
			rtustats = rtupoll.finish();
			rtupoll = null;
		}
	}
}
