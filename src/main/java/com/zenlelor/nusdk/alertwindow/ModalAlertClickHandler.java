/*
 * Splits DialogInterface's single onClick into one abstract method per button. A subclass
 * registered as the dialog's click listener implements positive, negative and neutral separately.
 */
package com.zenlelor.nusdk.alertwindow;

import android.content.DialogInterface;

/**
 * Click handler of the modal alert dialog: each button goes to its own method.
 */
public abstract class ModalAlertClickHandler implements DialogInterface.OnClickListener
{
	public abstract void onModalPositive(DialogInterface dialog);

	public abstract void onModalNegative(DialogInterface dialog);

	public abstract void onModalNeutral(DialogInterface dialog);

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Any other which value, such as a list item index, matches no case and is ignored.
		switch (which)
		{
			case DialogInterface.BUTTON_POSITIVE:
				onModalPositive(dialog);
			break;
			case DialogInterface.BUTTON_NEGATIVE:
				onModalNegative(dialog);
			break;
			case DialogInterface.BUTTON_NEUTRAL:
				onModalNeutral(dialog);
			break;
		}
	}
}
