package com.gardetec.dragonforce.zh;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.IBinder;
import android.os.Looper;
import android.view.ViewGroup;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the game as Android does, under Robolectric, and reads what the engine stand-in prints to
 * the test JVM's stderr, which surefire's JVM script copies to target/engine.log.
 */
public class Game {
	public static final ComponentName BILLING = new ComponentName("com.android.vending",
			"com.android.vending.billing.InAppBillingService");

	/** Binds the Play Store stand-in for the billing service, before the game starts. */
	public static PlayStore bindStore() {
		Application app = RuntimeEnvironment.getApplication();
		PlayStore store = new PlayStore(app);
		bindBilling(store);
		return store;
	}

	public static void bindBilling(IBinder binder) {
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(BILLING, binder);
	}

	/**
	 * Launches MainActivity through its lifecycle. The purchase handler's state is static, so the
	 * one of an earlier launch is released first.
	 */
	public static ActivityController<MainActivity> start() {
		PurchaseHandler.release();
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Launches MainActivity and waits for the init thread and the view. */
	public static ActivityController<MainActivity> launch() {
		ActivityController<MainActivity> controller = start();
		MainActivity activity = controller.get();
		waitFor(() -> {
			ViewGroup content = activity.findViewById(android.R.id.content);
			return content.getChildCount() > 0 && Viewer.mainView != null
					&& Viewer.mainView.getContext() == activity;
		});
		return controller;
	}

	/** The Render that MainActivity gave the Viewer; the tests play the GL thread with it. */
	public static Render render() {
		return ReflectionHelpers.getField(Viewer.mainView, "mRenderer");
	}

	/** Idles the main looper until done answers true, for ten seconds at the most. */
	public static void waitFor(BooleanSupplier done) {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > deadline)
				fail("timed out");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static int marks = 0;

	/** Writes a mark line to the JVM's stderr; engine() reads what the engine prints after it. */
	public static String mark() {
		String mark = "test: mark " + (++marks) + " " + System.nanoTime();
		try {
			FileOutputStream err = new FileOutputStream(FileDescriptor.err);
			err.write((mark + "\n").getBytes(StandardCharsets.UTF_8));
			err.flush();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		return mark;
	}

	/**
	 * Waits for n lines of the engine stand-in after mark (null: since the JVM started) that make
	 * one of the calls (a regular expression), and answers the first n without their "engine: "
	 * prefix.
	 */
	public static List<String> engine(String mark, String calls, int n) {
		List<String> found = new ArrayList<>();
		waitFor(() -> {
			found.clear();
			List<String> lines;
			try {
				lines = Files.readAllLines(Paths.get("target/engine.log"), StandardCharsets.UTF_8);
			} catch (IOException e) {
				return false;
			}
			int at = (mark == null) ? -1 : lines.indexOf(mark);
			for (int i = at + 1; (at >= 0 || mark == null) && i < lines.size() && found.size() < n; ++i)
				if (lines.get(i).startsWith("engine: ") && lines.get(i).matches("engine: (" + calls + ").*"))
					found.add(lines.get(i).substring(8));
			return found.size() == n;
		});
		return found;
	}
}
