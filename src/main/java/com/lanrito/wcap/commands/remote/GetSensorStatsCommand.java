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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeoutException;

import net.sf.json.JSONObject;

/**
 * <p>
 * This Command gets sensor stats on the remote
 * 
 * If the radio type of the remote contains "CO", an InvalidParamsException is thrown.
 * </p>
 *
 *-@param port A valid port object of SerialPort type that this command will operate on.
 *-@return Result ArrayList containing one JSON object per name/value pair read from the
 *		"sensor", "sensor lowhi" and "sensor zerospan" commands. Names from the lowhi and
 *		zerospan commands are prefixed with "lowhiai1", "lowhiai2", "zerospanai1" or
 *		"zerospanai2".
 * 
 *
 *-Exceptions:
 *<li> InvalidParamsException - thrown if the remote is of type CO.
 *<li> NotLoggedInException - thrown if a subcommand was executed without being
 *       logged in.
 *<li> UnknownErrorException - thrown if an I/O error occurs, or if the device does
 *       not answer in time.
 *<li> PortNotOpenException - thrown if the port was not opened before executing
 *       this command.
 *
 */


public class GetSensorStatsCommand implements Command {

	  
	  /**
	   * Set once in the constructor; execute() rejects a null port before anything is sent.
	   */
	  private SerialPort port;
	  // stuff to remove from the results
	  private final ArrayList<String> GARBAGEDATA = new ArrayList <String>(Arrays.asList(
	      "sensor",
	      "lowhi",
	      "zerospan",
	      "ai1",
		  "ai2"
	    ));
	  /**
	   * <p>
	   * Build the GetSensorStatsCommand with the given port.
	   * </p>
	   * 
	   * @param port - a SerialPort object that the command will operate on.
	   */
	  public GetSensorStatsCommand(SerialPort port) {
	    this.port = port;
	  }

	  @Override
	    public ArrayList<Object> execute() throws WCAPException {
		    if (port == null) {
		      throw new PortNotOpenException();
		    }

	    ArrayList<Object> stats = new ArrayList<Object>();
	    String[] sensorSettle;
	    String[] lowhiAI1;
	    String[] lowhiAI2;
	    String[] zerospanAI1;
	    String[] zerospanAI2; 
	    String[][] results;
	    

	    try {
	      if (!CommandHelpers.isLoggedIn(port)) {
	        throw new NotLoggedInException();
	      }
	      
	      // The remote's type is checked before any sensor command is sent. Any reply containing
	      // "CO" is rejected with an empty message.
	      if(CommandHelpers.sendCommand(port, "radio type\r", "WiYZ>", 200).contains("CO")){
	    	  throw new InvalidParamsException("");
	      }


	    	  // Splitting on spaces as well as '=' and line breaks means every word becomes its
	    	  // own entry, so a name or value with a space would split the pairing.
	    	  sensorSettle = CommandHelpers.sendCommand(port, "sensor\r", "WiYZ> ", 300).split("[= \r\n]");
	    	  lowhiAI1 = CommandHelpers.sendCommand(port, "sensor lowhi ai1\r", "WiYZ> ", 300).split("[= \r\n]");
	    	  lowhiAI2 = CommandHelpers.sendCommand(port, "sensor lowhi ai2\r", "WiYZ> ", 300).split("[= \r\n]");
	    	  zerospanAI1 = CommandHelpers.sendCommand(port, "sensor zerospan ai1\r", "WiYZ> ", 300).split("[= \r\n]");
	    	  zerospanAI2 = CommandHelpers.sendCommand(port, "sensor zerospan ai2\r", "WiYZ> ", 300).split("[= \r\n]");
	    
	
	    	  results = new String[][] {sensorSettle,lowhiAI1, lowhiAI2, zerospanAI1, zerospanAI2};
		      ArrayList<String> formatedresults = formatResults(results);
		      // Entries are read as name/value pairs, two per pass.
		      for(int i=0; i<formatedresults.size();i++) {
		    	  System.out.println(formatedresults.get(i));
		    	  JSONObject temp = new JSONObject();
				  temp.put(formatedresults.get(i),  formatedresults.get(++i));
		    	  stats.add(temp);
	      }
	      
	      
	    } catch (IOException e) {
	      throw new UnknownErrorException(e.getLocalizedMessage());
	    } catch (TimeoutException e) {
	      throw new UnknownErrorException("Timeout");
	    }

	    return stats;
	  }
	  
	  
	  
	  /*
	   * function that takes the raw command results and returns a list of good data stripped of the trash data
	   * with the matching values
	   * the index of i = 0 is the sensor settings, i = 1 is LowHi AI1, i = 2 is LowHi AI2, i = 3 is ZeroSpan AI1, i = 4 is ZeroSpan AI2
	   */
	  ArrayList<String> formatResults(String[][] myresults){
			
			ArrayList<String> concatedList = new ArrayList<String>();
			String goodString;
			//this loop removes unwanted data and places the remaining entries
			//into a single list
				for(int i = 0; i<myresults.length; i++){
					for(int j=0; j<myresults[i].length; j++){
						// Empty pieces, echoed words and the prompt are dropped. Kept entries are
						// trimmed.
						if(!myresults[i][j].isEmpty() 
						&& !GARBAGEDATA.contains(myresults[i][j])
						&& !myresults[i][j].trim().matches("WiYZ>") ){
							System.out.println(myresults[i][j].trim());
							goodString = myresults[i][j].trim();
							// prefix names (not numbers) with the command they came from
							if(!goodString.matches("[0-9\\.-]+")){
							switch(i){
								case 1: goodString = "lowhi"+"ai1"+goodString;
									break;
								case 2: goodString = "lowhi"+"ai2"+goodString;
								break;
								case 3: goodString = "zerospan"+"ai1"+goodString;
								break;
								case 4: goodString = "zerospan"+"ai2"+goodString;
								break;
							}
							}//end if
							concatedList.add(goodString);
						}//end if
					}//end for
				}//end for
			
			return concatedList;
		
			
		}

}
