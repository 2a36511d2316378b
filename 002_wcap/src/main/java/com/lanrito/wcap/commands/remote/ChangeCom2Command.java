package com.lanrito.wcap.commands.remote;

import com.lanrito.wcap.commands.common.Command;
import com.lanrito.wcap.commands.common.CommandHelpers;
import com.lanrito.wcap.exceptions.NotLoggedInException;
import com.lanrito.wcap.exceptions.PortNotOpenException;
import com.lanrito.wcap.exceptions.UnknownErrorException;
import com.lanrito.wcap.exceptions.WCAPException;

import gnu.io.SerialPort;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import net.sf.json.JSONObject;

public class ChangeCom2Command implements Command
{
    private SerialPort port;
    private JSONObject params;

    public ChangeCom2Command(SerialPort port, JSONObject parameters)
    {
        this.port = port;
        params = parameters;
    }
    @Override
    public String execute() throws WCAPException
    {
        if(this.port == null)
        {
            throw new PortNotOpenException();
        }
        String baud = params.getString("baud");
        String format = params.getString("format");
        String mode = params.getString("mode");
        String duplex = params.getString("duplex");
        try
        {
            if(CommandHelpers.isLoggedIn(port))
            {
                CommandHelpers.sendCommand(port, "com2 baud="+baud+"\r", "WiYZ> ", 100);
                CommandHelpers.sendCommand(port, "com2 format="+format+"\r", "WiYZ> ", 100);
                CommandHelpers.sendCommand(port, "com2 mode="+mode+"\r", "WiYZ> ", 100);
                CommandHelpers.sendCommand(port, "com2 duplex="+duplex+"\r", "WiYZ> ", 100);
                CommandHelpers.sendCommand(port, "com2 commit\r", "WiYZ> ", 100);
            }
            else throw new NotLoggedInException();
        }
        catch (IOException e)
        {
            throw new UnknownErrorException(e.getLocalizedMessage());
        }
        catch(TimeoutException e2)
        {
            e2.printStackTrace();
        }

        return "OK";
    }
}
