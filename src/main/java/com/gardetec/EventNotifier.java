/*
 * Loads the native library once, guarded by a flag, and exposes native entry points for events and
 * the tick.
 */
package com.gardetec;

public class EventNotifier {
	private static boolean libraryloaded = false;
	
	static {
		loadLibrary();
	}
	
	public static void loadLibrary(){
		if ( ! libraryloaded ) {
			System.loadLibrary("xis_android_lib");
			libraryloaded = true;
		}
	}
	
	//native event notify
	public static native void notifyEvent(EventParams params);
	public static native void on_tick();
}
