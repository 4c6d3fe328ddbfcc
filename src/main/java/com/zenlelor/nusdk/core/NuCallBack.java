/*
 * Takes no arguments and returns nothing, so any data must come from the implementation's own
 * state.
 */
package com.zenlelor.nusdk.core;

/**
 * Callback NuCore invokes for push events.
 */
public interface NuCallBack
{
	public void invoke();
}
