package com.zenlelor.madtracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.view.inputmethod.InputMethodManager;

import com.android.vending.billing.BillingService;
import com.flurry.android.FlurryAgent;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Score;
import com.openfeint.api.ui.Dashboard;
import com.zenlelor.nusdk.livetuning.LiveTuningUpdateManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The engine's calls into Java, made as the engine makes them on the GL thread of
 * the game started under the host, then frames run.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineCallsTest {
	Host host;

	@Before
	public void start() throws Exception {
		host = Host.start(null);
	}

	@After
	public void stop() {
		host.stop();
	}

	/** Makes the call as the engine does, then lets the next frame run. */
	void call(Runnable r) {
		host.engineCall(r);
		host.runFrames(2);
	}

	static <T> List<T> since(List<T> before, List<T> now) {
		return now.subList(before.size(), now.size());
	}

	@Test
	public void savedProfileIsHandedToTheEngineOnTheNextStart() {
		GameTest.runGame(host);
		call(() -> mainRenderer.SaveProfile("MTPF\u0001saved".getBytes()));
		File saved = new File(LiveTuningUpdateManager.getDownloadDirAbsolutePath(), "ToW/save/profiles/profileEnc.bin");
		assertFalse(new String(GameTest.readAll(saved)).contains("saved"));
		host.engineCall(() -> mainRenderer.appDestroy(true));
		assertTrue(host.runUntil(() -> host.game() == null, 10000));
		GameTest.runGame(host);
		List<String> profiles = host.engineCalls("nativeSetProfile");
		assertEquals("nativeSetProfile([10]\"MTPF\\x01saved\")", profiles.get(profiles.size() - 1));
	}

	/** Writes a sound into the live tuning directory, the engine's name for it being assets/ + name. */
	static void sound(String name) throws Exception {
		File f = new File(LiveTuningUpdateManager.getDownloadDirAbsolutePath(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[] { 'O', 'g', 'g', 'S' });
	}

	static ShadowMediaPlayer player(String path) {
		FrameworkAudioManager audio = mainRenderer.audioManager;
		return shadowOf(audio.mp[audio.m_arrSoundId.get(path)]);
	}

	@Test
	public void soundPlaysAtItsVolumeIsPausedResumedStoppedAndReleased() throws Exception {
		GameTest.runGame(host);
		sound("sfx/engine_idle.ogg");
		sound("music/menu.ogg");
		String engine = "assets/sfx/engine_idle.wav", music = "assets/music/menu.ogg";
		try {
			call(() -> {
				mainRenderer.JSetAndApplyVolumeSFX("", 0, 50);
				mainRenderer.JSetAndApplyVolumeMusic("", 0, 80);
				mainRenderer.JLoadAudio(engine, 3);
				mainRenderer.JLoadAudio(music, 4);
				mainRenderer.JPlayAudio(engine, 3, false);
				mainRenderer.JPlayAudio(music, 4, true);
			});
			ShadowMediaPlayer e = player("sfx/engine_idle.ogg"), m = player("music/menu.ogg");
			assertEquals(State.STARTED, e.getState());
			assertEquals(0.2f, e.getLeftVolume(), 1e-4);
			assertEquals(0.8f, m.getLeftVolume(), 1e-4);
			call(() -> mainRenderer.JSetAndApplyVolumeMusic("", 0, 30));
			assertEquals(0.3f, m.getLeftVolume(), 1e-4);

			call(() -> mainRenderer.JPauseAudio("", 0));
			assertEquals(State.PAUSED, e.getState());
			call(() -> mainRenderer.JResumeAudio("", 0));
			assertEquals(State.STARTED, e.getState());
			assertEquals(0.2f, e.getLeftVolume(), 1e-4);
			call(() -> mainRenderer.JStopAudio(engine, 3));
			assertEquals(State.PAUSED, e.getState());
			assertTrue(host.engineCalls("nativeOnSoundCompletion").contains("nativeOnSoundCompletion(\"assets/sfx/engine_idle.ogg\")"));
			// the .ogg name of the same sound loads it again: the player it replaces is released
			call(() -> mainRenderer.JLoadAudio("assets/sfx/engine_idle.ogg", 5));
			assertEquals(State.END, e.getState());
		} finally {
			call(() -> {
				mainRenderer.JReleaseAudio(engine, 3);
				mainRenderer.JReleaseAudio(music, 4);
				mainRenderer.JReleaseAudio("", 5);
				mainRenderer.JSetAndApplyVolumeSFX("", 0, 100);
				mainRenderer.JSetAndApplyVolumeMusic("", 0, 100);
			});
		}
		assertNull(mainRenderer.snd[3]);
	}

	@Test
	public void frameLoadsLaunchSoundsWhenPlayedSharesANameAndStopsLoopedMusicOnPause() throws Exception {
		GameTest.runGame(host);
		sound("sfx/bonus_boost_launch.wav");
		sound("music/race.ogg");
		String boost = "assets/sfx/bonus_boost_launch.wav", race = "assets/music/race.ogg";
		try {
			call(() -> {
				mainRenderer.JLoadAudio(boost, 7);
				mainRenderer.JLoadAudio(race, 8);
				mainRenderer.JLoadAudio(race, 9);
			});
			assertFalse(mainRenderer.audioManager.m_arrSoundId.containsKey("sfx/bonus_boost_launch.wav"));
			assertTrue(mainRenderer.snd[8].loaded && !mainRenderer.snd[9].loaded);
			call(() -> {
				mainRenderer.JPlayAudio(boost, 7, false);
				mainRenderer.JPlayAudio(race, 9, true);
			});
			ShadowMediaPlayer b = player("sfx/bonus_boost_launch.wav"), m = player("music/race.ogg");
			assertEquals(State.STARTED, b.getState());
			assertEquals(State.STARTED, m.getState());
			call(() -> mainRenderer.JPauseAudio("", 0));
			assertEquals(State.PAUSED, b.getState());
			assertTrue(host.engineCalls("nativeOnSoundCompletion").contains("nativeOnSoundCompletion(\"assets/music/race.ogg\")"));
			call(() -> mainRenderer.JResumeAudio("", 0));
			assertEquals(State.STARTED, b.getState());
			assertEquals(State.STARTED, m.getState());
			call(() -> mainRenderer.JStopAudio(race, 9));
			assertEquals(State.END, m.getState());
			assertTrue(mainRenderer.snd[8] == null && mainRenderer.snd[9] == null);
			// the launch sound plays to its end (a second of media): the engine hears of it
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals(State.PLAYBACK_COMPLETED, b.getState());
			assertTrue(host.engineCalls("nativeOnSoundCompletion").contains("nativeOnSoundCompletion(\"assets/sfx/bonus_boost_launch.wav\")"));
		} finally {
			call(() -> {
				for (int i = 7; i <= 9; i++)
					mainRenderer.JReleaseAudio("", i);
			});
		}
	}

	/** Asks for each product in turn, one a frame, then waits for the billing answers. */
	void buy(int... ids) {
		for (int id : ids)
			call(() -> mainRenderer.startBillingActivity(id));
		host.run(200);
	}

	@Test
	public void purchaseRequestsReachBillingAndOnlyAPaidAnswerAddsPoints() {
		GameTest.runGame(host);
		List<BillingService.RequestPurchase> before = BillingService.getRequestsForTest();
		buy(0, 1, 2, 3);
		String p = "RequestPurchase(com.namcobandaigames.madtracksf2p.";
		assertEquals("[" + p + "tiny, set), " + p + "big, set), " + p + "huge, set), " + p + "huger, set)]",
				since(before, BillingService.getRequestsForTest()).toString());
		assertEquals(0, host.engineCalls("nativeAddMP").size());
		BillingService.setAnswerPaidForTest(true);
		try {
			buy(3);
		} finally {
			BillingService.setAnswerPaidForTest(false);
		}
		assertTrue(host.runUntil(() -> host.engineCalls("nativeAddMP").size() > 0, 10000));
		assertEquals("[nativeAddMP(20000)]", host.engineCalls("nativeAddMP").toString());
	}

	@Test
	public void eachProductBuysItsOwnPointsAndOtherIdsBuyNothing() {
		GameTest.runGame(host);
		List<BillingService.RequestPurchase> before = BillingService.getRequestsForTest();
		BillingService.setAnswerPaidForTest(true);
		try {
			buy(0, 4, 1, -1, 2);
		} finally {
			BillingService.setAnswerPaidForTest(false);
		}
		assertTrue(host.runUntil(() -> host.engineCalls("nativeAddMP").size() >= 3, 10000));
		host.run(500);
		assertEquals("[nativeAddMP(1500), nativeAddMP(4000), nativeAddMP(10000)]", host.engineCalls("nativeAddMP").toString());
		assertEquals(3, since(before, BillingService.getRequestsForTest()).size());
	}

	@Test
	public void achievementAndScoreAreSubmittedAndDashboardsOpen() {
		GameTest.runGame(host);
		List<String> scores = Score.getSubmittedForTest(), dashboards = Dashboard.getOpenedForTest();
		call(() -> {
			mainRenderer.unlockAchievement(3, "ACH_3");
			mainRenderer.addLeaderboardScore(120, "2:00", 5);
			mainRenderer.addLeaderboardScore(0, "0:00", 6);
			mainRenderer.addLeaderboardScore(90, "1:30", 40);
			mainRenderer.launchOpenFeint();
			mainRenderer.launchOpenFeintLeaderboards();
		});
		assertTrue(Achievement.getUnlockedForTest().contains("1068792"));
		assertEquals("[829406 120 \"2:00\"]", since(scores, Score.getSubmittedForTest()).toString());
		assertEquals("[open, openLeaderboards]", since(dashboards, Dashboard.getOpenedForTest()).toString());
	}

	@Test
	public void analyticsCallsReachFlurryWithTheirParameterSplit() {
		GameTest.runGame(host);
		List<String> before = FlurryAgent.getEventsForTest();
		call(() -> {
			mainRenderer.JFlurryLogEvent("start");
			mainRenderer.JFlurryLogEventParam("race/track/3");
			mainRenderer.JFlurryStartTimedEvent("menu");
			mainRenderer.JFlurryStartTimedEventParam("lap/car/red");
			mainRenderer.JFlurryEndTimedEvent("menu");
		});
		host.runFrames(2);
		assertEquals("[logEvent start, logEvent race {track=3}, logEvent menu timed, logEvent lap {car=red} timed, endTimedEvent menu]",
				since(before, FlurryAgent.getEventsForTest()).toString());
	}

	@Test
	public void urlOpensInTheBrowser() {
		GameTest.runGame(host);
		call(() -> mainRenderer.openURLInBrowser("http://games.example/more"));
		assertTrue(host.runUntil(() -> !host.outsideActivities.isEmpty(), 10000));
		assertEquals("android.intent.action.VIEW", host.outsideActivities.get(0).getAction());
		assertEquals("http://games.example/more", host.outsideActivities.get(0).getDataString());
	}

	int net() {
		int[] seen = new int[2];
		host.engineCall(() -> {
			mainRenderer.JNetMustBeChecked();
			seen[0] = mainRenderer.JIsNetAvailable();
		});
		host.runFrames(2);
		host.engineCall(() -> seen[1] = mainRenderer.JIsNetAvailable());
		assertEquals(0, seen[0]);
		return seen[1];
	}

	@Test
	public void netStatusSaysMobileWifiOrNone() {
		ConnectivityManager cm = (ConnectivityManager) GameTest.runGame(host).getSystemService(Context.CONNECTIVITY_SERVICE);
		assertEquals(1, net());
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(2, net());
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		assertEquals(0, net());
	}

	@Test
	public void playerNameVibrationVersionAndKeyboard() {
		main game = GameTest.runGame(host);
		mainRenderer r = game.mGLView.mRenderer;
		call(mainRenderer::JUpdatePlayerName);
		host.runFrames(2);
		assertEquals("[nativeUpdatePlayerName(\"\")]", host.engineCalls("nativeUpdatePlayerName").toString());
		String[] version = new String[1];
		call(() -> {
			r.setVibrate(120);
			version[0] = mainRenderer.GetNamcoAppVersion();
		});
		assertEquals(120, shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertEquals("1.0.1", version[0]);
		InputMethodManager ime = (InputMethodManager) game.getSystemService(Context.INPUT_METHOD_SERVICE);
		call(() -> {
			r.ShowHideKeyboard(true);
			r.ShowHideKeyboard(true);
		});
		assertTrue(shadowOf(ime).isSoftInputVisible());
		call(() -> r.ShowHideKeyboard(false));
		assertFalse(shadowOf(ime).isSoftInputVisible());
		call(() -> r.ShowHideKeyboard(true));
		assertTrue(shadowOf(ime).isSoftInputVisible());
	}

	@Test
	public void getPathDropsAssetsAndGivesEngineFrictionAndShieldSoundsTheirOgg() {
		assertEquals("sfx/engine_fast.ogg", mainRenderer.GetPath("assets/sfx/engine_fast.wav"));
		assertEquals("sfx/Engine2.ogg", mainRenderer.GetPath("sfx/Engine2.wav"));
		assertEquals("sfx/friction.ogg", mainRenderer.GetPath("assets/sfx/friction.wav"));
		assertEquals("sfx/bonus_shield_launch.ogg", mainRenderer.GetPath("assets/sfx/bonus_shield_launch.wav"));
		assertEquals("sfx/crash.wav", mainRenderer.GetPath("assets/sfx/crash.wav"));
	}
}
