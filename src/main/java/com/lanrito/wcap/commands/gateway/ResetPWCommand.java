/*
 * Submits an authorization key to the gateway console to reset a password. The key is sent as a
 * line, then the code waits for either the login prompt or a rejection message. It does not check
 * for a login first.
 */
package com.lanrito.wcap.commands.gateway;

import com.lanrito.wcap.commands.common.Command;
import com.lanrito.wcap.commands.common.CommandHelpers;
import com.lanrito.wcap.exceptions.InvalidParamsException;
import com.lanrito.wcap.exceptions.PortNotOpenException;
import com.lanrito.wcap.exceptions.UnknownErrorException;
import com.lanrito.wcap.exceptions.WCAPException;

import gnu.io.SerialPort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import net.sf.json.JSONObject;

public class ResetPWCommand implements Command {

    private SerialPort port;
    private JSONObject params;

    public ResetPWCommand(SerialPort port, JSONObject parameters){
        this.port = port;
        this.params = parameters;

    }

    @Override
    public String execute() throws WCAPException {
       

       
        if(this.port == null) {
            throw new PortNotOpenException();
        }

        String authKey = params.getString("authKey");
        // A CR or other control character would end the key line early, so such keys are refused.
        if(hasControlCharacter(authKey)) {
            throw new InvalidParamsException("");
        }
        
        
        ArrayList<String> responses = new ArrayList<String>();
		responses.add("login:");
		responses.add("Authorization Key Rejected");

		try {
			// Waits up to 20000 ms for either response.
			String check =CommandHelpers.sendCommand(this.port, authKey + "\r", responses, 20000);
			if(check.contains("Authorization Key Rejected")){
				// After a rejection a bare CR is sent and the login prompt is awaited for 200 ms
				// before InvalidParamsException is thrown; if that wait times out, the caller gets
				// UnknownErrorException("Timeout") instead.
				CommandHelpers.sendCommand(port,"\r","login:",200);
				throw new  InvalidParamsException("");
			
		}}
		   
		catch (IOException e) {
			throw new UnknownErrorException(e.getLocalizedMessage());
		} catch (TimeoutException e) {
			throw new UnknownErrorException("Timeout");
		}
		return "OK";
		
       
    }

    private static boolean hasControlCharacter(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (Character.isISOControl(value.charAt(i))) {
                return true;
            }
        }
        return false;
    }
}
