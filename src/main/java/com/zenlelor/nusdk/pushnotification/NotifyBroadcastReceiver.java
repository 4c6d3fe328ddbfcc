/*
 * Dispatches a parsed push by its intent action. A toast is shown at once, a dialog is handed to
 * NotificationActivityDialog in a new task, and a status bar entry is posted that opens the
 * configured main class. It is not a BroadcastReceiver subclass: onReceive is a static method
 * called directly. An action matching none of the three is ignored.
 */
package com.zenlelor.nusdk.pushnotification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zenlelor.nusdk.GameSettingsNuSdk;

public class NotifyBroadcastReceiver
{
    // Broadcast intent actions
    public static final String NOTIFY_TOAST = "namco.wireless.push.notify.TOAST";
    public static final String NOTIFY_ALERT_DIALOG = "namco.wireless.push.notify.ALERT_DIALOG";
    public static final String NOTIFY_STATUS_BAR = "namco.wireless.push.notify.STATUS_BAR";

    public static void onReceive( Context context, Intent intent )
    {
        String action = intent.getAction();
        Bundle b = intent.getExtras();

        //
        // --    TOAST  --    \TODO: handle icon
        //
        if( NOTIFY_TOAST.equals(action) ) {

            NotificationMessage.showToast( context, b.getString(PushLauncherUtils.INTENT_MESSAGE_BODY) );

            return;
        }

        // ----  DIALOG  ----
        if( NOTIFY_ALERT_DIALOG.equals(action) )
        {

            Intent notifyIntent = new Intent( context, NotificationActivityDialog.class );
                    // NEW_TASK is needed to start an activity from a context that is not an
                    // activity, such as the push service.
                    notifyIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                    // The whole bundle goes on, including the button count the dialog activity
                    // reads.
                    notifyIntent.putExtras( intent.getExtras() );

            context.startActivity(notifyIntent);

            return;
        }

        // ---- STATUSBAR ----
        if(NOTIFY_STATUS_BAR.equals(action))
        {
            // Only the title and body come from the extras. The icon and the target class come
            // from the game settings, not from the icon extra.
            NotificationMessage.showStatusBar( context,
                                               GameSettingsNuSdk.MAIN_CLASS,
                                               GameSettingsNuSdk.MAIN_ICON,
                                               b.getString( PushLauncherUtils.INTENT_MESSAGE_TITLE ),
                                               b.getString( PushLauncherUtils.INTENT_MESSAGE_BODY  ) );

            return;
        }

    }

}
