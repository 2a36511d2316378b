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

/**
 * <p>
 * This Command changes the password on the remote. The password
 * is needed in order to login to the remote to perform certain actions.
 * </p>
 * 
 * <p>
 * All parameters are specified in the supplied JSON object.
 * </p>
 * 
 * @param password The new password
 */
public class ChangePasswordCommand implements Command {
  
  private SerialPort port;
  private JSONObject params;

  /**
   * <p>
   * Build the ChangePasswordCommand with the given port and parameters as JSON object.
   * </p>
   * 
   * @param port - a SerialPort object that the command will operate on.
   * @param parameters - a JSON object that the command will use to retrieve
   *        values.
   */
  public ChangePasswordCommand(SerialPort port, JSONObject parameters){
    this.port = port;
    params = parameters;
  }

  @Override
  public String execute() throws WCAPException {
    
    // The password is read before the port check but only validated after the login check, so a
    // logged-out session reports NotLoggedInException even for a short password.
    String password = params.getString("password");
    
    if(port == null){
      throw new PortNotOpenException();
    }
    
    try {
      if(!CommandHelpers.isLoggedIn(port)){
        throw new NotLoggedInException();
      }   
      
      // at least 8 word characters (letters, digits, underscore)
      if(!password.matches("[\\w]{8,}")){
        throw new InvalidParamsException("Password must be at least 8 characters");
      }
      // This is a three-step dialog. Each line waits for the device's next prompt, and the new
      // password answers both the first and the retype prompt.
      CommandHelpers.sendCommand(port,"passwd change\r", "New password", 100);
      CommandHelpers.sendCommand(port,password+"\r", "Retype password", 100);
      CommandHelpers.sendCommand(port,password+"\r", "WiYZ>", 100);
 
      
    } catch (IOException e) {
      // I/O and timeout failures both become UnknownErrorException; a timeout carries the message
      // "Timeout".
      throw new UnknownErrorException(e.getLocalizedMessage());
    } catch (TimeoutException e) {
      throw new UnknownErrorException("Timeout");
    }

    return "OK";
  }

}
