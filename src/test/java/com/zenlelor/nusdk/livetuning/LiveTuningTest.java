/*
 * Runs the whole game under a Host whose server offers the files written in start, and follows
 * live tuning from launch until the engine receives its packs. start fills the content folder with
 * an encrypted packs list that has one value changed, a loose file, a zip, a pack folder and an
 * SQL script. It also hooks a text watcher onto every busy screen, so shown records each info and
 * progress text. Tests call launch, confirmAndStart and quit in that order. quit waits for the
 * service thread so the next launch starts a new one. stop joins the thread and clears the statics
 * and files a run leaves behind.
 */
package com.zenlelor.nusdk.livetuning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.zenlelor.madtracks.Host;
import com.zenlelor.nusdk.GameSettingsNuSdk;
import com.zenlelor.util.net.CrypterSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Live tuning with new content on the server stand-in, the game started as README says.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveTuningTest {
	@Rule
	public TemporaryFolder content = new TemporaryFolder();
	Host host;
	/** The texts the busy screen showed, in order. */
	final List<String> shown = new ArrayList<String>();

	@Before
	public void start() throws Exception {
		// the game reads a packs list from the live directory only encrypted, as getPacksList decrypts it
		byte[] packs;
		// Starts from the packaged Packs.txt so the list matches what the game ships, then changes
		// one line so its arrival can be seen in the engine call.
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("ToW/MadTracks_packs/Packs.txt")) {
			packs = in.readAllBytes();
		}
		// ISO-8859-1 maps each byte to one char and back, so the rest of the file stays byte for
		// byte the same while 500 becomes 555 on the place 1 line.
		packs = new String(packs, StandardCharsets.ISO_8859_1).replace("500 # place 1", "555 # place 1").getBytes(StandardCharsets.ISO_8859_1);
		// Encrypted with CrypterSession so the game's decryption can read it; both byte arrays
		// given here must match what the game decrypts with.
		put("ToW/MadTracks_packs/Packs.enc", new CrypterSession().encrypt("0123456789ABCDEF".getBytes(),
				CrypterSession.hexToByte("2923BE84E16CD6AE529049F1F1BBE9EB"), packs));
		put("notes.txt", "tuned".getBytes());
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// Closing the stream through try-with-resources writes the zip's central directory before
		// toByteArray reads the bytes.
		try (ZipOutputStream z = new ZipOutputStream(zip)) {
			z.putNextEntry(new ZipEntry("tracks/t1.dat"));
			z.write("track one".getBytes());
		}
		put("tracks.zip", zip.toByteArray());
		// The folder pack.cars.2 shows up as pack "cars" at version 2 in the assertions on
		// getPacksTable_PackSpec.
		put("pack.cars.2/car.dat", "car".getBytes());
		// Once applied, this script's INSERT shows up as pack "sql" at version 7.
		put("tuning.sql", "INSERT INTO packs (name, version) VALUES ('sql', 7)".getBytes());
		// The Host is given the content root only after every file is written.
		host = Host.start(content.getRoot());
		// records the texts of each busy screen from the end of its onCreate
		final TextWatcher watcher = new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) { shown.add(s.toString()); }
		};
		// Only onActivityPostCreated does work; the other callbacks are required by the interface
		// and stay empty.
		host.app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityPostCreated(Activity a, Bundle b) {
				if (a instanceof BusyStateActivity)
					for (int id : new int[] { GameSettingsNuSdk.BS_INFO_TEXT, GameSettingsNuSdk.BS_PROGRESS_TEXT })
						((TextView) a.findViewById(id)).addTextChangedListener(watcher);
			}
			public void onActivityCreated(Activity a, Bundle b) {}
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			public void onActivityDestroyed(Activity a) {}
		});
	}

	@After
	public void stop() throws Exception {
		host.stop();
		// The service thread can still be running when a test ends early; joining it first keeps
		// it from touching the statics reset below.
		Thread t = ReflectionHelpers.getStaticField(LiveTuningUpdateManager.class, "m_pDMServiceThread");
		if (t != null)
			t.join(20000);
		// statics a run that the test ends can leave behind: the tables of the last answer, the cancel
		// text of installs; after "No connectivity" the service thread returns without its reset
		LiveTuningUpdateManager.Mock_FilesDB.Tables.Packs.clear();
		LiveTuningUpdateManager.Mock_FilesDB.Tables.Files.clear();
		ReflectionHelpers.setStaticField(BusyStateActivity.class, "mandatoryUpdate", true);
		ReflectionHelpers.setStaticField(LiveTuningUpdateManager.class, "m_bNoConnectivity", false);
		ReflectionHelpers.callStaticMethod(LiveTuningUpdateManager.class, "reset");
		// until a location is chosen the live directory is the bare name "Tune": the game wrote its
		// packs and profile cache there, in the working directory
		File bare = new File(LiveTuningUpdateManager.getLiveDirName());
		if (bare.exists())
			Files.walk(bare.toPath()).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
	}

	void put(String name, byte[] bytes) throws Exception {
		File f = new File(content.getRoot(), name);
		// mkdirs lets nested names such as pack.cars.2/car.dat create their folders.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), bytes);
	}

	/** Launches the game; returns its busy screen. */
	BusyStateActivity launch() {
		host.launch();
		assertTrue(host.runUntil(() -> host.activity(BusyStateActivity.class) != null, 30000));
		return host.activity(BusyStateActivity.class);
	}

	/** Waits for the text on the busy screen, presses Confirm and waits until the game hands the engine its packs. */
	void confirmAndStart(BusyStateActivity busy, String text) {
		TextView info = (TextView) busy.findViewById(GameSettingsNuSdk.BS_INFO_TEXT);
		assertTrue(info.getText().toString(), host.runUntil(() -> info.getText().toString().equals(text), 60000));
		// Counts the engine calls before the click, so the wait below needs a new call and not one
		// from an earlier launch.
		int packs = host.engineCalls("nativeUpdatePacks").size();
		busy.findViewById(GameSettingsNuSdk.BS_BUTTON_CONFIRM).performClick();
		assertTrue(host.runUntil(() -> host.engineCalls("nativeUpdatePacks").size() > packs, 30000));
	}

	/** Quits the game once live tuning's service thread has ended (a start before would find it alive and start none). */
	void quit() {
		Thread t = ReflectionHelpers.getStaticField(LiveTuningUpdateManager.class, "m_pDMServiceThread");
		// Requires that live tuning started a service thread, since t is dereferenced inside the
		// wait.
		assertTrue(host.runUntil(() -> !t.isAlive(), 20000));
		host.game().finish();
		assertTrue(host.runUntil(() -> host.game() == null, 10000));
	}

	/** The number of times the game's listener was told of a failure. */
	static int failures() {
		int n = 0;
		// ShadowLog keeps every line since the test began, so the count adds up across all
		// launches within one test.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MT"))
			n += item.msg.startsWith("Live tuning failed") ? 1 : 0;
		return n;
	}

	@Test
	public void newContentIsFetchedCheckedInstalledAndConfirmed() throws Exception {
		confirmAndStart(launch(), "Live Tuning Complete\nAll packs and files are up to date.");
		// Requires Downloading..., a progress text with KB, Installing..., another with KB, then
		// the complete text, in that order.
		assertTrue(String.join("|", shown), String.join("|", shown).matches("(?s)Downloading\\.\\.\\.\\|.*KB.*\\|Installing\\.\\.\\.\\|.*KB\\|Live Tuning Complete.*"));
		// The second launch below must leave this count unchanged, so nothing already installed is
		// fetched again.
		assertEquals(4, host.server.requests("Download").size());
		String live = LiveTuningUpdateManager.getDownloadDirAbsolutePath();
		// tracks.zip arrives unpacked: its entry lands under the download directory at its own
		// path.
		assertEquals("track one", new String(readAll(new File(live, "tracks/t1.dat"))));
		// A pack file lands by its file name alone, without the pack.cars.2 folder.
		assertEquals("car", new String(readAll(new File(live, "car.dat"))));
		assertEquals(crc("tuned".getBytes()), SQLDBManager.getFilesDB_FileCRC("notes.txt", null));
		assertEquals(2, SQLDBManager.getPacksTable_PackSpec("cars").Version);
		assertEquals(7, SQLDBManager.getPacksTable_PackSpec("sql").Version);
		// The first engine call carries the edited packs list with 555 in the place 1 slot.
		assertTrue(host.engineCalls("nativeUpdatePacks").get(0).contains("\"0\\r\\n555\\r\\n400\\r\\n"));

		quit();
		host.launch();
		// The second launch ends without a confirm: the engine gets its packs and the busy screen
		// closes.
		assertTrue(host.runUntil(() -> host.engineCalls("nativeUpdatePacks").size() == 2, 30000));
		assertTrue(host.runUntil(() -> host.activity(BusyStateActivity.class) == null, 10000));
		assertEquals(4, host.server.requests("Download").size());
	}

	@Test
	public void aCorruptFileOrBackDuringTheDownloadEndsOnTheError() {
		// With every download corrupt, the first file fails and the update stops.
		host.server.setCorruptDownloads(true);
		confirmAndStart(launch(), "Live Tuning Error\nPack download failed.");
		assertEquals(1, failures());
		// -1 means no CRC is stored for notes.txt.
		assertEquals(-1, SQLDBManager.getFilesDB_FileCRC("notes.txt", null));
		// the first file that fails ends the download, before the packs
		assertNull(SQLDBManager.getPacksTable_PackSpec("cars"));
		quit();

		host.server.setCorruptDownloads(false);
		// Held downloads keep the update in its download phase, so Back lands mid-transfer.
		host.server.holdDownloads(true);
		int downloads = host.server.requests("Download").size();
		BusyStateActivity busy = launch();
		View cancelText = busy.findViewById(GameSettingsNuSdk.BS_ACTION_TEXT);
		// Waits until the cancel text shows and a new download request has arrived, so Back
		// interrupts an active download.
		assertTrue(host.runUntil(() -> cancelText.getVisibility() == View.VISIBLE && host.server.requests("Download").size() > downloads, 30000));
		busy.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		busy.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		TextView info = (TextView) busy.findViewById(GameSettingsNuSdk.BS_INFO_TEXT);
		assertTrue(host.runUntil(() -> info.getText().toString().equals("Live Tuning Error\nThe update has been interrupted."), 10000));
		host.server.holdDownloads(false);
		confirmAndStart(busy, "Live Tuning Error\nPack download failed.");
		// The interrupt and the released download's failure each count once, on top of the first
		// run's failure.
		assertEquals(3, failures());
		assertEquals(-1, SQLDBManager.getFilesDB_FileCRC("notes.txt", null));
	}

	@Test
	public void noSpaceOrNoServerEndsBeforeAnyDownload() {
		// With zero free storage the space check fails before anything is fetched.
		host.setStorage(0);
		confirmAndStart(launch(), "Live Tuning Error\nNot enough memory");
		assertEquals(1, failures());
		quit();

		// with the space back, the next start installs what the server offers
		host.setStorage(Host.FREE_BLOCKS);
		confirmAndStart(launch(), "Live Tuning Complete\nAll packs and files are up to date.");
		assertEquals(2, SQLDBManager.getPacksTable_PackSpec("cars").Version);
		quit();

		int downloads = host.server.requests("Download").size();
		// With the server stopped, the run ends on the connectivity error and the download count
		// stays the same.
		host.server.stop();
		confirmAndStart(launch(), "Live Tuning Error\nNo connectivity!\nPlease check your settings.");
		assertEquals(2, failures());
		assertEquals(downloads, host.server.requests("Download").size());
	}

	@Test
	public void aFileThatFailsFailsTheUpdateAfterLaterFilesAndAnUnreadableAnswerEndsOnTheError() throws Exception {
		// a file outside the packs
		host.server.setCorruptDownload("notes.txt");
		confirmAndStart(launch(), "Live Tuning Error\nPack download failed.");
		// A failed file keeps no stored CRC.
		assertEquals(-1, SQLDBManager.getFilesDB_FileCRC("notes.txt", null));
		quit();

		// the first of two files of a pack
		put("pack.cars.2/wheel.dat", "wheel".getBytes());
		host.server.setCorruptDownload("pack.cars.2/car.dat");
		confirmAndStart(launch(), "Live Tuning Error\nPack download failed.");
		// The pack row exists but holds -1, which marks a failed pack, unlike the null returned
		// for a pack never stored.
		assertEquals(-1, SQLDBManager.getPacksTable_PackSpec("cars").Version);
		assertEquals(2, failures());
		quit();

		// A truncated JSON answer makes parsing fail.
		host.server.setData("livetuning.json", "{\"update\":");
		confirmAndStart(launch(), "Live Tuning Error\nResponse parsing failed.");
		assertEquals(3, failures());
	}

	/**
	 * CRC32 of the bytes, compared with what the files table stores for notes.txt.
	 */
	static long crc(byte[] b) {
		CRC32 c = new CRC32();
		c.update(b);
		return c.getValue();
	}

	static byte[] readAll(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}
}
