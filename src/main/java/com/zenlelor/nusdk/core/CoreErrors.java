/*
 * NuError subclasses NuCore reports: failed initialization, no network, and an internal exception.
 */
package com.zenlelor.nusdk.core;

/**
 * Errors NuCore sends to NuListener.onError.
 */
public class CoreErrors
{
	public static class Initialize extends NuError
	{
		public Initialize(String details)
		{
			super(details);
		}
	}

	public static class NetworkUnavailable extends NuError
	{
		public NetworkUnavailable(String details)
		{
			super(details);
		}
	}

	public static class InternalException extends NuError
	{
		/** The exception that caused the error, set by the reporter. */
		public Exception e;

		/**
		 * Only details is set here; e stays null until the reporter assigns it after construction.
		 */
		public InternalException(String details)
		{
			super(details);
		}
	}
}
