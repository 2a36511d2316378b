/*
 * Handles the SWITCHRADIO command, which is registered only in ASCII mode, by running
 * SwitchRadioCommand on the dispatcher's port and returning its output as result.
 */
package com.lanrito.wcap.dispatchers;

import com.lanrito.wcap.JsonRpcRequest;
import com.lanrito.wcap.commands.emgr.SwitchRadioCommand;
import com.lanrito.wcap.exceptions.WCAPException;

class SwitchRadioDispatchHandler
	implements AbstractDispatcher.DispatchHandler
{
	public boolean handleCommand(AbstractDispatcher target, String commandName, JsonRpcRequest request) throws WCAPException {
		target.result = new SwitchRadioCommand(target.port, request.getParams()).execute();
		
		return true;
	}
}
