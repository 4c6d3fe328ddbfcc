/*
 * Drives NuCore.init through a Host whose server records the events it receives and can be told to
 * fail, then checks the outcome through the listener's errors and the server's event log. Each
 * test gets a fresh Host and activity in start. stop destroys NuCore for that activity before
 * stopping the host, so no init outlives its test. init installs a listener that only collects
 * errors, and count filters them by class while holding the list's own lock.
 */
package com.zenlelor.nusdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.zenlelor.madtracks.Host;
import com.zenlelor.nusdk.GameSettingsNuSdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** NuCore's init as a caller of the SDK starts it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NuCoreTest {
	Host host;
	Activity activity;
	/**
	 * Synchronized so that adds from the listener and reads from count can interleave; streaming
	 * over the list still needs the explicit lock taken in count.
	 */
	final List<NuError> errors = Collections.synchronizedList(new ArrayList<NuError>());

	@Before
	public void start() throws Exception {
		host = Host.start(null);
		activity = Robolectric.setupActivity(Activity.class);
	}

	@After
	public void stop() {
		NuCore.onDestroy(activity);
		host.stop();
	}

	void init() {
		NuCore.init(GameSettingsNuSdk.nuCoreInfo, activity, new NuListener() {
			public void onNotify(Object event) {
			}

			public void onError(NuError error) {
				errors.add(error);
			}
		});
	}

	int count(Class<?> type) {
		synchronized (errors) {
			return (int) errors.stream().filter(type::isInstance).count();
		}
	}

	@Test
	public void aFailingRegisterServerIsAskedAgainAfterAPause() {
		host.server.failInits(2);
		long start = System.currentTimeMillis();
		init();
		assertTrue(host.runUntil(NuCore::isInitSuccessfull, 20000));
		// With two failed inits before the success, the pauses between attempts must add up to at
		// least 1900 ms.
		assertTrue(System.currentTimeMillis() - start >= 1900);
		// Three INIT events are the two refused attempts plus the one that succeeded.
		assertEquals(3, host.server.events().stream().filter("UNITE.INIT"::equals).count());
	}

	@Test
	public void aRedirectorAnswerWithoutTheGameIdEndsInitWithAnError() {
		host.server.setData("games.properties", "");
		init();
		assertTrue(host.runUntil(() -> count(CoreErrors.InternalException.class) == 1, 20000));
		// A further second lets any late retry or server call show up before the negative checks
		// below.
		host.run(1000);
		assertFalse(NuCore.isInitSuccessfull());
		// An empty games.properties stops init before it ever reaches the register server, so the
		// server records no events.
		assertTrue(host.server.events().isEmpty());
	}

	@Test
	public void everyInitWithoutNetworkReportsItOnce() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		init();
		assertTrue(host.runUntil(() -> count(CoreErrors.NetworkUnavailable.class) == 1, 20000));
		// Waits 1.5 s to catch a repeated report; the second init must then add exactly one more.
		host.run(1500);
		assertEquals(1, count(CoreErrors.NetworkUnavailable.class));
		init();
		assertTrue(host.runUntil(() -> count(CoreErrors.NetworkUnavailable.class) == 2, 20000));
	}
}
