/*
 * Restores the gateway's default interface addressing by sending a fixed series of ipconfig lines
 * over a logged-in console. Each line waits 3000 ms for the prompt before the next is sent, so the
 * order written is the order applied. The class offers execute without implementing Command.
 */
package com.lanrito.wcap.commands.gateway;

import com.lanrito.wcap.commands.common.CommandHelpers;
import com.lanrito.wcap.exceptions.NotLoggedInException;
import com.lanrito.wcap.exceptions.PortNotOpenException;
import com.lanrito.wcap.exceptions.UnknownErrorException;
import com.lanrito.wcap.exceptions.WCAPException;

import gnu.io.SerialPort;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class ResetToDefaultIPCommand{

	private SerialPort port;


	public ResetToDefaultIPCommand(SerialPort port) {
		this.port = port;

	}

	public String  execute() throws WCAPException {
		if(this.port == null) {
            throw new PortNotOpenException();
        }

		// A timeout or I/O error stops the sequence at that line; lines already sent are not
		// undone here.
		try {
			if(!CommandHelpers.isLoggedIn(port)) {
				throw new NotLoggedInException();
			}
			
			//Set BR0
			CommandHelpers.sendCommand(this.port, "ipconfig br0 192.168.1.1 mask 255.255.255.0 static enable\r",
					"WiYZ > ", 3000);
			//Set ETH0
			CommandHelpers.sendCommand(port, "ipconfig eth0 192.168.2.1 mask 255.255.255.0 static br yes\r", "WiYZ > ",
					3000);
			CommandHelpers.sendCommand(port, "ipconfig eth0 enable\r", "WiYZ > ",
					3000);
			//Set ETH2
			CommandHelpers.sendCommand(port, "ipconfig eth2 192.168.4.1 mask 255.255.255.0 static br yes\r", "WiYZ > ",
					3000);
			CommandHelpers.sendCommand(port, "ipconfig eth2 enable\r", "WiYZ > ",
					3000);
			//Set WLAN0
			CommandHelpers.sendCommand(port, "ipconfig wlan0 192.168.5.1 mask 255.255.255.0 static br yes\r", "WiYZ > ",
					3000);
			//Set default route
			CommandHelpers.sendCommand(port, "ipconfig dr WAN\r", "WiYZ > ",
					3000);
			//Set DNS
			CommandHelpers.sendCommand(port, "ipconfig dns WAN\r", "WiYZ > ",
					3000);
			//Set Default Domain
			CommandHelpers.sendCommand(port, "ipconfig domain WAN\r", "WiYZ > ",
					3000);
		
				
		}
		catch (IOException e) {
			throw new UnknownErrorException(e.getLocalizedMessage());
		} catch (TimeoutException e) {
			throw new UnknownErrorException("Timeout");
		}
		return "OK";
	}
}
