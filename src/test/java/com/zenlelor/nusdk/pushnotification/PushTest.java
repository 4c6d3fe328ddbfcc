/*
 * Exercises push registration and message handling in AbstractC2DMPushNotificationReceiver,
 * C2DMessaging and PushLauncherUtils, with the game running under a Host. The Host's server
 * records Push and event requests, and its c2dm delivers messages and fails registrations on
 * request. runGame launches and waits until registration has reached the server. The helpers read
 * results back from server records, the notification and alarm managers, toasts and dialogs.
 * Static receiver state such as campaign id, one-button mode and the push callback is reset after
 * use so tests do not leak into one another.
 */
package com.zenlelor.nusdk.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;

import com.zenlelor.madtracks.Host;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Push registration and messages: the game as the start command runs it, under
 * the host, with the server and C2DM stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	Host host;
	Context app;

	@Before
	public void start() throws Exception {
		host = Host.start(null);
		app = host.app;
	}

	@After
	public void stop() {
		host.stop();
		// The campaign id is static and parseJSONMessageBranches sets it; zero puts it back.
		AbstractC2DMPushNotificationReceiver.setCampaignId(0);
	}

	String regId() {
		return C2DMessaging.getRegistrationId(app);
	}

	boolean registered() {
		// Counts as registered when an id is stored and the server's state for it is "enable"; an
		// empty id means there is none yet.
		return !regId().isEmpty() && "enable".equals(host.server.pushState(regId()));
	}

	/**
	 * Starts the game and waits until every registration begun so far went through: register()
	 * threads of earlier starts wait for NuCore's init too and register along with this start's.
	 */
	void runGame() {
		host.launch();
		// Spots register() threads by their enclosing class; waiting until none remain means no
		// pending registration can replace the id after the check.
		assertTrue(host.runUntil(() -> registered() && Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getEnclosingClass() == AbstractC2DMPushNotificationReceiver.class), 60000));
		// The pause lets a late registration finish, and the second wait confirms the final id is
		// still enabled.
		host.run(2000);
		assertTrue(host.runUntil(this::registered, 30000));
	}

	/** The shown dialog activity's dialog. */
	AlertDialog dialog() {
		assertTrue(host.runUntil(() -> host.activity(NotificationActivityDialog.class) != null, 30000));
		// Takes the latest alert dialog as the one shown by the NotificationActivityDialog just
		// found.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String button(AlertDialog d, int which) {
		// A hidden button counts as absent and yields null, so tests can assert that a button was
		// not offered.
		return d.getButton(which).getVisibility() == View.VISIBLE ? d.getButton(which).getText().toString() : null;
	}

	List<Notification> notices() {
		return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
	}

	boolean clickReported(int campaign, String state) {
		// Matches a PUSH.CLICK event by campaign id, compared as a string, and by state "in" or
		// "out".
		return host.server.eventRecords().stream().anyMatch(r -> "PUSH.CLICK".equals(r.params.get("type"))
				&& ("" + campaign).equals(r.params.get("campaign_id")) && state.equals(r.params.get("state")));
	}

	/** The device tokens sent to Push with this action, in order. */
	List<String> pushTokens(String action) {
		return host.server.requests("Push").stream().filter(r -> action.equals(r.params.get("action")))
				.map(r -> r.params.get("DevToken")).collect(Collectors.toList());
	}

	@Test
	public void registrationReachesTheServerAndUnregisterDisablesIt() {
		runGame();
		AbstractC2DMPushNotificationReceiver.unregister(app);
		// The disabled token must differ from the id stored now, and the next assertion requires
		// it to be one the server once enabled.
		assertTrue(host.runUntil(() -> pushTokens("disable").size() == 1 && !pushTokens("disable").get(0).equals(regId()), 30000));
		assertTrue(pushTokens("disable").toString(), pushTokens("enable").contains(pushTokens("disable").get(0)));
	}

	@Test
	public void messagesShowAsToastNoticeAndDialogWhoseViewReportsTheClick() {
		runGame();
		// type 1 shows a toast that joins title and body with a newline.
		host.c2dm.deliver("{\"aps\":{\"alert\":{\"title\":\"Hi\",\"body\":\"Sale\"},\"type\":1}}");
		assertTrue(host.runUntil(() -> "Hi\nSale".equals(ShadowToast.getTextOfLatestToast()), 30000));
		// type 2 posts a notification; with a string alert, the title comes from aps.title.
		host.c2dm.deliver("{\"aps\":{\"alert\":\"Race\",\"title\":\"Cup\",\"type\":2}}");
		assertTrue(host.runUntil(() -> notices().size() == 1, 30000));
		assertEquals("Cup", shadowOf(notices().get(0)).getContentTitle());
		assertEquals("Race", shadowOf(notices().get(0)).getContentText());

		// type 0 opens the dialog activity; with action-loc-key set it offers View and Close and
		// no neutral button.
		host.c2dm.deliver("{\"aps\":{\"alert\":{\"title\":\"New\",\"body\":\"Track\",\"action-loc-key\":\"V\"},\"type\":0,\"campaign_id\":5}}");
		AlertDialog d = dialog();
		assertEquals("New", shadowOf(d).getTitle());
		assertEquals("View", button(d, AlertDialog.BUTTON_POSITIVE));
		assertEquals("Close", button(d, AlertDialog.BUTTON_NEGATIVE));
		assertNull(button(d, AlertDialog.BUTTON_NEUTRAL));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// View reports state "in" for campaign 5 and closes the dialog activity.
		assertTrue(host.runUntil(() -> clickReported(5, "in") && host.activity(NotificationActivityDialog.class) == null, 30000));
	}

	@Test
	public void oneButtonOkReportsInAndTheNoticeReopeningTheGameReportsOutAndCallsBack() {
		runGame();
		// One-button mode is static, so the finally block restores it even when an assertion
		// fails.
		AbstractC2DMPushNotificationReceiver.setOneButtonPush(true);
		try {
			host.c2dm.deliver("{\"aps\":{\"alert\":{\"body\":\"Track\",\"action-loc-key\":\"V\"},\"type\":0,\"campaign_id\":3}}");
			AlertDialog d = dialog();
			assertEquals("OK", button(d, AlertDialog.BUTTON_NEUTRAL));
			assertNull(button(d, AlertDialog.BUTTON_POSITIVE));
			d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
			assertTrue(host.runUntil(() -> clickReported(3, "in") && host.activity(NotificationActivityDialog.class) == null, 30000));
		} finally {
			AbstractC2DMPushNotificationReceiver.setOneButtonPush(false);
		}

		// A message without a type posts a notification, the same default parseJSONMessageBranches
		// shows.
		host.c2dm.deliver("{\"aps\":{\"alert\":\"Race\",\"campaign_id\":6}}");
		assertTrue(host.runUntil(() -> notices().size() == 1, 30000));
		// Keeps the notice's saved intent, to relaunch the game from it after the game is closed.
		Intent open = shadowOf(notices().get(0).contentIntent).getSavedIntent();
		host.game().finish();
		assertTrue(host.runUntil(() -> host.game() == null, 10000));
		AtomicInteger calls = new AtomicInteger();
		AbstractC2DMPushNotificationReceiver.setPushCallback(calls::incrementAndGet);
		try {
			host.launch(open);
			// Opening from the notice reports state "out" for campaign 6 and calls the push
			// callback once.
			assertTrue(host.runUntil(() -> clickReported(6, "out") && calls.get() == 1, 60000));
		} finally {
			AbstractC2DMPushNotificationReceiver.setPushCallback(null);
		}
	}

	@Test
	public void serviceNotAvailableSetsTheRetryAlarmAndDoublesTheBackoffOtherErrorsOnlyClear() {
		runGame();
		// The account error clears the id but sets no alarm and leaves the backoff alone.
		host.c2dm.failNextRegistration(AbstractC2DMPushNotificationReceiver.ERR_ACCOUNT_MISSING);
		AbstractC2DMPushNotificationReceiver.register(app);
		assertTrue(host.runUntil(() -> regId().isEmpty(), 30000));

		// the other error set no alarm and left the backoff at its first 30000
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		host.c2dm.failNextRegistration(AbstractC2DMPushNotificationReceiver.ERR_SERVICE_NOT_AVAILABLE);
		AbstractC2DMPushNotificationReceiver.register(app);
		// Service not available schedules one retry and doubles the backoff from 30000 to 60000.
		assertTrue(host.runUntil(() -> alarms.peekNextScheduledAlarm() != null && C2DMessaging.getBackoff(app) == 60000, 30000));
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm retry = alarms.peekNextScheduledAlarm();
		long wait = retry.triggerAtTime - SystemClock.elapsedRealtime();
		// The wait falls within the backoff from before doubling, up to 30000 ms.
		assertTrue("" + wait, wait > 0 && wait <= 30000);

		// the alarm's RETRY registers again
		host.c2dm.failNextRegistration(AbstractC2DMPushNotificationReceiver.ERR_SERVICE_NOT_AVAILABLE);
		alarms.fireAlarm(retry);
		// The retry fails again, so the backoff doubles from 60000 to 120000 and a new alarm is
		// set.
		assertTrue(host.runUntil(() -> alarms.peekNextScheduledAlarm() != null && C2DMessaging.getBackoff(app) == 120000, 30000));
	}

	int parse(String json) throws Exception {
		return PushLauncherUtils.parseJSONMessage(app, new JSONObject(json));
	}

	Bundle dialogExtras() {
		return shadowOf(host.app).getNextStartedActivity().getExtras();
	}

	@Test
	public void parseJSONMessageBranches() throws Exception {
		// Without an aps object it returns -1 and shows nothing.
		assertEquals(-1, parse("{\"alert\":\"Race\",\"type\":1}"));
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(host.app).getNextStartedActivity());
		assertEquals(0, notices().size());

		AbstractC2DMPushNotificationReceiver.setCampaignId(4);
		// The string "0" counts like the number 0; a string alert with a title gives two buttons,
		// and the campaign id set before stays 4.
		assertEquals(0, parse("{\"aps\":{\"alert\":\"Race\",\"title\":\"Cup\",\"type\":\"0\"}}"));
		Bundle b = dialogExtras();
		assertEquals("Cup", b.getString(PushLauncherUtils.INTENT_MESSAGE_TITLE));
		assertEquals("Race", b.getString(PushLauncherUtils.INTENT_MESSAGE_BODY));
		assertEquals(NotificationMessage.DialogButtonType.CLOSE_AND_VIEW, b.getInt(PushLauncherUtils.INTENT_MESSAGE_ACTION_NBUTTONS));
		assertEquals(4, AbstractC2DMPushNotificationReceiver.getCampaignId());
		// An object alert without action-loc-key gives only a Close button.
		assertEquals(0, parse("{\"aps\":{\"alert\":{\"body\":\"Race\"},\"type\":0}}"));
		assertEquals(NotificationMessage.DialogButtonType.CLOSE, dialogExtras().getInt(PushLauncherUtils.INTENT_MESSAGE_ACTION_NBUTTONS, -1));

		// With no title, the toast shows the body alone.
		assertEquals(1, parse("{\"aps\":{\"alert\":\"Race\",\"type\":1}}"));
		assertEquals("Race", ShadowToast.getTextOfLatestToast());
		// A missing type defaults to 2, posting a notice with an empty title.
		assertEquals(2, parse("{\"aps\":{\"alert\":{\"body\":\"Race\"}}}"));
		assertEquals("", shadowOf(notices().get(0)).getContentTitle());
		assertEquals("Race", shadowOf(notices().get(0)).getContentText());
		// a type outside 0 to 2 shows nothing
		assertEquals(5, parse("{\"aps\":{\"alert\":\"Race\",\"type\":5}}"));
		// Still one notice, because type 5 posted nothing; the return value is the type itself.
		assertEquals(1, notices().size());
	}

	@Test
	public void aMessageWithoutAStringPayloadIsLeftAloneAndTheWakeLockGoesBack() {
		runGame();
		// the service makes its wake lock anew for these messages: the shared one may still count intents of earlier runs
		ReflectionHelpers.setStaticField(AbstractC2DMPushNotificationReceiver.class, "mWakeLock", null);
		// Counts earlier onMessage lines so the wait below sees exactly these two messages.
		long handled = ShadowLog.getLogsForTag("C2DM_REGID").stream().filter(l -> l.msg.equals("onMessage() called")).count();
		// as the device delivers them: a number as the payload, then no payload
		for (String key : new String[] { "testdata", "other" }) {
			Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
			message.setPackage(app.getPackageName());
			message.addCategory(app.getPackageName());
			message.putExtra(key, 7);
			app.sendBroadcast(message);
		}
		assertTrue(host.runUntil(() -> ShadowLog.getLogsForTag("C2DM_REGID").stream().filter(l -> l.msg.equals("onMessage() called")).count() == handled + 2, 20000));
		PowerManager.WakeLock lock = ReflectionHelpers.getStaticField(AbstractC2DMPushNotificationReceiver.class, "mWakeLock");
		// The wake lock taken for these messages must be released once both have been handled.
		assertTrue(host.runUntil(() -> !lock.isHeld(), 10000));
	}
}
