package com.lanrito.wcap.dispatchers;

import com.lanrito.wcap.JsonRpcRequest;
import com.lanrito.wcap.commands.common.CommandHelpers;
import com.lanrito.wcap.exceptions.WCAPException;

import net.sf.json.JSONException;

/**
 * A handler for the get radio mode command for the dispatcher
 *
 */
class GetRadioModeDispatchHandler
	implements AbstractDispatcher.DispatchHandler
{

	private static final String DLINK_GET_SELF_TYPE_CMD = "G03FEFF66";

	public boolean handleCommand(AbstractDispatcher target, String commandName, JsonRpcRequest request) throws WCAPException {
		// First sends a DLINK query, then expects to see either a valid response or a timeout
		// If it gets a valid response, it is in DLINK mode, else ASCII. Even if it fails, it will still continue.
		
		String mode = "ascii";
		
		try{
		// Any non-empty answer within 1000 ms means DLINK mode. An exception leaves the mode at
		// "ascii".
		String result = CommandHelpers.sendDLINKCommand(target.port,DLINK_GET_SELF_TYPE_CMD,1000,">");
			
			if(result != null && result.length() > 0)
				mode = "dlink";
		}
		catch(Exception e){
			System.out.println("Caught exception: "+e);
		}
		
		if(mode.equals("ascii")){
			((EmgrDispatcher) target).protocol = EmgrDispatcher.Protocol.ASCII;
			// Re-registers the handlers so the ASCII set applies to later commands.
			target.loadHandlers();
			
			try{
				// Without "checkDlinkOn", the JSONException below skips the check and "ascii" is
				// returned.
				boolean checkDlink = request.getParams().getBoolean("checkDlinkOn");
				
				try{
					if(checkDlink){
						String resp = CommandHelpers.sendCommand(target.port, "DLINK\r\n", ">", 1000);
						if(resp.contains("OFF")){
							mode = "ascii-dlinkoff";
						}
					}
				}
				catch(Exception e)
				{
					// By this point the protocol has already been switched to ASCII.
					target.result = "notOK";
					return true;
				}
			}catch (JSONException e)
			{
				System.out.println("no check");
			}
		}
		
		target.result = mode;
		
		return true;
	}
}
