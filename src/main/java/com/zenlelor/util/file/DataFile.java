/*
 * Keeps a string-to-string table in a private app file, read and written with Java object
 * serialisation. loadDataFilePrivate records the Context and file name and reads the table.
 * readHash and writeHash hand the in-memory table out and in, and saveDataFile writes it back over
 * that same file. loadDataFilePrivate must run once before saveDataFile, even for a file that does
 * not exist yet, because only it sets the Context and the name.
 */
package com.zenlelor.util.file;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * A key-value table kept in a private app file (Context.openFileOutput), serialised with an
 * ObjectOutputStream. readHash hands out the table held in memory, so changes to it are written
 * by the next saveDataFile.
 */
public class DataFile
{
	private Context m_Context = null;
	private String m_strName = null;
	private HashMap<String, String> m_Hash = null;

	/**
	 * Loads the named private file and remembers it as the file saveDataFile writes.
	 *
	 * @return false when the file is absent or cannot be read; the table is then null
	 */
	@SuppressWarnings("unchecked")
	public boolean loadDataFilePrivate(Context context, String name)
	{
		m_Context = context;
		m_strName = name;
		// The table is cleared first so that a failed or absent load leaves nothing from an
		// earlier file. A missing file still keeps the context and name, so writeHash followed by
		// saveDataFile creates it.
		m_Hash = null;

		if (!context.getFileStreamPath(name).exists())
		{
			return false;
		}

		ObjectInputStream in = null;
		try
		{
			FileInputStream fis = context.openFileInput(name);
			in = new ObjectInputStream(fis);
			// The generic cast checks only for HashMap. Any other serialised type throws
			// ClassCastException, which is caught below and handled like a read error.
			m_Hash = (HashMap<String, String>) in.readObject();
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			m_Hash = null;
			return false;
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException ignored)
				{
				}
			}
		}
	}

	/** @return the table held in memory, null when none was loaded or written */
	public HashMap<String, String> readHash()
	{
		return m_Hash;
	}

	/** Holds the given table (not a copy) as the one saveDataFile writes. */
	public void writeHash(HashMap<String, String> hash)
	{
		m_Hash = hash;
	}

	/** Writes the table to the file last loaded, replacing its contents. */
	public void saveDataFile() throws IOException
	{
		if (m_Context == null || m_strName == null)
		{
			throw new IOException("DataFile: no file loaded");
		}

		FileOutputStream fos = m_Context.openFileOutput(m_strName, Context.MODE_PRIVATE);
		ObjectOutputStream out = new ObjectOutputStream(fos);
		try
		{
			// A null table is written as a null object. A later load reads it back as a null table
			// and still returns true.
			out.writeObject(m_Hash);
		}
		finally
		{
			out.close();
		}
	}
}
