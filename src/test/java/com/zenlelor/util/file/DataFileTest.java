/*
 * Checks that a string map saved by DataFile to a private app file reloads in a new DataFile,
 * including entries added after the map was handed over.
 */
package com.zenlelor.util.file;

import static org.junit.Assert.*;

import android.content.Context;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataFileTest
{
	@Test
	public void absentFileThenRoundTrip() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();

		// LiveTuningUpdateManager.setConfigValue: load (absent), writeHash, put, save
		DataFile df = new DataFile();
		// An absent file makes the load return false and leaves no map to read.
		assertFalse(df.loadDataFilePrivate(context, "Test.CFG"));
		assertNull(df.readHash());
		HashMap<String, String> hash = new HashMap<String, String>();
		df.writeHash(hash);
		// Put after writeHash, yet reloaded below: DataFile saves the map it was given, not a copy
		// made at writeHash.
		hash.put("dir", "ToW");
		df.saveDataFile();

		// reload, change the map readHash hands out, save again
		DataFile other = new DataFile();
		assertTrue(other.loadDataFilePrivate(context, "Test.CFG"));
		assertEquals("ToW", other.readHash().get("dir"));
		other.readHash().put("appver", "2");
		other.saveDataFile();

		assertTrue(df.loadDataFilePrivate(context, "Test.CFG"));
		assertEquals("ToW", df.readHash().get("dir"));
		assertEquals("2", df.readHash().get("appver"));
	}
}
