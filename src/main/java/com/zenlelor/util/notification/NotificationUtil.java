/*
 * Builds a platform AlertDialog from an icon resource id, a title, a message and a single OK
 * button, and shows it at once. A null listener simply lets OK close the dialog.
 */
package com.zenlelor.util.notification;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Small dialogs shown to the user.
 */
public class NotificationUtil
{
	/**
	 * Shows a dialog with an icon, a title, a message and an OK button; the listener gets the OK
	 * click (the dialog closes either way).
	 */
	public static void showOKDialog(Activity activity, int icon, String title, String message, DialogInterface.OnClickListener listener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(icon);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("OK", listener);
		builder.show();
	}
}
