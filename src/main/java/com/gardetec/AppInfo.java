/*
 * Reads the installed package's versionCode through the activity Global currently holds, and
 * answers -1 when the package manager cannot find the package.
 */
package com.gardetec;

import android.app.Activity;
import android.content.pm.PackageManager;

public class AppInfo {
	/**
	 * The versionCode of the installed package, read through Global's current activity. -1 when
	 * the package is not found.
	 */
	public static int getVerCode() {
		Activity activity = Global.getCurrentActivity();
		try {
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}
}
