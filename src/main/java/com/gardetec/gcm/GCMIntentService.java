/*
 * Receives callbacks from the GCM library's base intent service and forwards them to the app. A
 * successful registration passes the new ID to Viewer.mainView with result 0 and then to
 * ServerUtilities.register. Errors, including recoverable ones, report an empty ID with -1. An
 * incoming message that carries extras becomes a status-bar notification, built from its "title"
 * and "content" values, that opens MainActivity.
 */
package com.gardetec.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.gardetec.Global;
import com.gardetec.dragonforce.zh.MainActivity;
import com.gardetec.dragonforce.zh.R;
import com.gardetec.render.Viewer;
import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService{
    public AsyncTask<Void, Void, Void> mRegTask;
    public GCMIntentService() {
        // The sender ID is read once, when the service object is built, so GCMUtil.setSenderID has
        // to run before the system creates this service for a new value to take effect.
        super(GCMUtil.getSenderID());
    } 
    
    @Override
    protected void onRegistered(Context context, String gcm_registerid) {
        Log.i("gcm", "device registered, gcm_registerid = " + gcm_registerid);  
        Viewer.mainView.gcm_register_result(gcm_registerid, 0);
        // Registration with the app server uses the current activity from Global rather than the
        // context passed in; its result only affects logging.
        boolean bRet = ServerUtilities.register(Global.getCurrentActivity(), gcm_registerid);
        if(bRet)
             Log.e("GCM","register success"); 
    }
    
    @Override
    protected void onUnregistered(Context context, String gcm_registerid) {
        Log.i("gcm", "device unregistered, gcm_registerid = " + gcm_registerid);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.i("gcm", "receive message from gcm");
        // A message without extras is ignored, since there is nothing to build a notification
        // from.
        if(intent.getExtras() != null){
            Bundle jsonData = intent.getExtras();  
            generateNotification(context,jsonData);
        } 
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i("gcm", "receive a delete message from gcm");
    }

    @Override
    public void onError(Context context, String errorid) {
        Log.i("gcm", "receive a error from gcm, error_id = "+ errorid);
        Viewer.mainView.gcm_register_result("",-1);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorid) {
        Log.i("gcm", "receive a recoverable error:, error_id = "+ errorid);
        Viewer.mainView.gcm_register_result("",-1);
        // The return value is left to the superclass, which decides whether the library retries;
        // the -1 report above happens on every such error regardless.
        return super.onRecoverableError(context, errorid);
    }
    
    public native static void nativeRegisterOnGCMResult(String registerId,int result);
    
    // Put the message into a notification and post it.
    private static void generateNotification(Context context, Bundle message) {
        int icon = R.drawable.ic_launcher;
        long when = System.currentTimeMillis();
        // Bundle.getString yields null for a missing key, so a message lacking "title" or
        // "content" still posts a notification, with null passed for that text.
        String msg_title = message.getString("title");
        String msg_content = message.getString("content");
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);    
        Notification notification = new Notification(icon, msg_title, when);
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // set intent so it does not start a new activity
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent =
                PendingIntent.getActivity(context, 0, notificationIntent, 0);       
        notification.setLatestEventInfo(context, msg_title, msg_content, intent);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // The fixed id 0 makes each new message replace the previous notification instead of
        // stacking, and FLAG_AUTO_CANCEL removes it once tapped.
        notificationManager.notify(0, notification);      
    }
 
}
