/*
 * Reads and writes two values in one private SharedPreferences file. One is the registration id,
 * which is the empty string when it was never set or has been cleared. The other is the retry
 * backoff in milliseconds, which starts at DEFAULT_BACKOFF. Each setter uses commit, which writes
 * synchronously before returning.
 */
package com.zenlelor.nusdk.pushnotification;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the C2DM registration id and the registration retry backoff in the app's preferences.
 */
public class C2DMessaging {

  public static final String PREFERENCE = "com.google.android.c2dm";
  private static final String KEY_REGISTRATION_ID = "dm_registration";
  private static final String KEY_BACKOFF = "backoff";
  // first retry waits 30 seconds; every SERVICE_NOT_AVAILABLE doubles it
  public static final long DEFAULT_BACKOFF = 30000;

  private static SharedPreferences getPreferences( Context context ) {
    return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
  }

  /**
   * @return the stored registration id, "" when there is none
   */
  public static String getRegistrationId( Context context ) {
    return getPreferences(context).getString(KEY_REGISTRATION_ID, "");
  }

  public static void setRegistrationId( Context context, String registrationId ) {
    getPreferences(context).edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
  }

  public static void clearRegistrationId( Context context ) {
    // Stores the same default that getRegistrationId returns when nothing is stored, so a cleared
    // id reads as unset.
    getPreferences(context).edit().putString(KEY_REGISTRATION_ID, "").commit();
  }

  public static long getBackoff( Context context ) {
    // Example: starting from the default of 30000, two doublings give a stored value of 120000.
    return getPreferences(context).getLong(KEY_BACKOFF, DEFAULT_BACKOFF);
  }

  public static void setBackoff( Context context, long backoff ) {
    getPreferences(context).edit().putLong(KEY_BACKOFF, backoff).commit();
  }
}
