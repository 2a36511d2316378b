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
 * This Command gets radio stats on the remote, built from the output of the
 * "radio", "radio sernum", "radio type", "radio version", "radio rssi" and
 * "radio stackrev" commands.
 * </p>
 * 
 *-@param port A valid port object of SerialPort type that this command will operate on.
 *@return Result ArrayList containing one JSON object per value:
  * <ul>
  * <li>the values of "radio version"; those of the two images are prefixed with
  *     "Image 1-" or "Image 2-"</li>
  * <li>"active Image": "Image 1", "Image 2" or "None"</li>
  * <li>the values of the other radio commands</li>
  * </ul>
 * 
 *
 *-Exceptions:
 *<li> NotLoggedInException - thrown if a subcommand was executed without being
 *       logged in.
 *<li> UnknownErrorException - thrown if an I/O error occurs, or if the device
 *       does not answer in time.
 *<li> PortNotOpenException - thrown if the port was not opened before executing
 *       this command.
 *
 */

public class GetRadioStatsCommand implements Command {

	private SerialPort port;
	
	
	/**
	 * These are the echoed command lines. formatResults drops them, except "radio stackrev", which
	 * it replaces with a label.
	 */
	private static final ArrayList<String> COMMANDS = new ArrayList<String>(Arrays.asList(
	  	"radio",
	  	"radio sernum",
	  	"radio type",
	  	"radio rssi",
	  	"radio stackrev",
	  	"radio version"
	  ));

	 /**
	   * <p>
	   * Build the GetRadioStatsCommand with the given port.
	   * </p>
	   * 
	   * @param port - a SerialPort object that the command will operate on.
	   */
	  public GetRadioStatsCommand(SerialPort port) {
	    this.port = port;
	  }

	  @Override
	  public ArrayList<Object> execute() throws WCAPException {
	    if (port == null) {
	      throw new PortNotOpenException();
	    }
	    
	    // The login check has its own try because only IOException can come from it.
	    try {
	        if (!CommandHelpers.isLoggedIn(port)) {
	          throw new NotLoggedInException();
	        }
	    } catch (IOException e) {
	        throw new UnknownErrorException(e.getLocalizedMessage());
	    }

	    ArrayList<Object> stats = new ArrayList<Object>();
	    
	    
	    
	    String[] radioBasicresults;
	    String[] radioSernumresults;
	    String[] radioTyperesults;
	    String[] radioVersionresults;
	    String[] radioRSSIresults;
	    String[] radioStackrev;
	    String[][] mylists;
	    String[][] radioversion;

	    
	    try {

	      radioBasicresults = CommandHelpers.sendCommand(port, "radio\r", "WiYZ> ", 100).split("[\\n\\r=]");
	      radioSernumresults = CommandHelpers.sendCommand(port, "radio sernum\r", "WiYZ> ", 100).split("[\\n\\r=]");
	      radioTyperesults = CommandHelpers.sendCommand(port, "radio type\r", "WiYZ> ", 100).split("[\\n\\r=]");
	      // The version output uses tabs, ':' and runs of three or more spaces as separators
	      // instead of '='. It also gets a longer wait.
	      radioVersionresults = CommandHelpers.sendCommand(port, "radio version\r", "WiYZ> ", 300).split("[\\n\\r\\t:]| {3,}+");
	      radioRSSIresults = CommandHelpers.sendCommand(port, "radio rssi\r", "WiYZ> ", 100).split("[\\n\\r=]");
		  // The stackrev output is split only on line breaks, so its value stays whole.
		  radioStackrev = CommandHelpers.sendCommand(port, "radio stackrev\r", "WiYZ> ", 100).split("[\\n\\r]");
		      
		  // Parse and return stats
	      
	      mylists = new String[][]{radioBasicresults,radioSernumresults,radioTyperesults,radioRSSIresults,radioStackrev};
	      ArrayList<String> formatedresults = formatResults(mylists);
	      
	      String activeImage = "None";
	      
	      //fix image formatting
	      radioversion = new String[][] {radioVersionresults};
	      ArrayList<String> radioversion2 = formatResults(radioversion);	      
	      // Stopping one short of the end keeps the get(++i) of the last pair in range.
	      for(int i=0;i<(radioversion2.size()-1);i++){
	    	  // At an image header, the loop records whether the header says "active", skips the
	    	  // header and the entry after it, then prefixes pairs with "Image 1-" until the Image
	    	  // 2 header.
	    	  if (radioversion2.get(i).contains("Image 1")){
	    		  if(radioversion2.get(i).contains("active"))
	    					  activeImage = "Image 1";
	    		  i=i+2;
	    		  while(!radioversion2.get(i).contains("Image 2")){
	    			  JSONObject temp1 = new JSONObject();
				      temp1.put("Image 1-"+radioversion2.get(i),  radioversion2.get(++i));
				      stats.add(temp1);
	    			  i++;
				  }
	    		  // This steps back so the for loop's i++ lands on the Image 2 header again.
	    		  i--;
	    	  }
	    	  else if(radioversion2.get(i).contains("Image 2")){
	    		  if(radioversion2.get(i).contains("active"))
	    			  activeImage = "Image 2";
	    		  i=i+2;
	    		  // The Image 2 section runs to the end of the list.
	    		  while(i<radioversion2.size()){
	    			  JSONObject temp1 = new JSONObject();
	    			  temp1.put("Image 2-"+radioversion2.get(i),  radioversion2.get(++i));
	    			  stats.add(temp1);
	    			  i++;
	    		  }
	    	  }
	    	  else {
	    		  // Pairs before any image header are added without a prefix.
	    		  JSONObject temp1 = new JSONObject();
			      temp1.put(radioversion2.get(i),  radioversion2.get(++i));
			      stats.add(temp1);
	    	  }
	      }
	      
	      // The active image entry follows the version entries and precedes the other radio
	      // values.
	      JSONObject myActiveImage = new JSONObject();
	      myActiveImage.put("active Image", activeImage);
	      stats.add(myActiveImage);
	      
	      for (int i = 0; i < formatedresults.size(); i++) {
	    	  JSONObject temp = new JSONObject();
	    	  temp.put(formatedresults.get(i), formatedresults.get(++i));
	    	  stats.add(temp);
	      }

	      return stats;
	    } catch (TimeoutException e) {
	      throw new UnknownErrorException("Timeout");
	    }catch (IOException e) {
	      throw new UnknownErrorException(e.getLocalizedMessage());
	    }
	  }
	 /**
	 * <p>Takes an array of results obtain from a command and prepare it to
	 * 	be interpreted.  This function will remove unwanted characters</p>
	 * 
	 * @param myresults - Raw data that needs to be processed
	 * @return arrayList of strings with processed data
	 */
	
	ArrayList<String> formatResults(String[][] myresults){
		
		ArrayList<String> concatedList = new ArrayList<String>();
		
		//this loop removes unwanted data and places the remaining entries
		//into a single list
			for(int i = 0; i<myresults.length; i++){
				for(int j=0; j<myresults[i].length; j++){
					// Command echoes are matched exactly, without trimming. The prompt is matched
					// after trimming.
					if(!myresults[i][j].isEmpty() 
					&& !COMMANDS.contains(myresults[i][j])
					&&!myresults[i][j].trim().matches("WiYZ>") ){
						concatedList.add(myresults[i][j].trim());
					}
					else if(myresults[i][j].equalsIgnoreCase("radio stackrev")){
						// A fixed label is added so the stackrev value gets a name and the list
						// keeps its name/value pairing.
						concatedList.add("NIVIS Remote Stack Version");
						// the version follows the echoed command after an empty entry
						j += 2;
						concatedList.add(myresults[i][j]);
					}
				}
			}
		
		return concatedList;
	}
}
