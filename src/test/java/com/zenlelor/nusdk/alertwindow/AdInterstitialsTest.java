/*
 * Tests of AdInterstitials in the running game: the ad list is fetched from the server and cached
 * to InterstitialSave.dat, then an ad is loaded for an entry point and shown. start launches the
 * game, waits for SDK init and calls init with a callback that records every notice in told. That
 * list is synchronized because the callbacks arrive on other threads. AdInterstitials keeps its
 * state in statics, so stop empties its ads map and nulls its fields, giving each test a module
 * that starts empty.
 */
package com.zenlelor.nusdk.alertwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.zenlelor.madtracks.Host;
import com.zenlelor.nusdk.core.NuCore;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * AdInterstitials called as the README example calls it, in the game with the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AdInterstitialsTest {
	Host host;
	Activity game;
	final List<String> told = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void start() throws Exception {
		host = Host.start(null);
		game = host.launch();
		assertTrue(host.runUntil(NuCore::isInitSuccessfull, 40000));
		AdInterstitials.init(game, new AdInterstitials.InterstitialCallBack() {
			public void onAdDownload(boolean success) {
				told.add("download " + success);
			}

			public void onAdListPopulated(boolean success) {
				told.add("list " + success);
				// the list is fetched off the main thread, which stays free for the game
				if (Looper.myLooper() == Looper.getMainLooper())
					told.add("list fetched on the main thread");
			}
		}, true);
	}

	@After
	public void stop() {
		host.stop();
		AdInterstitials.setAutoShow(false);
		// m_ads is private, so it is reached by reflection.
		ReflectionHelpers.<HashMap<?, ?>>getStaticField(AdInterstitials.class, "m_ads").clear();
		for (String name : new String[] { "m_mainAct", "m_cb", "m_ResponseConn", "m_mainHand", "m_inter" })
			ReflectionHelpers.setStaticField(AdInterstitials.class, name, null);
		ReflectionHelpers.setStaticField(AdInterstitials.class, "m_bTest", false);
	}

	void update(String told) throws InterruptedException {
		AdInterstitials.updateAds();
		assertTrue(host.runUntil(() -> this.told.contains(told), 20000));
		// the list is cached after the callback, on the module's thread: wait for it to be done
		CountDownLatch done = new CountDownLatch(1);
		// A Handler runs its messages in order. Once this countdown runs, everything posted before
		// it has run too, the cache write included.
		ReflectionHelpers.<Handler>getStaticField(AdInterstitials.class, "m_mainHand").post(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	boolean loaded(String adMobId) {
		// A load in test mode logs a blank ad for its unit id under "InterstitialAd", and the
		// check reads that log.
		return ShadowLog.getLogsForTag("InterstitialAd").stream().anyMatch(l -> l.msg.equals("blank ad received for " + adMobId + " (test)"));
	}

	boolean logged(String error) {
		return ShadowLog.getLogsForTag("MT").stream().anyMatch(l -> l.msg.contains(error));
	}

	String cache() throws Exception {
		return new String(Files.readAllBytes(new File(game.getFilesDir(), "InterstitialSave.dat").toPath()));
	}

	@Test
	public void listIsFetchedAndCachedThenAnAdIsLoadedAndShown() throws Exception {
		update("list true");
		assertFalse(told.contains("list fetched on the main thread"));
		// The list request must carry type 4.
		assertEquals("4", host.server.requests("Alert Window").get(0).params.get("type"));
		assertTrue(cache().contains("YOUR_INTERSTITIAL_UNIT_3"));
		// Entry point 1 maps to unit 1. Both the download callback and the server's LOADED event
		// confirm the load.
		AdInterstitials.getAd(1);
		assertTrue(host.runUntil(() -> told.contains("download true") && host.server.events().contains("INTERSTITIAL.LOADED"), 10000));
		assertTrue(loaded("YOUR_INTERSTITIAL_UNIT_1"));
		AdInterstitials.showAd();
		assertTrue(host.runUntil(() -> host.server.events().contains("INTERSTITIAL.SHOWN"), 10000));
	}

	@Test
	public void inactiveUnknownWhileShowingAndAutoShow() throws Exception {
		update("list true");
		// Point 2 is listed but gives "No Ad For". Point 9 is not listed at all and gives the
		// other message.
		AdInterstitials.getAd(2);
		AdInterstitials.getAd(9);
		assertTrue(logged("No Ad For: 2"));
		assertTrue(logged("No AdMob ID for Ad Point: 9"));
		AdInterstitials.getAd(1);
		assertTrue(host.runUntil(() -> told.contains("download true"), 10000));
		AdInterstitials.showAd();
		// While an ad is being shown, a new request is not loaded.
		AdInterstitials.getAd(3);
		host.run(500);
		assertFalse(loaded("YOUR_INTERSTITIAL_UNIT_3"));

		// With auto show on, the loaded ad is shown at once, which gives the second SHOWN event.
		AdInterstitials.setAutoShow(true);
		AdInterstitials.getAd(3);
		assertTrue(host.runUntil(() -> host.server.events().stream().filter("INTERSTITIAL.SHOWN"::equals).count() == 2, 10000));
		// The callback hears only of the first list and the first download, not of the later load.
		assertEquals("[list true, download true]", told.toString());
	}

	@Test
	public void listElementsAndAMalformedList() throws Exception {
		// Point 1 is listed twice and the later id, B, is used. Point -5 and an entry without an
		// admobid both give no id.
		host.server.setInterstitials("[{\"entryPointId\":1,\"active\":1,\"admobid\":\"A\"},{\"entryPointId\":1,\"active\":1,\"admobid\":\"B\"},"
				+ "{\"entryPointId\":-5,\"active\":1,\"admobid\":\"C\"},{\"entryPointId\":6,\"active\":1}]");
		update("list true");
		AdInterstitials.getAd(-5);
		AdInterstitials.getAd(6);
		assertTrue(logged("No AdMob ID for Ad Point: -5") && logged("No AdMob ID for Ad Point: 6"));
		AdInterstitials.getAd(1);
		assertTrue(host.runUntil(() -> loaded("B"), 10000));

		String cached = cache();
		// A list with a non-object element fails as a whole: the callback reports false and the
		// cached file stays byte for byte the same.
		host.server.setInterstitials("[{\"entryPointId\":7,\"active\":1,\"admobid\":\"D\"},5]");
		update("list false");
		assertEquals(cached, cache());
		AdInterstitials.getAd(7);
		AdInterstitials.getAd(1);
		// After the failed update no point is known, 1 included. loadAds reads the cache back, and
		// B loads again.
		assertTrue(logged("No AdMob ID for Ad Point: 7") && logged("No AdMob ID for Ad Point: 1"));
		AdInterstitials.loadAds();
		// Clearing the log makes the next check see only a load made after loadAds.
		ShadowLog.clear();
		AdInterstitials.getAd(1);
		assertTrue(host.runUntil(() -> loaded("B"), 10000));
	}
}
