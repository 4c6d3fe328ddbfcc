/*
 * Holds only a public, mutable details string; subclasses differ by type alone.
 */
package com.zenlelor.nusdk.core;

/**
 * Base of every error the sdk reports to the user listener. The module error classes extend it.
 */
public class NuError
{
	public String details;

	public NuError(String details)
	{
		this.details = details;
	}
}
