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

public class GetTNMiscAndDiagStatsCommand extends TransNetParser implements Command{

	private SerialPort port;
	private ArrayList<Object> stats;
	private int attempt;
	
	public GetTNMiscAndDiagStatsCommand(SerialPort port)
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
				response = CommandHelpers.sendCommand(port, "SREV\r", ">", 1000);
				String [] srev = response.split("\r|>");
				temp.put("SWRevID", srev[1].trim());
				stats.add(temp);
				temp = new JSONObject();
				temp.put("SWRevVer", srev[2].trim()+srev[3].trim());
				stats.add(temp);
				
				//Decode the radio type
				String radioType = "";
				if(srev[1].trim().endsWith("A01"))
				{
					radioType = "900MHz Frequency Hopping";
				}
				else if(srev[1].trim().endsWith("A02"))
				{
					radioType = "2400MHz Frequency Hopping";
				}
				else
				{
					radioType = "900MHz Non-Hopping";
				}				
				temp = new JSONObject();
				temp.put("Radio Type", radioType);
				stats.add(temp);
				
				response = CommandHelpers.sendCommand(port, "SER\r", ">", 5000);
				String [] serialNum = response.split("\r|:");
				stats.add(parseStats(serialNum, 1,1,1));
				
				response = CommandHelpers.sendCommand(port, "RTU\r", ">", 1000);
				String [] rtu = response.split("\r|  | ");
				stats.add(parseStats(rtu, 1,2,1));
				
				response = CommandHelpers.sendCommand(port, "DTYPE\r", ">", 1000);
				String [] dtype = response.split("\r|  | ");
				stats.add(parseStats(dtype, 1,1,1));
				
				response = CommandHelpers.sendCommand(port, "DLINK\r", ">", 1000);
				String [] dlink = response.split("\r|  | ");
				stats.add(parseStats(dlink, 1,2,1));
				
				response = CommandHelpers.sendCommand(port, "TEMP\r", ">", 1000);
				String [] temperature = response.split("\r|  | ");
				stats.add(parseStats(temperature, 1,2,1));
				
				response = CommandHelpers.sendCommand(port, "ALARMS\r", ">", 1000);
				String [] alarms = response.split("\r");
				stats.add(parseStats(alarms, 1,5,0));
				
				response = CommandHelpers.sendCommand(port, "options\r", ">", 1000);
				String [] diagnostics = response.replace(":", "").split("\r|  | ");
				stats.add(parseStats(diagnostics, 1,1,1));
				
				response = CommandHelpers.sendCommand(port, "UNIT\r", ">", 1000);
				String [] unitid = response.split("\r|  | ");
				stats.add(parseStats(unitid, 1,1,1));
				
				response = CommandHelpers.sendCommand(port, "OWM\r", ">", 1000);
				String [] message = response.split("\r");
				temp = new JSONObject();
				temp.put("Message", message[1].trim());
				stats.add(temp);
				
				response = CommandHelpers.sendCommand(port, "OWN\r", ">", 1000);
				String [] name = response.split("\r");
				temp = new JSONObject();
				temp.put("Name", name[1].trim());
				stats.add(temp);				
			}
			else
			{
				//The radio is not responding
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
