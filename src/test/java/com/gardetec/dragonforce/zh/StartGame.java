/*
 * Launches with a bound store, then calls the renderer by hand: create, one resize at the view's
 * laid-out size, and three frames.
 */
package com.gardetec.dragonforce.zh;

import com.gardetec.render.Render;
import com.gardetec.render.Viewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the game under Robolectric: `mvn -q test -Dtest=StartGame`. It binds the Play Store
 * stand-in, launches MainActivity, then plays the GL thread, which Robolectric never gives a
 * surface. What it prints is the engine stand-in's lines. Its name keeps the plain test run off it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
	@Test
	public void start() {
		Game.bindStore();
		Game.launch();
		Render render = Game.render();
		render.onSurfaceCreated(null, null);
		render.onSurfaceChanged(null, Viewer.mainView.getWidth(), Viewer.mainView.getHeight());
		// Three frames give three on_tick lines, which with the billing init result make the four
		// lines awaited below.
		for (int frame = 0; frame < 3; ++frame)
			render.onDrawFrame(null);
		// Waits for the purchase result and the ticks, which the GL thread and the pipe deliver later.
		Game.engine(null, "nativeInitialFinished|on_tick", 4);
	}
}
