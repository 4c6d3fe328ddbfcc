/*
 * NuError subclasses for alert window failures: at initialization, with a bad parameter, or while
 * showing an alert. They differ only by class, and each carries its details text.
 */
package com.zenlelor.nusdk.alertwindow;

import com.zenlelor.nusdk.core.NuError;

/**
 * Errors the AlertWindow sends to the NuCore user listener.
 */
public class AlertWindowErrors
{
	public static class Initialize extends NuError
	{
		public Initialize(String details)
		{
			super(details);
		}
	}

	public static class InvalidParameter extends NuError
	{
		public InvalidParameter(String details)
		{
			super(details);
		}
	}

	public static class AlertError extends NuError
	{
		public AlertError(String details)
		{
			super(details);
		}
	}
}
