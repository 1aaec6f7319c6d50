/*
 * Directs GCM broadcasts to GCMIntentService by its fully qualified name, which must match if that
 * class moves.
 */
package com.gardetec.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver{
    
    @Override
    protected String getGCMIntentServiceClassName(Context context) {  
        return  "com.gardetec.gcm.GCMIntentService"; 
    } 
    
}
