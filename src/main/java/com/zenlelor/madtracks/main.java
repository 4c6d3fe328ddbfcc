/*
 * Runs the game's single activity. onCreate starts NuCore with a logging listener, starts live
 * tuning and push registration, and puts the GL view in a RelativeLayout that AdBar and NuCore
 * also receive. It then sets up billing. Each lifecycle callback is forwarded in matching pairs:
 * billing observer on start/stop, and the accelerometer and GL view on resume/pause. Key and
 * accelerometer input reach the native renderer only while its m_bNativeRunning is set, and Back
 * is never forwarded but recorded as a flag on the GL view.
 */
package com.zenlelor.madtracks;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.zenlelor.nusdk.GameSettingsNuSdk;
import com.zenlelor.nusdk.adbar.AdBar;
import com.zenlelor.nusdk.alertwindow.AlertWindow;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.nusdk.core.NuError;
import com.zenlelor.nusdk.core.NuListener;
import com.zenlelor.nusdk.livetuning.LiveTuningUpdateListener;
import com.zenlelor.nusdk.livetuning.LiveTuningUpdateManager;
import com.zenlelor.nusdk.pushnotification.AbstractC2DMPushNotificationReceiver;

/**
 * The game's activity: starts the SDK, live tuning and push, holds the GL view and forwards
 * the lifecycle and the input to the renderer.
 */
public class main extends Activity implements SensorEventListener {

	static {
		// the native engine
		System.loadLibrary("madtracks");
	}

	/** Name of the live tuning directory, the one the install step checks for. */
	static final String LIVE_DIR_NAME = "Tune";

	/**
	 * Wall clock time in milliseconds of the last onRestart, 0 until the activity has been
	 * restarted once; static, so it outlives a single activity instance.
	 */
	static long lastTimeRestarted = 0;

	/**
	 * Created in onCreate; the lifecycle, key and sensor methods all go through it or its
	 * renderer, so none of them may run before onCreate.
	 */
	mainGLSurfaceView mGLView;
	BillingActivity billingAction;
	RelativeLayout rl;
	InputMethodManager ApplicationInputManager;
	String filesPath;
	boolean lightmapEnabled = false;

	SensorManager mSensorManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// NuCore is initialized before its own onCreate and before the other sdk modules start;
		// events are logged by class name and errors by their details text.
		NuCore.init(GameSettingsNuSdk.nuCoreInfo, this, new NuListener() {
			public void onNotify(Object event) {
				Log.i("MT", "NuCore event: " + event.getClass().getSimpleName());
			}

			public void onError(NuError error) {
				Log.e("MT", "NuCore error: " + error.details);
			}
		});
		NuCore.onCreate(this);

		LiveTuningUpdateManager.init(this, LIVE_DIR_NAME, "launch");
		LiveTuningUpdateManager.setBusyStateProps(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, GameSettingsNuSdk.APP_NAME,
				GameSettingsNuSdk.MAIN_ICON, "Checking for updates...", "Press Back to cancel", true);
		// The listener is set before getAndExecuteCommands, so its callbacks are in place when the
		// commands run.
		LiveTuningUpdateManager.setListener(new LiveTuningUpdateListener() {
			public void onSuccess() {
				Log.i("MT", "Live tuning done");
				// with nothing to install no Confirm closes the busy screen
				runOnUiThread(new Runnable() {
					public void run() {
						LiveTuningUpdateManager.stopBusyState();
					}
				});
			}

			public void onFailed(boolean cancel) {
				Log.i("MT", "Live tuning failed, cancel: " + cancel);
			}
		});
		LiveTuningUpdateManager.getAndExecuteCommands();

		AbstractC2DMPushNotificationReceiver.init(this);
		AbstractC2DMPushNotificationReceiver.register(getApplicationContext());

		mGLView = new mainGLSurfaceView(this);
		rl = new RelativeLayout(this);
		// The GL view is the layout's first child, so any view added to rl later is drawn over it.
		rl.addView(mGLView);
		setContentView(rl);

		AdBar.init(this, rl, false);
		AlertWindow.init(this, true, "NUSDK_close_normal", "NUSDK_close_down");
		billingAction = new BillingActivity();
		billingAction.Initialize(this);
		OpenFeintMgr.onCreate();

		// Only fetched here; the accelerometer is registered in onResume and unregistered in
		// onPause, so it delivers no events while the activity is paused.
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	}

	/**
	 * Hands the renderer the current display.
	 */
	public void ReinitDisplay(boolean reinit) {
		// With reinit false the display is set only when the renderer has none yet; with true it
		// is always replaced by the current default display.
		if (reinit || mGLView.mRenderer.d == null)
			mGLView.mRenderer.d = getWindowManager().getDefaultDisplay();
	}

	@Override
	protected void onStart() {
		super.onStart();
		NuCore.onStart(this);
		billingAction.RegisterObserver();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		lastTimeRestarted = System.currentTimeMillis();
		NuCore.onRestart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mGLView.onResume();
		NuCore.onResume(this, rl);
		Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// A device without an accelerometer registers nothing, and the renderer then gets no tilt
		// input.
		if (accelerometer != null)
			mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Every resume registers again, so without this the sensor would keep sending events while
		// paused.
		mSensorManager.unregisterListener(this);
		mGLView.onPause();
		NuCore.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		billingAction.UnregisterObserver();
		NuCore.onStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mGLView.onDestroy(true);
		billingAction.CleanUp();
		NuCore.onDestroy(this);
	}

	@Override
	public void onBackPressed() {
		// super is not called, so the activity does not finish here; the press is only recorded in
		// backPressed on the GL view.
		mGLView.backPressed = true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always takes the framework path, which ends in onBackPressed above; other keys do
		// too while the native side is not running, so no key reaches native code before it
		// starts.
		if (keyCode == KeyEvent.KEYCODE_BACK || !mGLView.mRenderer.m_bNativeRunning)
			return super.onKeyDown(keyCode, event);
		mGLView.mRenderer.nativeKeyPressed(keyCode);
		// getUnicodeChar gives 0 for keys with no character, such as arrows, so those send only
		// the key code, while a letter key sends both its code and its character.
		int c = event.getUnicodeChar();
		if (c != 0)
			mGLView.mRenderer.nativeKeyboardText(c);
		// Returning true marks the key as consumed, so the framework does not handle it as well.
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK || !mGLView.mRenderer.m_bNativeRunning)
			return super.onKeyUp(keyCode, event);
		mGLView.mRenderer.nativeKeyReleased(keyCode);
		return true;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (mGLView.mRenderer.m_bNativeRunning)
			mGLView.mRenderer.nativeOnAccelerometerChanged(event.values[0], event.values[1], event.values[2]);
	}

	/**
	 * Accuracy changes are ignored; the method exists only to satisfy SensorEventListener.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
