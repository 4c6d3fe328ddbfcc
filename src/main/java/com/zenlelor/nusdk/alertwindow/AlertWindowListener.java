package com.zenlelor.nusdk.alertwindow;

/**
 * Set with AlertWindow.setInGameActionListener.
 */
public interface AlertWindowListener
{
	/** An iga:// alert arrived; the action is the text after "iga://". */
	public void onInGameActionReceived(String action);

	/** A web alert started loading (true) or finished loading (false). */
	public void onAlertVisibilityChanged(boolean visible);
}
