package com.zenlelor.nusdk.livetuning;

/**
 * The listener of the busy state activity's buttons.
 */
public interface BusyStateListener
{
	/**
	 * Called when the user cancels the operation in progress.
	 */
	public void onCancel();

	/**
	 * Called when the busy state activity is closed.
	 */
	public void onClose();
}
