/*
 * Tests SQLDBManager's static tables on a database opened in setUp with 299. It covers a files
 * table keyed by file name and pack that holds a CRC, and a packs table that holds a version per
 * name. It also covers the JSON listing of the files table and raw SQL run against these tables.
 */
package com.zenlelor.nusdk.livetuning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SQLDBManagerTest
{
	@Before
	public void setUp()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The first assertions of each test expect empty tables after this open.
		SQLDBManager.createOrOpenDB(activity, 299);
	}

	@Test
	public void filesTableKeepsOneCrcPerFileAndPack()
	{
		// -1 is the answer for a missing row.
		assertEquals(-1, SQLDBManager.getFilesDB_FileCRC("a.txt", null));

		// 4294967295 is the largest unsigned 32-bit CRC; it must read back unchanged as a long,
		// not turn negative.
		SQLDBManager.updateFilesTable("a.txt", null, 4294967295L);
		// The same name with pack p1 is a separate row from the one with no pack.
		SQLDBManager.updateFilesTable("a.txt", "p1", 7);
		assertEquals(4294967295L, SQLDBManager.getFilesDB_FileCRC("a.txt", null));
		assertEquals(7, SQLDBManager.getFilesDB_FileCRC("a.txt", "p1"));

		// The update replaces the existing CRC rather than adding a row; 0 is a valid CRC,
		// distinct from the missing -1.
		SQLDBManager.updateFilesTable("a.txt", null, 0);
		assertEquals(0, SQLDBManager.getFilesDB_FileCRC("a.txt", null));

		// Deleting with a null pack removes only the row without a pack, so p1's CRC of 7 stays.
		SQLDBManager.deleteFromFilesTable("a.txt", null);
		assertEquals(-1, SQLDBManager.getFilesDB_FileCRC("a.txt", null));
		assertEquals(7, SQLDBManager.getFilesDB_FileCRC("a.txt", "p1"));
	}

	@Test
	public void packSpecIsNullUntilStored()
	{
		assertNull(SQLDBManager.getPacksTable_PackSpec("p1"));
		// A stored -1 reads back as a spec with Version -1, distinct from the null for no row.
		SQLDBManager.updatePacksTable("p1", -1);
		assertEquals(-1, SQLDBManager.getPacksTable_PackSpec("p1").Version);
		SQLDBManager.updatePacksTable("p1", 3);
		assertEquals(3, SQLDBManager.getPacksTable_PackSpec("p1").Version);
	}

	@Test
	public void fileStringJSONListsStoredFiles() throws Exception
	{
		assertEquals(0, new JSONObject(SQLDBManager.generateFileStringJSON()).getJSONArray("file").length());

		SQLDBManager.updateFilesTable("ToW/a.txt", null, 11);
		SQLDBManager.updateFilesTable("ToW/b.txt", "p1", 22);
		JSONArray files = new JSONObject(SQLDBManager.generateFileStringJSON()).getJSONArray("file");
		assertEquals(2, files.length());
		// The entries come in no fixed order, so each one is checked by its dest.
		for (int i = 0; i < files.length(); i++)
		{
			JSONObject f = files.getJSONObject(i);
			if (f.getString("dest").equals("ToW/a.txt"))
			{
				// isNull accepts either JSON null or an absent key for a file that has no pack.
				assertTrue(f.isNull("pack"));
				assertEquals(11, f.getLong("crc"));
			}
			else
			{
				assertEquals("ToW/b.txt", f.getString("dest"));
				assertEquals("p1", f.getString("pack"));
				assertEquals(22, f.getLong("crc"));
			}
		}
	}

	@Test
	public void executeSQLRunsTheStatementAsGiven()
	{
		// The statement runs unchanged, so its table and column names must match the database
		// schema.
		SQLDBManager.executeSQL("INSERT INTO packs (name, version) VALUES ('fromServer', 5)");
		assertEquals(5, SQLDBManager.getPacksTable_PackSpec("fromServer").Version);
	}
}
