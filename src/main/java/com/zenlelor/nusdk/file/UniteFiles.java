/*
 * Maps a name and a location code to a File under one of the two LiveTuning directories whose
 * paths LiveTuningUpdateManager gives, creating missing parent directories along the way. Both
 * stream helpers go through createFile, so opening any stream also makes the directories.
 * deleteFileOrDeleteOnExit does not use the locations and works on any File.
 */
package com.zenlelor.nusdk.file;

import android.content.Context;

import com.zenlelor.nusdk.livetuning.LiveTuningUpdateManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * The Class UniteFiles. Opens the files of the LiveTuning directories.
 */
public class UniteFiles
{
	/** The location of the LiveTuning download directory. */
	private static final int LOCATION_LIVE_TUNING = 303;
	/** The location of the LiveTuning temporary directory. */
	private static final int LOCATION_TEMP = 304;

	/**
	 * Creates the File of a name in a location, making its parent directories. In the temporary directory a file is
	 * known by its file name alone, the last component of the name.
	 *
	 * @param context
	 *            the context
	 * @param name
	 *            the name of the file, relative to the location
	 * @param location
	 *            303 for the LiveTuning download directory, 304 for the temporary directory
	 * @return the file
	 */
	public static File createFile(Context context, String name, int location)
	{
		File file;
		// Any location other than 304, including 303 and unknown codes, falls through to the
		// download directory.
		if (location == LOCATION_TEMP)
		{
			// Only the last component is kept: "a/b/c.txt" becomes c.txt directly in the temp
			// directory, so two names ending in the same file name share one temp file.
			file = new File(LiveTuningUpdateManager.getTempDirAbsolutePath(), new File(name).getName());
		}
		else
		{
			// Here the name keeps its subdirectories: "a/b/c.txt" is placed under a/b inside the
			// download directory.
			file = new File(LiveTuningUpdateManager.getDownloadDirAbsolutePath(), name);
		}
		File parent = file.getParentFile();
		if (parent != null)
		{
			// The result of mkdirs is not checked; if the directories cannot be made, the stream
			// constructors throw FileNotFoundException instead.
			parent.mkdirs();
		}
		return file;
	}

	/**
	 * Opens an output stream on a file of a location.
	 *
	 * @param context
	 *            the context
	 * @param name
	 *            the name of the file, relative to the location
	 * @param location
	 *            303 or 304, as in createFile
	 * @param append
	 *            true to write at the end of the file, false to replace it
	 * @return the output stream
	 * @throws FileNotFoundException
	 *             if the file cannot be opened for writing
	 */
	public static FileOutputStream createFileOutputStream(Context context, String name, int location, boolean append)
			throws FileNotFoundException
	{
		// With append false, an existing file is truncated to zero length before writing.
		return new FileOutputStream(createFile(context, name, location), append);
	}

	/**
	 * Opens an input stream on a file of a location.
	 *
	 * @param context
	 *            the context
	 * @param name
	 *            the name of the file, relative to the location
	 * @param location
	 *            303 or 304, as in createFile
	 * @return the input stream
	 * @throws FileNotFoundException
	 *             if the file does not exist
	 */
	public static FileInputStream createFileInputStream(Context context, String name, int location)
			throws FileNotFoundException
	{
		// The parent directory is created even when only reading, and a missing file still throws
		// FileNotFoundException.
		return new FileInputStream(createFile(context, name, location));
	}

	/**
	 * Deletes a file now or, if that fails, when the virtual machine exits.
	 *
	 * @param file
	 *            the file
	 */
	public static void deleteFileOrDeleteOnExit(File file)
	{
		if (!file.delete())
		{
			// deleteOnExit only registers the path; the file stays on disk until the virtual
			// machine ends normally.
			file.deleteOnExit();
		}
	}
}
