/*
 * Robolectric tests that run the game under Host, give the ad bar and the alert window their
 * answers from host.server, and drive both through engine calls made on the engine's thread. Each
 * test sets the server's answer before the game starts and then polls with host.runUntil, a
 * condition with a time limit in milliseconds. The AdBar and AlertWindow statics are read by
 * reflection to see their state. A new Host is built before each test; afterwards the static
 * listener and renderer flags are cleared and the host is stopped.
 */
package com.zenlelor.madtracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.zenlelor.nusdk.adbar.AdBar;
import com.zenlelor.nusdk.alertwindow.AlertWindow;
import com.zenlelor.nusdk.alertwindow.AlertWindowListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.GameServer;

/**
 * The ad bar and the alerts as the engine calls them, in the game with the server stand-in,
 * and the rules of the ad bar's configuration headers and rotation.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	Host host;

	@Before
	public void start() throws Exception {
		host = Host.start(null);
	}

	@After
	public void stop() {
		AlertWindow.setInGameActionListener(null);
		// These renderer fields are static, so without this reset they would carry over into the
		// next test's game.
		mainRenderer.advertViewVisible = mainRenderer.callAdvertView = false;
		host.stop();
	}

	@Test
	public void engineShowsPlacesAndHidesTheServersAdBar() {
		// Each numbered slot gets an ad source and a timeout. The assertions below show source 3
		// in googleAdMobView and source 1 in googleAdView, while source 100 loads the second
		// argument as the cross ad page.
		host.server.setAdBar("x-nad-adsource1: 3\nx-nad-timeout1: 4\nx-nad-adsource2: 100\nx-nad-timeout2: 1\nx-nad-adsource5: 1\nx-nad-timeout5: 4\nx-nad-error: -1", "<html>cross ad</html>");
		main game = GameTest.runGame(host);
		host.engineCall(() -> mainRenderer.showNamcoBar(true, 100));
		assertTrue(host.runUntil(AdBar::isAdVisible, 20000));
		RelativeLayout bar = ReflectionHelpers.getStaticField(AdBar.class, "advertLayout");
		int[] rules = ((RelativeLayout.LayoutParams) bar.getLayoutParams()).getRules();
		// The bar must be placed at the bottom right of the game's layout. The engine call's
		// second argument is not checked here.
		assertTrue(rules[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0 && rules[RelativeLayout.ALIGN_PARENT_RIGHT] != 0);
		assertTrue(host.runUntil(() -> host.server.events().contains("NAB.AD_SHOWN"), 20000));
		// The index found in events() is used to look up eventRecords(), so the two lists must be
		// in the same order. The first shown ad must be slot 1's source 3.
		assertEquals("3", host.server.eventRecords().get(host.server.events().indexOf("NAB.AD_SHOWN")).params.get("values[adid]"));
		tapOnceShown(game, ReflectionHelpers.getStaticField(AdBar.class, "googleAdMobView"), "3");
		assertTrue(host.runUntil(() -> adIds("NAB.AD_CLICKED").size() == 1, 10000));
		WebView cross = ReflectionHelpers.getStaticField(AdBar.class, "namcoCrossView");
		// The wait covers the rotation reaching slot 2, whose source 100 loads the page through
		// loadDataWithBaseURL.
		assertTrue(host.runUntil(() -> shadowOf(cross).getLastLoadDataWithBaseURL() != null, 20000));
		assertEquals("<html>cross ad</html>", shadowOf(cross).getLastLoadDataWithBaseURL().data);
		// a tapped link to another host, as the cross ad's web view hands it on, opens in the browser
		host.outsideActivities.clear();
		// A return of true means the web view does not load the link itself; the test then expects
		// an outside activity for it.
		assertTrue(shadowOf(cross).getWebViewClient().shouldOverrideUrlLoading(cross, "http://games.example/more"));
		assertTrue(host.runUntil(() -> !host.outsideActivities.isEmpty(), 10000));
		assertEquals("http://games.example/more", host.outsideActivities.get(0).getDataString());
		// Source 1 sits in slot 5 and is shown after slot 2, so its click must be the second
		// AD_CLICKED event.
		tapOnceShown(game, ReflectionHelpers.getStaticField(AdBar.class, "googleAdView"), "1");
		assertTrue(host.runUntil(() -> adIds("NAB.AD_CLICKED").size() == 2, 10000));
		assertEquals("[3, 1]", adIds("NAB.AD_CLICKED").toString());

		host.engineCall(() -> mainRenderer.showNamcoBar(false, 0));
		assertTrue(host.runUntil(() -> !AdBar.isAdVisible(), 10000));

		// stopped, its thread resets the bar on the way out; started again, the bar makes its ad views anew
		AdBar.stop();
		assertTrue(host.runUntil(() -> !AdBar.isRunning(), 20000));
		AdBar.start();
		// Both fields being non-null again shows that the restarted bar rebuilt its ad views and
		// read its slots again.
		assertTrue(host.runUntil(() -> ReflectionHelpers.getStaticField(AdBar.class, "googleAdMobView") != null
				&& ReflectionHelpers.getStaticField(AdBar.class, "sortedKeys") != null, 20000));
	}

	/** The ad ids of the server's events of the given type, in order. */
	List<String> adIds(String type) {
		List<String> ids = new ArrayList<String>();
		for (GameServer.Request event : host.server.eventRecords())
			if (type.equals(event.params.get("type")))
				ids.add(event.params.get("values[adid]"));
		return ids;
	}

	/** Waits until the ad bar shows the ad of that id, then taps its middle as the device delivers a tap to the game's window. */
	void tapOnceShown(main game, View ad, String adid) {
		// Waiting for a width above 0 means layout has happened, so the centre computed below lies
		// inside the view.
		assertTrue(host.runUntil(() -> ad.isShown() && ad.getWidth() > 0 && adIds("NAB.AD_SHOWN").contains(adid), 20000));
		int[] at = new int[2];
		ad.getLocationInWindow(at);
		// getLocationInWindow gives the view's top-left corner in window coordinates, the same
		// space the activity's dispatchTouchEvent uses.
		float x = at[0] + ad.getWidth() / 2f, y = at[1] + ad.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// A DOWN and an UP 50 ms apart at the same point make a tap that the window routes to the
		// view under it.
		game.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		game.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void adBarSlotsRotateInTheOrderOfTheirNumbersForTheirTimeouts() {
		// The slot numbers 10, 2 and 5 are given out of order and must rotate numerically as 2, 5,
		// 10. String order would put 10 first.
		host.server.setAdBar("x-nad-adsource10: 3\nx-nad-timeout10: 2\nx-nad-adsource2: 100\nx-nad-timeout2: 1\nx-nad-adsource5: 2\nx-nad-timeout5: 30\nx-nad-luad: 7", "<html>cross ad</html>");
		GameTest.runGame(host);
		host.engineCall(() -> mainRenderer.showNamcoBar(true, 0));
		List<Integer> types = new ArrayList<Integer>();
		List<Long> times = new ArrayList<Long>();
		// Records each change of nLoadedAdType with the time it was first seen, until four runs
		// have been recorded; the first run is -1, meaning nothing is loaded yet.
		assertTrue(host.runUntil(() -> {
			int type = ReflectionHelpers.getStaticField(AdBar.class, "nLoadedAdType");
			if (types.isEmpty() || types.get(types.size() - 1) != type) {
				types.add(type);
				times.add(System.currentTimeMillis());
			}
			return types.size() == 4;
		}, 60000));
		// nothing, slot 2 (cross ad), slot 10 (AdMob: the iAd slot 5 is skipped at once), slot 2 again
		assertEquals("[-1, 100, 3, 100]", types.toString());
		// The first difference is how long slot 2 (timeout 1) was shown, and the second is slot 10
		// (timeout 2). The bounds of 0.8 to 8 s and over 1.8 s fit timeouts counted in seconds,
		// with room for polling.
		long cross = times.get(2) - times.get(1), adMob = times.get(3) - times.get(2);
		assertTrue(cross + " ms", cross > 800 && cross < 8000);
		assertTrue(adMob + " ms", adMob > 1800);
		// The first Ad-Bar request sends ca as 0. The second sends 7, the x-nad-luad value from
		// the first answer.
		assertEquals("0", host.server.requests("Ad-Bar").get(0).params.get("ca"));
		assertEquals("7", host.server.requests("Ad-Bar").get(1).params.get("ca"));
	}

	@Test
	public void theGtoAppliesAConfigurationWithFewerSlotsThanTheSlotShown() {
		// The third slot's long timeout of 60 keeps index 2 on screen while the next answer
		// arrives.
		host.server.setAdBar("x-nad-adsource1: 3\nx-nad-timeout1: 1\nx-nad-adsource2: 3\nx-nad-timeout2: 1\nx-nad-adsource3: 3\nx-nad-timeout3: 60\nx-nad-gto: 4\nx-nad-error: -1", "");
		GameTest.runGame(host);
		AdBar.enableGto(true);
		AdBar.resetClientGto();
		host.engineCall(() -> mainRenderer.showNamcoBar(true, 0));
		assertTrue(host.runUntil(() -> (int) ReflectionHelpers.getStaticField(AdBar.class, "nCurrentAdvertIndex") == 2, 30000));
		// The new answer has a single slot while index 2 is shown. The bar must keep running and
		// not use the index that is now out of range.
		host.server.setAdBar("x-nad-adsource1: 3\nx-nad-timeout1: 60\nx-nad-gto: 4\nx-nad-error: -1", "");
		assertTrue(host.runUntil(() -> {
			Integer[] slots = ReflectionHelpers.getStaticField(AdBar.class, "sortedKeys");
			return slots != null && slots.length == 1;
		}, 30000));
		// After one more second the bar must still be running and must have moved back to index 0.
		host.run(1000);
		assertTrue(AdBar.isRunning());
		assertEquals(0, (int) ReflectionHelpers.getStaticField(AdBar.class, "nCurrentAdvertIndex"));
	}

	@Test
	public void adBarAnswersWithoutSlotsOrWithAnErrorShowNothingAndAreAskedAgain() {
		// An answer with no slots shows nothing, and the bar must keep asking, at least three
		// times here.
		host.server.setAdBar("x-nad-error: -1", "");
		GameTest.runGame(host);
		host.engineCall(() -> mainRenderer.showNamcoBar(true, 0));
		assertTrue(host.runUntil(() -> host.server.requests("Ad-Bar").size() >= 3, 30000));
		assertFalse(AdBar.isAdVisible());

		// With an x-nad-error value other than -1, the slot given is not loaded. nLoadedAdType
		// stays -1 across four more requests.
		host.server.setAdBar("x-nad-adsource1: 3\nx-nad-timeout1: 1\nx-nad-error: 4", "");
		int asked = host.server.requests("Ad-Bar").size();
		assertTrue(host.runUntil(() -> host.server.requests("Ad-Bar").size() >= asked + 4, 30000));
		assertEquals(-1, (int) ReflectionHelpers.getStaticField(AdBar.class, "nLoadedAdType"));
		assertFalse(AdBar.isAdVisible());

		// The same slot with x-nad-error -1 is finally shown.
		host.server.setAdBar("x-nad-adsource1: 3\nx-nad-timeout1: 1\nx-nad-error: -1", "");
		assertTrue(host.runUntil(AdBar::isAdVisible, 30000));
	}

	@Test
	public void callAlertShowsTheServersAlertsOneAfterAnother() {
		main game = GameTest.runGame(host);
		List<String> actions = new ArrayList<String>();
		AlertWindow.setInGameActionListener(new AlertWindowListener() {
			public void onInGameActionReceived(String action) {
				actions.add(action);
			}

			public void onAlertVisibilityChanged(boolean visible) {
			}
		});
		host.engineCall(mainRenderer::callAlert);
		assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
		assertEquals("12", host.server.requests("Alert Window").get(0).params.get("awid"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Welcome back", shadowOf(dialog).getTitle());
		assertEquals("New tracks are waiting for you.", shadowOf(dialog).getMessage());
		assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());

		// Pressing Later must close this alert and bring up the next one, the web page in the
		// alert window.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		WebView web = ReflectionHelpers.getStaticField(AlertWindow.class, "m_WebView");
		View layout = (View) web.getParent();
		assertTrue(host.runUntil(() -> layout.isShown() && shadowOf(web).getLastLoadData().data.contains("Weekend cup"), 10000));
		// The web view's layout must sit two levels below the game's rl layout.
		assertTrue(layout.getParent().getParent() == game.rl);
		View skip = ReflectionHelpers.getStaticField(AlertWindow.class, "m_SkipButton");
		assertEquals(View.VISIBLE, skip.getVisibility());
		// After Skip the layout hides and updating stops. By then the listener must have received
		// exactly one in-game action, open_shop.
		skip.performClick();
		assertTrue(host.runUntil(() -> !layout.isShown() && !AlertWindow.isUpdating(), 10000));
		assertEquals("[open_shop]", actions.toString());
	}
}
