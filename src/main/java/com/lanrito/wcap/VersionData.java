package com.lanrito.wcap;

public class VersionData {

	/**
	 * As a compile-time constant, this value is inlined into the classes that read it, so they
	 * must be recompiled after a change.
	 */
	public final static String VERSION = "1.0";
}
