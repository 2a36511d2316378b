/*
 * Routes Emgr requests through a map from command name to handler, and the map's contents depend
 * on the protocol field, which is DLINK by default. loadHandlers first runs the base loading, then
 * registers the handlers valid in both modes, and last the set for the current protocol. A handler
 * that changes protocol must call loadHandlers again to swap sets, as GetRadioModeDispatchHandler
 * does. The tool handlers are created once and reused across reloads, and stop shuts down the RTU
 * poll handler before the base dispatcher stops.
 */
package com.lanrito.wcap.dispatchers;

import com.lanrito.wcap.JsonRpcRequest;
import com.lanrito.wcap.exceptions.WCAPException;

/**
 * 
 * Command dispatcher class for Emgr messages
 * 
 */
public class EmgrDispatcher
extends DispatcherWithPassthru 
{
	// *** Main side commands
	static final String CMD_LOGIN          = "login";
	static final String CMD_LOGOUT         = "logout";
   static final String CMD_RESET          = "reset";
	static final String CMD_REBOOT         = "reboot";
	static final String CMD_RTU_POLL_MODE  = "rtuPoll";
	static final String CMD_DLINK_UTIL_MODE= "dlinkUtil";
	static final String CMD_FING_TOOL_MODE = "fingTool";
	static final String CMD_GET_RADIO_MODE = "getRadioMode";
	/**
	 * Each mode-switch name is registered in both modes: in the current mode it maps to
	 * trivialHandler, and in the other mode to a handler that performs the switch.
	 */
	static final String CMD_SWITCH_TO_DLINK_MODE   = "dlink";
	static final String CMD_SWITCH_TO_ASCII_MODE   = "ascii";
	static final String CMD_GET_CONFIGURED_MODE    = "configuredmode";
		
	// *** Gateway commands
	static final String CMD_DLINK_SEND_COMMAND     = "dlinkTrans";
	static final String CMD_DLINK_POLL_COMMAND     = "dlinkPoll";
	
	/**
	 * These transaction, loader and radio names are registered only by loadAsciiModeHandlers, so
	 * they can be reached only while protocol is ASCII.
	 */
	static final String CMD_SIMPLE_SERIAL_TRANS    = "simpleSerialTransaction";
	static final String CMD_MARTIAL_SERIAL_TRANS   = "martialedSerialTransaction";
	static final String CMD_LOADER_COMMAND         = "LOADER";
	static final String CMD_PROGRAM_COMMAND        = "PROGRAM";
	static final String CMD_ENPROGRAM_COMMAND      = "ENPROGRAM";
	static final String CMD_REBOOT_COMMAND         = "REBOOT";
	static final String CMD_SWITCHRADIO_COMMAND    = "SWITCHRADIO";

	/**
	 * toString yields the lowercase names that configuredmode returns, the same strings as the two
	 * mode-switch command names.
	 */
	enum Protocol { ASCII {@Override public String toString() { return "ascii"; }},
					  DLINK {@Override public String toString() { return "dlink"; }}; 
	}

	/**
	 * Package-private so that handlers here can read it, as GetConfiguredModeDispatchHandler does,
	 * or set it before reloading, as GetRadioModeDispatchHandler does.
	 */
	Protocol protocol = Protocol.DLINK;

	private RTUDispatchHandler rtuHandler;
	private FingToolDispatchHandler fingHandler;
	private DLinkUtilDispatchHandler dlinkUtilHandler;
	
	/**
	 * Shared stateless handler for a request to switch into the mode already active; it only
	 * reports CompletedOK.
	 */
	static final DispatchHandler trivialHandler = new DispatchHandler() {
		public boolean handleCommand(AbstractDispatcher target, String commandName, JsonRpcRequest request) throws WCAPException {
			target.result = "CompletedOK";
			return true;
		}
	};
	
	public EmgrDispatcher(int port) {
		super(port);
	}

	@Override
	public void stop() {
		System.out.println("stopping emgr disaptcher");
		if( this.rtuHandler != null) {
			System.out.println("stopping rtu handler");
			this.rtuHandler.stop();
			System.out.println("stopped");			
		}
		super.stop();
	}

	private void loadDLINKModeHandlers() {
	  // Load all commands that can be run in DLINK mode
	  handlers.put(CMD_SWITCH_TO_ASCII_MODE, new DLinkToAsciiModeDispatchHandler());
	  handlers.put(CMD_SWITCH_TO_DLINK_MODE, trivialHandler);
	  handlers.put(CMD_DLINK_SEND_COMMAND, new DLinkTransmitDispatchHandler());
  }
  
  /**
   * 
   * Call this to load the set of handlers that are active when the gateway is in ASCII mode
   * 
   */
  private void loadAsciiModeHandlers() {
	  
	  // *** Gateway commands
	  handlers.put(CMD_LOADER_COMMAND, new LoaderCheckDispatchHandler());
	  
	  handlers.put(CMD_PROGRAM_COMMAND, new ReprogramDispatchHandler());
	  handlers.put(CMD_ENPROGRAM_COMMAND, new ReprogramEntraNETDispatchHandler());

	  handlers.put(CMD_REBOOT_COMMAND, new RebootDispatchHandler());
	  handlers.put(CMD_SWITCHRADIO_COMMAND, new SwitchRadioDispatchHandler());
	  
	  handlers.put(CMD_SIMPLE_SERIAL_TRANS, new SimpleSerialDispatchHandler());
	  handlers.put(CMD_MARTIAL_SERIAL_TRANS, new MartialledSerialDispatchHandler());
	  
	  handlers.put(CMD_SWITCH_TO_DLINK_MODE, new AsciiToDLinkModeDispatchHandler());
	  handlers.put(CMD_SWITCH_TO_ASCII_MODE, trivialHandler);
  }
  
  /**
   * Load the Map of commands to handlers
   */
  @Override
	protected void loadHandlers() {

	  	// Runs before the puts below, so any same-named entry from the base set is replaced by the
	  	// Emgr one.
	  	super.loadHandlers();
	  	
		// Load all commands that can be run in both DLINK and ASCII mode
		// (the tool handlers are kept across mode switches, so that their running threads stay reachable)
		if (rtuHandler == null) {
			// All three are created together, so testing rtuHandler alone tells whether they
			// exist.
			rtuHandler = new RTUDispatchHandler();
			fingHandler = new FingToolDispatchHandler();
			dlinkUtilHandler = new DLinkUtilDispatchHandler();
		}
		handlers.put(CMD_RTU_POLL_MODE, rtuHandler);
		handlers.put(CMD_FING_TOOL_MODE, fingHandler);
		handlers.put(CMD_DLINK_UTIL_MODE, dlinkUtilHandler);
		handlers.put(CMD_GET_RADIO_MODE, new GetRadioModeDispatchHandler());
		handlers.put(CMD_GET_CONFIGURED_MODE, new GetConfiguredModeDispatchHandler());
		

		// Example: with protocol ASCII, dlink maps to AsciiToDLinkModeDispatchHandler and ascii
		// maps to trivialHandler; with DLINK it is the reverse.
		switch (protocol)
		{
		case ASCII: loadAsciiModeHandlers();break;
		case DLINK:	loadDLINKModeHandlers();break;
		}

	}
}
