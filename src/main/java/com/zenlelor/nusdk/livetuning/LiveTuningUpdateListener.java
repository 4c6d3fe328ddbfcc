/*
 * Callback pair for reporting that an update succeeded or failed.
 */
package com.zenlelor.nusdk.livetuning;

public interface LiveTuningUpdateListener {
	public void onSuccess();
	public void onFailed( boolean cancel );
}
