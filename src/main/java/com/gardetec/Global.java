/*
 * Holds one static Activity reference; MainActivity's constructor sets it to itself.
 */
package com.gardetec;

import android.app.Activity;

public class Global {
	private static Activity mactivity = null;
	
	public static void setCurrentActivity(Activity m) {
		mactivity = m;
	}
	
	public static Activity getCurrentActivity() {
		return mactivity;
	}
}
