/*
 * Routes JSON-RPC command names for a TransNet device to command objects bound to the dispatcher's
 * port, runs them, and stores what they return in inherited fields. Statistics queries fill
 * resultArray, while login, logout, reprogramming, the set commands and the zone reset fill
 * result. Names this class does not know are passed up to DispatcherWithPassthru. Each name listed
 * here is therefore tested before anything the superclass chain handles.
 */
package com.lanrito.wcap.dispatchers;

import com.lanrito.wcap.JsonRpcRequest;
import com.lanrito.wcap.commands.TransNet.GetTNMiscAndDiagStatsCommand;
import com.lanrito.wcap.commands.TransNet.GetTNNetworkStatsCommand;
import com.lanrito.wcap.commands.TransNet.GetTNRadioStatsCommand;
import com.lanrito.wcap.commands.TransNet.GetTNSAFStatsCommand;
import com.lanrito.wcap.commands.TransNet.ReprogramTransNetCommand;
import com.lanrito.wcap.commands.TransNet.ResetTransNetZoneDataCommand;
import com.lanrito.wcap.commands.TransNet.SetTransNetAlarmCommand;
import com.lanrito.wcap.commands.TransNet.SetTransNetComCommand;
import com.lanrito.wcap.commands.TransNet.SetTransNetDeviceCommand;
import com.lanrito.wcap.commands.TransNet.SetTransNetDiagnosticsCommand;
import com.lanrito.wcap.commands.TransNet.SetTransNetLowPowerModeCommand;
import com.lanrito.wcap.commands.TransNet.SetTransNetMasterConfigCommand;
import com.lanrito.wcap.commands.TransNet.SetTransNetMessagesCommand;
import com.lanrito.wcap.commands.TransNet.SetTransNetMiscCommand;
import com.lanrito.wcap.commands.TransNet.SetTransNetNetworkCommand;
import com.lanrito.wcap.commands.TransNet.SetTransNetPasswordCommand;
import com.lanrito.wcap.commands.TransNet.SetTransNetRadioStatsCommand;
import com.lanrito.wcap.commands.TransNet.SetTransNetSeamlessCommand;
import com.lanrito.wcap.commands.TransNet.SetTransNetStoreAndForwardCommand;
import com.lanrito.wcap.commands.TransNet.SetTransNetUnitAddressCommand;
import com.lanrito.wcap.commands.TransNet.TransNetLoginCommand;
import com.lanrito.wcap.commands.TransNet.TransNetLogoutCommand;
import com.lanrito.wcap.exceptions.WCAPException;

/**
 * Adds TransNet command names on top of the passthrough dispatcher and keeps no state of its own
 * beyond what the superclass holds.
 */
public class TransNetDispatcher extends DispatcherWithPassthru {

	/**
	 * The port number goes straight to the superclass, and every command created below is built
	 * with the inherited port field.
	 */
	public TransNetDispatcher(int port) {
		super(port);
	}

	/**
	 * Tests commandName against each known name in turn with exact, case-sensitive equals, so
	 * "getnetworkstats" would not match and would go to the superclass. An exception thrown by a
	 * command's execute leaves the method before it returns true. A null commandName would throw
	 * on the first equals call.
	 */
	@Override
	boolean checkSpecificCommands(String commandName, JsonRpcRequest jsrequest) throws WCAPException {
		
		// The four statistics queries take no request parameters and write to resultArray rather
		// than result, so callers must read whichever field the matched branch set.
		if(commandName.equals("getTransNetStats")) {
			
			resultArray = new GetTNMiscAndDiagStatsCommand(port).execute();
		} 
		else if(commandName.equals("getNetworkStats")) {
		
		resultArray = new GetTNNetworkStatsCommand(port).execute();
		} 
		else if(commandName.equals("getSAFStats")) {
			
			resultArray = new GetTNSAFStatsCommand(port).execute();
		} 
		else if(commandName.equals("getRadioStats")) {
			
			resultArray = new GetTNRadioStatsCommand(port).execute();
		} 
		else if(commandName.equals("reprogram")) {
			
			// Reprogramming is the only command that gets the inherited writer as well as the port
			// and params.
			result = new ReprogramTransNetCommand(port, jsrequest.getParams(), writer).execute();
		} 
		else if(commandName.equals("login")) {
			
			result = new TransNetLoginCommand(port, jsrequest.getParams()).execute();
		} 
		else if(commandName.equals("logout")) {
			
			// Logout and resetZoneData are built from the port alone, so any params in the request
			// are ignored for them.
			result = new TransNetLogoutCommand(port).execute();
		} 
		else if(commandName.equals("setUnit")) {
			
			// Each set command gets the raw params object as it arrived, with no checks made here.
			result = new SetTransNetUnitAddressCommand(port, jsrequest.getParams()).execute();
		} 
		else if(commandName.equals("setMessages")) {
			
			result = new SetTransNetMessagesCommand(port, jsrequest.getParams()).execute();
		} 
		else if(commandName.equals("setMiscRadio")) {
			
			result = new SetTransNetMiscCommand(port, jsrequest.getParams()).execute();
		} 
		else if(commandName.equals("setAlarm")) {
			
			result = new SetTransNetAlarmCommand(port, jsrequest.getParams()).execute();
		} 
		else if(commandName.equals("setDeviceCTS")) {
			
			result = new SetTransNetDeviceCommand(port, jsrequest.getParams()).execute();
		} 
		else if(commandName.equals("setRadioCom")) {
			
			result = new SetTransNetComCommand(port, jsrequest.getParams()).execute();
		} 
		else if(commandName.equals("changePassword")) {
			
			result = new SetTransNetPasswordCommand(port, jsrequest.getParams()).execute();
		} 
		else if(commandName.equals("setRadioStats")) {
			
			result = new SetTransNetRadioStatsCommand(port, jsrequest.getParams()).execute();
		} 
		else if(commandName.equals("setNetwork")) {
			
			result = new SetTransNetNetworkCommand(port, jsrequest.getParams()).execute();
		} 
		else if(commandName.equals("setSeamless")) {
			
			result = new SetTransNetSeamlessCommand(port, jsrequest.getParams()).execute();
		} 
		else if(commandName.equals("setLowPowerMode")) {
			
			result = new SetTransNetLowPowerModeCommand(port, jsrequest.getParams()).execute();
		} 
		else if(commandName.equals("setMasterConfiguration")) {
			
			result = new SetTransNetMasterConfigCommand(port, jsrequest.getParams()).execute();
		} 
		else if(commandName.equals("setStoreAndForward")) {
			
			result = new SetTransNetStoreAndForwardCommand(port, jsrequest.getParams()).execute();
		} 
		else if(commandName.equals("setDiagnostics")) {
			
			result = new SetTransNetDiagnosticsCommand(port, jsrequest.getParams()).execute();
		} 
		else if(commandName.equals("resetZoneData")) {
			
			result = new ResetTransNetZoneDataCommand(port).execute();
		} 
		
		else return super.checkSpecificCommands(commandName, jsrequest);
		// Reached only when a branch above matched and its command ran without throwing; otherwise
		// the superclass result is returned instead.
		return true;
	}


}
