/*
 * Records which LiveTuning files are installed with their CRCs, and which packs at which version,
 * in one static SQLite database shared by all calls. createOrOpenDB must run first, because every
 * other method uses m_pDB. A file is keyed by the pair of name and pack, where a null pack means a
 * file outside packs. generateFileStringJSON turns the files table into the JSON the server
 * receives, and executeSQL runs a statement the server sends.
 */
package com.zenlelor.nusdk.livetuning;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenlelor.util.log.UtilLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class SQLDBManager. Keeps the installed LiveTuning files and packs in an SQLite database.
 */
public class SQLDBManager
{
	/** The constant used to identify the log stream of this class. */
	private static final String TAG = "SQLDBManager";
	/** The name of the database file. */
	private static final String DB_NAME = "LiveTuning.db";

	/** The table of the installed files. */
	private static final String FILES_TABLE = "files";
	/** The table of the installed packs. */
	private static final String PACKS_TABLE = "packs";
	/** The column of the destination name of a file, or of the name of a pack. */
	private static final String COL_NAME = "name";
	/** The column of the pack of a file, null for files outside packs. */
	private static final String COL_PACK = "pack";
	/** The column of the CRC of a file. */
	private static final String COL_CRC = "crc";
	/** The column of the version of a pack. */
	private static final String COL_VERSION = "version";

	/** The CRC of a file missing from the files table; no CRC32 is negative. */
	private static final long NO_CRC = -1;

	/** The open database. */
	private static SQLiteDatabase m_pDB = null;

	/**
	 * Creates the tables of a new database.
	 */
	private static class DBHelper extends SQLiteOpenHelper
	{
		DBHelper(Context context, int version)
		{
			super(context, DB_NAME, null, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// The files table has no key, so the schema allows duplicates; updateFilesTable keeps
			// one row per name and pack by deleting before it inserts.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + FILES_TABLE + " (" + COL_NAME + " TEXT NOT NULL, " + COL_PACK
					+ " TEXT, " + COL_CRC + " INTEGER NOT NULL)");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + PACKS_TABLE + " (" + COL_NAME + " TEXT PRIMARY KEY, "
					+ COL_VERSION + " INTEGER NOT NULL)");
			// The files outside packs are the pack "null" at version 0 (LiveTuningUpdateManager.updateDB_JSONUpdate):
			// its own loops install them, the pack loops find it up to date.
			db.execSQL("INSERT OR IGNORE INTO " + PACKS_TABLE + " (" + COL_NAME + ", " + COL_VERSION + ") VALUES (?, ?)",
					new Object[] { "null", 0 });
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Reruns onCreate; IF NOT EXISTS and INSERT OR IGNORE keep the existing tables and
			// rows, so a version change adds only what is missing.
			onCreate(db);
		}
	}

	/**
	 * Creates the database or opens the existing one.
	 *
	 * @param activity
	 *            the activity whose private storage holds the database
	 * @param version
	 *            the version of the database
	 */
	public static void createOrOpenDB(Activity activity, int version)
	{
		// Only one connection is kept; the previous database is closed before the new one is
		// opened.
		if (m_pDB != null)
		{
			m_pDB.close();
		}
		// getWritableDatabase creates the file and calls onCreate on first use, or calls onUpgrade
		// when version is above the stored one; by default SQLiteOpenHelper throws for a lower
		// version.
		m_pDB = new DBHelper(activity, version).getWritableDatabase();
	}

	/**
	 * Builds the where clause selecting a file of a pack.
	 *
	 * @param pack
	 *            the pack, or null for files outside packs
	 * @return the where clause
	 */
	private static String fileWhere(String pack)
	{
		// SQL = never matches NULL, so a null pack needs IS NULL with no placeholder: null gives
		// "name = ? AND pack IS NULL", and "p" gives "name = ? AND pack = ?".
		return COL_NAME + " = ? AND " + (pack == null ? COL_PACK + " IS NULL" : COL_PACK + " = ?");
	}

	/**
	 * Builds the arguments of the where clause of fileWhere.
	 *
	 * @param name
	 *            the destination name of the file
	 * @param pack
	 *            the pack, or null for files outside packs
	 * @return the arguments
	 */
	private static String[] fileWhereArgs(String name, String pack)
	{
		// The array length must match the number of ? that fileWhere builds for the same pack: one
		// for null, two otherwise.
		return pack == null ? new String[] { name } : new String[] { name, pack };
	}

	/**
	 * Gets the CRC of an installed file.
	 *
	 * @param name
	 *            the destination name of the file
	 * @param pack
	 *            the pack of the file, or null for files outside packs
	 * @return the CRC of the file, or -1 (equal to no CRC) if the file is not in the table
	 */
	public static long getFilesDB_FileCRC(String name, String pack)
	{
		// A CRC32 held in a long is never negative, so -1 cannot collide with a real CRC.
		long crc = NO_CRC;
		Cursor c = m_pDB.query(FILES_TABLE, new String[] { COL_CRC }, fileWhere(pack), fileWhereArgs(name, pack), null,
				null, null);
		if (c.moveToFirst())
		{
			crc = c.getLong(0);
		}
		c.close();
		return crc;
	}

	/**
	 * Records an installed file and its CRC, replacing the previous record of the same file and pack.
	 *
	 * @param name
	 *            the destination name of the file
	 * @param pack
	 *            the pack of the file, or null for files outside packs
	 * @param crc
	 *            the CRC of the file
	 */
	public static void updateFilesTable(String name, String pack, long crc)
	{
		ContentValues values = new ContentValues();
		values.put(COL_NAME, name);
		values.put(COL_PACK, pack);
		values.put(COL_CRC, crc);
		// The delete and insert share one transaction; if an exception occurs between them,
		// setTransactionSuccessful is never reached and the delete is rolled back.
		m_pDB.beginTransaction();
		try
		{
			m_pDB.delete(FILES_TABLE, fileWhere(pack), fileWhereArgs(name, pack));
			m_pDB.insert(FILES_TABLE, null, values);
			m_pDB.setTransactionSuccessful();
		}
		finally
		{
			m_pDB.endTransaction();
		}
	}

	/**
	 * Removes the record of a file.
	 *
	 * @param name
	 *            the destination name of the file
	 * @param pack
	 *            the pack of the file, or null for files outside packs
	 */
	public static void deleteFromFilesTable(String name, String pack)
	{
		m_pDB.delete(FILES_TABLE, fileWhere(pack), fileWhereArgs(name, pack));
	}

	/**
	 * Gets the installed version of a pack.
	 *
	 * @param name
	 *            the name of the pack
	 * @return the pack spec holding the version, or null if the pack is not in the table
	 */
	public static PackSpec getPacksTable_PackSpec(String name)
	{
		PackSpec packSpec = null;
		Cursor c = m_pDB.query(PACKS_TABLE, new String[] { COL_VERSION }, COL_NAME + " = ?", new String[] { name },
				null, null, null);
		if (c.moveToFirst())
		{
			packSpec = new PackSpec();
			packSpec.Version = c.getInt(0);
		}
		c.close();
		// The "null" pack row that onCreate makes gives version 0 here, not null.
		return packSpec;
	}

	/**
	 * Records the version of a pack, replacing the previous one.
	 *
	 * @param name
	 *            the name of the pack
	 * @param version
	 *            the version of the pack
	 */
	public static void updatePacksTable(String name, int version)
	{
		ContentValues values = new ContentValues();
		values.put(COL_NAME, name);
		values.put(COL_VERSION, version);
		// CONFLICT_REPLACE on the primary key makes this an insert or update: recording pack p at
		// 3 and then at 4 leaves one row with 4.
		m_pDB.insertWithOnConflict(PACKS_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Converts the files table to the JSON string sent to the LiveTuning server: {"file":[{"dest":name,
	 * "pack":pack or null,"crc":crc},...]}.
	 *
	 * @return the JSON string of the installed files
	 */
	public static String generateFileStringJSON()
	{
		JSONArray files = new JSONArray();
		Cursor c = m_pDB.query(FILES_TABLE, new String[] { COL_NAME, COL_PACK, COL_CRC }, null, null, null, null,
				null);
		try
		{
			while (c.moveToNext())
			{
				JSONObject file = new JSONObject();
				file.put(LiveTuningUpdateManager.CMD_DESTINATION, c.getString(0));
				// JSONObject.put with a null value would remove the key; JSONObject.NULL keeps the
				// key with a JSON null.
				file.put(LiveTuningUpdateManager.UPD_PACK, c.isNull(1) ? JSONObject.NULL : c.getString(1));
				// A row for a.png outside packs with CRC 123 adds one object holding a.png, null
				// and 123 under the destination, pack and "crc" keys.
				file.put("crc", c.getLong(2));
				files.put(file);
			}
			JSONObject json = new JSONObject();
			json.put("file", files);
			return json.toString();
		}
		catch (JSONException e)
		{
			UtilLog.e(TAG, "JSON generation failed: " + e.getMessage());
			// On a JSON error the server gets an empty file list rather than a partial one.
			return "{\"file\":[]}";
		}
		finally
		{
			c.close();
		}
	}

	/**
	 * Executes the SQL statement sent by the LiveTuning server, as given.
	 *
	 * @param body
	 *            the SQL statement
	 */
	public static void executeSQL(String body)
	{
		try
		{
			// A failing statement is logged and dropped, and the caller is not told.
			m_pDB.execSQL(body);
		}
		catch (SQLException e)
		{
			UtilLog.e(TAG, "SQL command failed: " + e.getMessage());
		}
	}
}
