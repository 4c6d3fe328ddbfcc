/*
 * Does no work itself: every intent is passed unchanged, with the receiving context, to
 * AbstractC2DMPushNotificationReceiver.runIntentInService.
 */
package com.zenlelor.nusdk.pushnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the C2DM REGISTRATION, RECEIVE and RETRY broadcasts (see the manifest) and hands each
 * one to the PushNotificationReceiver service.
 */
public class C2DMBroadcastReceiver extends BroadcastReceiver {

  @Override
  public void onReceive( Context context, Intent intent ) {
    AbstractC2DMPushNotificationReceiver.runIntentInService(context, intent);
  }
}
