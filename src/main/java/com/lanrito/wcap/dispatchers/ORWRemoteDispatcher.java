/*
 * Adds ORW remote commands that are checked ahead of RemoteDispatcher's set.
 */
package com.lanrito.wcap.dispatchers;

import com.lanrito.wcap.JsonRpcRequest;
import com.lanrito.wcap.commands.ORWremote.GetORWRadioStatsCommand;
import com.lanrito.wcap.commands.ORWremote.SerialTransactionCommand;
import com.lanrito.wcap.exceptions.WCAPException;

/**
 * 
 * Dispatcher object for ORWRemote-specific commands
 * 
 */
public class ORWRemoteDispatcher
extends RemoteDispatcher 
{
	public ORWRemoteDispatcher(int port) {
		super(port);
	}
	
	@Override
	boolean checkSpecificCommands(String commandName, JsonRpcRequest request)
		throws WCAPException 
	{
		// Checked before the superclass, so getRadioStats here uses the ORW stats command instead
		// of RemoteDispatcher's. serialTransaction returns a single result, and other names go on
		// to RemoteDispatcher.
		if(commandName.equals("getRadioStats"))
			resultArray = new GetORWRadioStatsCommand(port).execute();
		else if(commandName.equals("serialTransaction"))
			result = new SerialTransactionCommand(port, request.getParams()).execute();

		else
			return super.checkSpecificCommands(commandName, request);
		return true;
	}
}
