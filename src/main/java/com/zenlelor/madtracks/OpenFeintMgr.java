/*
 * Provides an empty static onCreate hook; calling it has no effect.
 */
package com.zenlelor.madtracks;

public class OpenFeintMgr 
{
	public static void onCreate()
	{
	}
}
