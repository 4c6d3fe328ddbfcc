/*
 * Runs WebConnection against a local HTTP server: /echo sends back the method, raw query and body
 * with a cookie and an extra header, and /file serves fixed random bytes. The tests cover GET and
 * POST, encrypted parameters, HTTP and connection errors with the completion callback, and a
 * streamed download with its progress and CRC.
 */
package com.zenlelor.util.net;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.zip.CRC32;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebConnectionTest
{
	private static final byte[] FILE = new byte[10000];
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception
	{
		// Seed 1 gives the same bytes on each run.
		new java.util.Random(1).nextBytes(FILE);
		// Port 0 lets the system pick a free port, read back into base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", ex -> {
			byte[] out = (ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " "
					+ new String(ex.getRequestBody().readAllBytes())).getBytes();
			ex.getResponseHeaders().add("Set-Cookie", "UNITE_SESSID=s42; Path=/");
			ex.getResponseHeaders().add("x-nad-adsource1", "3");
			// The /echo context also takes longer paths such as /echo/missing, which get 404.
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/echo") ? 200 : 404, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.createContext("/file", ex -> {
			ex.sendResponseHeaders(200, FILE.length);
			ex.getResponseBody().write(FILE);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	@Test
	public void getPostHeadersCookie()
	{
		WebConnection c = new WebConnection();
		c.sendRequest(base + "/echo?a=1");
		// On a 200 answer waitForServerResponse gives null and getError gives -1.
		assertNull(c.waitForServerResponse());
		assertEquals(-1, c.getError());
		assertEquals("GET a=1 ", c.getResponseBody());
		assertEquals("3", c.getResponseHeaders().get("X-nad-adsource1").get(0));
		assertFalse(c.getResponseHeaders().containsKey(null));
		assertEquals("s42", c.getCookie("UNITE_SESSID").getValue());
		assertNull(c.getCookie("other"));
		c.sendRequest(base + "/echo", new String[] { "a", "v[b]" }, new String[] { "1", "x y" });
		c.waitForServerResponse(5000);
		// The parameters go as a form body: no query, brackets percent-encoded, the space as '+'.
		assertEquals("POST null a=1&v%5Bb%5D=x+y", c.getResponseBody());
	}

	@Test
	public void encryptedParameters()
	{
		WebConnection c = new WebConnection();
		c.enableEncryption(true);
		// A five-character key is read as short00000000000, padded with '0' to 16; the
		// 20-character key below is cut to its first 16.
		c.setEncryptionKey("short");
		c.sendRequest(base + "/echo?a=1&b=2");
		c.waitForServerResponse();
		assertEquals("GET a=1&b=2 ", decrypt(c.getResponseBody(), "short00000000000"));
		c.setEncryptionKey("0123456789ABCDEFGHIJ");
		c.sendRequest(base + "/echo", new String[] { "k" }, new String[] { "v w" });
		c.waitForServerResponse();
		assertEquals("POST null k=v+w", decrypt(c.getResponseBody(), "0123456789ABCDEF"));
	}

	/**
	 * Takes the hex after data= and decrypts it with the key as both key and IV, putting the plain
	 * parameters back in place of data=hex.
	 */
	private static String decrypt(String echoed, String key)
	{
		String hex = echoed.replaceAll("^.*data=([0-9A-F]+).*$", "$1");
		byte[] k = key.getBytes();
		return echoed.replace("data=" + hex, new String(new CrypterSession().decrypt(k, k, CrypterSession.hexToByte(hex))));
	}

	@Test
	public void errorCodes() throws Exception
	{
		WebConnection c = new WebConnection();
		c.sendRequest(base + "/echo/missing");
		assertNotNull(c.waitForServerResponse());
		assertEquals(404, c.getError());
		server.stop(0);
		// Starts at 1 so a callback that never ran fails the check; a lost connection reports 0
		// both there and in getError.
		final int[] done = { 1 };
		final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
		c.sendRequest(base + "/echo", new WebConnection.WebConnectionCallBack()
		{
			public void connectionComplete(int errorCode)
			{
				done[0] = errorCode;
				latch.countDown();
			}
		});
		assertNotNull(c.waitForServerResponse(-1).details);
		assertEquals(0, c.getError());
		latch.await(5, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(0, done[0]);
	}

	@Test
	public void downloadFile()
	{
		WebConnection c = new WebConnection();
		final long[] got = { 0, 0 };
		c.setWebConnectionListener(new WebConnectionListener()
		{
			public void onDownloadedData(WebConnection conn, byte[] buff, int size, long total)
			{
				got[0] += size;
				got[1] = total;
			}

			public void onError(int status)
			{
			}
		});
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The listener sums the chunk sizes, which must add up to the file's length, and each call
		// reports the total passed here.
		c.downloadFile(base + "/file", out, FILE.length);
		c.waitForServerResponse(-1);
		assertEquals(-1, c.getError());
		assertArrayEquals(FILE, out.toByteArray());
		CRC32 crc = new CRC32();
		crc.update(FILE);
		assertEquals(crc.getValue(), c.getLastCrc());
		assertEquals(FILE.length, got[0]);
		assertEquals(FILE.length, got[1]);
	}
}
