/*
 * Dispatches remote-unit commands by name. Each known name builds a command on this dispatcher's
 * port, mostly with the request parameters, and stores the output in result, or in resultArray for
 * the stats commands and addRemoteToGateway. Unknown names go to DispatcherWithPassthru.
 * ORWRemoteDispatcher extends this class by checking its own names first.
 */
package com.lanrito.wcap.dispatchers;

import com.lanrito.wcap.JsonRpcRequest;
import com.lanrito.wcap.commands.common.LoginCommand;
import com.lanrito.wcap.commands.common.LogoutCommand;
import com.lanrito.wcap.commands.remote.AddRemoteToGatewayCommand;
import com.lanrito.wcap.commands.remote.ChangeCom2Command;
import com.lanrito.wcap.commands.remote.ChangePasswordCommand;
import com.lanrito.wcap.commands.remote.ChangeProvisionsCommand;
import com.lanrito.wcap.commands.remote.GetCom2StatsCommand;
import com.lanrito.wcap.commands.remote.GetRadioStatsCommand;
import com.lanrito.wcap.commands.remote.GetSensorStatsCommand;
import com.lanrito.wcap.commands.remote.GetStatsCommand;
import com.lanrito.wcap.commands.remote.RebootCommand;
import com.lanrito.wcap.commands.remote.RebootFromReprogCommand;
import com.lanrito.wcap.commands.remote.ReprogramCommand;
import com.lanrito.wcap.commands.remote.ResetCommand;
import com.lanrito.wcap.commands.remote.ResetGetSerialCommand;
import com.lanrito.wcap.commands.remote.SensorNormalizationCommand;
import com.lanrito.wcap.exceptions.WCAPException;

/**
 * 
 * Dispatcher class for remote-specific commands
 *
 */
public class RemoteDispatcher
extends DispatcherWithPassthru 
{
  public RemoteDispatcher(int port) {
	  super(port);
  }
  
  /**
   * Returns true once a branch has filled its result. A name matched here never reaches the
   * superclass, so a subclass that overrides a name must check it before calling this method.
   */
  @Override
	boolean checkSpecificCommands(String commandName, JsonRpcRequest request)
		throws WCAPException 
	{
	  // The string arguments to login, logout and resetGetSerial are passed as they stand;
	  // GatewayDispatcher passes different ones for the same names.
	  if(commandName.equals("login")){
	    result = new LoginCommand(port, request.getParams(),"logout").execute();
	  }
	  else if(commandName.equals("logout")){
	    result = new LogoutCommand(port,"logout").execute();
	  }
	  else if(commandName.equals("reprogram")){
	    // reprogram is the only command here that is also given the dispatcher's writer.
	    result = new ReprogramCommand(port, request.getParams(), writer).execute();
	  }
	  else if(commandName.equals("reset")){
	    result = new ResetCommand(port, request.getParams()).execute();
	  }
	  else if(commandName.equals("resetGetSerial")){
	    result = new ResetGetSerialCommand(port,"auth").execute();
	  }
	  else if(commandName.equals("getStats")){
	    resultArray = new GetStatsCommand(port).execute();
	  }
	  else if(commandName.equals("reboot")){
	    result = new RebootCommand(port, request.getParams()).execute();
	  }
	  else if(commandName.equals("rebootReprog")){
		  result = new RebootFromReprogCommand(port, request.getParams()).execute();
	  }
	  else if(commandName.equals("getRadioStats")){
	    resultArray = new GetRadioStatsCommand(port).execute();
	  }
	  else if(commandName.equals("getCom2Stats")){
	    resultArray = new GetCom2StatsCommand(port).execute();
	  }
	  else if(commandName.equals("getSensorStats")){
	    resultArray = new GetSensorStatsCommand(port).execute();
	  }
	  else if(commandName.equals("changeProvisions")){
	    result = new ChangeProvisionsCommand(port, request.getParams()).execute();
	  }
	  else if(commandName.equals("changeCom2")){
	    result = new ChangeCom2Command(port, request.getParams()).execute();
	  }
	  else if(commandName.equals("sensorNormalization")){
	    result = new SensorNormalizationCommand(port, request.getParams()).execute();
	  }
	  else if(commandName.equals("changePassword")){
	    result = new ChangePasswordCommand(port, request.getParams()).execute();
	  }
	  else if(commandName.equals("addRemoteToGateway"))
	    resultArray = new AddRemoteToGatewayCommand(request.getParams()).execute();
	  else
	  	return super.checkSpecificCommands(commandName, request);
	  // addRemoteToGateway is the only branch not given the port, and like the stats commands it
	  // fills resultArray.
	  return true;
  }
}
