/*
 * A full-screen progress screen for a live tuning update, driven from outside through static
 * methods. Callers store texts with init and open the screen with startBusyActivity. They then
 * switch it between progress, location choice, USB removal, completion, abort and error views, and
 * each switch is posted to one shared Handler. onCreate stores the new instance and its widgets in
 * static fields, and most posted runnables use those fields directly, so they rely on onCreate
 * having filled them. Button presses are reported by setting the public volatile flags or by
 * calling the BusyStateListener. stop resets the state, drops the widget references and finishes
 * the screen.
 */
package com.zenlelor.nusdk.livetuning;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlelor.nusdk.GameSettingsNuSdk;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.util.log.UtilLog;
import com.zenlelor.util.notification.NotificationUtil;

public class BusyStateActivity extends Activity {

	/**
	 * Texts for the next screen, set by init; startBusyActivity swaps empty or null values for
	 * placeholder keys, and reset empties them again.
	 */
	private static String strTitle 		        = "";
	private static int	  nIcon			        = GameSettingsNuSdk.MAIN_ICON;
	private static String strInfoText 		    = "";
	private static String strProgressText 		= "";
	private static String strActionText 		= "";

	/**
	 * Progress counters in bytes, and update gets its KB figures by shifting them right by 10.
	 * nMaxProgress 0 means no total is known, which onCreate shows as a wait message.
	 */
	private static long   nMaxProgress			= 0;
	private static long   nCurrProgress			= 0;
	/**
	 * Amount that increment adds on each call; reset restores 1.
	 */
	private static int    nStep			        = 1;
	private static boolean bStarted 		    = false;
	/**
	 * Created when the class is initialized, so it posts to the Looper of the thread that first
	 * uses the class, and every screen change runs there.
	 */
	private static Handler mHandler 		    = new Handler();
	
	/**
	 * Set by onCreate and cleared by startBusyActivity; the error dialog uses it as its host.
	 */
	private static volatile BusyStateActivity busyActivity   = null;
	private static BusyStateListener listener       = null;
	
	private static String strErrorMessage = "";
	private static int nOrientation = 0;
	
	/**
	 * Widget references of the current instance, kept static so the static methods can reach them;
	 * stop sets them all to null.
	 */
	private static TextView	 tvTitle         			 = null;
	private static ImageView ivIcon                 	 = null;
	private static TextView  tvInfoText             	 = null;
	private static ProgressBar pbProgress               = null;
	private static LinearLayout llHorizontalLayout      = null;
	private static Button 		bButtonInternal      	 = null;
	private static Button 		bButtonExternal      	 = null;
	private static Button 		bButtonConfirm          = null;
	private static TextView  tvProgressText         	 = null;
	private static TextView tvActionText				  = null;
	/**
	 * Cleared once a download starts from the "Checking for updates..." screen. After that, the
	 * install phase also shows the cancel text, until reset sets it again.
	 */
	private static boolean mandatoryUpdate = true;
	
	/**
	 * 0 until a location button is pressed, then 1 for internal or 2 for external.
	 */
	public static volatile int locationSet = 0;
	/**
	 * Set by the confirm button and cleared by cancel.
	 */
	public static volatile boolean confirmOK = false;
	/**
	 * False while waiting for the SD card; the confirm button sets it back to true once external
	 * storage reports MEDIA_MOUNTED.
	 */
	public static volatile boolean m_bSDCardOK = true;
	/**
	 * Set when back cancels the update; cleared each time the screen is created.
	 */
	public static boolean m_bCancelPressed = false;
	
	@Override
	public void onConfigurationChanged( Configuration newConfig ){
		
		UtilLog.i("CONFIG BUSY", "" + newConfig);
		super.onConfigurationChanged(newConfig);
		
	}
	
	public static Activity getActivity(){
		
		return busyActivity;
		
	}
	
	public static boolean isStarted() {
		return bStarted;
	}

	public static String getStrProgressText() {
		return strProgressText;
	}
	public static void setStrProgressText( String strProgressText ) {
		BusyStateActivity.strProgressText = strProgressText;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Published before the views are looked up, so getActivity and the error dialog see the
		// new screen.
		busyActivity = this;
		m_bCancelPressed = false;
		
		setContentView( GameSettingsNuSdk.BS_LAYOUT );
		// Uses the orientation stored by init; onResume applies it again.
		this.setRequestedOrientation( nOrientation );
		
		tvTitle 				 = (TextView)findViewById( GameSettingsNuSdk.BS_TITLE );
		ivIcon  				 = (ImageView)findViewById( GameSettingsNuSdk.BS_ICON );
		tvInfoText 			 = (TextView)findViewById( GameSettingsNuSdk.BS_INFO_TEXT );
		pbProgress    		 = (ProgressBar)findViewById( GameSettingsNuSdk.BS_PROGRESS );
		llHorizontalLayout    = (LinearLayout)findViewById( GameSettingsNuSdk.BS_HLAYOUT );
		
		bButtonInternal    	 	= (Button)findViewById( GameSettingsNuSdk.BS_BUTTON_INTERNAL );
		bButtonExternal    	 	= (Button)findViewById( GameSettingsNuSdk.BS_BUTTON_EXTERNAL );
		bButtonConfirm    	 	= (Button)findViewById( GameSettingsNuSdk.BS_BUTTON_CONFIRM );
		
		tvProgressText 			 = (TextView)findViewById( GameSettingsNuSdk.BS_PROGRESS_TEXT );
		tvActionText 			 	= (TextView)findViewById( GameSettingsNuSdk.BS_ACTION_TEXT );
		
		tvTitle.setText( strTitle );
		ivIcon.setImageResource( nIcon );
		tvInfoText.setText( strInfoText );
		// Everything except the title, icon and info text starts hidden, and the static start
		// methods reveal the parts their view needs. The action text is INVISIBLE rather than
		// GONE, so it keeps its space, and its visibility also decides whether back cancels.
		pbProgress.setVisibility( View.GONE );	

		llHorizontalLayout.setVisibility( View.GONE );
		bButtonInternal.setVisibility( View.GONE );
		bButtonExternal.setVisibility( View.GONE );
		bButtonConfirm.setVisibility( View.GONE );
		tvActionText.setVisibility( View.INVISIBLE );
		
		// Example: after setMaxProgress(2048) the screen opens with 0%; with no total it asks the
		// user to wait.
		if( nMaxProgress == 0 )
			tvProgressText.setText( "Please wait!" );
		else
			tvProgressText.setText( "0%" );
		
		tvActionText.setText( strActionText );
		
		bButtonInternal.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Only the first choice counts, and a later press of either button leaves the
				// value as it is.
				if( locationSet == 0 )
					locationSet = 1;
			}
		});
		
		bButtonExternal.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if( locationSet == 0 )
					locationSet = 2;
			}
		});
		
		bButtonConfirm.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// confirmOK is set on every press, including the SD card case below.
				if( !confirmOK )
					confirmOK = true;
				
				if(!m_bSDCardOK) {
					// Waiting for the SD card to be mounted again
					if(Environment.getExternalStorageState().equalsIgnoreCase( Environment.MEDIA_MOUNTED )) {
						m_bSDCardOK = true;
						bButtonConfirm.setVisibility( View.GONE );
					}
				} else {
					// With the card fine, confirm closes through the listener; if no listener is
					// set, the press only sets confirmOK.
					if(listener != null)
						listener.onClose();
				}
				
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		this.setRequestedOrientation( nOrientation );
		NuCore.onResume( this, null );
	}
	
	@Override
	public void onBackPressed(){
		
		// Back acts only while the cancel text is showing. Otherwise the press is swallowed:
		// super.onBackPressed is never called, so the screen stays open.
		if( tvActionText.getVisibility() == View.VISIBLE ){
			m_bCancelPressed = true;
			// reset runs before onCancel, so the listener sees cleared texts and counters and
			// bStarted false.
			reset();
			if(listener != null)
				listener.onCancel();
		}
			
		
		UtilLog.i("Pressed", "BACK");
		
	}
	
	@Override
	public boolean onSearchRequested(){
		
		UtilLog.i("Pressed", "SEARCH");
		// Returning false means no search is started from this screen.
		return false;
		
	}
	
	/**
	 * Every key event is logged. Back goes on to Activity's handling, whose release calls
	 * onBackPressed; every other key is consumed.
	 */
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ){
        
        UtilLog.i( "Pressed", "Keydown" );
		
		if( keyCode == KeyEvent.KEYCODE_BACK )
			return super.onKeyDown( keyCode, event );
		return true;
		
	}
	
	@Override
	public boolean onKeyUp( int keyCode, KeyEvent event ){
		
		UtilLog.i( "Pressed", "Keyup" );
		if( keyCode == KeyEvent.KEYCODE_BACK )
			return super.onKeyUp( keyCode, event );
		return true;
		
	}
	
	/**
	 * Only stores values; nothing is shown until startBusyActivity launches the screen.
	 */
	public static void init( int orientation, String title, int icon, String infoText, String actionText ){
		strTitle = title;
		nIcon = icon;
		strInfoText = infoText;
		strActionText = actionText;
		nOrientation = orientation;
	}
	
	public static void startBusyActivity( Activity parent ){
		
		// Empty values become placeholder keys in braces; nIcon -1 falls back to the main icon.
		if( strTitle == null || strTitle.equals("") )
			strTitle = "{BusyStateTitle}";
		if( nIcon == -1 )
			nIcon = GameSettingsNuSdk.MAIN_ICON;
		if( strInfoText == null || strInfoText.equals("") )
			strInfoText = "{BusyStateInfoText}";
		if( strActionText == null || strActionText.equals("") )
			strActionText = "{BusyStateActionText}";
		
		// the screen of an earlier start is gone; the new one sets itself in onCreate
		busyActivity = null;
		// bStarted stays true until reset, which back-cancel and stop call.
		bStarted = true;
		Intent intent = new Intent( parent, BusyStateActivity.class);
		parent.startActivity( intent );
	}

	public static void setMaxProgress( long max ){
		
		// A new total restarts the count at zero before redrawing.
		nCurrProgress = 0;
		nMaxProgress = max;
		
		UtilLog.i ("PROGRESS", "setMaxProgress: " + max);
		
		update();
	}
	
	public static void setStep( int step ){
		
		nStep = step;
		
	}
	
	public static void increment(){
		
		// Example: with step 4096 and max 40960, ten calls reach 100%.
		nCurrProgress += nStep;
		update();
		
	}
	
	public static void setCurrentProgress( int currentProgress ){
		nCurrProgress = currentProgress;
		update();
	}
	
	// Formats a number with thousands separators
	private static String commaFormat( int n ){
		
		// Example: for 1234567, ln is 7, and commas go before index 1 and index 4, where (7-i)%3
		// is 0, giving 1,234,567.
		String tmp = "" + n;
		String rez = "";
		int ln = tmp.length();
		
		for (int i = 0; i < ln; i++) {
			
			if( i > 0 && (ln-i)%3 == 0)
				rez += ",";
			rez += tmp.charAt(i);
			
		}
		
		return rez;
		
	}
	
	public static void startProgress( final boolean download ){
		mHandler.post( new Runnable() {
			public void run() {
				// Hides the location and confirm controls left by earlier views before showing
				// progress.
				llHorizontalLayout.setVisibility( View.GONE );
				bButtonInternal.setVisibility( View.GONE );
				bButtonExternal.setVisibility( View.GONE );
				bButtonConfirm.setVisibility( View.GONE );
				
				// The check reads the on-screen info text, ignoring case, so it has to run before
				// the text is replaced with Downloading... below.
				if( download && tvInfoText.getText().toString().equalsIgnoreCase("Checking for updates...") ){
					tvActionText.setVisibility( View.VISIBLE );
					mandatoryUpdate = false;
				}
				
				if( download )
					tvInfoText.setText( "Downloading..." );
				else{
					tvInfoText.setText( "Installing..." );
					if( !mandatoryUpdate)
						tvActionText.setVisibility( View.VISIBLE );
				}
				
				UtilLog.i ("PROGRESS", "VISIBLE");
				pbProgress.setVisibility( View.VISIBLE );
				tvProgressText.setVisibility( View.VISIBLE );
			}
		});
	}
	
	public static void startChooseLocation( final long required, final long memory, final long card ){
		mHandler.post( new Runnable() {
			public void run() {
				// Sizes arrive in bytes and are shown in KB: memory 5,242,880 shifts right by 10
				// to 5120 and prints as 5,120 KB.
				tvInfoText.setText( "Free on Internal Memory:   " + commaFormat((int)(memory >> 10)) + " KB\nFree on SD Card:   " + commaFormat((int)(card >> 10)) + " KB\nRequired:   " + commaFormat((int)(required >> 10)) + " KB" + "\nWhere would you like to install the updates?" );
				pbProgress.setVisibility( View.GONE );
				llHorizontalLayout.setVisibility( View.VISIBLE );
				bButtonInternal.setVisibility( View.VISIBLE );
				bButtonExternal.setVisibility( View.VISIBLE );
				bButtonConfirm.setVisibility( View.GONE );
				tvProgressText.setVisibility( View.GONE );
			}
		});
	}
	
	public static void startRemoveUSBDialog(){
		mHandler.post( new Runnable() {
			public void run() {
				tvInfoText.setText( "Remove USB to continue..." );
				pbProgress.setVisibility( View.GONE );
				llHorizontalLayout.setVisibility( View.GONE );
				bButtonInternal.setVisibility( View.GONE );
				bButtonExternal.setVisibility( View.GONE );
				// Only the confirm button stays. Its handler waits for a mounted card while
				// m_bSDCardOK is false and closes through the listener otherwise.
				bButtonConfirm.setVisibility( View.VISIBLE );
				tvProgressText.setVisibility( View.GONE );
			}
		});
	}
	
	public static void stopProgress(){
	}
	
	private static void update() {
		
		mHandler.post( new Runnable() {
			public void run() {
				// Percent of bytes done, rounded down: 512 of 1024 gives 50. With both counters at
				// 0, the double division gives NaN, which casts to 0.
				int currProgress = (int)Math.floor( ((double)(100 * nCurrProgress) / nMaxProgress) );
				int currKb = (int)(nCurrProgress >> 10);
				int maxKb = (int)(nMaxProgress >> 10);
				// Totals under 1 KB show as 1 KB, and with such a total a count under 1 KB also
				// shows as 1, so 512 of 1000 bytes reads 1 / 1 KB.
				if (maxKb == 0) {
					maxKb = 1;
				}
				if (currKb == 0 && maxKb == 1){
					currKb = 1;
				}
				String sCurrKb = commaFormat(currKb);
				String sMaxKb = commaFormat(maxKb);
				// Until a total is set, the text keeps whatever onCreate put there.
				if ( tvProgressText != null && nMaxProgress != 0)
					tvProgressText.setText( sCurrKb + " / " + sMaxKb + " KB" );
				// The bar always runs from 0 to 100, and any update makes it visible, even after a
				// view that hid it.
				if ( pbProgress != null ) {
					pbProgress.setMax( 100 );
					pbProgress.setVisibility( View.VISIBLE );
					pbProgress.setProgress( currProgress );
				}
			}
		});
	}
	
	public static void complete(){
		
		mHandler.post( new Runnable() {
			public void run() {
				tvInfoText.setText( "Live Tuning Complete\nAll packs and files are up to date." );
				pbProgress.setVisibility( View.GONE );
				llHorizontalLayout.setVisibility( View.GONE );
				bButtonInternal.setVisibility( View.GONE );
				bButtonExternal.setVisibility( View.GONE );
				// Confirm is shown so the user can close the screen through the listener.
				bButtonConfirm.setVisibility( View.VISIBLE );
				tvProgressText.setVisibility( View.GONE );
			}
		});
		
	}
	
	public static void incomplete( final long required, final String location ){
		
		mHandler.post( new Runnable() {
			public void run() {
				// required is in bytes and is shown in KB; location is shown as given.
				tvInfoText.setText( "Live Tuning Aborted\nYou need " + commaFormat( (int)(required >> 10) ) + " KB more on " + location + " to complete updates" );
				pbProgress.setVisibility( View.GONE );
				llHorizontalLayout.setVisibility( View.GONE );
				bButtonInternal.setVisibility( View.GONE );
				bButtonExternal.setVisibility( View.GONE );
				bButtonConfirm.setVisibility( View.VISIBLE );
				tvProgressText.setVisibility( View.GONE );
			}
		});
		
	}
	
	public static void showCustomErrorDialog( final String error, final DialogInterface.OnClickListener clickListener ) {
		
		// The message is kept in the shared field rather than in the runnable, so the dialog shows
		// whatever strErrorMessage holds when it runs, and cancel shows the same text.
		strErrorMessage = error;
		CustomErrorDialogRunnable cedRunnable = new CustomErrorDialogRunnable();
		cedRunnable.clickListener = clickListener;
		mHandler.post( cedRunnable );

	}
	
	public static void cancel(){
		
		// Cleared before the error view, so confirmOK becomes true again only after a new press on
		// confirm.
		confirmOK = false;
		
		mHandler.post( new Runnable() {
			public void run() {
				// Falls back to a generic line when no message was set or the message is empty.
				tvInfoText.setText( "Live Tuning Error\n" + (strErrorMessage != null && !strErrorMessage.equals("") ? strErrorMessage : "The update has been interrupted.") );
				pbProgress.setVisibility( View.GONE );
				llHorizontalLayout.setVisibility( View.GONE );
				bButtonInternal.setVisibility( View.GONE );
				bButtonExternal.setVisibility( View.GONE );
				bButtonConfirm.setVisibility( View.VISIBLE );
				tvProgressText.setVisibility( View.GONE );
				// Hiding the action text also stops back from cancelling on this view.
				tvActionText.setVisibility( View.INVISIBLE );
			}
		});
	}
	
	public static void stop(){
		// Texts and counters return to their defaults, so a later startBusyActivity without a new
		// init shows the placeholder keys.
		reset();
		
		tvTitle					= null;
		ivIcon                  = null;
		tvInfoText              = null;
		pbProgress              = null;
		llHorizontalLayout      = null;
		bButtonInternal         = null;
		bButtonExternal         = null;
		bButtonConfirm          = null;
		tvProgressText          = null;
		tvActionText            = null;
		listener                = null;
		
		busyActivity.finish();
		UtilLog.i( "BUSY_STATE", "finish()" );
	}
	
	/**
	 * The message set here is shown by cancel and by the error dialog.
	 */
	public static void setErrorMessage( String errorMsg ){
		strErrorMessage = errorMsg;
	}
	
	/**
	 * Only the texts, counters, step, started and mandatory flags, error and orientation are restored here.
	 * Widget references and the listener are cleared by stop.
	 */
	private static void reset() {
	    strTitle 		    = "";
	    nIcon			    = GameSettingsNuSdk.MAIN_ICON;
	    strInfoText 	    = "";
	    strProgressText     = "";
	    strActionText       = "";

	    nMaxProgress		= 0;
	    nCurrProgress		= 0;
	    nStep				= 1;
	    bStarted			= false;
	    mandatoryUpdate		= true;
	    strErrorMessage = "";
	    nOrientation = 0;
	}
	
	public static void setListener( BusyStateListener listener ){
		BusyStateActivity.listener = listener;
	}
	
        /**
         * Posted by showCustomErrorDialog, carrying the caller's click listener through to
         * NotificationUtil.showOKDialog.
         */
        private static class CustomErrorDialogRunnable implements Runnable {
            public DialogInterface.OnClickListener clickListener = null;

            public void run() {
                NotificationUtil.showOKDialog( busyActivity, GameSettingsNuSdk.MAIN_ICON,"Live Tuning Error", strErrorMessage != null && !strErrorMessage.equals("") ? strErrorMessage : "The update has been interrupted.", clickListener);
            }
        }
        
}
