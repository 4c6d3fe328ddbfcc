package com.zenlelor.nusdk.pushnotification;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import com.zenlelor.nusdk.GameSettingsNuSdk;
import com.zenlelor.util.log.UtilLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns an APS-style JSON payload into a toast, dialog or status-bar notification.
 */
class PushLauncherUtils
{
    ;

    // --------------------------------------------
    //       standard push notification intents
    // --------------------------------------------
    public  static final String  INTENT_MESSAGE_TITLE           = "ALERT_title";
    public  static final String  INTENT_MESSAGE_BODY            = "ALERT_body";
    public  static final String  INTENT_MESSAGE_ICON            = "ALERT_icon";
    public  static final String  INTENT_MESSAGE_ACTION_LOC_KEY  = "ALERT_action_loc_key";
    public  static final String  INTENT_MESSAGE_ACTION_NBUTTONS = "ALERT_nbuttons";


    /** launch the main activity */
    static void startMainActivity( Context context )  {

        Intent notificationIntent = new Intent();
               notificationIntent.setClassName( context, AbstractC2DMPushNotificationReceiver.getMainActivity() );

        context.startActivity( notificationIntent );
    }

    /** open the given URL */
    void webPlatformRequest( Context context, String strData ) {

        Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
               notificationIntent.setData( Uri.parse(strData) );

        context.startActivity( notificationIntent );
    }

    /**
     * desSound is ignored and the default notification sound always plays. A null URI or ringtone
     * plays nothing.
     */
    static void playNotificationSound( Context context, String desSound ) {

        // play the default notification sound
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        if (notification != null) {
            // XXX: Support for different sounds?
            Ringtone r = RingtoneManager.getRingtone(context, notification);
            if (r != null) {
                r.setStreamType(AudioManager.STREAM_NOTIFICATION);
                r.play();
            }
        }
    }

    // helper function to return a json string from a json object
    static String getJSONString (JSONObject json, String name ) {

        // Returns null when the key is absent. JSONObject.getString turns numbers into text, so
        // "type": 0 yields "0".
        String str = null;

        try {
            str = json.getString(name);
            UtilLog.d(TAG, "parseJSONMessage> getJSONString: " + str);
        } catch(JSONException e) {
            UtilLog.d(TAG, "parseJSONMessage> EXCEPTION: " + e.getMessage());
        }

        return str;
    }

    // processing of a JSON message
    static int parseJSONMessage( Context context, JSONObject jmsg    )
    {

        JSONObject mAPSWrapper;

        // Sample Apple JSON payload: {"aps":{"alert":"notification message"}}
        try {
            // Without an "aps" object nothing is shown and -1 is returned.
            mAPSWrapper = jmsg.getJSONObject("aps");
        } catch(JSONException e) {
            UtilLog.d(TAG, "parseJSONMessage> EXCEPTION: " + e.getMessage() );
            return -1;
        }

        UtilLog.d(TAG, "parseJSONMessage> process aps");

        // process alert
        Object  japs;
        boolean isJSONAlertObject = false;

        try {

            // "alert" is either an object with title, body and action-loc-key, or a plain string
            // used as the body. If it is absent, the body stays null.
            japs = mAPSWrapper.getJSONObject("alert");

            // a 'label button' per option
            isJSONAlertObject = true;

            UtilLog.d(TAG, "parseJSONMessage> alert is an object");

        } catch(JSONException e) {

            japs = getJSONString(mAPSWrapper, "alert");

            UtilLog.d(TAG, "parseJSONMessage> alert is NOT an object");
        }

        String mTitle = null;
        String mBody = null;
        String mActionLocKey = null;

        if( isJSONAlertObject ) {

            mTitle = getJSONString( (JSONObject)japs, "title"          );
            mBody  = getJSONString( (JSONObject)japs, "body"           );
            mActionLocKey = getJSONString((JSONObject) japs, "action-loc-key");

        } else {
            mBody = (String) japs;
            mTitle = getJSONString( mAPSWrapper, "title" );
        }

        // CAMPAIGN ID
        try{
            // A missing or non-numeric campaign_id throws and is caught, so the previous campaign
            // ID is kept.
            int nCampaignId = Integer.parseInt(getJSONString(mAPSWrapper, "campaign_id"));

            AbstractC2DMPushNotificationReceiver.setCampaignId(nCampaignId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // TODO: handle icons
        // "badge": "2",

        // 0 = Dialog
        // 1 = Toast
        // 2 = Status bar
        // defaults to the status bar if no type is given
        int nType = NotificationMessage.Type.STATUSBAR;
        try {
            // A missing or unparseable type keeps STATUSBAR (2). Any other number passes through
            // unchecked.
            nType = Integer.parseInt(getJSONString(mAPSWrapper, "type"));
        } catch(Exception e) {}

        // CLOSE_AND_VIEW becomes CLOSE only when alert is an object without
        // action-loc-key, so a plain-string alert keeps both buttons.
        int nDialogButtons = NotificationMessage.DialogButtonType.CLOSE_AND_VIEW;
        // NOTE: that if the alert string is a string rather than a json object, handle as if single button
        if( isJSONAlertObject && mActionLocKey == null )  {
            nDialogButtons = NotificationMessage.DialogButtonType.CLOSE;
        }

        // Default message
        String message = "";

        // Set message
        if(mTitle != null) {
            // Title "Hi" and body "Sale" give "Hi\nSale". A null body is appended as the text
            // "null". Only the toast uses this combined text.
            message += mTitle + "\n";
        }
        message += mBody;

        UtilLog.d(TAG, "parseJSONMessage> done processing aps");


        // populate message intent (c2dm)
        Intent messageIntent = new Intent();
        Bundle messageIntentParams = new Bundle();

        switch (nType)
        {
            // Alert dialog
            case NotificationMessage.Type.DIALOG:
                UtilLog.d(TAG, "parseJSONMessage> requested a dialog alert");

                messageIntentParams.putString( INTENT_MESSAGE_TITLE, mTitle );
                messageIntentParams.putString( INTENT_MESSAGE_BODY, mBody );

                if( mActionLocKey != null )
                    messageIntentParams.putString(INTENT_MESSAGE_ACTION_LOC_KEY, mActionLocKey); /** Only here so far */
                messageIntentParams.putInt   ( INTENT_MESSAGE_ACTION_NBUTTONS, nDialogButtons );

                messageIntent.setAction( NotifyBroadcastReceiver.NOTIFY_ALERT_DIALOG );
                messageIntent.putExtras(messageIntentParams);

                break;
            // Toast alert
            case NotificationMessage.Type.TOAST:
                UtilLog.d(TAG, "parseJSONMessage> requested a toast alert");

                // TODO: Is the Toast assumed to show just the message param, i would set the title too.
                messageIntentParams.putString(INTENT_MESSAGE_BODY, message);

                messageIntent.setAction( NotifyBroadcastReceiver.NOTIFY_TOAST );
                messageIntent.putExtras(messageIntentParams);

                break;
            // Statusbar Notification.
            case NotificationMessage.Type.STATUSBAR:
                UtilLog.d(TAG, "parseJSONMessage> requested a status bar alert");

                if(mTitle == null)
                {
                    // The status-bar title defaults to an empty string. The dialog branch passes a
                    // null title through.
                    mTitle = "";
                }

                messageIntentParams.putString( INTENT_MESSAGE_TITLE,  mTitle); // FIXME: sould set a title ??
                messageIntentParams.putString( INTENT_MESSAGE_BODY,   mBody );
                // The icon is stored, but NotifyBroadcastReceiver reads
                // GameSettingsNuSdk.MAIN_ICON directly.
                messageIntentParams.putInt   ( INTENT_MESSAGE_ICON,   GameSettingsNuSdk.MAIN_ICON );

                // launch activity
                messageIntent.setAction( NotifyBroadcastReceiver.NOTIFY_STATUS_BAR );
                messageIntent.putExtras( messageIntentParams );

                break;
        }

        // For a type outside 0 to 2 the intent is passed with no action set.
        NotifyBroadcastReceiver.onReceive( context, messageIntent );

        // TODO: handle sound
        // "sound": "chime"
        getJSONString(mAPSWrapper, "sound");

        // Returns the requested type, or -1 when "aps" was missing.
        return nType;
    }

    private final static String TAG = "C2DM_REGID";
}
