/*
 * Simulated login command that does nothing and always returns "OK" from execute.
 */
package com.lanrito.wcap.commands.simulated;

import com.lanrito.wcap.commands.common.Command;
import com.lanrito.wcap.exceptions.WCAPException;

public class SimulatedLoginCommand implements Command {

	@Override
	public Object execute() throws WCAPException {
		return "OK";
	}
}
