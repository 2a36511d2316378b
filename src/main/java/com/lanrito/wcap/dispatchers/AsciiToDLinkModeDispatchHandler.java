/*
 * Switches an attached device from ASCII to D-LINK mode over the serial port, then makes the
 * dispatcher use its D-LINK handler set.
 */
package com.lanrito.wcap.dispatchers;

import com.lanrito.wcap.JsonRpcRequest;
import com.lanrito.wcap.commands.common.CommandHelpers;
import com.lanrito.wcap.exceptions.WCAPException;

import net.sf.json.JSONException;

/**
 * Attempts to disable ASCII mode and activate D-LINK mode.
 *
 */
class AsciiToDLinkModeDispatchHandler implements AbstractDispatcher.DispatchHandler {
	private static final String DLINK_GET_SELF_TYPE_CMD = "G03FEFF66";
	@Override
	public boolean handleCommand(AbstractDispatcher target, final String command, final JsonRpcRequest request) throws WCAPException {
		// Set first because every exception below is caught and only logged, which leaves "Failed"
		// as the reply while the method still returns true.
		target.result = "Failed";
		try{
			CommandHelpers.sendWakeUp(target.port, ">", 20);
			CommandHelpers.drainInput(target.port.getInputStream());
			try{
				// A missing "baud" throws JSONException, which skips both DLINK commands but still
				// closes diagnostics and switches the protocol.
				String baud = request.getParams().getString("baud");
				boolean enableDlink = request.getParams().optBoolean("enableDlink");
				if(enableDlink){
					CommandHelpers.sendCommand(target.port, "DLINK ON\r\n", ">", 1000);
				}

				CommandHelpers.sendCommand(target.port, "DLINK " + baud + "\r\n", ">", 1000);
			}catch(JSONException e){
				System.out.println("No baud rate was passed");
			}
			CommandHelpers.sendCommand(target.port, "clos\r\n", "DIAGNOSTICS CLOSED\r\n", 1000); 
			((EmgrDispatcher) target).protocol = EmgrDispatcher.Protocol.DLINK;
			// Reloaded so that the handler map matches the new protocol; a target that is not an
			// EmgrDispatcher fails the cast above and replies "Failed".
			target.loadHandlers();

			Thread.sleep(100); 
			CommandHelpers.sendDLINKCommand(target.port, DLINK_GET_SELF_TYPE_CMD, 3000, ">");			
			target.result = "CompletedOK";
		}catch(Exception e){
			System.out.println("AtD Caught exception: " + e);
		}
		return true;
	}
}
