/*
 * Activity that hosts a dialog push. It reads the title, body and button layout from its launching
 * intent's extras and passes them, with the configured main icon, to
 * NotificationMessage.showDialog. The dialog's buttons then finish this activity.
 */
package com.zenlelor.nusdk.pushnotification;

import android.app.Activity;
import android.os.Bundle;

import com.zenlelor.nusdk.GameSettingsNuSdk;

/**
 * activity that shows the push notification dialog
 */
public class NotificationActivityDialog extends Activity
{
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    Bundle alertDialogParams = getIntent().getExtras();

    NotificationMessage.showDialog( this,
                                    GameSettingsNuSdk.MAIN_ICON,
                                    alertDialogParams.getString(PushLauncherUtils.INTENT_MESSAGE_TITLE),
                                    alertDialogParams.getString(PushLauncherUtils.INTENT_MESSAGE_BODY),
                                    alertDialogParams.getInt(PushLauncherUtils.INTENT_MESSAGE_ACTION_NBUTTONS) );
    return;
  }
}
