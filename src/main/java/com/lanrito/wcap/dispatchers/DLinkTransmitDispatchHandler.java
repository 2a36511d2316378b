/*
 * Runs a D-LINK transmit and replies with the resulting list, or with "notOK" when the list is
 * empty.
 */
package com.lanrito.wcap.dispatchers;

import com.lanrito.wcap.JsonRpcRequest;
import com.lanrito.wcap.exceptions.WCAPException;

import java.util.ArrayList;

/**
 * A handler for the DLINK transmit command
 *
 */
class DLinkTransmitDispatchHandler implements AbstractDispatcher.DispatchHandler {
	@Override
	public boolean handleCommand(AbstractDispatcher target, final String command, final JsonRpcRequest request) throws WCAPException {
		target.resultArray = (ArrayList<Object>) new TransmitDLinkCommand(target, request.getParams()).execute();
		//don't like this approach...
		if((target.resultArray).isEmpty()){
			// resultArray is cleared so that only "notOK" is sent.
			target.result = "notOK";
			target.resultArray = null;
		}
		return true;
	}
}
