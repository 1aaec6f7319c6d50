/*
 * Construction starts a background thread, onCreate shows a spinner and asks that thread to run
 * native setup, and when setup ends a main-thread handler builds the views, renderer and purchase
 * handler. Lifecycle and key callbacks become EventParams queued through AppContext for native
 * code. The static viewer, render and mcurrentActivity are shared by the handlers, so the latest
 * instance wins.
 */
package com.gardetec.dragonforce.zh;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.gardetec.AppContext;
import com.gardetec.AppInfo;
import com.gardetec.AssetsManager;
import com.gardetec.EventParams;
import com.gardetec.EventType;
import com.gardetec.Global;
import com.gardetec.purchase.PurchaseHandler;
import com.gardetec.render.Render;
import com.gardetec.render.TextEditer;
import com.gardetec.render.Viewer;

import java.io.File;

public class MainActivity extends Activity {
	static final String TAG = "dragonforce.tc";
	/**
	 * HANDLE_INIT_BEGIN goes to the background thread, HANDLE_INIT_END back to the UI handler.
	 */
	private static final int HANDLE_INIT_BEGIN = 1;
	private static final int HANDLE_INIT_END = 2;
	
	/**
	 * Lua entry script handed to Render once the view is built; start_func stays empty.
	 */
	public static final String	start_file	= "/resource/appEntry/fingerHttp.lua";
	public static final String	start_func	= "";
	private static Viewer viewer = null;
	private static Render render = null;
	private static MainActivity mcurrentActivity = null;
	private HandlerThread minitHandlerThread;
	public Handler minitHandler;
	public Handler viewHandler;
	public ProgressDialog mpDialog;
	private RelativeLayout framelayout = null;
	
	
	static {
		// Loads the native library before any instance exists, so native calls from the init
		// thread can link.
		AppContext.loadLibrary();
	}

	/**
	 * Callback for the init thread's looper: runs native setup off the UI thread, then hands
	 * control back through viewHandler.
	 */
	private class InitHandlerThread extends HandlerThread implements Handler.Callback {
		public InitHandlerThread(String name) {
			super(name);
		}

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLE_INIT_BEGIN:
				SetNativeEnvironment();
				mpDialog.dismiss();
				// HANDLE_INIT_END makes the UI thread build the views, so they are created only
				// after the native environment is set.
				Message finishMsg = new Message();
				finishMsg.what = HANDLE_INIT_END;
				mcurrentActivity.viewHandler.sendMessage(finishMsg);
				break;
			}
			return true;
		}
	}

	/**
	 * Runs before onCreate, so the thread and both handlers exist by the time onCreate posts to
	 * minitHandler.
	 */
	public MainActivity() {
		Global.setCurrentActivity(this);
		mcurrentActivity = this;
		minitHandlerThread = new InitHandlerThread("backthread");
		minitHandlerThread.start();
		// The thread object doubles as the callback, so messages on its looper reach handleMessage
		// above; getLooper() waits until the started thread's looper is ready.
		minitHandler = new Handler(minitHandlerThread.getLooper(), (Handler.Callback) minitHandlerThread);
		// Created on the constructing thread, normally the main thread, so HANDLE_INIT_END is
		// handled on the UI looper.
		viewHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HANDLE_INIT_END:
					RelativeLayout.LayoutParams framelayout_params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT);
					framelayout = new RelativeLayout(mcurrentActivity);
					framelayout.setLayoutParams(framelayout_params);

					RelativeLayout.LayoutParams edittext_layout_params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					TextEditer edittext = new TextEditer(mcurrentActivity);
					edittext.setLayoutParams(edittext_layout_params);

					viewer = new Viewer(mcurrentActivity);
					render = new Render();
					viewer.setRenderer(render);
					viewer.setTextField(edittext);

					framelayout.addView(edittext);
					framelayout.addView(viewer);

					render.set_start_file(start_file);
					render.set_start_func(start_func);

					mcurrentActivity.setContentView(framelayout);

					viewer.setFocusable(true);
					
					PurchaseHandler.create(mcurrentActivity);
					PurchaseHandler.enableDebugLogging();
					PurchaseHandler.initial();
					
					break;
				}
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window flags and requestWindowFeature must come before setContentView, which happens
		// only later in the HANDLE_INIT_END handler.
		mcurrentActivity.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mcurrentActivity.requestWindowFeature(Window.FEATURE_NO_TITLE);

		mpDialog = new ProgressDialog(this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage(getResourceString(R.string.startMessage));
		mpDialog.setIndeterminate(false);// 设置ProgressDialog 的进度条是否不明确
		mpDialog.setCancelable(false);// 设置ProgressDialog 是否可以按退回键取消
		mpDialog.show();

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Starts native setup on the background thread; the dialog stays up until that thread
		// dismisses it.
		Message msg = new Message();
		msg.what = HANDLE_INIT_BEGIN;
		minitHandler.sendMessage(msg);
	}

	private String getResourceString(int id) {
		return getBaseContext().getResources().getString(id);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Stops the init thread's looper; messages still queued there are dropped.
		minitHandlerThread.quit();
		PurchaseHandler.release();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public void onResume() {
		// Resume and pause only queue an event; native code sees them when
		// AppContext.notifyEvent() next drains the queue.
		EventParams params = new EventParams();
		params.setInt(0, EventType.EVENT_RESUME);
		
		AppContext.pushEvent(params);
		
		super.onResume();
	}

	@Override
	protected void onPause() {
		EventParams params = new EventParams();
		params.setInt(0, EventType.EVENT_PAUSE);
		
		AppContext.pushEvent(params);
		
		super.onPause();
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// PurchaseHandler gets first pick of results; only unhandled ones reach the default
		// implementation.
		if ( !PurchaseHandler.handleActivityResult(requestCode, resultCode, data) )
			super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Home, back and volume keys go to default handling and are not queued; every other
		// key-down is queued as EVENT_KEY and consumed.
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
			return super.onKeyDown(keyCode, event);
		case KeyEvent.KEYCODE_BACK:
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
			dlgBuilder.setTitle(getResourceString(R.string.app_name));
			dlgBuilder.setMessage(getResourceString(R.string.message_exit));

			dlgBuilder.setPositiveButton(getResourceString(R.string.sure),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Confirming ends the whole process at once, skipping the normal
							// lifecycle callbacks.
							System.exit(0);
						}
					});

			dlgBuilder.setNegativeButton(getResourceString(R.string.cancle),
					null);

			AlertDialog quitDlg = dlgBuilder.create();
			quitDlg.show();
			return super.onKeyDown(keyCode, event);
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_MUTE:
			return super.onKeyDown(keyCode, event);
		}
		
		// Slot 0 is the event type, slot 1 the key code, slot 2 is 1 for down and 0 for up; a key
		// press queues [EVENT_KEY, keyCode, 1].
		EventParams params = new EventParams();
		params.setInt(0, EventType.EVENT_KEY);
		params.setInt(1, keyCode);
		params.setInt(2, 1);
		
		AppContext.pushEvent(params);
		
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {		
		EventParams params = new EventParams();
		params.setInt(0, EventType.EVENT_KEY);
		params.setInt(1, keyCode);
		params.setInt(2, 0);
		
		AppContext.pushEvent(params);
		
		return true;
	}

	/**
	 * Runs on the init thread; gathers the APK path, external storage state, data directory and
	 * version code and passes them to native code.
	 */
	public void SetNativeEnvironment() {
		String packageName = this.getApplication().getPackageName();
		PackageManager packageManager = this.getApplication()
				.getPackageManager();
		ApplicationInfo applicationInfo;
		try {
			applicationInfo = packageManager.getApplicationInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Turns a missing package into an unchecked exception, stopping setup on the init
			// thread.
			throw new RuntimeException("Unable to locate apk location!");
		}

		String apkPath = applicationInfo.sourceDir;
		Log.i("apkPath", apkPath);

		// True only in the MEDIA_MOUNTED state; read-only mounts count as unavailable.
		boolean sdValid = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (sdValid) {
			Log.i("sd status check", "SDCard available!");
		} else {
			Log.i("sd status check", "SDCard unavailable!");
		}

		int vercode = AppInfo.getVerCode();
		AssetsManager.SetAssetsEnvironment(sdValid, apkPath, getResourcePath(), vercode);
	}

	/**
	 * Uses the internal files dir if there is no external dir, or if only the internal one has a
	 * resource folder; otherwise the external dir, so it wins when both or neither have one.
	 */
	public String getResourcePath() {
		File hExternal = getExternalFilesDir(null);
		String hPath;
		if (hExternal == null) {
			hPath = getFilesDir().getAbsolutePath();
		} else {
			File hExtRes = new File(hExternal.getAbsolutePath() + "/resource");
			File hIntRes = new File(getFilesDir().getAbsolutePath()
					+ "/resource");

			if (!hExtRes.exists() && hIntRes.exists()) {
				hPath = getFilesDir().getAbsolutePath();
			} else {
				hPath = hExternal.getAbsolutePath();
			}
		}

		return hPath;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
