/*
 * Collects the name of every port that gnu.io's CommPortIdentifier reports as PORT_SERIAL; the
 * list is empty when there are none.
 */
package com.lanrito.wcap.commands.common;

import gnu.io.CommPortIdentifier;

import java.util.ArrayList;
import java.util.Enumeration;

public class GetSerialPortsCommand implements Command {

	private static final boolean NEVER_REPORT_ANY_PORTS = false;
	
	public GetSerialPortsCommand() {
		
	}
	

	@SuppressWarnings("unchecked")
	@Override
	public ArrayList<Object> execute() {
		ArrayList<Object> names = new ArrayList<>();
		
		if(!NEVER_REPORT_ANY_PORTS) {
			Enumeration<CommPortIdentifier> thePorts = CommPortIdentifier.getPortIdentifiers();
			while (thePorts.hasMoreElements()) {
				CommPortIdentifier com = thePorts.nextElement();
				// Only PORT_SERIAL entries are added; every other port type falls through the
				// switch unlisted.
				switch( com.getPortType() ) {
				case CommPortIdentifier.PORT_SERIAL:
					names.add(com.getName());
					break;
				}
			}
		}
		
		return names;
	}

}
