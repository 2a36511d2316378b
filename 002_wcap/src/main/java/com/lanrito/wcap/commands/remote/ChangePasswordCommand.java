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

public class ChangePasswordCommand implements Command
{
    private SerialPort port;
    private JSONObject params;

    public ChangePasswordCommand(SerialPort port, JSONObject parameters)
    {
        this.port = port;
        params = parameters;
    }
    @Override
    public String execute() throws WCAPException
    {
        String password = params.getString("password");
        if(this.port == null)
        {
            throw new PortNotOpenException();
        }
        try
        {
            if(CommandHelpers.isLoggedIn(port))
            {
                if(password.matches("[\\w]{8,}"))//Regex for 8 alphanumeric or greater
                {
                    CommandHelpers.sendCommand(port, "passwd change\r", "New password", 100);
                    CommandHelpers.sendCommand(port, password+"\r", "Retype password", 100);
                    CommandHelpers.sendCommand(port, password+"\r", "WiYZ>", 100);
                }
                else throw new InvalidParamsException("Password must be at least 8 characters"); // regex failed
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
