package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

/**
 * Replacement for GCMRegistrar of Google's GCM client library, which no registry serves: the
 * device and manifest checks, and the register and unregister requests to Google's services
 * framework.
 */
public final class GCMRegistrar {
    static final String GSF_PACKAGE = "com.google.android.gsf";
    static final String PERMISSION_GCM_INTENTS = "com.google.android.c2dm.permission.SEND";

    private GCMRegistrar() {
    }

    /** Throws UnsupportedOperationException when the device lacks Google's services framework. */
    public static void checkDevice(Context context) {
        // Unlike the GCM library, no minimum Android version is checked here, only the services
        // framework package.
        try {
            context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
        }
    }

    /**
     * Throws IllegalStateException when the app does not declare its C2D_MESSAGE permission or has
     * no receiver guarded by the GCM SEND permission.
     */
    public static void checkManifest(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String permission = packageName + ".permission.C2D_MESSAGE";
        PackageInfo info;
        try {
            packageManager.getPermissionInfo(permission, PackageManager.GET_PERMISSIONS);
            info = packageManager.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
        // Only the receiver permission is checked, unlike the GCM library, which also requires
        // such receivers to handle the registration and receive actions.
        if (info.receivers != null)
            for (ActivityInfo receiver : info.receivers)
                if (PERMISSION_GCM_INTENTS.equals(receiver.permission))
                    return;
        throw new IllegalStateException("No receiver allowed to receive " + PERMISSION_GCM_INTENTS);
    }

    public static void register(Context context, String... senderIds) {
        Intent intent = request(context, "com.google.android.c2dm.intent.REGISTER");
        intent.putExtra("sender", TextUtils.join(",", senderIds));
        context.startService(intent);
    }

    public static void unregister(Context context) {
        context.startService(request(context, "com.google.android.c2dm.intent.UNREGISTER"));
    }

    /** The service intent to the services framework, with the app's PendingIntent as "app". */
    private static Intent request(Context context, String action) {
        Intent intent = new Intent(action);
        intent.setPackage(GSF_PACKAGE);
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        return intent;
    }
}
