/*
 * Test helpers that launch the game under Robolectric, route the billing bind to a given binder
 * and step the main looper. They also read engine lines back from target/engine.log after a unique
 * mark line, so each test sees only the output produced after its own mark.
 */
package com.gardetec.dragonforce.zh;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.IBinder;
import android.os.Looper;

import com.gardetec.purchase.PurchaseHandler;
import com.gardetec.render.Render;
import com.gardetec.render.Viewer;
import com.gardetec.standin.PlayStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * Starts the game under Robolectric, and reads the engine stand-in's lines, which surefire's JVM
 * script copies from stderr to target/engine.log.
 */
public class Game {
	/**
	 * Call it before launching, since PurchaseService binds at initialize and the mapping must
	 * already exist by then.
	 */
	public static PlayStore bindStore() {
		PlayStore store = new PlayStore(RuntimeEnvironment.getApplication());
		bindBilling(store);
		return store;
	}

	/** Makes the billing service's bind connect to binder. */
	public static void bindBilling(IBinder binder) {
		// The mapping is keyed by this component, and a bind to it connects straight to binder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "InAppBillingService"), binder);
	}

	/** Launches MainActivity, after releasing the purchase handler's static state of an earlier launch. */
	public static ActivityController<MainActivity> start() {
		PurchaseHandler.release();
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Launches MainActivity and waits for the init thread and the views. */
	public static ActivityController<MainActivity> launch() {
		ActivityController<MainActivity> controller = start();
		// Viewer.mainView may still hold a previous test's view, so the context check waits for
		// the one that this controller's activity created.
		waitFor(() -> Viewer.mainView != null && Viewer.mainView.getContext() == controller.get());
		return controller;
	}

	/** The Render that MainActivity gave the Viewer: the tests play the GL thread with it. */
	public static Render render() {
		return ReflectionHelpers.getField(Viewer.mainView, "mRenderer");
	}

	/** Idles the main looper until done, for ten seconds at the most. */
	public static void waitFor(BooleanSupplier done) {
		// Each round idles the main looper, checks done and then sleeps 10 ms, and because the
		// check comes before the deadline test, a condition met on the last round still passes.
		for (long end = System.currentTimeMillis() + 10000; ; LockSupport.parkNanos(10000000)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
		}
	}

	/** Writes a mark line to stderr, after which engine() reads. */
	public static String mark() {
		// nanoTime makes each mark unique, so indexOf finds this test's mark and not an earlier
		// one.
		String mark = "test: mark " + System.nanoTime();
		try {
			// A FileOutputStream on the descriptor writes at once, without buffering, so the mark
			// keeps its order among other writes to stderr.
			new FileOutputStream(FileDescriptor.err).write((mark + "\n").getBytes());
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		return mark;
	}

	/**
	 * Waits for n engine lines after mark (null: since the JVM started) of the calls (a regular
	 * expression), and answers them without their "engine: ".
	 */
	public static List<String> engine(String mark, String calls, int n) {
		List<String> found = new ArrayList<>();
		waitFor(() -> {
			// The log is reread on every poll, so the list is rebuilt from scratch each time.
			found.clear();
			String log;
			try {
				log = Files.readString(Paths.get("target/engine.log"));
			} catch (IOException e) {
				return false;
			}
			// The last line may be still being written.
			List<String> lines = List.of(log.substring(0, log.lastIndexOf('\n') + 1).split("\n"));
			if (mark != null && !lines.contains(mark))
				return false;
			// Only the first n matches are kept: with n 3 and five matching lines, the three
			// earliest after the mark are returned, and substring(8) drops the 8 characters of
			// "engine: ", so "engine: on_tick" becomes "on_tick".
			for (String line : lines.subList((mark == null) ? 0 : lines.indexOf(mark) + 1, lines.size()))
				if (found.size() < n && line.matches("engine: (" + calls + ").*"))
					found.add(line.substring(8));
			return found.size() == n;
		});
		return found;
	}
}
