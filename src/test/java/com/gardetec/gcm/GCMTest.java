/*
 * Checks the push path under Robolectric. Registering and unregistering succeed only when the
 * services framework package is installed. Registration ids and errors reach the engine and the
 * game server, and incoming messages become notifications that open MainActivity. Each delivery
 * broadcasts the intent, finds the service that the receiver started and runs it by hand.
 */
package com.gardetec.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.gardetec.dragonforce.zh.Game;
import com.gardetec.dragonforce.zh.MainActivity;
import com.gardetec.dragonforce.zh.R;
import com.gardetec.standin.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

/** Plays Google's push service as Robolectric's host does. */
@RunWith(RobolectricTestRunner.class)
public class GCMTest {
    private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void launch() {
        Game.launch();
    }

    private void installServicesFramework() {
        // Only the package name is set, and its presence is what registerToGCM and unregisterToGCM
        // depend on, as the false-then-true assertions show.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gsf";
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The next service intent started with action, or null. */
    private Intent startedService(String action) {
        // Drains the started-service queue up to the first match, so intents skipped on the way
        // are gone for later calls.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;)
            if (action.equals(intent.getAction()))
                return intent;
        return null;
    }

    /** Broadcasts intent as GCM does, and runs the service that GCMReceiver starts for it. */
    private GCMIntentService deliver(Intent intent) {
        app.sendBroadcast(intent);
        // Idles the main looper so the receiver runs and starts its service.
        Game.waitFor(() -> true);
        Intent started = startedService(intent.getAction());
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1 for the started intent.
        return Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1).get();
    }

    @Test
    public void registerSendsTheSenderToTheServicesFramework() {
        GCMUtil.setSenderID("1234");
        // With no framework package installed, registering fails and starts no REGISTER service.
        assertFalse(GCMUtil.registerToGCM());
        assertNull(startedService("com.google.android.c2dm.intent.REGISTER"));

        installServicesFramework();
        assertTrue(GCMUtil.registerToGCM());
        Intent register = startedService("com.google.android.c2dm.intent.REGISTER");
        assertEquals("com.google.android.gsf", register.getPackage());
        assertEquals("1234", register.getStringExtra("sender"));
        // The app extra is checked only for presence.
        assertTrue(register.hasExtra("app"));
    }

    @Test
    public void unregisterAsksTheServicesFramework() {
        assertFalse(GCMUtil.unregisterToGCM());
        installServicesFramework();
        assertTrue(GCMUtil.unregisterToGCM());
        assertTrue(startedService("com.google.android.c2dm.intent.UNREGISTER").hasExtra("app"));
    }

    @Test
    public void registrationReachesTheEngineAndTheGameServer() throws Exception {
        // A local GameServer at server_url records the ids it receives, and it is stopped in
        // finally so that a failed wait cannot leave it running.
        GameServer server = new GameServer(app.getString(R.string.server_url));
        String mark = Game.mark();
        try {
            deliver(new Intent(REGISTRATION).putExtra("registration_id", "reg-1"));
            Game.waitFor(() -> server.ids.contains("reg-1"));
        } finally {
            server.stop();
        }
        // With the server stopped the POST fails, yet the next delivery still reports reg-2 to the
        // engine with result 0.
        assertFalse(ServerUtilities.register(app, "reg-2"));
        deliver(new Intent(REGISTRATION).putExtra("registration_id", "reg-2"));
        assertEquals(List.of("nativeRegisterOnGCMResult reg-1 0", "nativeRegisterOnGCMResult reg-2 0"),
                Game.engine(mark, "nativeRegisterOnGCMResult", 2));
    }

    @Test
    public void errorsHandNoIdToTheEngine() {
        String mark = Game.mark();
        // An error extra gives the engine -1 and no id, whatever the error name is.
        deliver(new Intent(REGISTRATION).putExtra("error", "ACCOUNT_MISSING"));
        deliver(new Intent(REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));
        assertEquals(List.of("nativeRegisterOnGCMResult  -1", "nativeRegisterOnGCMResult  -1"),
                Game.engine(mark, "nativeRegisterOnGCMResult", 2));
    }

    @Test
    public void aMessagePostsANotificationThatOpensTheGame() {
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // A message without a title or content posts nothing, and the service stops itself.
        GCMIntentService empty = deliver(new Intent(RECEIVE));
        Game.waitFor(() -> shadowOf(empty).isStoppedBySelf());
        assertEquals(0, notifications.size());

        deliver(new Intent(RECEIVE).putExtra("title", "News").putExtra("content", "A new dragon"));
        Game.waitFor(() -> notifications.size() == 1);
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals(R.drawable.ic_launcher, notification.icon);
        assertEquals("News", shadowOf(notification).getContentTitle().toString());
        assertEquals("A new dragon", shadowOf(notification).getContentText().toString());
        // Auto-cancel clears the notification once it is tapped, and its content intent targets
        // MainActivity.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
