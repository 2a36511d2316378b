/*
 * Answers gateway requests by matching the command name against a fixed list. Each match runs a
 * command object on this dispatcher's port and stores its output in result, or in resultArray for
 * the two stats commands. Names not in the list fall through to the superclass check, and its
 * return value is passed back unchanged.
 */
package com.lanrito.wcap.dispatchers;

import com.lanrito.wcap.JsonRpcRequest;
import com.lanrito.wcap.commands.common.LoginCommand;
import com.lanrito.wcap.commands.common.LogoutCommand;
import com.lanrito.wcap.commands.gateway.BootCommand;
import com.lanrito.wcap.commands.gateway.ConfigueIPCommand;
import com.lanrito.wcap.commands.gateway.GetGWStatsCommand;
import com.lanrito.wcap.commands.gateway.GetIPConfigStatsCommand;
import com.lanrito.wcap.commands.gateway.ResetPWCommand;
import com.lanrito.wcap.commands.gateway.ResetToDefaultIPCommand;
import com.lanrito.wcap.commands.remote.ResetGetSerialCommand;
import com.lanrito.wcap.exceptions.WCAPException;

/**
 * 
 * Command dispatcher for Gateway-specific commands
 * 
 */
public class GatewayDispatcher
extends DispatcherWithPassthru 
{

	public GatewayDispatcher(int port) 
	{
		super(port);
	}
	
	@Override
	boolean checkSpecificCommands(String commandName, JsonRpcRequest request)
		throws WCAPException 
	{
		// Returning true marks the request handled; for example getIPStats fills resultArray,
		// while an unlisted name is decided by DispatcherWithPassthru. Login and logout here pass
		// exit as their final argument, where the remote dispatcher passes logout.
		if(commandName.equals("login"))
			result = new LoginCommand(port, request.getParams(),"exit").execute();
		else if(commandName.equals("logout"))
			result = new LogoutCommand(port,"exit").execute();
		else if(commandName.equals("getGWStats"))
			resultArray = new GetGWStatsCommand(port).execute();
		else if(commandName.equals("getIPStats"))
			resultArray = new GetIPConfigStatsCommand(port).execute();
		else if(commandName.equals("configureIP"))
			result = new ConfigueIPCommand(port, request.getParams()).execute();
		else if(commandName.equals("resetGetSerial"))
			result = new ResetGetSerialCommand(port,"authcode").execute();
		else if(commandName.equals("reset"))
			result = new ResetPWCommand(port, request.getParams()).execute();
		else if(commandName.equals("reboot"))
			result = new BootCommand(port, request.getParams()).execute();
		else if(commandName.equals("defaultIP"))
			result = new ResetToDefaultIPCommand(port).execute();
		else
			return super.checkSpecificCommands(commandName, request);
		return true;
	}

}
