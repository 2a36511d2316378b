/*
 * Single-action contract: execute runs the action and returns its result, which may be null.
 */
package com.lanrito.wcap.commands.common;

import com.lanrito.wcap.exceptions.WCAPException;

public interface Command {
	
	public Object execute() throws WCAPException;
}
