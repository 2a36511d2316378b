/*
 * Lifecycle operations shared by dispatchers.
 */
package com.lanrito.wcap.dispatchers;

public  interface  Dispatcher {
	public void run();
	public void stop();
	public void reset();
}
