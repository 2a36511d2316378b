package com.lanrito.wcap.commands.remote;

import com.lanrito.wcap.commands.common.Command;
import com.lanrito.wcap.commands.common.CommandHelpers;
import com.lanrito.wcap.commands.common.LogoutCommand;
import com.lanrito.wcap.exceptions.PortNotOpenException;
import com.lanrito.wcap.exceptions.UnknownErrorException;
import com.lanrito.wcap.exceptions.WCAPException;

import gnu.io.SerialPort;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class ResetGetSerialCommand implements Command {
	private SerialPort port;
	private String authlogin;
	// constructor
	public ResetGetSerialCommand(SerialPort port, String auth) {
		this.port = port;
		this.authlogin=auth;
	}
	// executes the command
	public String execute() throws WCAPException {
		String serialnumber = new String();
		if(port==null) throw new PortNotOpenException();
		try {
			if(CommandHelpers.isLoggedIn(port)) {
				if("authcode".equals(authlogin))
				{
					new LogoutCommand(port,"exit").execute();
				}
				else
				{
					new LogoutCommand(port,"logout").execute();
				}
			}
			CommandHelpers.sendCommand(port,authlogin+'\r',"Password:" ,300);
			String resp = CommandHelpers.sendCommand(port,authlogin+'\r',"Enter Authorization Code>",300);
			serialnumber=resp.substring(resp.indexOf(":")+2,resp.indexOf("Enter"));// get the serial number
			serialnumber = serialnumber.replaceAll("[\r\n]", " ");// strip the new line characters
			serialnumber = serialnumber.trim();
			return serialnumber;

		} catch (IOException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			throw new UnknownErrorException("Timeout");
		}

		return serialnumber;
	}
}
