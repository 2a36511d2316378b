package com.lanrito.wcap.commands.remote;

import com.lanrito.wcap.commands.common.Command;
import com.lanrito.wcap.commands.common.CommandHelpers;
import com.lanrito.wcap.exceptions.InvalidParamsException;
import com.lanrito.wcap.exceptions.NotLoggedInException;
import com.lanrito.wcap.exceptions.PortNotOpenException;
import com.lanrito.wcap.exceptions.UnknownErrorException;
import com.lanrito.wcap.exceptions.WCAPException;

import gnu.io.SerialPort;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import net.sf.json.JSONObject;

public class ChangeProvisionsCommand implements Command
{
    private SerialPort port;
    private JSONObject params;

    public ChangeProvisionsCommand(SerialPort port, JSONObject parameters)
    {
        this.port = port;
        params = parameters;
    }

    @Override
    public String execute() throws WCAPException
    {
        if(port == null) throw new PortNotOpenException();
        if(!params.getString("subnetid").equals("") && params.getString("subnetid").matches("\\d++"))
        {

            String smeui64 = params.getString("smeui64");
            String joinkey = params.getString("joinkey");
            Integer subnetid = Integer.valueOf(params.getString("subnetid"));

            try
            {
                if(CommandHelpers.isLoggedIn(port))
                {
                    if(smeui64.matches("[a-fA-F0-9]{4}:[a-fA-F0-9]{4}:[a-fA-F0-9]{4}:[a-fA-F0-9]{4}") && !smeui64.matches("[fF]{4}:[fF]{4}:[fF]{4}:[fF]{4}"))
                    {
                        if(joinkey.matches("[a-fA-F0-9]{32}"))
                        {
                            if(subnetid > (0) && subnetid < (65536))
                            {
                                CommandHelpers.sendCommand(port,"prov smeui64 "+smeui64+"\r","WiYZ>", 300);
                                CommandHelpers.sendCommand(port,"prov joinkey\r","JOINKEY>", 300);
                                CommandHelpers.sendCommand(port,joinkey+"\r","JOINKEY>", 300);
                                CommandHelpers.sendCommand(port,joinkey+"\r","WiYZ>", 300);
                                CommandHelpers.sendCommand(port,"prov subnetid="+subnetid+"\r","WiYZ>",300);
                                CommandHelpers.sendCommand(port,"prov commit\r","WiYZ>",3000);
                            }
                            else throw new InvalidParamsException("The Subnet Id can not be \""+subnetid.toString()+"\"");
                        }
                        else throw new InvalidParamsException("The Join key can not be \""+joinkey+"\"");
                    }
                    else throw new InvalidParamsException("The smeui64 can not be \""+smeui64+"\"");
                }
                else throw new NotLoggedInException();
            }
            catch (IOException e)
            {
                throw new UnknownErrorException(e.getLocalizedMessage());
            }
            catch (TimeoutException e2)
            {
                e2.printStackTrace();
            }

        }
        else throw new InvalidParamsException("");
        return "OK";
    }
}
