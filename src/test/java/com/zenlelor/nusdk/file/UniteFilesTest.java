/*
 * Checks how UniteFiles turns a relative name into a File, depending on the number it is given.
 * With 303 the whole relative path is kept under the live tuning download directory and its parent
 * folders are created. With 304 only the last name segment is kept, under the temp directory.
 * setUp inits LiveTuningUpdateManager under the activity's files directory so that both
 * directories resolve, and tearDown resets it.
 */
package com.zenlelor.nusdk.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zenlelor.nusdk.livetuning.LiveTuningUpdateManager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UniteFilesTest
{
	private Activity activity;

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Must run before any UniteFiles call, because the expected paths are read back from this
		// manager.
		LiveTuningUpdateManager.init(activity, activity.getFilesDir().getPath() + "/Tune", "test");
	}

	/** Leaves live tuning uninitialised, as found: a later start of the game inits it afresh. */
	@After
	public void tearDown()
	{
		ReflectionHelpers.callStaticMethod(LiveTuningUpdateManager.class, "reset");
	}

	@Test
	public void liveTuningFileKeepsItsPathAndGetsItsFolders()
	{
		File f = UniteFiles.createFile(activity, "ToW/sub/a.txt", 303);
		assertEquals(new File(LiveTuningUpdateManager.getDownloadDirAbsolutePath(), "ToW/sub/a.txt"), f);
		// The folders ToW/sub must exist after createFile alone, with no write yet.
		assertTrue(f.getParentFile().isDirectory());
	}

	@Test
	public void tempFileIsKnownByItsFileNameAlone() throws Exception
	{
		File f = UniteFiles.createFile(activity, "ToW/sub/a.txt", 304);
		assertEquals(new File(LiveTuningUpdateManager.getTempDirAbsolutePath(), "a.txt"), f);
		// Only "a.txt" survives from "ToW/sub/a.txt", so any two paths ending in the same name
		// share one temp file.
		assertEquals(f, UniteFiles.createFile(activity, "a.txt", 304));
	}

	@Test
	public void tempStreamsMeetUnderTheFileNameAndDeleteRemovesIt() throws Exception
	{
		OutputStream out = UniteFiles.createFileOutputStream(activity, "ToW/sub/b.bin", 304, false);
		out.write(new byte[] { 1, 2 });
		out.close();
		// Opened with append true, so byte 3 follows 1 and 2 instead of replacing them; reading
		// back through the bare "b.bin" shows both writes hit the same file.
		out = UniteFiles.createFileOutputStream(activity, "ToW/sub/b.bin", 304, true);
		out.write(3);
		out.close();

		InputStream in = UniteFiles.createFileInputStream(activity, "b.bin", 304);
		assertEquals(1, in.read());
		assertEquals(2, in.read());
		assertEquals(3, in.read());
		assertEquals(-1, in.read());
		in.close();

		File f = UniteFiles.createFile(activity, "b.bin", 304);
		// Both streams are closed before this call, and the assertion expects the file to be gone
		// at once rather than on exit.
		UniteFiles.deleteFileOrDeleteOnExit(f);
		assertFalse(f.exists());
	}
}
