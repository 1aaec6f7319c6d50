/*
 * Drives MainActivity under Robolectric and checks, through the engine lines logged after each
 * mark, that launch, frames, keys, pause, resume and direct events reach the engine in the
 * expected order. It also checks how the resource path is chosen.
 */
package com.gardetec.dragonforce.zh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.gardetec.AppContext;
import com.gardetec.EventParams;
import com.gardetec.EventType;
import com.gardetec.purchase.PurchaseHandler;
import com.gardetec.render.Render;
import com.gardetec.render.TextEditer;
import com.gardetec.render.Viewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProgressDialog;

import java.io.File;
import java.security.Permission;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Builds an event that holds only its type, in slot 0, as the renderer's own events do.
	 */
	private static EventParams event(int type) {
		EventParams params = new EventParams();
		params.setInt(0, type);
		return params;
	}

	@Test
	public void launchHandsTheEnvironmentToTheEngineAndLaysOutTheViews() {
		// Prepared before start, so that launch already sees mounted storage and a bound store.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Game.bindStore();
		// The mark is written before start, so the line logged during launch falls after it.
		String mark = Game.mark();
		MainActivity activity = Game.start().get();
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertEquals("Loading…", ((ShadowProgressDialog) shadowOf(spinner)).getMessage().toString());

		// The spinner closes and the Viewer appears only after initialization, and the context
		// check skips any Viewer left by an earlier test.
		Game.waitFor(() -> !spinner.isShowing() && Viewer.mainView != null && Viewer.mainView.getContext() == activity);
		assertEquals(List.of("nativeInitAssetsEnvironment true " + activity.getApplicationInfo().sourceDir + " "
				+ activity.getResourcePath() + " 1"), Game.engine(mark, "nativeInitAssetsEnvironment", 1));
		// The content view's first child is a frame that holds the text field first and the Viewer
		// second.
		ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(frame.getChildAt(0) instanceof TextEditer);
		assertEquals(Viewer.mainView, frame.getChildAt(1));
		assertNotEquals(PurchaseHandler.STATUS_NONE, PurchaseHandler.get_instance().get_status());
	}

	@Test
	public void eachFrameHandsTheQueuedEventsToTheEngineInOrderAndTicks() {
		Game.launch();
		Render render = Game.render();
		// Drains whatever launch queued, before the mark, so only this test's events appear.
		render.onDrawFrame(null);
		String mark = Game.mark();
		render.onSurfaceCreated(null, null);
		render.onSurfaceChanged(null, 640, 480);
		AppContext.pushEvent(event(EventType.EVENT_PAUSE));
		// The first frame hands both queued events to the engine and ticks, and the second finds
		// the queue empty and only ticks, which gives two on_tick lines.
		render.onDrawFrame(null);
		render.onDrawFrame(null);
		assertEquals(List.of("nativeInitLuaEnvironment " + MainActivity.start_file + " ", "notifyEvent 6 640 480",
				"notifyEvent 7", "on_tick", "on_tick"), Game.engine(mark, "nativeInitLua|notifyEvent|on_tick", 5));
	}

	@Test
	public void keysReachTheEngineOrTheSystem() {
		MainActivity activity = Game.launch().get();
		// Flushes the events queued during launch so they fall ahead of the mark.
		AppContext.notifyEvent();
		String mark = Game.mark();
		KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, event));
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_DPAD_UP, event));
		// Volume keys return false and are left to the system, and the expected list leaves no
		// room for a line from them before on_tick.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, event));
		AppContext.notifyEvent();
		// 19 is KEYCODE_DPAD_UP, and the last field reads 1 for the press and 0 for the release.
		assertEquals(List.of("notifyEvent 3 19 1", "notifyEvent 3 19 0", "on_tick"),
				Game.engine(mark, "notifyEvent|on_tick", 3));

		activity.onKeyDown(KeyEvent.KEYCODE_HOME, event);
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, event);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Game", shadowOf(exit).getTitle().toString());
		assertEquals("Quit the game?", shadowOf(exit).getMessage().toString());
		assertEquals("Cancel", exit.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Game.waitFor(() -> !exit.isShowing());

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, event);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("OK", again.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// Starts at -1, so the assertion fails if exit is never reached.
		int[] exitStatus = { -1 };
		// checkExit records the status and throws to keep the JVM running, and checkPermission
		// allows everything else, including removing the manager in finally.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				exitStatus[0] = status;
				throw new SecurityException("exit");
			}
		});
		try {
			again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Idles the looper so the work the click posted runs inside the try that catches the
			// exit.
			Game.waitFor(() -> true);
		} catch (SecurityException e) {
			// System.exit was called.
		} finally {
			System.setSecurityManager(null);
		}
		assertEquals(0, exitStatus[0]);
	}

	@Test
	public void pauseAndResumeAreQueued() {
		ActivityController<MainActivity> controller = Game.launch();
		AppContext.notifyEvent();
		String mark = Game.mark();
		// Pausing and then resuming must queue exactly one event each, which the next notifyEvent
		// drains in that order.
		controller.pause().resume();
		AppContext.notifyEvent();
		assertEquals(List.of("notifyEvent 7", "notifyEvent 8", "on_tick"), Game.engine(mark, "notifyEvent|on_tick", 3));
	}

	@Test
	public void resourcePathIsExternalFilesUnlessOnlyInternalHoldsResourceOrThereIsNoExternal() {
		MainActivity activity = Game.launch().get();
		String external = activity.getExternalFilesDir(null).getAbsolutePath();
		String internal = activity.getFilesDir().getAbsolutePath();
		assertEquals(external, activity.getResourcePath());
		// Each step changes the filesystem for the next: internal wins only while external lacks
		// resource, and once external has it too, external wins again.
		assertTrue(new File(internal, "resource").mkdirs());
		assertEquals(internal, activity.getResourcePath());
		assertTrue(new File(external, "resource").mkdirs());
		assertEquals(external, activity.getResourcePath());
		// With external storage no longer mounted, internal is used even though external holds
		// resource.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
		assertEquals(internal, activity.getResourcePath());
	}

	@Test
	public void notifyEventHandsOneEventAtOnceAndIgnoresNull() {
		AppContext.notifyEvent();
		String mark = Game.mark();
		AppContext.pushEvent(event(EventType.EVENT_RESUME));
		// A null event is ignored, and a direct event reaches the engine at once, ahead of the
		// queued RESUME, which only the drain delivers, before the tick.
		AppContext.notifyEvent(null);
		AppContext.notifyEvent(event(EventType.EVENT_LOOP));
		AppContext.notifyEvent();
		assertEquals(List.of("notifyEvent 2", "notifyEvent 8", "on_tick"), Game.engine(mark, "notifyEvent|on_tick", 3));
	}
}
