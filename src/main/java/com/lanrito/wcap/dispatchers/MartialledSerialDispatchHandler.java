/*
 * Runs an Emgr serial transaction in Martialled mode with the request parameters and stores the
 * returned list in resultArray.
 */
package com.lanrito.wcap.dispatchers;

import com.lanrito.wcap.JsonRpcRequest;
import com.lanrito.wcap.commands.emgr.SerialTransactionCommand;
import com.lanrito.wcap.exceptions.WCAPException;

import java.util.ArrayList;

class MartialledSerialDispatchHandler
	implements AbstractDispatcher.DispatchHandler
{
	public boolean handleCommand(AbstractDispatcher target, String commandName, JsonRpcRequest request) throws WCAPException {
		// Because of the raw ArrayList cast, the command's result must be an ArrayList at runtime,
		// or a ClassCastException is thrown.
		target.resultArray = (ArrayList) new SerialTransactionCommand(target.port, SerialTransactionCommand.Mode.Martialled, request.getParams()).execute();
		return true;
	}
}
