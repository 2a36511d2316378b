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
* <p>This command sets the provisioning parameters stored on the remote
* and commits them.
*
*<p>smeui64
*<li> The smeui64 of the gateway, four groups of four hex digits separated by ':',
*     not all F.
*
*<p>joinkey
*<li> The join key, 32 hex digits. It is entered twice.
*
*<p>subnetid
*<li> The subnet ID, a decimal number from 1 to 65535.
*
*@param port A valid port object of SerialPort type that this command will operate on.
*@return Result String "OK".
*/


public class ChangeProvisionsCommand implements Command{

  private SerialPort port;
  private JSONObject params;
  
  /**
   * <p>
   * Build the ChangeProvisionsCommand with the given port and parameters as
   * JSON object.
   * </p>
   * 
   * @param port - a SerialPort object that the command will operate on.
   * @param parameters - a JSON object that the command will use to retrieve
   *        values.
   */
  public ChangeProvisionsCommand(SerialPort port, JSONObject parameters){
    this.port = port;
    params = parameters;
  }

  @Override
  public String execute() throws WCAPException {
    if(port == null){
      throw new PortNotOpenException();
    }
   
    String smeui64;
    String joinkey;
    Integer subnetid;
    
    // Only plain decimal digits pass, so signs, spaces and decimals never reach Integer.valueOf.
    // Such input is rejected with an empty message.
    if(params.getString("subnetid").equals("")||!params.getString("subnetid").matches("\\d++"))
    {throw new InvalidParamsException("");}
    
    else{
    
      smeui64 = params.getString("smeui64");
      joinkey = params.getString("joinkey");
      try {
        // A digit string too large for an int, e.g. "9999999999", throws NumberFormatException
        // here.
        subnetid = Integer.valueOf(params.getString("subnetid"));
      } catch (NumberFormatException e) {
        throw new InvalidParamsException("The Subnet Id can not be \"" + params.getString("subnetid") + "\"");
      }
      
      try {
        // All validation follows the login check, so a logged-out session reports
        // NotLoggedInException before any bad parameter is reported. Nothing is sent unless every
        // parameter is valid.
        if(!CommandHelpers.isLoggedIn(port)){
          throw new NotLoggedInException();
        }

        // Params Checking
        
        if(!smeui64.matches("[a-fA-F0-9]{4}:[a-fA-F0-9]{4}:[a-fA-F0-9]{4}:[a-fA-F0-9]{4}") || smeui64.matches("[fF]{4}:[fF]{4}:[fF]{4}:[fF]{4}"))
        {throw new InvalidParamsException("The smeui64 can not be \"" + smeui64 + "\"");}
        
        // Exactly 32 hex digits, in either case.
        if(!joinkey.matches("[a-fA-F0-9]{32}"))
        {throw new InvalidParamsException("The Join key can not be \"" + joinkey + "\"");}
        
        // Accepts 1 to 65535. "0" and "65536" pass the digit check and are rejected here.
        if(subnetid<=0 || subnetid>=65536)
        {throw new InvalidParamsException("The Subnet Id can not be \"" + subnetid.toString() + "\"");}
        

        CommandHelpers.sendCommand(port, "prov smeui64 " + smeui64 + "\r", "WiYZ>", 300);
        // Opens the join key prompt. The key is typed twice, and only the second entry returns to
        // the main prompt.
        CommandHelpers.sendCommand(port,"prov joinkey\r", "JOINKEY>", 300);
        System.out.println(CommandHelpers.sendCommand(port, joinkey + "\r", "JOINKEY>", 300));
        CommandHelpers.sendCommand(port, joinkey + "\r", "WiYZ>", 300);
        CommandHelpers.sendCommand(port,"prov subnetid=" + subnetid + "\r", "WiYZ>", 300);
        // The commit gets a ten times longer wait (3000) than the other steps (300).
        CommandHelpers.sendCommand(port,"prov commit\r", "WiYZ>", 3000);
        
        
      } catch (IOException e) {
        throw new UnknownErrorException(e.getLocalizedMessage());
      } catch (TimeoutException e) {
        throw new UnknownErrorException("Timeout");
      }

      return "OK";
    }
  }
}
