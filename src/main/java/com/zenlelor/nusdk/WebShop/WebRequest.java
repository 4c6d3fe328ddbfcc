/*
 * Wraps a DefaultHttpClient for GET requests that return JSON. sendHTTPRequest runs synchronously
 * on the caller's thread; while m_bSendingRequest is set, another call only queues its URL and
 * time-out. processQueuedRequest later takes the oldest queued entry and sends it again. A reply
 * is accepted as a JSON array or as a single object wrapped into one. Null means failure, an empty
 * reply or a queued call, and getWasLastError separates out HTTP and network failures. The client
 * and the GET object are static, so every instance shares them.
 */
package com.zenlelor.nusdk.WebShop;

import android.app.Activity;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebRequest
{
	/**
	 * One HttpGet serves every request; only its URI is replaced before each send.
	 */
	static final HttpGet tkGet = new HttpGet();
	/**
	 * Each constructor replaces this static client, so all instances use the most recently built
	 * one.
	 */
	static DefaultHttpClient mHTTPClient = null;
	
	Activity context;
	
	
	boolean m_bSendingRequest;
	boolean m_bWasLastError;
	JSONArray m_jArray;
	Vector<JRequest> httpRequestQueue;
		
	public class JRequest
	{
		public JRequest()
		{
			url = "";
			timeOut = 0;
		}
		
		public String url;
		/**
		 * Held in milliseconds, not seconds.
		 */
		public int timeOut;
	}
	
	
	
	public WebRequest(Activity con)
	{
		context = con;
		m_bSendingRequest = false;
		m_jArray = null;
		m_bWasLastError = false;
		httpRequestQueue = new Vector<JRequest>();

		// Create and initialize the HTTP client
		HttpParams hParams = new BasicHttpParams();
		// These 15-second defaults last only until the first request, which installs its own
		// parameters.
		HttpConnectionParams.setSoTimeout(hParams, 15 * 1000);
		HttpConnectionParams.setConnectionTimeout(hParams, 15 * 1000);
		
		SchemeRegistry scheme = new SchemeRegistry();
		// Only plain http on port 80 is registered with the connection manager.
		scheme.register(new Scheme("http",PlainSocketFactory.getSocketFactory(),80));
		
		mHTTPClient = new DefaultHttpClient(
				 new ThreadSafeClientConnManager(hParams,scheme),
				hParams);
	}

	// Sends a request and returns the results in json;
	// while another request is in progress it is queued and null is returned
	public JSONArray sendHTTPRequest(String url, float timeOut)
	{
		HttpParams params;
		
		params = new BasicHttpParams();
		// Seconds become milliseconds: 15.0f gives 15000.
		HttpConnectionParams.setConnectionTimeout(params,(int) (1000 * timeOut));
		HttpConnectionParams.setSoTimeout(params,(int) (1000 * timeOut));
		
		mHTTPClient.setParams(params);
		JSONArray ret;
		
		if (!m_bSendingRequest)
		{
			// Starting a request discards anything still queued that processQueuedRequest has not
			// taken.
			httpRequestQueue.clear();
			m_bSendingRequest = true;
			try
			{
				tkGet.setURI(new URI(url));
			}
			catch (URISyntaxException e)
			{
				e.printStackTrace();
			}
			HttpResponse response = null;
			boolean bSuccess = false;
			
			try
			{
				m_bWasLastError = false;
				response = mHTTPClient.execute(tkGet);
				int nErrorCode = response.getStatusLine().getStatusCode();
				
				if (nErrorCode == 200)
				{
					bSuccess = true;
				}
				else
				{
					m_bWasLastError = true;
					// The error body is consumed so the connection can go back to the connection
					// manager.
					EntityUtils.consume(response.getEntity());
				}
			}
			catch (ClientProtocolException e)
			{
				m_bWasLastError = true;
				e.printStackTrace();
			}
			catch (IOException e)
			{
				m_bWasLastError = true;
				e.printStackTrace();
			}

			if (bSuccess)
			{
				String json = "";

				try
				{
					json = EntityUtils.toString(response.getEntity(), "UTF-8");
				}
				catch (IllegalStateException e1)
				{
					e1.printStackTrace();
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}

				if (response != null)
				{
					try
					{
						// The reply is parsed as an array first; if that fails, m_jArray is null
						// and the single-object parse below runs.
						m_jArray = new JSONArray(json);
					}
					catch (JSONException e)
					{
						// do nothing, just try to parse out single
						m_jArray = null;
					}
				}

				// try to manually parse this
				if (m_jArray == null)
				{
					JSONObject jObj = null;

					try
					{
						jObj = new JSONObject(json);
					}
					catch (JSONException e)
					{
						jObj = null;
						e.printStackTrace();
					}

					if (jObj != null)
					{
						m_jArray = new JSONArray();
						m_jArray.put(jObj);
					}

				}
			}
			else // return null if http request or protocol fails
			{
				m_jArray = null;
			}

			// An empty array such as "[]" becomes null, so callers need to check only for null.
			if (m_jArray != null && m_jArray.length() <= 0)
			{
				m_jArray = null;
			}

			m_bSendingRequest = false;
			ret = m_jArray;
		}
		else
		{
			// The queued call returns null, the same as a failure; m_bWasLastError still reflects
			// the previous request.
			JRequest req = new JRequest();
			req.url = url;
			req.timeOut =(int) (1000 * timeOut);
			httpRequestQueue.add(req);
			ret = null;
		}
		
		return ret;
	}

	
	public boolean getWasLastError()
	{
		return m_bWasLastError;
	}
	
	
	/**
	 * Sends a GET and reports only whether the status was 200, discarding the body. If a request
	 * is already in progress it sends nothing and returns true.
	 */
	public boolean testHTTPRequest(String url, float timeOut)
	{
		boolean bSuccess = true;
		
		HttpParams params;

		// set apache client paremeters
		params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, (int) (timeOut * 1000));
		HttpConnectionParams.setSoTimeout(params, (int) (timeOut * 1000));
		
		mHTTPClient.setParams(params);
		
		
		if (!m_bSendingRequest)
		{
			httpRequestQueue.clear();
			
			m_bSendingRequest = true;
			try
			{
				tkGet.setURI(new URI(url));
			}
			catch (URISyntaxException e)
			{
				e.printStackTrace();
			}
			
			// assume no good
			bSuccess = false;
			try
			{
				HttpResponse response = mHTTPClient.execute(tkGet);
				int nErrorCode = response.getStatusLine().getStatusCode();
				EntityUtils.consume(response.getEntity());

				
				if (nErrorCode == 200)
				{
					bSuccess = true;
				}
			}
			catch (ClientProtocolException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			m_bSendingRequest = false;
		}
		
		return bSuccess;
	}
	
	/**
	 * Takes and removes the oldest queued request and sends it. If a send is still in progress,
	 * sendHTTPRequest puts it back at the end of the queue and returns null.
	 */
	public JSONArray processQueuedRequest()
	{
		JSONArray ret = null;
		
		if (httpRequestQueue.size() > 0)
		{
			JRequest req = httpRequestQueue.get(0);
			
			String url = req.url;
			int nTO = req.timeOut;
			
			httpRequestQueue.remove(0);
			
			// the queued time-out is in milliseconds, sendHTTPRequest takes seconds
			ret = sendHTTPRequest(url, nTO / 1000f);		
		}
		return ret;
	}
}
