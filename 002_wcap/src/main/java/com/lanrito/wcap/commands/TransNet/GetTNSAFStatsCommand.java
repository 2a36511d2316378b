package com.lanrito.wcap.commands.TransNet;

import com.lanrito.wcap.commands.common.Command;
import com.lanrito.wcap.commands.common.CommandHelpers;
import com.lanrito.wcap.exceptions.PortNotOpenException;
import com.lanrito.wcap.exceptions.UnknownErrorException;
import com.lanrito.wcap.exceptions.WCAPException;

import gnu.io.SerialPort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import net.sf.json.JSONObject;

/**
 * The Class GetTNSAFStatsCommand.
 */
public class GetTNSAFStatsCommand extends TransNetParser implements Command{
	private SerialPort port;
	private ArrayList<Object> stats;
	private int attempt;
	
	/**
	 * Instantiates a new command.
	 *
	 * @param port the port
	 */
	public GetTNSAFStatsCommand(SerialPort port)
	{
		this.port = port;
		this.stats = new ArrayList<Object>();
		attempt = 0;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public ArrayList<Object> execute() throws WCAPException
	{
		if(port == null)
		{
			throw new PortNotOpenException();
		}
		stats.clear();
		String response;
		JSONObject temp;
		
		try
		{
			if(CommandHelpers.sendWakeUp(port, ">", 20))
			{
				temp = new JSONObject();
				response = CommandHelpers.sendCommand(port, "eeco\r", ">", 500);
				
				response = CommandHelpers.sendCommand(port, "SHOW SYNC\r", ">", 1000);
				String [] sync = response.split("[\n]");
				if(sync[1].contains("NOT AVAIL"))
				{
					//If the radio returned not available set both fields as Not Available
					temp = new JSONObject();
					temp.put("Sync-XADDR", sync[1].trim());
					stats.add(temp);
					temp = new JSONObject();
					temp.put("Sync-UNIT", sync[1].trim());
					stats.add(temp);
				}
				else
				{
					//The radio returned something if SHOW SYNC so process it normally
					temp = new JSONObject();
					temp.put("Sync-XADDR", sync[1].substring(6).trim());
					stats.add(temp);
					temp = new JSONObject();
					temp.put("Sync-UNIT", sync[2].substring(5).trim());
					stats.add(temp);
				}
				
				//The XMAP needs to decode the mapped addresses out of the returned hex 
				response = CommandHelpers.sendCommand(port, "XMAP\r", ">", 1000);
				String [] extensionMap = response.split("\r|  | ");
				String xmap = extensionMap[2].trim();
				String mapAddrs = "";
				int test=0;
				//Convert the hex value to an integer first then we use the double power function
				Integer decimalMap = Integer.parseInt(xmap, 16);
				for(int i = 32; i >= 0;i--)
				{
					if(decimalMap != 0)
					{
						test = decimalMap -(int) Math.pow(2, i);
						if(test>=0)
						{
							mapAddrs = mapAddrs + i +"? ";
							decimalMap = test;
						}
					}
					else
					{
						break;
					}
				}
				if(mapAddrs == "")
				{
					mapAddrs = "NONE";
				}
				else
				{
					mapAddrs = mapAddrs.substring(0, mapAddrs.length()-2);
				}
				temp = new JSONObject();
				temp.put("XMAP", mapAddrs);
				stats.add(temp);
				
				//Get the SAF Addresses
				response = CommandHelpers.sendCommand(port, "SAF\r", ">", 1000);
				String [] saf = response.split("\r|  | ");
				stats.add(parseStats(saf, 1, 1, 1));
				
				//Get the XADDR values
				response = CommandHelpers.sendCommand(port, "XADDR\r", ">", 1000);
				String [] xaddr = response.split("\r|  | ");
				stats.add(parseStats(xaddr, 1, 1,1));
				
				//Get the XPRI value
				response = CommandHelpers.sendCommand(port, "XPRI\r", ">", 1000);
				String [] xpri = response.split("\r|  | ");
				stats.add(parseStats(xpri, 1,1,1));	
				
				//Get the XRSSI value
				response = CommandHelpers.sendCommand(port, "XRSSI\r", ">", 1000);
				String [] xrssi = response.split("\r|  | ");
				stats.add(parseStats(xrssi, 1,2,1));									
			}
			else
			{
				//The radio is unresponsive
				throw new UnknownErrorException("Timeout");
			}

		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new UnknownErrorException("Timeout");
		}
		catch (TimeoutException e)
		{
			if(attempt<3)
			{
				attempt++;
				return execute();
			}
			else
			{
				throw new UnknownErrorException("Timeout");
			}

		}
		System.out.println(stats.get(0));
		return stats;
	}

}
