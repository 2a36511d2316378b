package com.lanrito.wcap.commands.remote;

import com.lanrito.wcap.commands.common.Command;
import com.lanrito.wcap.commands.common.CommandHelpers;
import com.lanrito.wcap.exceptions.NotLoggedInException;
import com.lanrito.wcap.exceptions.PortNotOpenException;
import com.lanrito.wcap.exceptions.UnknownErrorException;
import com.lanrito.wcap.exceptions.WCAPException;

import gnu.io.SerialPort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeoutException;

import net.sf.json.JSONObject;

public class GetRadioStatsCommand implements Command
{
    private SerialPort port;
    private static final ArrayList<String> COMMANDS = new ArrayList<String>(Arrays.asList("radio","radio sernum","radio type","radio rssi","radio stackrev","radio version"));

    public GetRadioStatsCommand(SerialPort port)
    {
        this.port = port;
    }

    @Override
    public ArrayList<Object> execute() throws WCAPException
    {
        if(port == null) throw new PortNotOpenException();
        try
        {
            if (!CommandHelpers.isLoggedIn(port))
            {
                throw new NotLoggedInException();
            }
        }
        catch (IOException e)
        {
            throw new UnknownErrorException(e.getLocalizedMessage());
        }

        ArrayList<Object> stats = new ArrayList<Object>();

        try
        {
            String[] radioBasicresults = CommandHelpers.sendCommand(port,"radio\r","WiYZ> ",100).split("[\\n\\r=]");
            String[] radioSernumresults = CommandHelpers.sendCommand(port,"radio sernum\r","WiYZ> ",100).split("[\\n\\r=]");
            String[] radioTyperesults = CommandHelpers.sendCommand(port,"radio type\r","WiYZ> ",100).split("[\\n\\r=]");
            String[] radioVersionresults = CommandHelpers.sendCommand(port,"radio version\r","WiYZ> ",300).split("[\\n\\r\\t:]| {3,}+");
            String[] radioRSSIresults = CommandHelpers.sendCommand(port,"radio rssi\r","WiYZ> ",100).split("[\\n\\r=]");
            String[] radioStackrev = CommandHelpers.sendCommand(port,"radio stackrev\r","WiYZ> ",100).split("[\\n\\r]");

            String[][] mylists = {radioBasicresults,radioSernumresults,radioTyperesults,radioRSSIresults,radioStackrev};

            ArrayList<String> formatedresults = formatResults(mylists);

            String[][] rarray = {radioVersionresults};
            ArrayList<String> radioversion = formatResults(rarray);

            String activeImage = "None";
            //fix image formatting
            for (int i=0;i<radioversion.size()-1;i++)
            {
                if (radioversion.get(i).contains("Image 1"))
                {
                    if (radioversion.get(i).contains("active")) activeImage = "Image 1";
                    i+=2;
                    while(!radioversion.get(i).contains("Image 2"))
                    {
                        JSONObject temp = new JSONObject();
                        temp.put("Image 1-"+radioversion.get(i), radioversion.get(++i));
                        stats.add(temp);
                        i++;
                    }
                    i--;
                }
                else if (radioversion.get(i).contains("Image 2"))
                {
                    if (radioversion.get(i).contains("active")) activeImage = "Image 2";
                    i+=2;
                    while(i<radioversion.size())
                    {
                        JSONObject temp = new JSONObject();
                        temp.put("Image 2-"+radioversion.get(i), radioversion.get(++i));
                        stats.add(temp);
                        i++;
                    }
                }
                else
                {
                    JSONObject temp = new JSONObject();
                    temp.put(radioversion.get(i), radioversion.get(++i));
                    stats.add(temp);
                }
            }
            JSONObject myActiveImage = new JSONObject();
            myActiveImage.put("active Image", activeImage);
            stats.add(myActiveImage);

            for (int i=0;i<formatedresults.size();i++)
            {
                JSONObject temp = new JSONObject();
                temp.put(formatedresults.get(i), formatedresults.get(++i));
                stats.add(temp);
            }
            return stats;
        }
        catch (TimeoutException e)
        {
            throw new UnknownErrorException("Timeout");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }
    ArrayList<String> formatResults(String[][] myresults)
    {
        ArrayList<String> concatedList = new ArrayList<String>();
        for(int i=0;i<myresults.length;i++)
        {
            for (int j=0; j<myresults[i].length;j++)
            {
                if(!(myresults[i][j].isEmpty()) && !COMMANDS.contains(myresults[i][j]) && !(myresults[i][j].trim().matches("WiYZ>")) )
                {
                    concatedList.add(myresults[i][j].trim());
                }
                else if (myresults[i][j].equalsIgnoreCase("radio stackrev"))
                {
                    concatedList.add("NIVIS Remote Stack Version");
                    concatedList.add(myresults[i][j+2]);
                    j+=2;
                }
            }
        }
        return concatedList;
    }


}
