/*
 * Opens and configures a named serial port from JSON parameters. Name, baud, databits, parity and
 * stopbits are read and mapped to gnu.io SerialPort constants. The port is then opened under owner
 * "WCAP" with a 2000 ms timeout, and the line settings are applied. The caller receives the open
 * port and closes it later through CloseSerialPortCommand or ShutdownCommand.
 */
package com.lanrito.wcap.commands.common;

import com.lanrito.wcap.exceptions.InvalidParamsException;
import com.lanrito.wcap.exceptions.UnknownErrorException;
import com.lanrito.wcap.exceptions.WCAPException;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import net.sf.json.JSONObject;

public class OpenSerialPortCommand implements Command {

	private JSONObject parameters;
	
	public OpenSerialPortCommand(JSONObject parameters) {
		this.parameters = parameters;
	}
	
	@Override
	public SerialPort execute() throws WCAPException {
		String name;
		int databits;
		int parity;
		int stopbits;
		int baud;
		
		try {
			name = parameters.getString("name");
			baud = parameters.getInt("baud");

			// Only 5 to 8 data bits are accepted; anything else is rejected before any port is
			// opened.
			switch(parameters.getInt("databits")) {
			case 5:
				databits = SerialPort.DATABITS_5;
				break;
			case 6:
				databits = SerialPort.DATABITS_6;
				break;
			case 7:
				databits = SerialPort.DATABITS_7;
				break;
			case 8:
				databits = SerialPort.DATABITS_8;
				break;
			default:
				throw new InvalidParamsException("Invalid Data bits");
			}

			String parityStr = parameters.getString("parity");
			// Matching is exact and case-sensitive, so "None" is rejected.
			if(parityStr.equals("none")) {
				parity = SerialPort.PARITY_NONE;
			} else if(parityStr.equals("even")) {
				parity = SerialPort.PARITY_EVEN;
			} else if(parityStr.equals("odd")) {
				parity = SerialPort.PARITY_ODD;
			} else {
				throw new InvalidParamsException("Invalid parity");
			}

			// Exact double comparison holds here because 1, 1.5 and 2 are all exactly
			// representable.
			if(parameters.getDouble("stopbits") == 1) {
				stopbits = SerialPort.STOPBITS_1;
			} else if(parameters.getDouble("stopbits") == 1.5) {
				stopbits = SerialPort.STOPBITS_1_5;
			} else if(parameters.getDouble("stopbits") == 2) {
				stopbits = SerialPort.STOPBITS_2;
			} else {
				throw new InvalidParamsException("Invalid stop bits");
			}
			
			CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(name);

			// A port held by another owner is refused immediately rather than waited for.
			if(portIdentifier.isCurrentlyOwned()) {
				throw new InvalidParamsException(name + " is currently in use");
			} else {
				CommPort commPort = portIdentifier.open("WCAP", 2000);
				if(commPort instanceof SerialPort) {
					SerialPort newPort = (SerialPort)  commPort;
					try {
						newPort.setSerialPortParams(baud, databits, stopbits, parity);
					} catch(UnsupportedCommOperationException e) {
						// The port is closed before rethrowing, and the outer catch then wraps the
						// exception in UnknownErrorException.
						newPort.close();
						throw e;
					}
					return newPort;
				} else {
					commPort.close();
					throw new InvalidParamsException("Invalid port name");
				}
			}
			
		} catch(WCAPException e) {
			// Parameter errors keep their own type; any other failure, such as an unknown port
			// name, becomes UnknownErrorException with the original message.
			throw e;
		} catch(Exception e) {
			throw new UnknownErrorException(e.getLocalizedMessage());
		}
	}

}
