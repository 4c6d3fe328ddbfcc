/*
 * The only push notification error, for failed initialization; like the other NuErrors it carries
 * just its details text.
 */
package com.zenlelor.nusdk.pushnotification;

import com.zenlelor.nusdk.core.NuError;

/**
 * Errors the push notification module sends to the NuCore user listener.
 */
public class PushNotificationErrors {

  public static class Initialize extends NuError {
    public Initialize( String details ) {
      super(details);
    }
  }
}
