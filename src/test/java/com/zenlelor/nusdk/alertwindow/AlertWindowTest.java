/*
 * Tests of AlertWindow.getAlerts, which fetches the alerts for an id from the server and shows
 * them one after another. An alert can be a dialog, an in-game action or a timed page in a WebView
 * laid over the game's layout. The first test walks a three-alert list. The second checks that a
 * timed in-game action, which loads no page, still lets a later timed alert appear. The listener
 * is static, so stop clears it before the host stops; views and state are read through
 * AlertWindow's static fields.
 */
package com.zenlelor.nusdk.alertwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.zenlelor.madtracks.Host;
import com.zenlelor.madtracks.main;
import com.zenlelor.nusdk.core.NuCore;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * How AlertWindow reads the server's alerts (getAlerts, as another caller than the game would call it).
 */
@RunWith(RobolectricTestRunner.class)
public class AlertWindowTest {
	Host host;

	@Before
	public void start() throws Exception {
		host = Host.start(null);
	}

	@After
	public void stop() {
		AlertWindow.setInGameActionListener(null);
		host.stop();
	}

	static boolean logged(String error) {
		return ShadowLog.getLogsForTag("MT").stream().anyMatch(l -> l.msg.contains(error));
	}

	@Test
	public void buttonsByTypeTimedAlertAndInGameActionWithoutListener() {
		// Id 5 holds a dialog with two buttons, then a timed alert at 20%, 10% sized 90% by 50%,
		// then an in-game action.
		host.server.setAlerts(5, "[{\"type\":1,\"title\":\"T\",\"body\":\"B\",\"buttons\":[{\"type\":3,\"label\":\"Info\"},{\"type\":1,\"label\":\"Yes\"}]},"
				+ "{\"type\":3,\"body\":\"50% off #1?\",\"pos_x\":20,\"pos_y\":10,\"width\":90,\"height\":50,\"timeout\":1},"
				+ "{\"type\":2,\"url\":\"iga://shop\"}]");
		main game = host.launch();
		assertTrue(host.runUntil(NuCore::isInitSuccessfull, 40000));
		// Alerts are placed on the RelativeLayout that is the first child of the content frame.
		AlertWindow.getAlerts((RelativeLayout) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0), null, 5, 0, 0);
		assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Button type 1 becomes positive and type 3 neutral; with no third button, the negative
		// one is gone.
		assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals("Info", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		// Clicking the dialog lets the next alert in the list follow.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

		// a timed in-game alert: no skip button, placed by its own position, its size cut to what is left
		WebView web = ReflectionHelpers.getStaticField(AlertWindow.class, "m_WebView");
		View layout = (View) web.getParent();
		assertTrue(host.runUntil(() -> layout.isShown() && shadowOf(web).getLastLoadData().data.contains("off"), 10000));
		// The body is URL-encoded into the html: '%' becomes %25, '#' becomes %23 and '?' becomes
		// %3f, while spaces are kept.
		assertEquals("<html>50%25 off %231%3f</html>", shadowOf(web).getLastLoadData().data);
		assertEquals(View.GONE, ((View) ReflectionHelpers.getStaticField(AlertWindow.class, "m_SkipButton")).getVisibility());
		DisplayMetrics dm = game.getResources().getDisplayMetrics();
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout.getLayoutParams();
		// A pos_x of 20 gives a left margin of 20% of the width. The requested width of 90 is cut
		// to the 80% that is left, and the height of 50% fits whole.
		assertEquals((int) (dm.widthPixels * 0.2f), lp.leftMargin);
		assertEquals((int) (dm.widthPixels * 0.8f), lp.width);
		assertEquals((int) (dm.heightPixels * 0.5f), lp.height);

		// the page finishes loading as on a device; the alert hides after its timeout and the next one follows
		List<Boolean> visibility = new ArrayList<Boolean>();
		AlertWindow.setInGameActionListener(new AlertWindowListener() {
			public void onInGameActionReceived(String action) {
			}

			public void onAlertVisibilityChanged(boolean visible) {
				visibility.add(visible);
			}
		});
		// Robolectric never finishes a load by itself, so onPageFinished is called by hand. The
		// listener is told of exactly one change, to hidden.
		shadowOf(web).getWebViewClient().onPageFinished(web, null);
		// The listener is removed before the in-game action arrives, so that action is only
		// logged.
		AlertWindow.setInGameActionListener(null);
		assertEquals("[false]", visibility.toString());
		assertTrue(host.runUntil(() -> !layout.isShown(), 10000));
		assertTrue(host.runUntil(() -> logged("In game action recieved"), 10000));
		// isUpdating turns false only once the whole list is done.
		assertTrue(host.runUntil(() -> !AlertWindow.isUpdating(), 10000));
		assertFalse(AlertWindow.isAlertVisible());
	}

	@Test
	public void aTimedAlertWhosePageNeverLoadsLetsTheNextTimedAlertShow() {
		// Id 6 holds only a timed in-game action, and id 7 a single timed alert.
		host.server.setAlerts(6, "[{\"type\":2,\"url\":\"iga://shop\",\"timeout\":1}]");
		host.server.setAlerts(7, "[{\"type\":3,\"body\":\"next\",\"timeout\":1}]");
		main game = host.launch();
		RelativeLayout layout = (RelativeLayout) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		AlertWindow.getAlerts(layout, null, 6, 0, 0);
		assertTrue(host.runUntil(() -> logged("In game action recieved") && !AlertWindow.isUpdating(), 40000));
		// the in-game action loads no page: its timer waits the timeout for it, then the timeout, and ends
		host.run(2500);
		// If the first timer had never ended, this second list would not show.
		AlertWindow.getAlerts(layout, null, 7, 0, 0);
		WebView web = ReflectionHelpers.getStaticField(AlertWindow.class, "m_WebView");
		assertTrue(host.runUntil(() -> shadowOf(web).getLastLoadData() != null && shadowOf(web).getLastLoadData().data.contains("next"), 20000));
		assertTrue(host.runUntil(() -> !AlertWindow.isUpdating(), 10000));
	}
}
