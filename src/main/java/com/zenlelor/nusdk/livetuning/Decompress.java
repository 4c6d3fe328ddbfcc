/*
 * Extracts a zip archive into a destination directory and reports progress through an optional
 * DecompressListener. unzip first calls getUncompressedTotalSize, which opens the archive once to
 * add up entry sizes. It then opens the archive again and copies each entry in 4096 byte chunks,
 * passing every chunk and that total to the listener. Errors are logged rather than thrown, so
 * unzip returns normally whether or not extraction finished.
 */
package com.zenlelor.nusdk.livetuning;

import com.zenlelor.util.log.UtilLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The Class Decompress. Unzips an archive into a destination directory.
 */
public class Decompress
{
	/** The constant used to identify the log stream of this class. */
	private static final String TAG = "Decompress";
	/** The size of the chunks written to the destination files. */
	private static final int CHUNK_SIZE = 4096;

	/** The path of the zip archive. */
	private String m_strZipPath = null;
	/** The directory where the archive is unzipped. */
	private String m_strDestDir = null;
	/** The listener of the unzip progress. */
	private DecompressListener m_pListener = null;

	/**
	 * Instantiates a new Decompress.
	 *
	 * @param zipPath
	 *            the path of the zip archive
	 * @param destDir
	 *            the directory where the archive is unzipped
	 */
	public Decompress(String zipPath, String destDir)
	{
		m_strZipPath = zipPath;
		m_strDestDir = destDir;
	}

	/**
	 * Sets the listener of the unzip progress.
	 *
	 * @param listener
	 *            the listener
	 */
	public void setListener(DecompressListener listener)
	{
		m_pListener = listener;
	}

	/**
	 * Gets the sum of the uncompressed sizes of the archive's entries.
	 *
	 * @return the uncompressed total size, 0 if the archive cannot be read
	 */
	public long getUncompressedTotalSize()
	{
		long total = 0;
		ZipFile zip = null;
		try
		{
			zip = new ZipFile(m_strZipPath);
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements())
			{
				long size = entries.nextElement().getSize();
				// getSize returns -1 when the size is unknown, so such entries are skipped rather
				// than lowering the sum, and the total can then be below the bytes actually
				// written.
				if (size > 0)
				{
					total += size;
				}
			}
		}
		catch (IOException e)
		{
			UtilLog.e(TAG, "Cannot read " + m_strZipPath + ": " + e.getMessage());
		}
		finally
		{
			closeZip(zip);
		}
		// Returns whatever was summed before a failure, or 0 if the archive could not be opened.
		return total;
	}

	/**
	 * Unzips the archive into the destination directory, making its subdirectories. The listener is told of every
	 * chunk written.
	 */
	public void unzip()
	{
		long totalSize = getUncompressedTotalSize();
		ZipFile zip = null;
		try
		{
			zip = new ZipFile(m_strZipPath);
			Enumeration<? extends ZipEntry> entries = zip.entries();
			byte[] buf = new byte[CHUNK_SIZE];
			while (entries.hasMoreElements())
			{
				ZipEntry entry = entries.nextElement();
				// Entry names are resolved relative to m_strDestDir, so "res/a.png" is written to
				// destDir/res/a.png.
				File outFile = new File(m_strDestDir, entry.getName());
				if (entry.isDirectory())
				{
					// Directory entries only create the directory; a file entry also makes its own
					// parent below, since an archive need not list its directories.
					outFile.mkdirs();
					continue;
				}
				File parent = outFile.getParentFile();
				if (parent != null)
				{
					parent.mkdirs();
				}
				InputStream in = zip.getInputStream(entry);
				// false truncates an existing file, so a file extracted earlier under the same
				// name is replaced.
				OutputStream out = new FileOutputStream(outFile, false);
				try
				{
					int len;
					// read returns -1 at the end of the entry, which ends the loop.
					while ((len = in.read(buf)) > 0)
					{
						out.write(buf, 0, len);
						if (m_pListener != null)
						{
							// buf is reused for the next chunk, so a listener must use the bytes
							// before returning, and only the first len of them are valid.
							m_pListener.onProgressChanged(buf, len, totalSize);
						}
					}
				}
				finally
				{
					in.close();
					out.close();
				}
			}
		}
		catch (IOException e)
		{
			// An error stops extraction at the current entry; the entries before it stay written.
			UtilLog.e(TAG, "Unzip of " + m_strZipPath + " failed: " + e.getMessage());
		}
		finally
		{
			closeZip(zip);
		}
	}

	/**
	 * Closes a zip archive, if open.
	 *
	 * @param zip
	 *            the zip archive, or null
	 */
	private static void closeZip(ZipFile zip)
	{
		if (zip != null)
		{
			try
			{
				zip.close();
			}
			catch (IOException e)
			{
				// nothing left to release
			}
		}
	}
}
