/*
 * Static helpers that give device facts to the sdk: a device id with fallbacks, OS and build
 * strings from Build and Locale, whether a network is connected, and the host part of a server
 * url. Only getUDID keeps state, one generated id in a private preferences file.
 */
package com.zenlelor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.UUID;

/**
 * Device and network helpers used by the sdk.
 */
public class Utils
{
	private static final String PREFS_NAME = "com.zenlelor.util.Utils";
	private static final String KEY_UDID = "udid";

	/**
	 * The device id: the telephony device id, else ANDROID_ID, else an id made once and kept in the
	 * app's preferences, so the same value comes back on every call and start.
	 */
	public static String getUDID(Context context)
	{
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The id is null when there is no telephony service, and getDeviceId may return null
		// itself; either case falls through to ANDROID_ID.
		String udid = (tm != null) ? tm.getDeviceId() : null;

		if (udid == null || udid.length() == 0)
		{
			udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}

		if (udid == null || udid.length() == 0)
		{
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			udid = prefs.getString(KEY_UDID, null);
			// An id is generated only when none is stored, so every later call that reaches this
			// step returns the same 32 hex characters.
			if (udid == null)
			{
				udid = UUID.randomUUID().toString().replace("-", "");
				// commit writes before returning, so the id is stored before it is first handed
				// out.
				prefs.edit().putString(KEY_UDID, udid).commit();
			}
		}

		return udid;
	}

	/** The OS build codename ("REL" on release builds). */
	public static String getOSCodename()
	{
		return Build.VERSION.CODENAME;
	}

	/** The OS version, e.g. "15". */
	public static String getOSVersion()
	{
		return Build.VERSION.RELEASE;
	}

	/** The default locale, e.g. "en_US". */
	public static String getLocale()
	{
		return Locale.getDefault().toString();
	}

	public static String getModel()
	{
		return Build.MODEL;
	}

	public static String getManufacturer()
	{
		return Build.MANUFACTURER;
	}

	/** True when the active network is connected. */
	public static boolean isNetworkAvailable(Context context)
	{
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr == null)
		{
			return false;
		}
		NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
		// With no active network getActiveNetworkInfo gives null, which counts as unavailable.
		return netInfo != null && netInfo.isConnected();
	}

	/**
	 * The host name of a server url ("http://dev.unite.example/unite/x" gives "dev.unite.example"),
	 * as CookieManager.setCookie takes it. A url without a scheme is read as http.
	 */
	public static String getServerDomain(String url)
	{
		if (url == null)
		{
			return null;
		}
		if (!url.contains("://"))
		{
			url = "http://" + url;
		}
		// getHost drops any port and path, and gives null when the url has no readable host.
		return Uri.parse(url).getHost();
	}
}
