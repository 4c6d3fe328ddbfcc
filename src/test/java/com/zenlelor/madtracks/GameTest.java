/*
 * Robolectric tests that start the game through the shared Host and check the calls it makes into
 * its native engine, which Host records as strings such as "nativeTouchEvent(0, 10.0, 20.0, ...)".
 * Each test gets a fresh Host in start and gives it up in stop, so engine call lists begin empty
 * for every test. runGame is the common entry: it launches the game and waits for a new render and
 * for the busy screen to leave. Tests then read host.engineCalls(name) or the whole engineLog to
 * check arguments and order. They use host.runUntil and runFrames to advance the game until a
 * condition holds or some frames pass.
 */
package com.zenlelor.madtracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.zenlelor.nusdk.adbar.AdBar;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.nusdk.livetuning.BusyStateActivity;
import com.zenlelor.nusdk.livetuning.LiveTuningUpdateManager;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * The game as the start command runs it: from the manifest's launcher, under the host, with the
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	Host host;

	@Before
	public void start() throws Exception {
		host = Host.start(null);
	}

	@After
	public void stop() {
		host.stop();
	}

	/** Starts the game and lets it run until the engine renders and the game is on top. */
	static main runGame(Host host) {
		// Renders made before this launch are counted so that the wait needs a new one. On the
		// second start within one test, earlier renders already exist, and a plain non-empty check
		// would pass at once.
		final int renders = host.engineCalls("nativeRender").size();
		main game = host.launch();
		assertTrue(host.runUntil(() -> host.engineCalls("nativeRender").size() > renders, 40000));
		// A render is not enough: the game counts as on top only once no BusyStateActivity is left
		// on the host.
		assertTrue(host.runUntil(() -> host.activity(BusyStateActivity.class) == null, 30000));
		return game;
	}

	@Test
	public void launcherStartsTheGameWithItsSdk() {
		main game = host.launch();
		// The GL view must be the first child of the game's layout, and its renderer must point
		// back at this game object.
		assertSame(game.mGLView, game.rl.getChildAt(0));
		assertSame(game, game.mGLView.mRenderer.m_MainObject);
		// Each SDK part is awaited separately, with its own 30-second limit.
		assertTrue(host.runUntil(NuCore::isInitSuccessfull, 30000));
		assertTrue(host.runUntil(LiveTuningUpdateManager::isOperationDone, 30000));
		assertTrue(host.runUntil(AdBar::isRunning, 30000));
	}

	@Test
	public void startHandsTheEngineItsDataAndTheSecondStartReadsItBack() {
		runGame(host);
		List<String> sessions = host.server.sessions();
		// The session id the SDK holds must be the last session the server opened, not an earlier
		// one.
		assertEquals(sessions.get(sessions.size() - 1), NuCore.getSessionId());
		String packs = host.engineCalls("nativeUpdatePacks").get(0);
		// Values reach the engine joined by escaped CRLF, so these substrings check both the
		// separator and the order in which the values arrive.
		assertTrue(packs, packs.startsWith("nativeUpdatePacks([") && packs.contains("\"0\\r\\n500\\r\\n400\\r\\n"));
		// the races of both packs, one after the other
		assertTrue(packs, packs.contains("\"2\\r\\nkitchen_01\\r\\n") && packs.contains("music_02\\r\\n3\\r\\ngarden_01\\r\\n"));
		String profile = host.engineCalls("nativeSetProfile").get(0);
		assertTrue(profile, profile.contains("MTPF"));
		assertEquals(1, host.engineCalls("nativeSetUDID").size());
		// nativeInit gets the longer side of the display, whichever orientation Robolectric
		// reports.
		int w = Math.max(host.app.getResources().getDisplayMetrics().widthPixels, host.app.getResources().getDisplayMetrics().heightPixels);
		String init = host.engineCalls("nativeInit").get(0);
		assertTrue(init, init.contains("/Tune\", ") && init.contains(", " + w + ", "));
		List<String> log = host.engineLog();
		// Order is checked by position in the full engine log: packs first, then profile, then
		// init.
		assertTrue(log.indexOf(packs) < log.indexOf(profile) && log.indexOf(profile) < log.indexOf(init));

		File cached = new File(LiveTuningUpdateManager.getDownloadDirAbsolutePath(), "ToW/MadTracks_packs/Packs.enc");
		assertTrue(cached.exists());
		// The cached pack file must not hold the plain text the engine received, so a value seen
		// in the engine call must be absent from the bytes.
		assertFalse(new String(readAll(cached)).contains("500"));
		// Ending the game and waiting for host.game() to become null makes sure the second runGame
		// launches a new instance.
		mainRenderer.appDestroy(true);
		assertTrue(host.runUntil(() -> host.game() == null, 10000));
		runGame(host);
		// On the second start the data comes back from the cache, and the engine calls must equal
		// the first ones exactly.
		assertEquals(packs, host.engineCalls("nativeUpdatePacks").get(1));
		assertEquals(profile, host.engineCalls("nativeSetProfile").get(1));
	}

	@Test
	public void inputReachesTheEngineOnTheNextFrame() {
		main game = runGame(host);
		mainGLSurfaceView view = game.mGLView;
		long t = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 15, 25, 0));
		// This move repeats the previous point and yields no engine call: only four touches are
		// expected in all.
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 15, 25, 0));
		// The second finger is pointer index 1 at (15 + 25, 25 + 25) = (40, 50). It reaches the
		// engine as a down (0) at that point.
		view.onTouchEvent(pointers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2));
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 15, 25, 0));
		// A Back down and up together give a single nativeBack.
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// KEYCODE_A is 29 and goes to nativeKeyPressed and nativeKeyReleased; its character 'a'
		// (97) goes to nativeKeyboardText.
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		SensorManager sensors = (SensorManager) game.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 1, 2, 3 }).build());
		// Input is queued and reaches the engine only as frames run, so frames must pass before
		// anything is checked.
		host.runFrames(3);

		List<String> touches = host.engineCalls("nativeTouchEvent");
		assertEquals(4, touches.size());
		assertTrue(touches.get(0).startsWith("nativeTouchEvent(0, 10.0, 20.0, "));
		// A move carries the new point followed by the previous one: (15, 25) after (10, 20).
		assertTrue(touches.get(1).startsWith("nativeTouchEvent(2, 15.0, 25.0, 10.0, 20.0, "));
		assertTrue(touches.get(2).startsWith("nativeTouchEvent(0, 40.0, 50.0, "));
		assertTrue(touches.get(3).startsWith("nativeTouchEvent(1, 15.0, 25.0, "));
		assertEquals(1, host.engineCalls("nativeBack").size());
		assertEquals("[nativeKeyPressed(29)]", host.engineCalls("nativeKeyPressed").toString());
		assertEquals("[nativeKeyboardText(97)]", host.engineCalls("nativeKeyboardText").toString());
		assertEquals("[nativeKeyReleased(29)]", host.engineCalls("nativeKeyReleased").toString());
		assertEquals("[nativeOnAccelerometerChanged(1.0, 2.0, 3.0)]", host.engineCalls("nativeOnAccelerometerChanged").toString());

		// a sixth finger gets pointer id 5, past the five the view keeps: it is left out, the view goes on
		view.dispatchTouchEvent(pointers(t, MotionEvent.ACTION_POINTER_DOWN | (5 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 6));
		view.dispatchTouchEvent(pointers(t, MotionEvent.ACTION_POINTER_UP | (5 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 6));
		host.runFrames(3);
		// The count stays at 4: neither the sixth finger's down nor its up reached the engine, and
		// no exception stopped the view.
		assertEquals(4, host.engineCalls("nativeTouchEvent").size());
	}

	/** n pointers with ids 0 to n-1, pointer i at (15 + 25i, 25 + 25i). */
	static MotionEvent pointers(long t, int action, int n) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 15 + 25 * i;
			coords[i].y = 25 + 25 * i;
		}
		// X and y precision are 1; meta state, buttons, device, edge flags, source and flags are
		// all 0.
		return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void pauseAndResumeReachTheEngineAndAppDestroyEndsTheGame() {
		runGame(host);
		int pauses = host.engineCalls("nativePause").size();
		int resumes = host.engineCalls("nativeResume").size();
		// Pausing the first entry of host.stack must reach the engine exactly once. It must also
		// raise AdBar's static pause flag, which is read by reflection.
		host.stack.get(0).pause();
		assertEquals(pauses + 1, host.engineCalls("nativePause").size());
		assertTrue((Boolean) ReflectionHelpers.getStaticField(AdBar.class, "bPauseAdvert"));
		host.stack.get(0).resume();
		assertEquals(resumes + 1, host.engineCalls("nativeResume").size());

		mainRenderer.appDestroy(true);
		assertTrue(host.runUntil(() -> host.game() == null, 10000));
	}

	/**
	 * Turns IOException into an unchecked exception so a file can be read inside an assertion
	 * expression.
	 */
	static byte[] readAll(File f) {
		try {
			return java.nio.file.Files.readAllBytes(f.toPath());
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}
}
