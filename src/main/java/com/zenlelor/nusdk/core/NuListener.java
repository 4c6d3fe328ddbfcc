/*
 * onNotify takes a plain Object, so a listener must check the event's class, while errors arrive
 * typed as NuError.
 */
package com.zenlelor.nusdk.core;

/**
 * Registered with NuCore.init or NuCore.registerListener. Events are the classes in CoreEvents,
 * errors are NuError subclasses.
 */
public interface NuListener
{
	public void onNotify(Object event);

	public void onError(NuError error);
}
