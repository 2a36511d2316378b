package com.lanrito.wcap.dispatchers;

import com.lanrito.wcap.JsonRpcRequest;
import com.lanrito.wcap.commands.common.CommandHelpers;
import com.lanrito.wcap.exceptions.PortNotOpenException;
import com.lanrito.wcap.exceptions.WCAPException;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

class LoaderCheckDispatchHandler
	implements AbstractDispatcher.DispatchHandler
{
	/**
	 * The answer is "OK" if LOADER> appears within the 250 limit and "notOK" on timeout. Only I/O
	 * errors escape.
	 */
	public boolean handleCommand(AbstractDispatcher target, String commandName, JsonRpcRequest request)
			throws WCAPException
	{
		try
		{
			// Look for the loader prompt; if none comes, a timeout is thrown.
			
			CommandHelpers.checkForPrompt(target.port, "LOADER>", 250);
			target.result = "OK";
		}
		catch (TimeoutException te)
		{
			// We got no returns; assume loader is not available.
			
			target.result = "notOK";
		}
		catch(IOException ioe)
		{
			// I/O errors are turned into PortNotOpenException.
			throw new PortNotOpenException();
		}
		  
		return true;
	}
}
