package com.lanrito.wcap;

import java.io.File;
import java.lang.reflect.Field;

public final class WCAP {
	
	/**
	 * Entry point. On a 64bit JVM the "lib" folder is appended to the native
	 * library path so that the native libraries found there are used.
	 * @param args [dispatcherPort][managerPort]
	 */
	public static void main(String[] args) {
	    String lib = System.getProperty("java.library.path");
    	// On a JVM that is not 64-bit, the library path is left as it is.
    	if (System.getProperty("sun.arch.data.model").equals("64") ){
    	    try {
	            System.setProperty("java.library.path", lib+File.pathSeparator+"lib");
	            Field fieldSysPath;
	            // Clearing the private sys_paths field needs reflection. Any failure is swallowed,
	            // and startup continues with the path property changed but possibly not applied.
	            fieldSysPath = ClassLoader.class.getDeclaredField( "sys_paths" );
	            fieldSysPath.setAccessible( true );
	            // clearing the cached paths makes the class loader reread java.library.path
	            fieldSysPath.set( null, null );
	            System.out.println("new lib path: "+System.getProperty("java.library.path"));
    	    }catch (Exception e) {
	        }
	    }
		int dispatcherPort;
		int managerPort;
		
		// set the ports
		if (args.length == 2 && args[0].matches("^[0-9]+$") && args[1].matches("^[0-9]+$")){
			dispatcherPort = Integer.parseInt(args[0]);
			managerPort = Integer.parseInt(args[1]);
		}
		else{
			//default ports if not given on launch
			dispatcherPort = 30008;
			managerPort = 42008;
		}
		System.out.println(dispatcherPort+" and the manager "+managerPort);
		//create the manager, pass in dispatcher port
		DispatcherManager myManager = new DispatcherManager(dispatcherPort, managerPort);
		myManager.run();
		// SHUTDOWN: end the dispatcher and TFTP threads too
		System.exit(0);
	}
}
