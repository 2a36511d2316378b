package com.lanrito.wcap.commands.remote;

import com.lanrito.wcap.commands.common.Command;
import com.lanrito.wcap.commands.common.HttpRequestCommand;
import com.lanrito.wcap.exceptions.InvalidParamsException;
import com.lanrito.wcap.exceptions.WCAPException;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONObject;

public class AddRemoteToGatewayCommand implements Command
{
	private JSONObject parameters;

	public AddRemoteToGatewayCommand(JSONObject parameters)
	{
		this.parameters = parameters;
	}

	@Override
	public ArrayList<Object> execute() throws WCAPException
    {
		String eui = parameters.getString("eui64");
		String pass = parameters.getString("passkey");
		String name = parameters.getString("name");
		String loc = parameters.getString("location");
		String desc = parameters.getString("description");
		String deviceType = parameters.getString("deviceType");
		String deviceNum = "";

		//set the devicetype string to the number needed to json command
		if (deviceType.equalsIgnoreCase("LV"))
		{
			deviceNum = "0";
		}
		else if (deviceType.equalsIgnoreCase("HV"))
		{
			deviceNum = "1";
		}
		else if (deviceType.equalsIgnoreCase("CI"))
		{
			deviceNum = "2";
		}
		else if (deviceType.equalsIgnoreCase("CO"))
		{
			deviceNum = "3";
		}
		else if (deviceType.equalsIgnoreCase("WCI"))
		{
			deviceNum = "4";
		}

		parameters.put("type", "x-www-form-urlencoded");
		parameters.put("method", "post");
		ArrayList<Object> loginRequest = (ArrayList<Object>) new HttpRequestCommand(parameters, null).execute().get("Cookie");

		//set the URL up to route the requests as needed
		String url = parameters.getString("url");
		String getTableRequest = "";
		String getSmeuiTable = "";
		String oldDevices = "";
		parameters.put("url", url + "/testcgi/jsonDispatch");
		parameters.put("type", "json");
		parameters.put("params", "{\"jsonrpc\":\"2.0\",\"method\":\"getMeshStatus\",\"params\":[],\"id\":\"ms\"}");
		getSmeuiTable = (String) new HttpRequestCommand(parameters, loginRequest).execute().get("Content");
		parameters.put("params", "{\"jsonrpc\":\"2.0\",\"method\":\"getDeviceAcl\",\"params\":[],\"id\":\"ACL\"}");
		ArrayList<Object> result = new ArrayList<Object>();
		getTableRequest = (String) new HttpRequestCommand(parameters, loginRequest).execute().get("Content");

		//sort through string and only grab the smeui64 number
		String smeui64 = parseSmeui(getSmeuiTable);
		result.add(smeui64);

		if (smeui64 != "" && smeui64.matches("....:....:....:...."))
		{
			oldDevices = parseDevices(getTableRequest);
			String subnetid = parseSubnet(getTableRequest);
			result.add(subnetid);

			//check to see if device is already known by gateway
			if (oldDevices.contains(eui))
			{
				String myoldDevice = oldDevices.substring(oldDevices.indexOf(eui) - 1, oldDevices.indexOf("]", oldDevices.indexOf(eui) - 1));//set old device data to myoldDevice
				String mynewDevice = "\"" + eui + "\",\"" + subnetid + "\",\"" + pass + "\",\"" + deviceNum + "\",\"" + name + "\",\"" + loc + "\",\"" + desc + "\""; //create new deviceData string
				oldDevices = oldDevices.replaceFirst(Pattern.quote(myoldDevice), Matcher.quoteReplacement(mynewDevice)); //replace old data with new data
				//create post request
				parameters.put("params", "{\"jsonrpc\":\"2.0\",\"method\":\"setDeviceAcl\",\"params\":[" + oldDevices + "],\"id\":\"idSetDeviceAcl\"}");
			}
			else
			{
				String newDevice = "[\"" + eui + "\",\"" + subnetid + "\",\"" + pass + "\"," + deviceNum + ",\"" + name + "\",\"" + loc + "\",\"" + desc + "\"]";

				if (oldDevices.matches(""))
				{
					//create post request
					parameters.put("params", "{\"jsonrpc\":\"2.0\",\"method\":\"setDeviceAcl\",\"params\":[" + newDevice + "],\"id\":\"idSetDeviceAcl\"}");
				}
				else
				{
					//create post request
					parameters.put("params", "{\"jsonrpc\":\"2.0\",\"method\":\"setDeviceAcl\",\"params\":[" + oldDevices + "," + newDevice + "],\"id\":\"idSetDeviceAcl\"}");
				}
			}

			String failCheck = (String) new HttpRequestCommand(parameters, loginRequest).execute().get("Content");// send updated device list to wiview

			if (failCheck.contains("[ 1 ]")) 
			{
				throw new InvalidParamsException("Your version of firmware on your Gateway does not support this type of device. Please reprogram your Gateway or provision this device to another Gateway..");
			}
		}
		else
		{
			throw new InvalidParamsException("Your mesh network is disabled on your gateway. Please enable your mesh before trying to provision this device.");
		}

		return result;
	}



	private String parseSmeui(String parseThis)
	{
		String[] tmp = parseThis.split("},");
		System.out.println("Starting to parse smeui 2");
		String smeui = "";

		for (int i = 0; i < tmp.length && smeui == ""; i++)
		{
			if (tmp[i].contains("System Manager"))
			{
				smeui = tmp[i].substring(tmp[i].indexOf("\"e\"") + 5, tmp[i].indexOf("\"e\"") + 24);
			}

			System.out.println(i + " " + tmp[i]);
		}

		System.out.println("Done parsing smeui" + smeui);
		return smeui;
	}

	private String parseSubnet(String parseThis)
	{
		parseThis = parseThis.substring(parseThis.indexOf("SubnetId\":") + 10, parseThis.indexOf(",\"Reserved\""));
		return parseThis.trim();
	}

	private String parseDevices(String parseThis)
	{
		parseThis = parseThis.substring(parseThis.indexOf("\"Devices\":[") + 11, parseThis.indexOf("]}, \"id\""));

		//change symbols to basic format for easy indexOf searches
		parseThis = parseThis.replaceAll("\\{", "[");
		parseThis = parseThis.replaceAll("\\}", "]");
		parseThis = parseThis.replaceAll("\"[a-z]{1,2}\":", "");
		parseThis = parseThis.replaceAll("Low-Voltage", "0");
		parseThis = parseThis.replaceAll("High-Voltage", "1");
		parseThis = parseThis.replaceAll("Current-In", "2");
		parseThis = parseThis.replaceAll("Current-Out", "3");

		return parseThis.trim();
	}
}
