/*
 * Shows a push message in one of three forms: a dialog that cannot be cancelled and is hosted by
 * an activity, a status bar notification that opens a given activity class, or a short toast. Each
 * dialog button handler may report the click to NuCore and always ends by finishing the host
 * activity, so that activity lasts only as long as the dialog. The nested constant holders give
 * the alert types and button layouts that PushLauncherUtils writes into intent extras and this
 * class reads back.
 */
package com.zenlelor.nusdk.pushnotification;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlelor.nusdk.GameSettingsNuSdk;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.util.log.UtilLog;

class NotificationMessage
{
    /**
     * Only static helpers are used, so the constructor is private to prevent instances.
     */
    private NotificationMessage() {
    }

    /**
     * dialogButtons takes DialogButtonType values. Any other value matches no case below, so no
     * button is added.
     */
    public static void showDialog(final Activity activity, int iIcon, String title, String msg, int dialogButtons)
    {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        // The back key won't close it, so the only way out is a button handler.
        alertBuilder.setCancelable(false);

        //detect if one button push is enabled
        if( NuCore.isInApplication() && AbstractC2DMPushNotificationReceiver.oneButtonPush() )
        {
            // While the game is in the foreground with one-button mode set, a View-and-Close
            // request is reduced to a single OK.
            dialogButtons = DialogButtonType.CLOSE;
        }

        switch (dialogButtons)
        {
            case DialogButtonType.CLOSE:

                alertBuilder.setNeutralButton( "OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        UtilLog.d("test", "Button 'OK' pressed");

                        if(  NuCore.isInApplication() ) {
                            UtilLog.d("test", "IN app");
                        }else {
                            UtilLog.d("test", "OUT app");
                        }

                        // if the game is running, report the click
                        if (NuCore.isInApplication() && NuCore.isInitSuccessfull() ) {
                            NuCore.sendPushClickEventRequest();
                        }

                        // Finishing the host activity is what takes the dialog screen away. Every
                        // handler ends this way.
                        activity.finish();

                    }
                } );

                break;
            case DialogButtonType.CLOSE_AND_VIEW:

                // VIEW BUTTON
                alertBuilder.setPositiveButton( "View", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        UtilLog.d("test", "Button 'View' pressed");

                        // The "onClick" extra with 0 matches the one placed on status bar intents,
                        // so the main class receives the same marker from either route.
                        Intent startIntent = new Intent( activity, GameSettingsNuSdk.MAIN_CLASS );
                            startIntent.putExtra( "onClick", 0 );

                        // Inside the app the dialog activity just ends, leaving the running game
                        // in front. Unlike OK and Close, this reports with sendPushClickEvent and
                        // does not check NuCore initialisation.
                        if( NuCore.isInApplication() )
                        {
                            UtilLog.d("test", "IN app");

                            NuCore.sendPushClickEvent();

                            activity.finish();

                        } else {
                            UtilLog.d("test", "OUT app");

                            NuCore.sendPushClickEvent();

                            // CLEAR_TOP with SINGLE_TOP brings an existing main activity instance
                            // forward instead of stacking a new copy.
                            startIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );

                                activity.startActivity( startIntent );

                                activity.finish();

                        }

                    }
                } );

                // CLOSE BUTTON
                alertBuilder.setNegativeButton( "Close", new DialogInterface.OnClickListener() {
                    // Close reports and finishes exactly as OK does.
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        UtilLog.d("test", "Button 'Close' pressed");

                        // if the game is running, report the click
                        if (NuCore.isInApplication() && NuCore.isInitSuccessfull() ) {
                            NuCore.sendPushClickEventRequest();

                        }

                        activity.finish();

                    }
                } );

                break;
        }

        // The dialog is created first so that the icon, title and body go onto the AlertDialog
        // itself.
        AlertDialog alert = alertBuilder.create();

        // An icon of -1 means no icon is set.
        if(iIcon != -1)
            alert.setIcon(iIcon);
        alert.setTitle(title);

        // Create a TextView to put inside the Dialog spaCe the text
        TextView tv = new TextView(activity);
        // A plain TextView is used so the body can be centred horizontally.
        tv.setText(msg);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);

        // Set the TextView within the Dialog
        alert.setView(tv);

        alert.show();
    }

    public static void showStatusBar(Context context, Class<?> activity, int iIcon, String tickerText, String title, String msg)
    {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // launch activity
        Intent notificationIntent = new Intent(context.getApplicationContext(),    activity);
               notificationIntent.putExtra( "onClick", 0 );
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent, so tapping
        // delivers the latest push's intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT   );

        Notification notification = new Notification(iIcon, tickerText, System.currentTimeMillis());
        notification.setLatestEventInfo(context.getApplicationContext(), title, msg, contentIntent);

        // Auto cancel when user click on it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        // Id 1 is fixed, so each new status bar push replaces the previous one rather than adding
        // another.
        mNotificationManager.notify(1, notification);
    }

    /** just use the one above */
    public static void showStatusBar(Context context, Class<?> activity, int iIcon, String title, String msg)
    {
        // Supplies a fixed ticker text.
        showStatusBar( context, activity, iIcon, "New Alert, Click me!", title, msg );
    }

    public static void showToast(Context context, String msg)
    {
        // Shows only msg. The toast path in PushLauncherUtils has already joined the title and
        // body with a newline.
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * parseJSONMessage switches on DIALOG, TOAST and STATUSBAR. SILENT here is -1, while the
     * receiver's ALERT_SILENT is 999.
     */
    class Type
    {
        /**
         * These match the payload's "type" field. When the type is missing or not a number, the
         * parser falls back to STATUSBAR.
         */
        public static final int DIALOG = 0;
        public static final int TOAST = 1;
        public static final int STATUSBAR = 2;
        public static final int SILENT = -1;
    }

    // any dialog required a button to react to the user
    // NOTE: passing an int type to setNeutralButton would automatically pass a value
    //       within the android string list of predifined values
    public class DialogButtonType
    {
        /**
         * Stored in the dialog intent under the button-count key: CLOSE gives one OK button,
         * CLOSE_AND_VIEW gives View plus Close.
         */
        public static final int CLOSE = 0;
        public static final int CLOSE_AND_VIEW = 1;
    }
}
