/*
 * Reboots a gateway over an already open serial port into the image named in the JSON parameters.
 * The execute method checks the port, rejects an image name that holds control characters and
 * confirms a login through CommandHelpers. It then sends "boot <image>" and maps the console reply
 * to "OK" or "notOK".
 */
package com.lanrito.wcap.commands.gateway;

import com.lanrito.wcap.commands.common.Command;
import com.lanrito.wcap.commands.common.CommandHelpers;
import com.lanrito.wcap.exceptions.InvalidParamsException;
import com.lanrito.wcap.exceptions.NotLoggedInException;
import com.lanrito.wcap.exceptions.PortNotOpenException;
import com.lanrito.wcap.exceptions.UnknownErrorException;
import com.lanrito.wcap.exceptions.WCAPException;

import gnu.io.SerialPort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import net.sf.json.JSONObject;

public class BootCommand implements Command {

    private SerialPort port;
    private String image;

    public BootCommand(SerialPort port, JSONObject parameters) throws WCAPException {
        this.port = port;
        this.image = parameters.getString("image");
    }

    @Override
    public Object execute() throws WCAPException {
        if(port == null) {
            throw new PortNotOpenException();
        }

        // A CR, LF or other control character would end or split the console line, so such names
        // are refused before anything is sent.
        if(hasControlCharacter(this.image)) {
            throw new InvalidParamsException("");
        }

        try {
            if(!CommandHelpers.isLoggedIn(port)) {
                throw new NotLoggedInException();
            }
        } catch (IOException e) {
            throw new UnknownErrorException(e.getLocalizedMessage());
        }

        try {
			ArrayList<String> responses = new ArrayList<String>();
			responses.add("login:");
			responses.add("Reboot failed");
			// Waits up to 120000 ms, two minutes, for either the login prompt that follows a
			// reboot or the failure text; e.g. image "img2" sends "boot img2\r".
			String check = CommandHelpers.sendCommand(port, "boot " + this.image + "\r",
					responses, 120000);
			
			if (check.contains("Reboot failed")) {
				return "notOK";
			}
			return "OK";
		} catch (IOException e) {
			e.printStackTrace();
			return "OK";
		} catch (TimeoutException e) {
			e.printStackTrace();
			return "OK";

		}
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
