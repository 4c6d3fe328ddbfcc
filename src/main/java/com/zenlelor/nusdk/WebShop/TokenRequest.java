/*
 * Sends signed requests to a token wallet server. initToken stores the salt, wallet id, offer ids,
 * app type and activity in static fields and creates one WebRequest; every other call depends on
 * it having run. Each request joins the server URL that NuCore gives for an id with a shared query
 * base and its own parameters. signUrl then appends an MD5 signature over the parameter values
 * plus salt. Replies are read from the first JSON object's result flag and a balance map keyed by
 * wallet id. A private preference records that the initial token grant succeeded.
 */
package com.zenlelor.nusdk.WebShop;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.zenlelor.nusdk.core.NuCore;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TokenRequest
{
	private static final String Token_Save = "NUSDKTokS";
	
	private static String TOKEN_SALT = "";
	private static int   WALLET_ID   = 0;
	private static String INIT_OFFER = "";
	private static String DEC_OFFER  = "";
	private static String APP_TYPE   = "";
	
	private static Activity context = null;
	
	private static WebRequest m_WR = null;
	
	/**
	 * Reads the flag from the private preferences and returns false if it was never set; context
	 * must already come from initToken.
	 */
	static boolean isTokenInitDone()
	{
		// Restore preferences
		SharedPreferences settings = context.getSharedPreferences(Token_Save, Context.MODE_PRIVATE);
		boolean bDone =  settings.getBoolean("TKID",false);
		
		return bDone;
	}
	
	static void setTokenInitDone()
	{
		// set it as preference
		SharedPreferences settings = context.getSharedPreferences(Token_Save, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = settings.edit();
		ed.putBoolean("TKID",true);
		// commit writes the preference synchronously before returning.
		ed.commit();
	}

	
	/**
	 * Joins every value of a query string in order, with no separators and no keys. For
	 * "?a=1&b=22", the first pass takes "1" between '=' at index 2 and '&' at index 4 and leaves
	 * "&b=22"; the second finds no '&', takes "22" and stops, giving "122".
	 */
	static String getValues(String src)
	{
		String temp = new String(src);
		String ret = "";
		
		boolean bDone = false;
		
		while(!bDone)
		{
			int start = temp.indexOf('=');
			int end   = temp.indexOf('&',start);
			if (end < 0)
			{
				end   = temp.length();
				bDone = true;
			}
			
			ret += temp.substring(start+1, end);
			temp = temp.substring(end);
			
		}

		return ret;
	}
	
	
	/**
	 * Returns the text after "&offer_id=" (10 characters, hence the +10) up to the next '&' or the
	 * end of the string.
	 */
	static String getOfferID(String src)
	{
		String temp = new String(src);
		String s = INIT_OFFER;
		
		int start = temp.indexOf("&offer_id=");
		start += 10;
		int end   = temp.indexOf('&',start);
		if (end < 0)
		{
			end   = temp.length();
		}

		return temp.substring(start, end);
	}
	
	// Builds request base string
	static String buildRequestBase()
	{
		String req = new String();
		String ret = "";
		
		// The shared base carries the package name as app id, APP_TYPE, the TelephonyManager
		// device id as user id, and user id type 1; if no TelephonyManager is returned,
		// ext_user_id stays empty.
		ret += "?app_id=";
		ret += context.getPackageName();
		ret += "&app_id_type=";
		ret += APP_TYPE;
		ret += "&ext_user_id=";
		
		TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	    if (tMgr != null)
	    {
	    	ret += tMgr.getDeviceId();
	    }	
	    
		ret += "&ext_user_id_type=1";

		return ret;
	}
	
	
	// Signs a url with the salt and appends the sig to it
	static String signUrl(String url)
	{
		String vals = getValues(url);
		
		vals += TOKEN_SALT;
		
		String sig;

		// generate signature
		try
		{
			// BigInteger drops leading zero digits, so a digest whose first byte is 0x0a prints as
			// 31 hex digits and is padded back to 32. If MD5 is unavailable, the URL is still sent
			// with an empty sig.
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();
			md.update(vals.getBytes());
			BigInteger bi = new BigInteger(1,md.digest());
			
			sig = bi.toString(16);

			while(sig.length() < 32)
			{
				sig = "0" + sig;
			}
		}
		catch (NoSuchAlgorithmException e1)
		{
			sig = "";
			e1.printStackTrace();
		}

		String ret = url;

		ret += "&sig=";
		ret += sig;
		
		return ret;
	}

	
	// Acquires the proper token server endpoint url
	static String requestTokenServer(String id)
	{
		// The calling thread blocks here, looping until NuCore reports successful init, before it
		// reads the server URL for the given id.
		while (!NuCore.isInitSuccessfull()){}

		return NuCore.Servers.getServerUrl(id);
	}

	
	
	public static void initToken(Activity mainActivity,String salt, int walletID, String initID, String decrementID, String appType)
	{
		TOKEN_SALT   = salt;
		WALLET_ID    = walletID;
		INIT_OFFER   = initID;
		DEC_OFFER    = decrementID;
		APP_TYPE     = appType;
		
		context = mainActivity;
		
		// Only the first call creates the WebRequest; later calls update the static fields but
		// keep that instance and its activity.
		if (m_WR == null)
		{
			m_WR = new WebRequest(context);
		}
	}

	
	/**
	 * Requests INIT_OFFER for amount tokens and sets the init-done preference only when the
	 * reply's result is true. A null reply, from an error or from a request already in progress,
	 * leaves the flag unchanged.
	 */
	public static void sendTokenInitRequest(int amount) throws JSONException
	{
		// get the server for offer requests
		String server = requestTokenServer("ProcOffer");
        float fTO;
		fTO = 15.0f;

		// build url with base
		String url = server;
		url += buildRequestBase();

		// add offer id to init buy
		url += "&offer_id=";
		url += INIT_OFFER;
		
		url += "&amount=";
		url += amount;
		
		// add purchase receipt information to init buy
		url += "&receipt=";

		// add device id to init buy
		TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	    if (tMgr != null)
	    {
	    	url += tMgr.getDeviceId() ;
	    }

		// The 15-second time-out is passed in seconds; WebRequest converts it to milliseconds.
		JSONArray jArray = m_WR.sendHTTPRequest(signUrl(url),fTO);
		
		if (jArray != null)
		{
			JSONObject jObj = jArray.getJSONObject(0);
			boolean result =jObj.getBoolean("result");
			if (result)
			{
				setTokenInitDone();
			}
		}
	}
	
	public static class TokenResponse
	{
		public boolean result = false;
		public int balance = 0;
	}
	

	
	/**
	 * Returns result false and balance 0 when there is no reply; a reply missing result or balance
	 * throws JSONException to the caller.
	 */
	public static TokenResponse sendTokenBalanceRequest() throws JSONException
	{
		String server = requestTokenServer("RequestWallet");
        float fTO;
		fTO = 15.0f;

		TokenResponse ret = new TokenResponse();
		
		
		// build url with base
		String url = server;
		url += buildRequestBase();

		JSONArray jArray = m_WR.sendHTTPRequest(signUrl(url),fTO);
		
		ret.result = false;
		ret.balance = 0;
		
		if (jArray != null)
		{
			// parse response details
			JSONObject jObj = jArray.getJSONObject(0);
			boolean result =jObj.getBoolean("result");
			JSONObject balance = jObj.getJSONObject("balance");
			// Balance entries are keyed by the wallet id as a string, so WALLET_ID 3 reads key
			// "3".
			int bal = balance.getInt(""+WALLET_ID);
			
			ret.result = result;
			ret.balance = bal;
		}
		
		return ret;
	}
	
	
	/**
	 * Same flow as the init request, using DEC_OFFER and decAmt with no receipt; the returned
	 * balance is whatever the server reports after the decrement.
	 */
	public static TokenResponse sendTokenDecrementRequest(int decAmt) throws JSONException
	{
		// get the server for offer requests
		String server = requestTokenServer("ProcOffer");

		TokenResponse ret = new TokenResponse();

		float fTO;
		fTO = 15.0f;

		// build url with base
		String url = server;
		url += buildRequestBase();

		// add offer id to decrement
		url += "&offer_id=";
		url += DEC_OFFER;
		
		url += "&amount=";
		url += decAmt;
		
		JSONArray jArray = m_WR.sendHTTPRequest(signUrl(url),fTO);
		
		ret.result = false;
		ret.balance = 0;
		
		if (jArray != null)
		{
			// parse response details
			JSONObject jObj = jArray.getJSONObject(0);
			boolean result =jObj.getBoolean("result");
			JSONObject balance = jObj.getJSONObject("balance");
			int bal = balance.getInt(""+WALLET_ID);
			
			ret.result = result;
			ret.balance = bal;
		}
		
		return ret;
	}
}
