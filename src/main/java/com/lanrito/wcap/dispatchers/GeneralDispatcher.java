/*
 * Handles login and a login-status check for a port, and passes every other command name on to
 * DispatcherWithPassthru.
 */
package com.lanrito.wcap.dispatchers;

import com.lanrito.wcap.JsonRpcRequest;
import com.lanrito.wcap.commands.common.CommandHelpers;
import com.lanrito.wcap.commands.common.LoginCommand;
import com.lanrito.wcap.exceptions.PortNotOpenException;
import com.lanrito.wcap.exceptions.WCAPException;

import java.io.IOException;

/**
 * 
 * General command dispatcher, handles logging in and checking
 * whether the port is logged in.
 * 
 */
public class GeneralDispatcher
extends DispatcherWithPassthru 
{
	static final String CMD_LOGIN          = "login";
	static final String CMD_CHECKLOGIN = "checklogin";	

	public GeneralDispatcher(int port) {
		super(port);
	}

	@Override
	boolean checkSpecificCommands(String commandName, JsonRpcRequest request)
		throws WCAPException 
	{
		// Unlike GatewayDispatcher, login here passes logout as its final argument.
		if(commandName.equals(CMD_LOGIN))
			result = new LoginCommand(port, request.getParams(),"logout").execute();
		else if(commandName.equals(CMD_CHECKLOGIN)){
			try
			{
				// The status is returned as the string OK or notOK. An IOException from the port
				// check is reported as PortNotOpenException instead of a result.
				if(CommandHelpers.isLoggedIn(port)){
					result = "OK";
				}
				else{
					result = "notOK";
				}
			}
			catch (IOException e)
			{
				throw new PortNotOpenException();
			}
		}
		else
			return super.checkSpecificCommands(commandName, request);
		return true;
	}

}
