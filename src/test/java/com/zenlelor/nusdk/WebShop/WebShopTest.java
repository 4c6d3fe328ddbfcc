/*
 * Tests of the web shop view, the token wallet requests and WebRequest's HTTP client, run against
 * the server that Host serves. Each test starts a fresh Host. stop also resets TokenRequest's and
 * WebRequest's statics, because they outlive a test and would otherwise carry a salt, a request
 * object or a client into the next test. The shop test drives the WebView through Robolectric
 * shadows. The wallet test follows balances across signed requests, and the request test covers
 * long bodies, connection reuse and a refused connection.
 */
package com.zenlelor.nusdk.WebShop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.zenlelor.madtracks.Host;
import com.zenlelor.madtracks.main;
import com.zenlelor.nusdk.core.NuCore;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The web shop and the token wallet called by another caller on the running game. */
@RunWith(RobolectricTestRunner.class)
public class WebShopTest {
	Host host;

	@Before
	public void start() throws Exception {
		host = Host.start(null);
	}

	@After
	public void stop() {
		host.stop();
		// A null context and empty strings clear the salt and offers set by a test.
		TokenRequest.initToken(null, "", 0, "", "", "");
		ReflectionHelpers.setStaticField(TokenRequest.class, "m_WR", null);
		ReflectionHelpers.setStaticField(WebRequest.class, "mHTTPClient", null);
		WebRequest.tkGet.setURI(null);
	}

	main startGame() {
		main game = host.launch();
		// The shop and wallet need the SDK initialised first. The long limit allows for a slow
		// first start.
		assertTrue(host.runUntil(NuCore::isInitSuccessfull, 60000));
		return game;
	}

	@Test
	public void webShopShowsTheServersPageBackClosesItAndThePageBuys() {
		main game = startGame();
		final int[] purchases = { 0 }, closes = { 0 };
		WebShopView shop = new WebShopView();
		shop.init(game, new WebShopView.ShopCallBack() {
			public void onPurchase() { purchases[0]++; }
			public void onClose() { closes[0]++; }
		});
		WebView web = shop.m_shopView;
		// init attaches the web view directly to the activity's content frame and keeps it hidden
		// until show is called.
		assertSame(game.findViewById(android.R.id.content), web.getParent());
		assertTrue(host.runUntil(() -> web.getVisibility() == View.INVISIBLE, 5000));

		shop.show();
		assertTrue(host.runUntil(() -> web.getVisibility() == View.VISIBLE, 5000));
		assertEquals(host.server.url("WebShop"), shadowOf(web).getLastLoadedUrl());

		((WebShopView.ShopInterface) shadowOf(web).getJavascriptInterface("Android")).purchaseCarrier();
		assertEquals(1, purchases[0]);

		// Back, as the focused web view of a device hands it on (here WebView takes no focus and drops keys)
		Shadow.directlyOn(web, View.class, "dispatchKeyEvent", ClassParameter.from(KeyEvent.class, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(host.runUntil(() -> closes[0] == 1 && web.getVisibility() == View.INVISIBLE, 5000));
	}

	@Test
	public void tokenWalletFollowsWhatIsAddedAndTakenAndRefusesAWrongSignature() throws Exception {
		main game = startGame();
		TokenRequest.initToken(game, "YOUR_TOKEN_SALT", 1, "YOUR_INIT_OFFER", "YOUR_DECREMENT_OFFER", "1");
		// initToken only stores settings; init counts as done only after sendTokenInitRequest.
		assertFalse(TokenRequest.isTokenInitDone());
		// Starting from 10, a decrement of 3 leaves 7, and a separate balance request must agree.
		TokenRequest.sendTokenInitRequest(10);
		assertTrue(TokenRequest.isTokenInitDone());
		TokenRequest.TokenResponse r = TokenRequest.sendTokenDecrementRequest(3);
		assertTrue(r.result);
		assertEquals(7, r.balance);
		r = TokenRequest.sendTokenBalanceRequest();
		assertTrue(r.result);
		assertEquals(7, r.balance);

		// With a different salt the signatures do not match, so both requests fail. The balance
		// stays at 7, as the request after restoring the salt shows.
		TokenRequest.initToken(game, "wrong salt", 1, "YOUR_INIT_OFFER", "YOUR_DECREMENT_OFFER", "1");
		assertFalse(TokenRequest.sendTokenDecrementRequest(3).result);
		assertFalse(TokenRequest.sendTokenBalanceRequest().result);
		TokenRequest.initToken(game, "YOUR_TOKEN_SALT", 1, "YOUR_INIT_OFFER", "YOUR_DECREMENT_OFFER", "1");
		assertEquals(7, TokenRequest.sendTokenBalanceRequest().balance);
	}

	@Test
	public void webRequestReadsAWholeAnswerReleasesItsConnectionsAndTellsAFailure() throws Exception {
		StringBuilder pad = new StringBuilder();
		// A 1500-character field checks that the whole answer is read, not only its start.
		for (int i = 0; i < 1500; i++)
			pad.append('x');
		host.server.setWebShopPage("[{\"result\":true,\"pad\":\"" + pad + "\"}]");
		WebRequest request = new WebRequest(Robolectric.setupActivity(Activity.class));
		String url = host.server.url("WebShop");
		assertEquals(pad.toString(), request.sendHTTPRequest(url, 5).getJSONObject(0).getString("pad"));
		assertFalse(request.getWasLastError());
		// the client keeps two connections to a server: a third check waits for one given back
		boolean[] checked = new boolean[3];
		// The checks run on a daemon thread with a join limit, so a client that never gives back a
		// connection fails the test instead of hanging it.
		Thread checks = new Thread(() -> {
			for (int i = 0; i < 3; i++)
				checked[i] = request.testHTTPRequest(url, 5);
		});
		checks.setDaemon(true);
		checks.start();
		checks.join(20000);
		assertEquals("[true, true, true]", java.util.Arrays.toString(checked));

		int closed;
		// Opening and closing a socket on port 0 yields a local port with no listener, so the
		// request below must fail.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closed = s.getLocalPort();
		}
		// A failed request returns null and sets the last-error flag.
		assertNull(request.sendHTTPRequest("http://127.0.0.1:" + closed + "/shop", 2));
		assertTrue(request.getWasLastError());
	}

	@Test
	public void signUrlSignsTheQueryValuesInOrderWithTheSalt() {
		// Query values are joined in order, an empty one included: a=1, b="" and c="x=y" give
		// "1x=y". Only the first '=' separates a name from its value.
		assertEquals("1x=y", TokenRequest.getValues("http://h/api?a=1&b=&c=x=y"));
		// offer_id is found both when another parameter follows it and when it ends the query.
		assertEquals("7", TokenRequest.getOfferID("http://h/api?app_id=p&offer_id=7&amount=2"));
		assertEquals("9", TokenRequest.getOfferID("http://h/api?app_id=p&offer_id=9"));
		// Signing needs only the salt, so a null context is enough here.
		TokenRequest.initToken(null, "salt7", 1, "", "", "");
		// md5("1x=y" + "salt7") starts with a zero
		assertEquals("http://h/api?a=1&b=&c=x=y&sig=0b54788d90ffa0d0aa9c432527753159", TokenRequest.signUrl("http://h/api?a=1&b=&c=x=y"));
	}
}
