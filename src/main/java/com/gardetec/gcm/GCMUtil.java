/*
 * Holds the GCM sender ID and wraps GCMRegistrar registration, tied to the activity returned by
 * Global.getCurrentActivity(). Registering or unregistering first runs the device and manifest
 * checks and skips the request if either throws. The outcome of a request arrives later through
 * GCMIntentService's callbacks.
 */
package com.gardetec.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.gardetec.Global;
import com.google.android.gcm.GCMRegistrar;

public class GCMUtil {
      private static  String GCM_SENDERID = "YOUR_GCM_SENDER_ID";   
      /**
       * This receiver only logs each intent it is given.
       */
      public static final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {  
          @Override  
          public void onReceive(Context context, Intent intent) {  
              Log.e("broadReceiver","intent");  
          }  
      };
      
	/**
	 * Any exception from either check, not only an unsupported device, turns into false.
	 */
	public static boolean CheckGCMEnv(){
		boolean bRet = true;
		try {
			GCMRegistrar.checkDevice(Global.getCurrentActivity());
			GCMRegistrar.checkManifest(Global.getCurrentActivity());
			Log.e("gcm check","android push env is okay");
		} catch (Exception e) {
		    bRet = false;
			Log.e("gcm check","android push env is failed");
		}
		return bRet;
	}
       
       public static String getSenderID(){
           return GCM_SENDERID;
       }
       public static void setSenderID(String senderID){
           GCM_SENDERID = senderID;
       }
	public static boolean registerToGCM() { 
	    boolean bRet = false;
	    if(CheckGCMEnv()){
                    GCMRegistrar.register(Global.getCurrentActivity(), GCM_SENDERID);
                    // True only means the request was sent; the registration ID or error comes
                    // asynchronously.
                    bRet = true;
	    }
	    return bRet;
	}	
	
	public static  boolean unregisterToGCM(){
            boolean bRet = false;
            if(!CheckGCMEnv()){
                bRet =  false;
            }else{
                 GCMRegistrar.unregister(Global.getCurrentActivity());
                 bRet = true;
            }
            return bRet;
        }
	
}
