/*
 * Bridges GLSurfaceView's renderer callbacks to the engine. Creating the surface starts the Lua
 * environment with the chosen start script and function, size changes are queued as resize events,
 * and every frame drains the queue.
 */
package com.gardetec.render;

import android.opengl.GLSurfaceView;

import com.gardetec.AppContext;
import com.gardetec.AssetsManager;
import com.gardetec.EventParams;
import com.gardetec.EventType;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Runs on the GL thread. The start script and function are set on the UI thread after the
 * renderer is given to the Viewer, so they are volatile.
 */
public class Render implements GLSurfaceView.Renderer {
	private volatile String start_file = null;
	private volatile String start_func = null;

	public void set_start_file(String file) {
		start_file = file;
	}

	public void set_start_func(String func) {
		start_func = func;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Both values must be set before the surface is first created, or the engine starts with
		// whatever was set last, which is null by default.
		AssetsManager.SetLuaEnvironment(start_file, start_func);
	}

	/**
	 * Queued: slot 1 is the width and slot 2 the height. The engine sees it on the next frame.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		EventParams params = new EventParams();
		// Slot 0 carries the event type.
		params.setInt(0, EventType.EVENT_RESIZE);
		params.setInt(1, width);
		params.setInt(2, height);
		AppContext.pushEvent(params);
	}

	/**
	 * Hands every queued event to the engine in order, then ticks it once.
	 */
	@Override
	public void onDrawFrame(GL10 gl) {
		AppContext.notifyEvent();
	}
}
