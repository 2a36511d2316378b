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

/**
* <p>This command sets the parameters of the com2 serial port on the remote device
* and commits them.
*
*-Parameters:
*		- baud: The baud rate of the serial port.
*       - format: Number of data bits and parity, e.g. N81.
*		- mode: Physical mode of the serial port.
*		- duplex: Duplex mode of the serial port.
*
*
*-@param port A valid port object of SerialPort type that this command will operate on.
*-@return Result String "OK".
*
*-Exceptions:
*<li> NotLoggedInException - thrown if a subcommand was executed without being
*       logged in.
*<li> UnknownErrorException - thrown if an I/O error occurs while
*       communicating with the device, or if the device does not answer in time.
*<li> PortNotOpenException - thrown if the port was not opened before executing
*       this command.
*
*-Remarks:
*<li> You must be logged in to use this command.
*
*/


public class ChangeCom2Command implements Command{

  /**
   * Set once in the constructor; execute() rejects a null port before anything is sent.
   */
  private SerialPort port;
  private JSONObject params;

  
  
  
  public ChangeCom2Command(SerialPort port, JSONObject parameters){
    this.port = port;
    params = parameters;
  }

  @Override
  public String execute() throws WCAPException {
    if(port == null){
      throw new PortNotOpenException();
    }
    
    String baud = params.getString("baud");
    String format = params.getString("format");
    String mode = params.getString("mode");
    String duplex = params.getString("duplex");
    
    
    try {
      // The login check is inside the try because it can fail with IOException, which is reported
      // as UnknownErrorException.
      if(!CommandHelpers.isLoggedIn(port)){
        throw new NotLoggedInException();
      }   
      
      // Each setting is sent alone and waits for the prompt before the next one. The values go out
      // exactly as given in the JSON.
      CommandHelpers.sendCommand(port,"com2 baud="+baud+"\r", "WiYZ> ", 100);
      CommandHelpers.sendCommand(port,"com2 format="+format+"\r", "WiYZ> ", 100);
      CommandHelpers.sendCommand(port,"com2 mode="+mode+"\r", "WiYZ> ", 100);
      CommandHelpers.sendCommand(port,"com2 duplex="+duplex+"\r", "WiYZ> ", 100);
      // Commit comes last so that it applies the four settings sent before it.
      CommandHelpers.sendCommand(port,"com2 commit\r", "WiYZ> ", 100);
      
    } catch (IOException e) {
      throw new UnknownErrorException(e.getLocalizedMessage());
    } catch (TimeoutException e) {
      throw new UnknownErrorException("Timeout");
    }
    
    
    return "OK";
  }

}
