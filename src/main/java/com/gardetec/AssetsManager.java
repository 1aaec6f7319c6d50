/*
 * Thin Java front for two native setup calls, one taking storage state, APK path, data path and
 * version code, the other a Lua script and function.
 */
package com.gardetec;

import android.util.Log;

public class AssetsManager {
	public static void SetAssetsEnvironment(boolean sdValid, String apkPath, String appDataPath, int vercode) {
		Log.d("AssetsManager", "sdValid:" + sdValid + "apkPath:" + apkPath + "appDataPath:" + appDataPath);
		// Throws UnsatisfiedLinkError unless the native library was loaded first.
		nativeInitAssetsEnvironment(sdValid, apkPath, appDataPath, vercode);
	}
	
	public static void SetLuaEnvironment(String initScript, String initFunc)
	{
		nativeInitLuaEnvironment(initScript, initFunc);
	}
	
	//use native method
	private static native void nativeInitAssetsEnvironment(boolean sdValid, String apkPath, String appDataPath, int vercode);
	private static native void nativeInitLuaEnvironment(String initScript, String initFunc);
}
