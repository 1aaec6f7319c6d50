/*
 * Broadcast receiver that accepts any intent and ignores it; onReceive does nothing.
 */
package com.gardetec.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ChannelReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
