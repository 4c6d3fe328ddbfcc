package com.zenlelor.nusdk.pushnotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;

import com.zenlelor.nusdk.core.NuCallBack;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.util.JSONMessagePayload;
import com.zenlelor.util.log.UtilLog;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService that handles C2DM registration callbacks, registration retries and incoming
 * messages. Subclasses supply the server calls and custom payload handling. All configuration is
 * static and shared by every instance.
 */
public abstract class AbstractC2DMPushNotificationReceiver extends IntentService {

  protected static String SENDER_ID;
  protected static String MAIN_PACKAGE;
  protected static String MAIN_ACTIVITY;

  /**
   * call this method before use C2DMPushNotificationReceiver
   * @param mainActivity = your main class extends Activity
   */
  public static void        init( Activity mainActivity )  {

    // A null Activity reports an Initialize error and leaves every static field unchanged.
    if(mainActivity == null) {
      NuCore.notifyErrorListener( new PushNotificationErrors.Initialize("AbstractC2DMPushNotificationReceiver.init: Passed Activity is null.") );
      return;
  }

    m_mainActivity = mainActivity;
    SENDER_ID = "sender@mail.example";
    MAIN_PACKAGE = mainActivity.getPackageName();
    // Stored as the simple class name with a leading dot, not the fully qualified name.
    MAIN_ACTIVITY = "." + mainActivity.getClass().getSimpleName();
  }

  // set 'one button push' to true/false
  // 'one button push' means : in case a Push is received whlie playing a game for which
  // the push was targeted, no 'View' button will appear in the dialog, but only 'OK';
  // by pressing 'OK' the dialog will disappear, nothing will happens
  public static void       setOneButtonPush(boolean bOneButton)  {
    m_bPushNotificationOneButton = bOneButton;
  }
  // get boolena for 'one button push'
  public static boolean    oneButtonPush()  {
    return m_bPushNotificationOneButton;
  }

  protected abstract void registerWithServerToImplement(final Context context, final String newRegId );
  protected abstract void unregisterWithServerToImplement(final Context context, final String oldRegId );
  protected abstract void onProcessCustomPayloadToImplement( final JSONMessagePayload payloadDict );

  /**
   * The sender ID becomes the IntentService worker thread name. Each construction overwrites the
   * shared static package and activity names.
   */
  public AbstractC2DMPushNotificationReceiver( String strSenderID, String mainPackage, String mainActivity) {
    super(strSenderID);
    AbstractC2DMPushNotificationReceiver.mMainPackage = mainPackage;
    AbstractC2DMPushNotificationReceiver.mMainActivity = mainActivity;
  }

  public static int getCampaignId() {    return nCampaignId;  }
  public static void setCampaignId(int nCampaignID) {    nCampaignId = nCampaignID;  }
  public static String getMainPackage() { return AbstractC2DMPushNotificationReceiver.mMainPackage; }
  public static String getMainActivity() { return AbstractC2DMPushNotificationReceiver.mMainActivity; }
  public static String getSenderID() { return SENDER_ID; }

  /**
   * Runs on the IntentService worker thread. The counter increments for every message, including
   * ones without extras, so wake lock tags stay distinct.
   */
  private void onMessage( Context context, Intent intent ) {

    UtilLog.d(TAG, "onMessage() called");

    iMessageCount++;

    Bundle b = intent.getExtras();

    // a message without a string under "testdata" is left alone
    if(b != null && b.getString("testdata") != null) {

      String msg = b.getString("testdata");

        try {

          final JSONObject jsonObject = new JSONObject(msg);

          UtilLog.d(TAG, "onMessage> " + msg );

          // TODO: handle aps flow in java code (without if)
          // perform the standard processing of the push notification
          PushLauncherUtils.parseJSONMessage( context, jsonObject );

          // acquire a wake lock
          PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
          // The tag gets the message count appended, so the third message uses a tag ending in
          // "MessageProcWakeLock3".
          final PowerManager.WakeLock procWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PROCESS_WAKELOCK_KEY_ROOT + iMessageCount);
          procWakeLock.acquire();

          // Custom processing runs on its own thread so onHandleIntent can return. The partial
          // wake lock keeps the CPU running until that thread releases it.
          Thread procWakeLockThread = new Thread( new Runnable() {
            @Override
            public void run() {
              onProcessCustomPayloadToImplement( new JSONMessagePayload(jsonObject) );
              procWakeLock.release();
            }
          } );
            procWakeLockThread.setName("C2DMPushNotificationReceiver-procWakeLockThread");
            procWakeLockThread.start();

        } catch(JSONException e) {
          // An unparseable payload is only logged: nothing is shown, no wake lock is taken and the
          // custom handler is not called.
          UtilLog.d(TAG, "parseJSONMessage> EXCEPTION: " + e.getMessage());
        }

    }
  }

  private void onRegisterFailure( Context context, final String errorId ) {

    context.sendBroadcast(new Intent("com.google.ctp.UPDATE_UI"));
  }

  private void onRegisterSuccess( Context context, final String strRegistrationId ) throws IOException {
    registerWithServerToImplement( context, strRegistrationId );
  }

  /**
   * Called when device has been unregistered; device token has been removed from Server application.
   */
  private void onUnregistered( Context context ) {

    // notify the REST serverData about the new token
    String deviceRegistrationID = C2DMessaging.getRegistrationId(context);

    unregisterWithServerToImplement(context, deviceRegistrationID );
    // clear registration ID from shared preferences
    C2DMessaging.clearRegistrationId(context);
  }


  /**
   * Every action, including an unrecognised one, ends with exactly one release. It pairs with the
   * single acquire in runIntentInService.
   */
  @Override
  public final void onHandleIntent( Intent intent ) {

    Context context = getApplicationContext();

    try {
    if (intent.getAction().equals(REGISTRATION_CALLBACK_INTENT)) {

      // store the registration token, then notify the server
      handleRegistration( context, intent );

    }
    else if(intent.getAction().equals(C2DM_INTENT)) {

      // display the message, then invoke the custom code.
      onMessage( context, intent );

    }
    else if(intent.getAction().equals(C2DM_RETRY)) {

      // re-issue the registration call after a failed registration attempt
      register(context);

    }

    } finally {
    // Release the wake lock acquired in runIntentInService.
    mWakeLock.release();
    }
  }



  /*
   * Acquires a wake lock and starts PushNotificationReceiver with the given intent;
   * the lock is released at the end of onHandleIntent().
   */
  public static void runIntentInService(Context context, Intent intent) {

    // One wake lock is created per process and reused. PowerManager wake locks are
    // reference-counted by default, so overlapping intents each need their own acquire and
    // release.
    if (mWakeLock == null) {
      PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
    }

    mWakeLock.acquire();

    // Start the service, keeping the device awake while it is launching.
    intent.setClassName(context, PushNotificationReceiver.class.getName());
    // The intent is always redirected to PushNotificationReceiver, whatever component it named
    // before.
    context.startService(intent);
  }


  // register handler.
  private void handleRegistration( final Context context, Intent intent ) {

    final String  registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
    String error = intent.getStringExtra(EXTRA_ERROR);
    String removed = intent.getStringExtra(EXTRA_UNREGISTERED);

    UtilLog.d(TAG, "dmControl: registrationId = " + registrationId + ", error = " + error + ", removed = " + removed);

    // The unregistered extra is checked first. An intent carrying both it and an error is handled
    // as an unregistration.
    if (removed != null) {

      // notify your server that the device has been unregistered
      onUnregistered( context );

    }
    else if (error != null) {

      // we are not registered, can try again
      C2DMessaging.clearRegistrationId(context);

      // registration failed
      UtilLog.e(TAG, "Registration error " + error);

      onRegisterFailure( context, error );

      // Only SERVICE_NOT_AVAILABLE schedules a retry. Any other error just clears the stored ID
      // and broadcasts the UI update.
      if (ERR_SERVICE_NOT_AVAILABLE.equals(error)) {

        long backoff = C2DMessaging.getBackoff(context);

        UtilLog.d(TAG, "Scheduling registration retry, backoff = " + backoff);

        Intent retryIntent = new Intent(C2DM_RETRY);
        PendingIntent retryPIntent = PendingIntent.getBroadcast(context,
            0 /*requestCode*/, retryIntent, 0 /*flags*/);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device. The C2DM_RETRY broadcast fires at the first
        // wake after the backoff has passed.
        am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + backoff, retryPIntent);

        // Next retry should wait longer.
        backoff *= 2;
        // The doubled value is used by the next failure, so a 30000 ms backoff becomes 60000 and
        // then 120000.
        C2DMessaging.setBackoff(context, backoff);
      }
    }
    else {

      // got a registration token for your application or a new registration token when an existing was deleted or
      // the application data was cleared.
      try {

        // The ID is persisted before the server is told, so it is kept even if onRegisterSuccess
        // throws.
        C2DMessaging.setRegistrationId(context, registrationId );
        onRegisterSuccess( context, registrationId );

      } catch (IOException ex) {

        UtilLog.e(TAG, "Registration error " + ex.getMessage());

      }
    }
  }

  /**
   * sets the callback used by NuCore for push events
   *
   * @param cb
   */
  public static void setPushCallback( NuCallBack cb ) {

    NuCore.setPushCallback(cb);

  }

  /**
   * call start device registration process
   *
   * @param context application's context
   */
  public static void register(final Context context) {

    // set thread to wait until Nucore initialisation complet
    new Thread(){
      public void run()  {

        // Polls every 3 seconds with no limit and ignores interrupts. The thread keeps running for
        // as long as NuCore init has not succeeded.
        while(!NuCore.isInitSuccessfull() ) {
          try {
            Thread.sleep(3000L);
          }
          catch( Exception e) { }
        }

        // C2DM needs API level 8. Below that this thread ends without registering.
        if(Build.VERSION.SDK_INT >= 8) {

          // Do the native C2DM register
          Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
          registrationIntent.setPackage("com.google.android.gsf");
              // The "app" extra is a PendingIntent that identifies this application to the
              // registration service.
              registrationIntent.putExtra("app", PendingIntent.getBroadcast( context, 0, new Intent(), 0));
              registrationIntent.putExtra("sender", SENDER_ID);

          context.startService(registrationIntent);
        }

        }  ;
      }.start();

  }

  // unregisters a device with C2DM
  public static void unregister(Context context) {

    // Unlike register(), this does not wait for NuCore. It returns silently if NuCore is not
    // initialised yet or the API level is below 8.
    if (!NuCore.isInitSuccessfull())            return;
    else if(Build.VERSION.SDK_INT < 8)  return;

    Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
          unregIntent.setPackage("com.google.android.gsf");
          unregIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));

    context.startService(unregIntent);
  }

  private final static String TAG = "C2DM_REGID";
  public static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
  private static final String PROCESS_WAKELOCK_KEY_ROOT = "namco.wireless.push.MessageProcWakeLock";
  private static final String WAKELOCK_KEY = "namco.wireless.push.C2DMWakeLock";
  private static final String C2DM_RETRY = "com.google.android.c2dm.intent.RETRY";
  private static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";
  public static final String EXTRA_UNREGISTERED = "unregistered";
  // Extras in the registration callback intents.
  public static final String EXTRA_ERROR = "error";
  public static final String EXTRA_REGISTRATION_ID = "registration_id";
  // wakelock
  private static PowerManager.WakeLock mWakeLock;

  // registration errors
  public static final String ERR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
  public static final String ERR_ACCOUNT_MISSING = "ACCOUNT_MISSING";
  public static final String ERR_AUTHENTICATION_FAILED = "AUTHENTICATION_FAILED";
  public static final String ERR_TOO_MANY_REGISTRATIONS = "TOO_MANY_REGISTRATIONS";
  public static final String ERR_INVALID_SENDER = "INVALID_SENDER";
  public static final String ERR_PHONE_REGISTRATION_ERROR = "PHONE_REGISTRATION_ERROR";
  public static final String ERR_INVALID_PARAMETERS = "INVALID_PARAMETERS";

  // alert mode types supported by Pushing Notification Library C2DM
  public static final int ALERT_DIALOG = 0;
  public static final int ALERT_TOAST = 1;
  public static final int ALERT_STATUSBAR = 2;
  public static final int ALERT_FAILED = -1;
  public static final int ALERT_SILENT = 999;

  // any dialog required a button to react to the user
  // NOTE: passing an int type to setNeutralButton would automatically pass a value
  //       within the android string list of predifined values
  public static final int BTN_CLOSE = 0;
  public static final int BTN_CLOSE_AND_VIEW = 1;

  ////////////////////
  // PRIVATE MEMBER //
  ////////////////////

  static  protected      Context  m_mainActivity = null;

  /**
   * Set by PushNotificationReceiver.enablePush before its server request is sent, whatever the
   * server replies.
   */
  public  static   boolean        bEnablePush     = true;
  private static String           mMainActivity;
  private static String           mMainPackage;
  private static int              iMessageCount   = 0;
  private static int              nCampaignId = 0;

  // STANDARD NOTIFICATION
  // boolean value used for standard notification dialog
  static boolean   m_bPushNotificationOneButton = false;

}
