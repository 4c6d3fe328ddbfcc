/*
 * Runs HTTP GET and form POST exchanges one at a time, each on a new worker thread. start prepares
 * the URL, body and headers on the caller's thread, waits under lock while an earlier exchange is
 * busy, resets the result fields and starts the thread that runs exchange. exchange publishes the
 * code, error, body, headers and CRC under the same lock, clears bBusy and wakes waiters, and then
 * tells the listener and any callback. waitForServerResponse and the getters report the last
 * finished exchange, and starting a new request erases those results.
 */
package com.zenlelor.util.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

import com.zenlelor.nusdk.core.CoreErrors;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.nusdk.core.NuError;
import com.zenlelor.util.log.UtilLog;

/**
 * One HTTP exchange at a time, run on its own thread. A new request waits until the previous
 * exchange has ended. With encryption on, the parameters of a request (after '?', or the form
 * body) are sent as one parameter "data" holding the hex of their AES encryption.
 */
public class WebConnection
{
	private static final String TAG = "WebConnection";

	/** getError() after an exchange that got no answer (connection failed, stopped or still running). */
	private static final int NO_ANSWER = 0;

	/**
	 * This buffer size is used by both the download loop and readAll, so onDownloadedData gets at
	 * most 4096 bytes per call.
	 */
	private static final int CHUNK_SIZE = 4096;

	/**
	 * Told when an exchange started with sendRequest(url, callBack) has ended.
	 */
	public interface WebConnectionCallBack
	{
		/**
		 * @param errorCode the error code, as getError() gives it
		 */
		public void connectionComplete(int errorCode);
	}

	/**
	 * Guards the exchange fields below. It is also the monitor that start and
	 * waitForServerResponse wait on until bBusy clears.
	 */
	private final Object lock = new Object();
	/**
	 * Guarded by its own monitor, and it keeps insertion order. start copies it, so later
	 * addHeader calls do not reach an exchange that is already running.
	 */
	private final Map<String, String> mapHeaders = new LinkedHashMap<String, String>();

	/**
	 * Read on the worker thread without the lock, so onDownloadedData and onError run on that
	 * thread, not on the caller's.
	 */
	private WebConnectionListener listener = null;
	/**
	 * These settings are read by start on the caller's thread when a request is made, so a change
	 * affects only later requests.
	 */
	private boolean bUniteInitHeader = false;
	private String strGameId = null;
	private boolean bEncryption = false;
	private String strEncryptionKey = null;

	// state of the current exchange, guarded by lock
	private boolean bBusy = false;
	private Thread thread = null;
	private HttpURLConnection connection = null;
	private int nError = NO_ANSWER;
	private NuError error = null;
	private String strResponseBody = null;
	/**
	 * Each exchange replaces this map rather than changing it, so a map already returned by
	 * getResponseHeaders keeps the older answer.
	 */
	private Map<String, List<String>> mapResponseHeaders = new LinkedHashMap<String, List<String>>();
	private long lCrc = 0;

	public void setWebConnectionListener(WebConnectionListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Sends a GET request.
	 */
	public void sendRequest(String url)
	{
		start(url, null, null, 0, null);
	}

	/**
	 * Sends a POST request with the keys and values as an url-encoded form.
	 */
	public void sendRequest(String url, String[] keys, String[] values)
	{
		StringBuilder body = new StringBuilder();
		try
		{
			// Each pair is encoded separately. Example: keys {"a","b c"} with values {"1","&"}
			// give "a=1&b+c=%26".
			for (int i = 0; i < keys.length; i++)
			{
				if (i > 0)
				{
					body.append('&');
				}
				body.append(URLEncoder.encode(keys[i], "UTF-8")).append('=').append(URLEncoder.encode(values[i], "UTF-8"));
			}
		}
		catch (UnsupportedEncodingException e)
		{
			// UTF-8 is always there
		}
		// An empty keys array still makes a POST, with an empty body, because the body string is
		// non-null.
		start(url, body.toString(), null, 0, null);
	}

	/**
	 * Sends a GET request whose end is reported to callBack.
	 */
	public void sendRequest(String url, WebConnectionCallBack callBack)
	{
		start(url, null, null, 0, callBack);
	}

	/**
	 * Downloads url (GET) into out, reporting each chunk to the listener; out is closed at the end.
	 * The CRC32 of the bytes is then in getLastCrc().
	 */
	public void downloadFile(String url, OutputStream out, long totalSize)
	{
		start(url, null, out, totalSize, null);
	}

	/**
	 * Blocks until the current exchange has ended.
	 *
	 * @return null after a 200 answer, otherwise the error
	 */
	public NuError waitForServerResponse()
	{
		return waitForServerResponse(-1);
	}

	/**
	 * Blocks until the current exchange has ended or ms milliseconds have passed (-1: no limit).
	 *
	 * @return null after a 200 answer, otherwise the error
	 */
	public NuError waitForServerResponse(int ms)
	{
		// With ms -1 the deadline is never used, because the wait below is then 0, which
		// Object.wait treats as no limit.
		long end = System.currentTimeMillis() + ms;
		synchronized (lock)
		{
			while (bBusy)
			{
				long wait = ms < 0 ? 0 : end - System.currentTimeMillis();
				if (ms >= 0 && wait <= 0)
				{
					// The exchange keeps running after this timeout, so a later call can still
					// wait for its result.
					return new CoreErrors.NetworkUnavailable("No answer within " + ms + " ms");
				}
				try
				{
					lock.wait(wait);
				}
				catch (InterruptedException e)
				{
					return new CoreErrors.InternalException("Interrupted while waiting for the answer");
				}
			}
			// With nothing busy this returns at once. Before any request has been made it returns
			// null, just as after a 200 answer.
			return error;
		}
	}

	/**
	 * @return -1 after a 200 answer, the HTTP status of another answer, 0 without an answer
	 */
	public int getError()
	{
		synchronized (lock)
		{
			return nError;
		}
	}

	public String getResponseBody()
	{
		synchronized (lock)
		{
			return strResponseBody;
		}
	}

	/**
	 * @return the headers of the answer, name -> values
	 */
	public Map<String, List<String>> getResponseHeaders()
	{
		synchronized (lock)
		{
			return mapResponseHeaders;
		}
	}

	/**
	 * @return the cookie of that name set by the answer, or null
	 */
	public Cookie getCookie(String name)
	{
		// The map is walked after leaving the lock. This works because exchange never changes a
		// published map; it only replaces it.
		Map<String, List<String>> headers = getResponseHeaders();
		for (Map.Entry<String, List<String>> entry : headers.entrySet())
		{
			// Names are matched ignoring case. Each Set-Cookie value may hold several cookies,
			// which HttpCookie.parse splits, and the first one with the given name wins.
			if (!entry.getKey().equalsIgnoreCase("Set-Cookie"))
			{
				continue;
			}
			for (String value : entry.getValue())
			{
				for (HttpCookie httpCookie : HttpCookie.parse(value))
				{
					if (httpCookie.getName().equals(name))
					{
						// Only the name, value, domain and path are carried over; expiry and the
						// other attributes are dropped.
						BasicClientCookie cookie = new BasicClientCookie(name, httpCookie.getValue());
						cookie.setDomain(httpCookie.getDomain());
						cookie.setPath(httpCookie.getPath());
						return cookie;
					}
				}
			}
		}
		return null;
	}

	/**
	 * @return the CRC32 of the bytes of the last downloadFile
	 */
	public long getLastCrc()
	{
		synchronized (lock)
		{
			return lCrc;
		}
	}

	/**
	 * Adds a header sent with every request (a header of the same name is replaced).
	 */
	public void addHeader(String name, String value)
	{
		synchronized (mapHeaders)
		{
			mapHeaders.put(name, value);
		}
	}

	/**
	 * Sends the NuCore session id as the UNITE_SESSID cookie with every request, once there is one.
	 */
	public void addUniteInitHeader()
	{
		bUniteInitHeader = true;
	}

	/**
	 * Sends the game id as the X-Game-Id header with every request.
	 */
	public void setProtocolProperties(String gameId)
	{
		strGameId = gameId;
	}

	public void enableEncryption(boolean enable)
	{
		bEncryption = enable;
	}

	/**
	 * Sets the encryption key, padded with '0' or cut to 16 characters.
	 */
	public void setEncryptionKey(String key)
	{
		// Example: "abc" becomes "abc" followed by thirteen '0' characters, and a 20-character key
		// keeps its first 16. Sixteen ASCII characters give the 16-byte AES key that encryptParams
		// passes on.
		while (key.length() < 16)
		{
			key += "0";
		}
		strEncryptionKey = key.substring(0, 16);
	}

	/**
	 * Breaks off the current exchange; it ends without an answer.
	 */
	public void stopConnection()
	{
		synchronized (lock)
		{
			// disconnect makes a blocked connect or read fail, so exchange ends through its catch
			// with code 0. interrupt covers the moment before the connection exists; exchange
			// checks for it right after publishing the connection.
			if (connection != null)
			{
				connection.disconnect();
			}
			if (thread != null)
			{
				thread.interrupt();
			}
		}
	}

	private void start(String url, String body, final OutputStream out, final long totalSize, final WebConnectionCallBack callBack)
	{
		// the parameters are prepared on the caller's thread, with the settings of that moment
		final String finalUrl;
		final String finalBody;
		int q = url.indexOf('?');
		if (bEncryption && q >= 0)
		{
			// Example: "/p?a=1&b=2" becomes "/p?data=" followed by the hex of the encrypted
			// "a=1&b=2". A URL without '?' is sent unchanged even with encryption on.
			finalUrl = url.substring(0, q + 1) + "data=" + encryptParams(url.substring(q + 1));
		}
		else
		{
			finalUrl = url;
		}
		// A POST body is replaced the same way. GET requests have a null body, which stays null.
		finalBody = (bEncryption && body != null) ? "data=" + encryptParams(body) : body;

		final Map<String, String> headers;
		synchronized (mapHeaders)
		{
			headers = new LinkedHashMap<String, String>(mapHeaders);
		}
		// These two headers are added after the copy, so they override an addHeader entry spelled
		// the same way. The session id is read again for every request.
		if (strGameId != null)
		{
			headers.put("X-Game-Id", strGameId);
		}
		if (bUniteInitHeader && NuCore.getSessionId() != null)
		{
			headers.put("Cookie", "UNITE_SESSID=" + NuCore.getSessionId());
		}

		synchronized (lock)
		{
			// This wait runs on the caller's thread, so every sendRequest and downloadFile call
			// blocks while another exchange is running.
			while (bBusy)
			{
				try
				{
					lock.wait();
				}
				catch (InterruptedException e)
				{
					// Nothing is sent, and the interrupt flag is set again so the caller can see
					// it.
					Thread.currentThread().interrupt();
					return;
				}
			}
			bBusy = true;
			// The results are reset before the thread starts. Until the exchange ends, the getters
			// see no answer: 0, a null body, empty headers and a CRC of 0.
			nError = NO_ANSWER;
			error = null;
			strResponseBody = null;
			mapResponseHeaders = new LinkedHashMap<String, List<String>>();
			lCrc = 0;
			// The anonymous thread captures the final copies made above, so settings changed later
			// cannot alter this request.
			thread = new Thread(TAG)
			{
				public void run()
				{
					exchange(finalUrl, finalBody, headers, out, totalSize, callBack);
				}
			};
			thread.start();
		}
	}

	private void exchange(String url, String body, Map<String, String> headers, OutputStream out, long totalSize, WebConnectionCallBack callBack)
	{
		int code = NO_ANSWER;
		NuError err = null;
		String responseBody = null;
		Map<String, List<String>> responseHeaders = new LinkedHashMap<String, List<String>>();
		CRC32 crc = new CRC32();
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Published so that stopConnection can disconnect it from another thread.
			synchronized (lock)
			{
				connection = conn;
			}
			// Catches an interrupt from stopConnection that arrived before the connection was
			// published, when disconnect had nothing to act on.
			if (Thread.currentThread().isInterrupted())
			{
				throw new IOException("Connection stopped");
			}
			for (Map.Entry<String, String> header : headers.entrySet())
			{
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
			if (body != null)
			{
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = conn.getOutputStream();
				os.write(body.getBytes(StandardCharsets.UTF_8));
				os.close();
			}
			// getResponseCode completes the request and reads the status line. For a POST, the
			// body has already been written above.
			int status = conn.getResponseCode();
			for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet())
			{
				// The status line is reported under a null key, so leaving it out means the map
				// holds only named headers.
				if (entry.getKey() != null)
				{
					responseHeaders.put(entry.getKey(), entry.getValue());
				}
			}
			// For status 400 and above the body comes from the error stream, which can be null
			// when the server sent no body.
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			// Only a 200 answer to downloadFile is copied to out; every other answer is kept as
			// the response body string.
			if (status == HttpURLConnection.HTTP_OK && out != null)
			{
				byte[] buffer = new byte[CHUNK_SIZE];
				int n;
				while ((n = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, n);
					crc.update(buffer, 0, n);
					if (listener != null)
					{
						// The listener receives the shared buffer, and the next read overwrites
						// it, so the listener must copy any bytes it keeps.
						listener.onDownloadedData(this, buffer, n, totalSize);
					}
				}
				out.close();
			}
			else if (in != null)
			{
				responseBody = new String(readAll(in), StandardCharsets.UTF_8);
			}
			if (in != null)
			{
				in.close();
			}
			if (status == HttpURLConnection.HTTP_OK)
			{
				// -1 marks success so that 0 can mean no answer and any other value an HTTP
				// status. For example, a 404 gives getError() 404 and an error that names the
				// status and URL.
				code = -1;
			}
			else
			{
				code = status;
				err = new CoreErrors.InternalException("HTTP status " + status + " for " + url);
			}
		}
		catch (Exception e)
		{
			UtilLog.w(TAG, "No answer from " + url + ": " + e);
			// Every failure leaves code 0. This includes a stop from stopConnection, a malformed
			// URL and a failing write to out.
			CoreErrors.InternalException ie = new CoreErrors.InternalException("No answer from " + url + ": " + e);
			ie.e = e;
			err = ie;
		}
		finally
		{
			if (conn != null)
			{
				conn.disconnect();
			}
		}

		synchronized (lock)
		{
			nError = code;
			error = err;
			strResponseBody = responseBody;
			mapResponseHeaders = responseHeaders;
			// After a failed download the CRC covers only the bytes written before the failure.
			// For requests that are not downloads it stays 0.
			lCrc = out != null ? crc.getValue() : 0;
			connection = null;
			// bBusy is cleared and waiters are woken before the listener and callback run, so a
			// callback can start the next request without waiting on this one.
			bBusy = false;
			lock.notifyAll();
		}
		// The listener and callback are called outside the lock, on the worker thread.
		if (code != -1 && listener != null)
		{
			listener.onError(code);
		}
		if (callBack != null)
		{
			callBack.connectionComplete(code);
		}
	}

	private String encryptParams(String params)
	{
		byte[] key = strEncryptionKey.getBytes(StandardCharsets.UTF_8);
		byte[] enc = new CrypterSession().encrypt(key, key, params.getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : enc)
		{
			// Each byte becomes two upper-case hex digits, which CrypterSession.hexToByte turns
			// back into bytes.
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[CHUNK_SIZE];
		int n;
		while ((n = in.read(buffer)) != -1)
		{
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}
}
