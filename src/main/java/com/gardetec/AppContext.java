/*
 * Static hub: events pushed from any thread are queued, then drained into native code by
 * notifyEvent(), followed by one tick.
 */
package com.gardetec;

public class AppContext {
	private static EventQueue eventqueue = null;

	static {
		eventqueue = new EventQueue();
	}
	
	public static void loadLibrary(){
		EventNotifier.loadLibrary();
	}

	public static void pushEvent(EventParams params) {
		eventqueue.pushEvent(params);
	}
	
	public static void notifyEvent(EventParams params){
		if (params != null)
			EventNotifier.notifyEvent(params);
	}
	
	/**
	 * Drains until poll returns null, then ticks even when nothing was queued.
	 */
	public static void notifyEvent() {
		EventParams params = null;
		for (params = eventqueue.popEvent(); params != null; 
			 params = eventqueue.popEvent())
			EventNotifier.notifyEvent(params);
		EventNotifier.on_tick();
	}
}
