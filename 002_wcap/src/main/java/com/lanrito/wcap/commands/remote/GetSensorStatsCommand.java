package com.lanrito.wcap.commands.remote;

import com.lanrito.wcap.commands.common.Command;
import com.lanrito.wcap.commands.common.CommandHelpers;
import com.lanrito.wcap.exceptions.InvalidParamsException;
import com.lanrito.wcap.exceptions.NotLoggedInException;
import com.lanrito.wcap.exceptions.PortNotOpenException;
import com.lanrito.wcap.exceptions.WCAPException;

import gnu.io.SerialPort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeoutException;

import net.sf.json.JSONObject;

public class GetSensorStatsCommand implements Command {
	private SerialPort port;
	// stuff to remove from the results
	private final ArrayList<String> GARBAGEDATA = new ArrayList<String>(Arrays.asList("sensor", "lowhi", "zerospan","ai1","ai2"));
	public GetSensorStatsCommand(SerialPort port) {
		this.port = port;
	}
	// executes the command and handles exceptions
	public ArrayList<Object> execute() throws WCAPException {
		if(port==null) throw new PortNotOpenException();
		ArrayList<Object> stats=new ArrayList<Object>();
		try {
			if(!CommandHelpers.isLoggedIn(port)) throw new NotLoggedInException();
			if(CommandHelpers.sendCommand(port,"radio type"+'\r',"WiYZ>",200).contains("CO")){
				throw new InvalidParamsException("");// if the radio is a CO radio
			}
			String[] sensorSettle = CommandHelpers.sendCommand(port,"sensor"+'\r',"WiYZ> ",300).split("[= \r\n]");
			String[] lowhiAI1 = CommandHelpers.sendCommand(port,"sensor lowhi ai1"+'\r',"WiYZ> ",300).split("[= \r\n]");
			String[] lowhiAI2 = CommandHelpers.sendCommand(port,"sensor lowhi ai2"+'\r',"WiYZ> ",300).split("[= \r\n]");
			String[] zerospanAI1 = CommandHelpers.sendCommand(port,"sensor zerospan ai1"+'\r',"WiYZ> ",300).split("[= \r\n]");
			String[] zerospanAI2 = CommandHelpers.sendCommand(port,"sensor zerospan ai2"+'\r',"WiYZ> ",300).split("[= \r\n]");
			String[][] results = {sensorSettle, lowhiAI1, lowhiAI2, zerospanAI1, zerospanAI2};
			ArrayList<String> formatedresults = formatResults(results);
			for(int i=0; i<formatedresults.size();i++)
			{
				System.out.println(formatedresults.get(i));
				JSONObject temp2 = new JSONObject();
				temp2.put(formatedresults.get(i),formatedresults.get(++i));
				stats.add(temp2);
			}
			return stats;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
		return stats;
	}
	/*
	 * function that takes the raw command results and returns a list of good data stripped of the trash data
	 * with the matching values
	 * the index of i = 0 is the sensor settings, i = 1 is LowHi AI1, i = 2 is LowHi AI2, i = 3 is ZeroSpan AI1, i = 4 is ZeroSpan AI2
	 */
	ArrayList<String> formatResults(String[][] myresults)
	{
		ArrayList<String> concatedList = new ArrayList<String>();
		for(int i=0; i<myresults.length; i++)// for all the results
		{
			for(int j=0; j<myresults[i].length; j++)// for all the words in the array
			{
				if(myresults[i][j].isEmpty()==false && GARBAGEDATA.contains(myresults[i][j])==false && myresults[i][j].trim().matches("WiYZ>") ==false)
				{
					System.out.println(myresults[i][j].trim()); // the good data
					String goodString = myresults[i][j].trim();
					if(goodString.matches("[0-9\\.-]+")==false)// need to concat AI1 and AI2 with the word Lowhi or Zerospan
					{
						switch(i)
						{
						case 1:// if this is LowHi AI1
							goodString = "lowhiai1" + goodString;
							break;
						case 2:
							goodString = "lowhiai2" + goodString;
							break;
						case 3:
							goodString = "zerospanai1" + goodString;
							break;
						case 4:
							goodString = "zerospanai2" + goodString;
							break;
							default:
							break;
						}
					}
					concatedList.add(goodString);
				}
			}
		}
		return concatedList;
	}
}
