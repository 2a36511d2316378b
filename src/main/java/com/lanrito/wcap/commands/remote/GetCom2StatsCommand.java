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

/**
 * <p>
 * This Command gets com2 stats on the remote
 * </p>
 * 
 *-@param port A valid port object of SerialPort type that this command will operate on.
 *-@return Result ArrayList containing one JSON object per setting, built from the
 *		output of the "com2" and "com2 terminal" commands, e.g. {"baud":"19200"}.
 *
 *-Exceptions:
 *<li> NotLoggedInException - thrown if a subcommand was executed without being
 *       logged in.
 *<li> UnknownErrorException - thrown if an I/O error occurs, or if the device does
 *       not answer in time.
 *<li> PortNotOpenException - thrown if the port was not opened before executing
 *       this command.
 *
 */

public class GetCom2StatsCommand implements Command {

	private SerialPort port;
	/**
	 * These are the echoed command lines the device repeats back. formatResults drops entries
	 * equal to them.
	 */
	private static final ArrayList<String> COMMANDS = new ArrayList<String>(Arrays.asList(
			 	"com2",
			 	"com2 terminal"
	  ));

	 /**
	   * <p>
	   * Build the GetCom2StatsCommand with the given port.
	   * </p>
	   * 
	   * @param port - a SerialPort object that the command will operate on.
	   */
	  public GetCom2StatsCommand(SerialPort port) {
	    this.port = port;
	  }

	  @Override
	  public ArrayList<Object> execute() throws WCAPException {
	    if (port == null) {
	      throw new PortNotOpenException();
	    }

	    ArrayList<Object> stats = new ArrayList<Object>();
	    String[] com2results;
	    String[] com2TerminalService;
	    
	    

	    try {
	      if (!CommandHelpers.isLoggedIn(port)) {
	        throw new NotLoggedInException();
	      }

	      // Splitting on line breaks and '=' turns "baud=19200" into the entries "baud" and
	      // "19200". The echoed command and the prompt come out as entries of their own.
	      com2results = CommandHelpers.sendCommand(port, "com2\r", "WiYZ> ", 100).split("[\\n=\\r]");
	      com2TerminalService = CommandHelpers.sendCommand(port, "com2 terminal\r", "WiYZ> ", 100).split("[\\n\\r=]");
	      
	      
	    // Parse and return stats
	      
	      String[][] results = {com2results,com2TerminalService};
	      ArrayList<String> formatedresults = formatResults(results);
	      // Entries are taken as name/value pairs, and the extra ++i moves by two per pass. For
	      // example, ["baud","19200","format","N81"] gives {"baud":"19200"} and {"format":"N81"}.
	      for(int i=0; i<formatedresults.size(); i++){
				JSONObject temp = new JSONObject();
				temp.put(formatedresults.get(i), formatedresults.get(++i));
	    	  stats.add(temp);
	      }
	      
	      
	    } catch (IOException e) {
	      throw new UnknownErrorException(e.getLocalizedMessage());
	    } catch (TimeoutException e) {
	      throw new UnknownErrorException("Timeout");
	    }

	    return stats;
	  }
	
	/**
		 * <p>Take an array of results obtain from a command and prepare it to
		 * 		be interpreted.  This function will remove unwanted characters</p>
		 * 
		 * @param myresults - Raw data that needs to be processed
		 * @return  a reformatted list of data
		 */
		
		ArrayList<String> formatResults(String[][] myresults){
			
			ArrayList<String> concatedList = new ArrayList<String>();
			
			//this loop removes unwanted data and places the remaining entries
			//into a single list
			
			for(int i=0 ; i<myresults.length ; i++){
				for(int j=0 ; j<myresults[i].length ; j++){
					// Empty pieces come from adjacent "\r\n". Echoed commands are matched exactly,
					// before trimming, and the prompt after trimming. Kept entries are trimmed.
					if(!myresults[i][j].isEmpty() 
							&& !COMMANDS.contains(myresults[i][j])
							&& !myresults[i][j].trim().matches("WiYZ>")  ){
						System.out.println(myresults[i][j].trim());
						concatedList.add(myresults[i][j].trim());
					}
				}
			}
			
			return concatedList;
			
			
		}
}
