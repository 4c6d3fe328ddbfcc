/*
 * Concrete push service that the base class starts for C2DM intents. Each registration outcome
 * becomes a server call that switches push delivery on or off for the stored device token, and
 * custom payloads get no extra handling. The constructor passes whatever init stored in the static
 * sender and app fields, or null if init has not run.
 */
package com.zenlelor.nusdk.pushnotification;

import android.content.Context;

import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.util.JSONMessagePayload;
import com.zenlelor.util.net.WebConnection;

public class PushNotificationReceiver extends AbstractC2DMPushNotificationReceiver {

  public PushNotificationReceiver() {
    super( SENDER_ID, MAIN_PACKAGE, MAIN_ACTIVITY );
  }

  @Override
  protected void registerWithServerToImplement( Context context, String registrationID )
  {
    // The base stores the new token just before this call, so enablePush sends that token.
    PushNotificationReceiver.enablePush(true);
  }

  @Override
  protected void unregisterWithServerToImplement( Context context,
      String registrationID )
  {
    // The base calls this before clearing the stored token, so the old token is still sent.
    PushNotificationReceiver.enablePush(false);
  }

  @Override
  protected void onProcessCustomPayloadToImplement(
      JSONMessagePayload payloadDict )
  {
  }

  /**
   * use explicit call to server (use encryption)
   * @param flag
   */
  public static void enablePush( boolean flag )
  {
      bEnablePush = flag;

      // Relies on the context saved by init.
      String  strDeviceToken = C2DMessaging.getRegistrationId(m_mainActivity.getApplicationContext());
      // For example, disabling sends "?action=disable&DevToken=" followed by the token.
      String  strMsg = "?"
              +"action="+ (flag?"enable":"disable")
              +"&DevToken=" + strDeviceToken;

      WebConnection web = new WebConnection();
          web.enableEncryption(true);
          web.setEncryptionKey(NuCore.getGameKey());
          web.addUniteInitHeader();
              web.sendRequest( NuCore.Servers.getServerUrl(NuCore.getSdrKeyForModuleId(Config.eNuModule.PushNotification)) + strMsg );
              // Blocks the calling thread, the IntentService worker when reached from
              // registration, for up to CONNECTION_DEFAULT_TIMEOUT ms waiting for a reply.
              web.waitForServerResponse( Config.CONNECTION_DEFAULT_TIMEOUT );
  }

}
