package com.zenlelor.madtracks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.zenlelor.nusdk.adbar.AdBar;
import com.zenlelor.nusdk.livetuning.LiveTuningUpdateManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import stubs.C2dmService;
import stubs.GameServer;

/**
 * Stand-in for the device's part of a run under Robolectric: the game's
 * server and the C2DM service, a GL thread that draws frames, the activities the app starts
 * (stacked as a device stacks them), the services it starts, the main looper, storage stats,
 * the accelerometer, the device id, media and the proxy setting that sends the code's server address to the server stand-in.
 */
public class Host {
	/** Free storage reported for the app's directories, in blocks of ShadowStatFs.BLOCK_SIZE. */
	public static final int FREE_BLOCKS = 100000;

	public final GameServer server;
	public final C2dmService c2dm;
	public final Application app;
	/** Intents for activities outside the app (a browser, ...), as a device would hand them on. */
	public final List<Intent> outsideActivities = Collections.synchronizedList(new ArrayList<Intent>());
	/** The activities that run, the top one last. */
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	/** Prints the engine's log while it runs. */
	public boolean verbose = false;

	final File engineLog;
	long engineLogShown = 0;
	Thread frames = null;
	volatile boolean framesOn = false;
	volatile int framesDrawn = 0;
	int startId = 1;
	/** Calls waiting for the GL thread, where the engine makes its calls into Java. */
	final ConcurrentLinkedQueue<FutureTask<Void>> engineCalls = new ConcurrentLinkedQueue<FutureTask<Void>>();

	Host(GameServer server) {
		this.server = server;
		app = RuntimeEnvironment.getApplication();
		c2dm = new C2dmService(app);
		String log = System.getenv("MADTRACKS_ENGINE_LOG");
		engineLog = new File(log != null ? log : "target/engine.log");
		engineLog.delete();
		setStorage(FREE_BLOCKS);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "host" + Long.toHexString(System.nanoTime()));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.port());
	}

	/** Starts the server stand-in on the given live tuning content (null: its default) and the host. */
	public static Host start(File content) throws IOException {
		return new Host(content == null ? GameServer.start() : GameServer.start(content));
	}

	/** Sets the free storage that StatFs reports for the app's directories. */
	public void setStorage(int freeBlocks) {
		for (String path : new String[] { app.getFilesDir().getPath(), android.os.Environment.getDataDirectory().getPath() })
			ShadowStatFs.registerStats(path, FREE_BLOCKS, freeBlocks, freeBlocks);
	}

	/** Starts the game from the manifest's launcher entry, as the device's launcher does. */
	public main launch() {
		return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	public main launch(Intent intent) {
		startActivity(intent);
		main game = game();
		startFrames(game.mGLView.mRenderer);
		return game;
	}

	/** The running game activity, or null. */
	public main game() {
		for (ActivityController<? extends Activity> c : stack)
			if (c.get() instanceof main)
				return (main) c.get();
		return null;
	}

	/** The running activity of the given class, or null. */
	public <T extends Activity> T activity(Class<T> cls) {
		for (ActivityController<? extends Activity> c : stack)
			if (cls.isInstance(c.get()))
				return cls.cast(c.get());
		return null;
	}

	/** Does the device's part for the given time. */
	public void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end)
			step();
	}

	/** Does the device's part until the condition holds; false when the time ran out first. */
	public boolean runUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			step();
		}
		return true;
	}

	/** Lets the given number of frames be drawn. */
	public boolean runFrames(int n) {
		final int target = framesDrawn + n;
		return runUntil(() -> framesDrawn >= target, 20000);
	}

	/**
	 * Makes a call as the engine makes its calls into Java: on the GL thread, between two frames.
	 * Returns when it was made; what it threw is thrown here.
	 */
	public void engineCall(Runnable call) {
		FutureTask<Void> task = new FutureTask<Void>(call, null);
		engineCalls.add(task);
		if (!runUntil(task::isDone, 20000))
			throw new IllegalStateException("no frame ran the engine's call");
		try {
			task.get();
		} catch (ExecutionException e) {
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** The engine stand-in's log lines so far. */
	public List<String> engineLog() {
		try {
			return engineLog.exists() ? Files.readAllLines(engineLog.toPath(), StandardCharsets.ISO_8859_1) : new ArrayList<String>();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** The engine log lines that start with the given call name. */
	public List<String> engineCalls(String name) {
		List<String> calls = new ArrayList<String>();
		for (String line : engineLog())
			if (line.startsWith(name + "("))
				calls.add(line);
		return calls;
	}

	/**
	 * Ends every activity and the frames, then the server, once live tuning's thread has ended: a
	 * device ends the threads with the process, this JVM keeps them to the next start.
	 */
	public void stop() {
		final Thread liveTuning = ReflectionHelpers.getStaticField(LiveTuningUpdateManager.class, "m_pDMServiceThread");
		if (liveTuning != null)
			runUntil(() -> !liveTuning.isAlive(), 30000);
		while (!stack.isEmpty())
			end(stack.get(stack.size() - 1));
		stopFrames();
		step();
		// as on a device, the main looper runs on until the ad bar's thread has seen its stop and ended;
		// what else fails in it now, after the activities ended, would otherwise be dropped with its queue
		for (long end = System.currentTimeMillis() + 15000; AdBar.isRunning() && System.currentTimeMillis() < end;) {
			try {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			} catch (RuntimeException | InterruptedException ignored) {
			}
		}
		server.stop();
	}

	void step() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null)
			startActivity(intent);
		while ((intent = shadowOf(app).getNextStartedService()) != null)
			startService(intent);
		for (int i = stack.size() - 1; i >= 0; i--)
			if (i < stack.size() && stack.get(i).get().isFinishing())
				end(stack.get(i));
		showEngineLog();
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@SuppressWarnings("unchecked")
	void startActivity(Intent intent) {
		Class<? extends Activity> cls = componentClass(intent, Activity.class);
		if (cls == null) {
			System.out.println("HOST: activity outside the app: " + intent);
			outsideActivities.add(intent);
			return;
		}
		ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null)
			below.pause();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
		stack.add(c);
		c.create();
		// the device's accelerometer
		shadowOf((SensorManager) c.get().getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		c.start().postCreate(null).resume().visible();
		if (below != null && !seeThrough(c.get()))
			below.stop();
	}

	void end(ActivityController<? extends Activity> c) {
		boolean top = stack.indexOf(c) == stack.size() - 1;
		stack.remove(c);
		if (c.get() instanceof main)
			stopFrames();
		c.pause();
		if (top && !stack.isEmpty() && !seeThrough(c.get()))
			stack.get(stack.size() - 1).restart().start();
		if (top && !stack.isEmpty())
			stack.get(stack.size() - 1).resume();
		c.stop().destroy();
	}

	/** A translucent or floating activity leaves the one below it visible: paused, not stopped. */
	static boolean seeThrough(Activity a) {
		TypedArray t = a.obtainStyledAttributes(new int[] { android.R.attr.windowIsFloating, android.R.attr.windowIsTranslucent });
		boolean see = t.getBoolean(0, false) || t.getBoolean(1, false);
		t.recycle();
		return see;
	}

	void startService(Intent intent) {
		Class<? extends Service> cls = componentClass(intent, Service.class);
		if (cls != null)
			Robolectric.buildService(cls, intent).create().startCommand(0, startId++);
		else if (!c2dm.handle(intent))
			System.out.println("HOST: service outside the app: " + intent);
	}

	<T> Class<? extends T> componentClass(Intent intent, Class<T> type) {
		if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName()))
			return null;
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(type);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/** The GL thread of a device: surface created and changed, then a frame after another. */
	void startFrames(final mainRenderer renderer) {
		stopFrames();
		final DisplayMetrics dm = app.getResources().getDisplayMetrics();
		framesOn = true;
		frames = new Thread("GLThread") {
			public void run() {
				renderer.onSurfaceCreated(null, null);
				renderer.onSurfaceChanged(null, dm.widthPixels, dm.heightPixels);
				while (framesOn) {
					FutureTask<Void> call;
					while ((call = engineCalls.poll()) != null)
						call.run();
					renderer.onDrawFrame(null);
					framesDrawn++;
					try {
						Thread.sleep(15);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		frames.setDaemon(true);
		frames.start();
	}

	void stopFrames() {
		framesOn = false;
		if (frames != null && frames != Thread.currentThread()) {
			try {
				frames.join(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		frames = null;
	}

	void showEngineLog() {
		if (!verbose || !engineLog.exists() || engineLog.length() == engineLogShown)
			return;
		List<String> lines = engineLog();
		long shown = 0;
		for (String line : lines) {
			shown += line.length() + 1;
			if (shown > engineLogShown)
				System.out.println("ENGINE: " + line);
		}
		engineLogShown = shown;
	}
}
