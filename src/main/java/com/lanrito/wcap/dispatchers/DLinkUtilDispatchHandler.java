/*
 * Starts or stops a background D-LINK utility thread on the serial port, or on the IP socket when
 * no serial port is open. The thread is given the client writer so it can send its output
 * directly. The running thread is held in this handler instance, so a stop only reaches a thread
 * started through the same instance.
 */
package com.lanrito.wcap.dispatchers;

import com.lanrito.wcap.JsonRpcRequest;
import com.lanrito.wcap.exceptions.UnknownErrorException;
import com.lanrito.wcap.exceptions.WCAPException;
import com.lanrito.wcap.threads.DlinkUtilThread;

import java.io.IOException;

class DLinkUtilDispatchHandler implements AbstractDispatcher.DispatchHandler {

	private DlinkUtilThread ding;

	@Override
	public boolean handleCommand(AbstractDispatcher target, final String command, final JsonRpcRequest request) throws WCAPException {
		// An action other than "start" or "stop" leaves result unset, so no reply is sent.
		String action = request.getParams().getString("command");
		if(action.equals("start")){
			// a new start takes the place of one still running, which would keep reading the port
			if(ding != null && ding.isAlive()){
				ding.finish();
			}
			if(target.port != null){
				try {
					ding = new DlinkUtilThread(request, target.port.getInputStream(), target.port.getOutputStream(), target.writer);
				} catch (IOException e) {
					throw new UnknownErrorException("Unable to connect to Serial Port");			
				}
				
			}else if(target.ipport != null){
				try {
					ding = new DlinkUtilThread(request, target.ipport.getInputStream(), target.ipport.getOutputStream(), target.writer);
				} catch (IOException e) {
					throw new UnknownErrorException("Unable to connect to IP Port");			
				}				

			}else{
				// Thrown before any thread is created, so ding still refers to the earlier thread.
				throw new UnknownErrorException("No connection available");
			}
			ding.start();
			target.result = "OK";

		}else if(action.equals("stop")){
			if(ding != null && ding.isAlive()){
				ding.finish();
			}
			target.result = "OK";
		}
		return true;
	}
}
