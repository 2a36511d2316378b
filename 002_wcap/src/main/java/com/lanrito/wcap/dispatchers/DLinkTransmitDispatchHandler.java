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
    public boolean handleCommand(AbstractDispatcher target, String commandName, JsonRpcRequest request) throws WCAPException {
        target.resultArray = (ArrayList)new TransmitDLinkCommand(target, request.getParams()).execute();
        if (target.resultArray.isEmpty()){
            target.result = "notOK";
            target.resultArray =  null;
        }
        return true;
    }
}
