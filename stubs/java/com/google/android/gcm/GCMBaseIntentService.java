/*
 * Routes registration and receive intents to the subclass's abstract callbacks by action and
 * extras.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Replacement for GCMBaseIntentService of Google's GCM client library, which no registry serves:
 * dispatches registration results and messages to the app's callbacks.
 */
public abstract class GCMBaseIntentService extends IntentService {
    protected GCMBaseIntentService(String senderId) {
        super("GCMIntentService-" + senderId);
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onDeletedMessages(Context context, int total);

    protected abstract void onError(Context context, String errorId);

    /** Answers whether to retry; true unless overridden. */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
            String registrationId = intent.getStringExtra("registration_id");
            String unregistered = intent.getStringExtra("unregistered");
            String error = intent.getStringExtra("error");
            if (registrationId != null)
                onRegistered(this, registrationId);
            else if (unregistered != null)
                onUnregistered(this, unregistered);
            else if ("SERVICE_NOT_AVAILABLE".equals(error))
                onRecoverableError(this, error);
            else
                onError(this, error);
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                int total = 0;
                try {
                    total = Integer.parseInt(intent.getStringExtra("total_deleted"));
                } catch (NumberFormatException e) {
                    // The total is missing or not a number.
                }
                onDeletedMessages(this, total);
            } else {
                onMessage(this, intent);
            }
        }
    }
}
