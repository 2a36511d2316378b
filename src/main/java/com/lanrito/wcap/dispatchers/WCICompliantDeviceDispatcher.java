/*
 * Handles infrared provisioning and provisioning statistics for a WCI-compliant device on the
 * dispatcher's port, plus adding a remote to a gateway. Any other command name goes to
 * DispatcherWithPassthru.
 */
package com.lanrito.wcap.dispatchers;

import com.lanrito.wcap.JsonRpcRequest;
import com.lanrito.wcap.commands.WCICompliantDevice.GetWCIProvStatsCommand;
import com.lanrito.wcap.commands.WCICompliantDevice.IRProvisioningCommand;
import com.lanrito.wcap.commands.remote.AddRemoteToGatewayCommand;
import com.lanrito.wcap.exceptions.WCAPException;

public class WCICompliantDeviceDispatcher extends DispatcherWithPassthru {

	public WCICompliantDeviceDispatcher(int port) {
		super(port);
	}

	/**
	 * Returns true after a matched command runs; a thrown WCAPException escapes before that.
	 */
	@Override
	boolean checkSpecificCommands(String commandName, JsonRpcRequest jsrequest) throws WCAPException {
		
		if(commandName.equals("IRProvisioning")) {
			
			result = new IRProvisioningCommand(port, jsrequest.getParams()).execute();
		} 
		else if(commandName.equals("getIRProvStats")) {
		
			result = new GetWCIProvStatsCommand(port).execute();
		} 
		else if(commandName.equals("addRemoteToGateway")) {
			
			// Unlike the other two, this command is built from params alone, without the port, and
			// its output goes to resultArray.
			resultArray = new AddRemoteToGatewayCommand(jsrequest.getParams()).execute();
		} 
		
		else return super.checkSpecificCommands(commandName, jsrequest);
		return true;
	}

}
