/*
 * Sends log lines to the platform log, to a text file in the temporary directory, or to both. The
 * d, i, w and e methods only reach the platform log; print picks its targets by eOutTarget. File
 * appends and clearLogFile share one lock, so lines from different threads are written whole and
 * never mix with a delete. Each line opens, appends to and closes the file, so nothing stays open
 * between calls.
 */
package com.zenlelor.util.log;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logging for the sdk: android.util.Log, and a plain text log file that print can append to.
 * The log file is nusdk_log.txt in the directory java.io.tmpdir names (the app's cache directory
 * on a device), so it works before any Context is known.
 */
public class UtilLog
{
	public enum eOutTarget
	{
		Log,
		File,
		LogAndFile
	}

	private static final String LOG_FILE_NAME = "nusdk_log.txt";
	private static final Object fileLock = new Object();

	private static File getLogFile()
	{
		// The File is built anew on each call, so a change to java.io.tmpdir sends later lines to
		// the new directory.
		return new File(System.getProperty("java.io.tmpdir"), LOG_FILE_NAME);
	}

	public static void d(String tag, String msg)
	{
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg)
	{
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg)
	{
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg)
	{
		Log.e(tag, msg);
	}

	/**
	 * @param priority an android.util.Log priority (Log.VERBOSE 2 .. Log.ASSERT 7)
	 */
	public static void print(eOutTarget target, int priority, String tag, String msg)
	{
		if (target == eOutTarget.Log || target == eOutTarget.LogAndFile)
		{
			Log.println(priority, tag, msg);
		}
		if (target == eOutTarget.File || target == eOutTarget.LogAndFile)
		{
			appendToFile(priority, tag, msg);
		}
	}

	/** Deletes the log file; the next print to a file starts a new one. */
	public static void clearLogFile()
	{
		synchronized (fileLock)
		{
			getLogFile().delete();
		}
	}

	private static void appendToFile(int priority, String tag, String msg)
	{
		// A new formatter is made on every call because SimpleDateFormat is not thread-safe. The
		// time is in the device's default time zone.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
		// Example: priority 4, tag "Net" and msg "up" give "<time> I/Net: up" followed by one
		// newline.
		String line = time + " " + priorityLetter(priority) + "/" + tag + ": " + msg;
		if (!line.endsWith("\n"))
		{
			line += "\n";
		}

		synchronized (fileLock)
		{
			FileWriter writer = null;
			try
			{
				// The true argument opens the file in append mode, and the file is created when it
				// is absent.
				writer = new FileWriter(getLogFile(), true);
				writer.write(line);
			}
			catch (IOException e)
			{
				// A write failure only goes to the platform log, so print never throws for a file
				// error.
				Log.e("UtilLog", "Cannot write the log file: " + e.getMessage());
			}
			finally
			{
				if (writer != null)
				{
					try
					{
						writer.close();
					}
					catch (IOException ignored)
					{
					}
				}
			}
		}
	}

	private static String priorityLetter(int priority)
	{
		switch (priority)
		{
			case Log.VERBOSE:	return "V";
			case Log.DEBUG:		return "D";
			case Log.INFO:		return "I";
			case Log.WARN:		return "W";
			case Log.ERROR:		return "E";
			case Log.ASSERT:	return "A";
		}
		// An unknown priority such as 9 is written as its number, giving "9/tag: msg".
		return "" + priority;
	}
}
