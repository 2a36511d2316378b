package com.lanrito.wcap.commands.remote;

import com.lanrito.wcap.commands.common.Command;
import com.lanrito.wcap.commands.common.CommandHelpers;
import com.lanrito.wcap.exceptions.NotLoggedInException;
import com.lanrito.wcap.exceptions.PortNotOpenException;
import com.lanrito.wcap.exceptions.WCAPException;

import gnu.io.SerialPort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeoutException;

import net.sf.json.JSONObject;

public class GetCom2StatsCommand implements Command
{
    private SerialPort port;
    private static final ArrayList<String> COMMANDS = new ArrayList<String>(Arrays.asList("com2","com2 terminal"));

    public GetCom2StatsCommand(SerialPort port)
    {
        this.port = port;
    }

    @Override
    public ArrayList<Object> execute() throws WCAPException
    {
        if(port == null) throw new PortNotOpenException();

        ArrayList<Object> stats = new ArrayList<Object>();

        try
        {
            if(CommandHelpers.isLoggedIn(port))
            {
                String[] com2results = CommandHelpers.sendCommand(port,"com2\r","WiYZ> ",100).split("[\\n=\\r]");
                String[] com2TerminalService = CommandHelpers.sendCommand(port,"com2 terminal\r","WiYZ> ",100).split("[\\n\\r=]");

                String[][] results = {com2results,com2TerminalService};

                ArrayList<String> formatedresults = formatResults(results);
                for(int i=0;i<com2TerminalService.length;i++)
                {
                    JSONObject temp = new JSONObject();
                    temp.put(formatedresults.get(i), formatedresults.get(++i));
                    stats.add(temp);
                }
            }
            else throw new NotLoggedInException();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (TimeoutException e)
        {
            e.printStackTrace();
        }
        return stats;
    }
    ArrayList<String> formatResults(String[][] myresults)
    {
        ArrayList<String> concatedList = new ArrayList<String>();
        for(int i=0;i<myresults.length;i++)
        {
            for (int j=0; j<myresults[i].length;j++)
            {
                if(!(myresults[i][j].isEmpty()) && !COMMANDS.contains(myresults[i][j])
                        && !(myresults[i][j].trim().matches("WiYZ>")) )
                {
                    System.out.println(myresults[i][j].trim());
                    concatedList.add(myresults[i][j].trim());
                }
            }
        }
        return concatedList;
    }
}
