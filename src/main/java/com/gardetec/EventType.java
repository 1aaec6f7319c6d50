/*
 * Integer event codes; MainActivity stores one in slot 0 of EventParams, so native code can tell
 * key, pause and resume events apart.
 */
package com.gardetec;

public interface EventType {
	public static final int EVENT_START = 0;
	public static final int EVENT_CLOSE = 1;
	public static final int EVENT_LOOP  = 2;
	public static final int EVENT_KEY  = 3;
	public static final int EVENT_TOUCH = 4;
	public static final int EVENT_ACCEL = 5;
	public static final int EVENT_RESIZE = 6;
	public static final int EVENT_PAUSE = 7;
	public static final int EVENT_RESUME= 8;
	
	public static final int EVENT_DNSPARSE = 16;
	
}
