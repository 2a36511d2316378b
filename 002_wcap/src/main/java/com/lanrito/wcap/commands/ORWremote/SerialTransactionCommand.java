package com.lanrito.wcap.commands.ORWremote;

import com.lanrito.wcap.commands.common.Command;
import com.lanrito.wcap.commands.common.CommandHelpers;
import com.lanrito.wcap.exceptions.NotLoggedInException;
import com.lanrito.wcap.exceptions.PortNotOpenException;
import com.lanrito.wcap.exceptions.UnknownErrorException;
import com.lanrito.wcap.exceptions.WCAPException;

import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeoutException;

import net.sf.json.JSONObject;

/**
 * The Class SerialTransactionCommand.
 */
public class SerialTransactionCommand implements Command
{
	private SerialPort port;
	private JSONObject params;
	
	/**
	 * Instantiates a new command.
	 *
	 * @param port the port
	 */
	public SerialTransactionCommand(SerialPort port, JSONObject params)
	{
		this.port = port;
		this.params = params;
	}

	@SuppressWarnings("unchecked")
	@Override
	public String execute() throws WCAPException
	{
		if(port == null)
		{
			throw new PortNotOpenException();
		}
		InputStream dataIn = null;
		try
		{
			dataIn = port.getInputStream();
			// clear the input stream
			CommandHelpers.drainInput(dataIn);
		}
		catch (IOException e1)
		{
			throw new UnknownErrorException(e1.getLocalizedMessage());
		}
		try
		{
			if(!CommandHelpers.isLoggedIn(port))
			{
				throw new NotLoggedInException();
			}
		}
		catch (IOException e)
		{
			throw new UnknownErrorException(e.getLocalizedMessage());
		}
    	String response = new String();
		try
		{
			String serTransString = CommandHelpers.sendCommand(port, params.getString("command")+"\r", params.getString("prompt"),params.getInt("timeout"));
			String []serTransResults = serTransString.split("[\\n\\r]");
			String [] commands = params.getString("command").split(" ");
			if(commands[1].equalsIgnoreCase("DUMP"))
			{
				for(int i = 1; i< serTransResults.length;i++)
				{
					if(!serTransResults[i].isEmpty()&& !serTransResults[i].equals(params.getString("prompt")))
					{
						response = response + serTransResults[i]+"\r\n";
					}
					
				}
				return response;
			}
			else
			{
				int i = 0;
				do
				{
					i++;
					response = serTransResults[i];
				}
				while(serTransResults[i].isEmpty());
				return response;
			}			
		}
		catch (TimeoutException e)
		{
			throw new UnknownErrorException("Timeout");
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
}
