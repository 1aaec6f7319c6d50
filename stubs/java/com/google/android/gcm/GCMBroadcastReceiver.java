package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Replacement for GCMBroadcastReceiver of Google's GCM client library, which no registry serves:
 * hands each GCM broadcast on to the app's intent service.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        intent.setClassName(context, getGCMIntentServiceClassName(context));
        // Starts the service without the wake lock the GCM library holds.
        context.startService(intent);
    }

    /** The class name of the intent service that gets the broadcasts. */
    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
