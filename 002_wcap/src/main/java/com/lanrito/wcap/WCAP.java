package com.lanrito.wcap;

import java.io.File;
import java.lang.reflect.Field;

public final class WCAP {

	public static void main(String[] args) {
		String lib = System.getProperty("java.library.path");
		String arch = System.getProperty("sun.arch.data.model");
		
	    if (arch.equals("64")) {
	    	// On a 64-bit JVM, append the lib folder to the native library path and force it to be reloaded
	    	try {
	    		System.setProperty("java.library.path", lib + File.separator + "lib");
	    		Field fieldSysPath = ClassLoader.class.getDeclaredField("sys_paths");
	    		fieldSysPath.setAccessible(true);
	    		fieldSysPath.set(null, null);
	    		System.out.println("new lib path: " + System.getProperty("java.library.path"));
	    	} catch (Exception e) {
	    		// ignore
	    	}
	    }

		int dispatcherPort = 0;
		int managerPort = 0;
		if( (args.length == 2) && (args[0].matches("^[0-9]+$")) && (args[1].matches("^[0-9]+$")) ){
			dispatcherPort = Integer.parseInt(args[0]);
			managerPort = Integer.parseInt(args[1]);
		}else{
			dispatcherPort = 30008;
			managerPort = 42008;
		}

		System.out.println(dispatcherPort + " and the manager " + managerPort);
		DispatcherManager myManager = new DispatcherManager(dispatcherPort, managerPort);
		myManager.run();
	}

}
