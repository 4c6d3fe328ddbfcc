package com.zenlelor.nusdk.core;

/**
 * Events NuCore sends to NuListener.onNotify.
 */
public class CoreEvents
{
	/** NuCore init finished with a session id. */
	public static class CoreInitSuccess
	{
	}
}
