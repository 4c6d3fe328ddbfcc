/*
 * Builds a two-entry zip, one entry inside nested folders. Checks that Decompress reports the
 * summed uncompressed size before extracting, recreates both entries with their folders under
 * dest, and feeds its listener chunks whose sizes add up to that same total.
 */
package com.zenlelor.nusdk.livetuning;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DecompressTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final byte[] top = "top level file".getBytes();
	/**
	 * Filled with a counting pattern, so any dropped or reordered byte changes the extracted
	 * content.
	 */
	private final byte[] inner = new byte[10000];
	private File zip;
	private File dest;

	@Before
	public void setUp() throws Exception
	{
		for (int i = 0; i < inner.length; i++)
		{
			inner[i] = (byte) i;
		}
		zip = tmp.newFile("pack.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("top.txt"));
		out.write(top);
		out.putNextEntry(new ZipEntry("sub/dir/inner.bin"));
		out.write(inner);
		out.close();
		// dest is not created here, so unzip has to make it along with sub/dir.
		dest = new File(tmp.getRoot(), "dest");
	}

	@Test
	public void unzipWritesEntriesAndReportsEachChunk() throws Exception
	{
		// The 14 bytes of "top level file" plus 10000 inner bytes give 10014.
		long expectedTotal = top.length + inner.length;
		Decompress d = new Decompress(zip.getPath(), dest.getPath());
		assertEquals(expectedTotal, d.getUncompressedTotalSize());

		// seen[0] sums the chunk sizes and seen[1] keeps the last total reported; an array lets
		// the anonymous listener update them.
		final long[] seen = new long[2];
		d.setListener(new DecompressListener()
		{
			@Override
			public void onProgressChanged(byte[] buffChunk, int chunkSize, long totalSize)
			{
				seen[0] += chunkSize;
				seen[1] = totalSize;
			}
		});
		d.unzip();

		assertArrayEquals(top, Files.readAllBytes(new File(dest, "top.txt").toPath()));
		assertArrayEquals(inner, Files.readAllBytes(new File(dest, "sub/dir/inner.bin").toPath()));
		assertEquals(expectedTotal, seen[0]);
		assertEquals(expectedTotal, seen[1]);
	}
}
