package com.lanrito.wcap.commands.remote;

import com.lanrito.wcap.commands.common.Command;
import com.lanrito.wcap.commands.common.HttpRequestCommand;
import com.lanrito.wcap.exceptions.InvalidParamsException;
import com.lanrito.wcap.exceptions.WCAPException;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONObject;
import net.sf.json.util.JSONUtils;

/**
 * <p>
 * This Command adds a remote into the gateway's device list governing which remote devices are
 * allowed to join the mesh. If the remote is already in the list, its entry is replaced.
 * </p>
 * 
 * <p>
 * All parameters are specified in the supplied JSON object.
 * </p>
 * 
 * @param eui64 The eui64 of the mesh device to provision.
 * @param passkey The passkey of the mesh device to provision.
 * @param name the friendly name of the device.
 * @param location the location name of the device.
 * @param description the description of the device.
 * @param deviceType one of LV, HV, CI, CO, WCI (case is ignored)
 * @returns an array containing the SMEUI64 of the GW and the subnetID number of this mesh in case
 * you forgot or need them to provision the remote
 * 
 */
public class AddRemoteToGatewayCommand implements Command {

  private JSONObject parameters;

  /**
   * <p>
   * The Constructor takes the parameters as a JSONObject.
   * </p>
   * <p>
   * The execute method first sends them as a POST request to log in to the gateway. Using the
   * returned cookie, the HttpRequestCommand is then used for the JSON requests that read and update
   * the gateway's device list.
   * </p>
   * 
   * @param parameters Includes the following: <br />
   * <b>eui64:</b> The eui64 of the mesh device to provision.<br />
   * <b>passkey:</b> The passkey of the mesh device.<br />
   * <b>deviceType:</b> one of:
   * <ul>
   * <li>LV</li>
   * <li>HV</li>
   * <li>CI</li>
   * <li>CO</li>
   * <li>WCI</li>
   * </ul>
   * (case is ignored)
   */
  public AddRemoteToGatewayCommand(JSONObject parameters) {
    this.parameters = parameters;
  }

  /**
   * Logs in, reads the mesh status and the device list, then writes back the list with this device
   * added or replaced. Returns [smeui64, subnet].
   */
  @Override
  public ArrayList<Object> execute() throws WCAPException {

    String eui = parameters.getString("eui64");
    String pass = parameters.getString("passkey");
    String name = parameters.getString("name");

    String loc = parameters.getString("location");
    String desc = parameters.getString("description");

    String deviceType = parameters.getString("deviceType");
    String deviceNum = "";



    // Map the deviceType strings to the gateway's numeric device types.
    if (deviceType.equalsIgnoreCase("LV")) {
      deviceNum = "0";
    } else if (deviceType.equalsIgnoreCase("HV")) {
      deviceNum = "1";
    } else if (deviceType.equalsIgnoreCase("CI")) {
      deviceNum = "2";
    } else if (deviceType.equalsIgnoreCase("CO")) {
      deviceNum = "3";
    } else if (deviceType.equalsIgnoreCase("WCI")) {
      deviceNum = "4";
    }



    ArrayList<Object> loginRequest;


    // HTTP STUFF===========================
    parameters.put("type", "x-www-form-urlencoded");
    parameters.put("method", "post");
    // The Cookie list from the login is passed to every later request.
    loginRequest = (ArrayList<Object>) new HttpRequestCommand(parameters, null).execute().get(
        "Cookie");

    // set the URL up to route the requests as needed
    String url = parameters.getString("url");
    String oldDevices = "";
    parameters.put("url", url + "/testcgi/jsonDispatch");
    parameters.put("type", "json");
    parameters.put("params",
        "{\"jsonrpc\":\"2.0\",\"method\":\"getMeshStatus\",\"params\":[],\"id\":\"ms\"}");
    String getSmeuiTable =
        (String) new HttpRequestCommand(parameters, loginRequest).execute().get("Content");
    parameters.put("params",
        "{\"jsonrpc\":\"2.0\",\"method\":\"getDeviceAcl\",\"params\":[],\"id\":\"ACL\"}");
    ArrayList<Object> result = new ArrayList<Object>();
    String getTableRequest =
        (String) new HttpRequestCommand(parameters, loginRequest).execute().get("Content");
    // sort through string and only grab the smeui64 number
    String smeui64 = parseSmeui(getSmeuiTable);
    // smeui64 is added to the result before it is checked.
    result.add(smeui64);
    // The check expects four groups of four characters joined by colons, 19 characters in all.
    if ((smeui64 == "") || !(smeui64.matches("....:....:....:...."))) {
      throw new InvalidParamsException(
          "Your mesh network is disabled on your gateway. Please enable your mesh before trying to provision this device.");
    }
    oldDevices = parseDevices(getTableRequest);

    String subnet = parseSubnet(getTableRequest);

    result.add(subnet);
    // check to see if device is already known by gateway
    if (oldDevices.contains(eui)) {
      // Takes the old entry from its opening quote, one character before the eui, up to its
      // closing "]". The brackets themselves stay in place around the replacement.
      String myoldDevice =
          oldDevices.substring(oldDevices.indexOf(eui) - 1,
              oldDevices.indexOf("]", oldDevices.indexOf(eui) - 1));
      String mynewDevice =
          JSONUtils.quote(eui) + ",\"" + subnet + "\"," + JSONUtils.quote(pass) + ",\"" + deviceNum + "\","
              + JSONUtils.quote(name) + "," + JSONUtils.quote(loc) + "," + JSONUtils.quote(desc);
      // Pattern.quote and quoteReplacement stop regex symbols, "$" or "\" in the values from being
      // interpreted.
      oldDevices = oldDevices.replaceFirst(Pattern.quote(myoldDevice),
          Matcher.quoteReplacement(mynewDevice));
      parameters.put("params",
          "{\"jsonrpc\":\"2.0\",\"method\":\"setDeviceAcl\",\"params\":[" + oldDevices
              + "],\"id\":\"idSetDeviceAcl\"}");

    } else {

      String newDevice =
          "[" + JSONUtils.quote(eui) + ",\"" + subnet + "\"," + JSONUtils.quote(pass) + "," + deviceNum + ","
              + JSONUtils.quote(name) + "," + JSONUtils.quote(loc) + "," + JSONUtils.quote(desc) + "]";


      // With an empty list, the new entry is sent alone so that no leading comma is produced.
      if (!(oldDevices.matches(""))) {
        parameters.put("params",
            "{\"jsonrpc\":\"2.0\",\"method\":\"setDeviceAcl\",\"params\":[" + oldDevices + ","
                + newDevice + "],\"id\":\"idSetDeviceAcl\"}");
      } else {
        parameters.put("params",
            "{\"jsonrpc\":\"2.0\",\"method\":\"setDeviceAcl\",\"params\":[" + newDevice
                + "],\"id\":\"idSetDeviceAcl\"}");
      }
    }
    // send updated device list to wiview
    String failCheck =
        (String) new HttpRequestCommand(parameters, loginRequest).execute().get("Content");
    // A "[ 1 ]" in the reply is read as the gateway refusing this device type.
    if (failCheck.contains("[ 1 ]")) {
      throw new InvalidParamsException(
          "Your version of firmware on your Gateway does not support this type of device. Please reprogram your Gateway or provision this device to another Gateway..");
    }

    return result;
  }

  /**
   * <p>
   * Given a String that contains the web page returned by a request to jsonDispatch to getMeshStatus
   * this method will scan the input String and extract the value of the smeui64 for the gateway it
   * is connected to. The returned String is used to display which gateway smeui you can connect to.
   * </p>
   * 
   * 
   * @param parseThis response String from the HttpRequestCommand
   * @return String smeui64 representation of the gateway, or an empty String if none was found
   */
  private String parseSmeui(String parseThis) {
    // Splits the status at "}," and takes the first piece containing "System Manager". The value
    // starts 5 characters after the start of "\"e\"" and is 19 characters long, matching the
    // four-group format checked in execute.
    String[] tmp = parseThis.split("},");
    System.out.println("Starting to parse smeui 2");
    String smeui = "";
    for (int i = 0; i < tmp.length && smeui == ""; i++) {
      if (tmp[i].contains("System Manager")) {
        smeui = tmp[i].substring(tmp[i].indexOf("\"e\"") + 5, tmp[i].indexOf("\"e\"") + 24);
      }
      System.out.println(i + " " + tmp[i]);
    }
    System.out.println("Done parsing smeui" + smeui);
    return smeui;


  }

  /**
   * <p>
   * Given a String that contains the web page returned by a request to jsonDispatch to getDeviceACL
   * this method will scan the input String and extract the value of the subnet number for the
   * gateway it is connected to. The returned String is used to display which gateway subnet ID you
   * can connect to. Use the subnet ID together with the SMEUI64 to connect a remote to the
   * gateway's mesh network.
   * </p>
   * 
   * @param parseThis String
   * @return String String
   */
  private String parseSubnet(String parseThis) {
    // 10 is the length of `SubnetId":`. The value runs up to `,"Reserved"` and is trimmed.
    parseThis =
        parseThis.substring(parseThis.indexOf("SubnetId\":") + 10,
            parseThis.indexOf(",\"Reserved\""));
    return parseThis.trim();
  }

  /**
   * <p>
   * Extracts the device list from the response of a getDeviceAcl request so it can be combined
   * with the device being added. Each device object is turned into an array without its keys, and
   * the device type names are replaced by their numbers.
   * </p>
   * 
   * @param parseThis response String of the getDeviceAcl request
   * @return the devices as a comma separated list of arrays
   */
  private String parseDevices(String parseThis) {
    // 11 is the length of `"Devices":[`. The list ends just before `]}, "id"`.
    parseThis = parseThis.substring(parseThis.indexOf("\"Devices\":[") + 11,
        parseThis.indexOf("]}, \"id\""));
    // change symbols to basic format for easy indexOf searches
    parseThis = parseThis.replaceAll("\\{", "[");
    parseThis = parseThis.replaceAll("\\}", "]");
    // Removes keys of one or two lowercase letters, so each object becomes a positional array:
    // {"e":"x","p":"y"} becomes ["x","y"].
    parseThis = parseThis.replaceAll("\"[a-z]{1,2}\":", "");
    // These numbers match deviceNum 0 to 3 in execute.
    parseThis = parseThis.replaceAll("Low-Voltage", "0");
    parseThis = parseThis.replaceAll("High-Voltage", "1");
    parseThis = parseThis.replaceAll("Current-In", "2");
    parseThis = parseThis.replaceAll("Current-Out", "3");
    return parseThis.trim();
  }



}
