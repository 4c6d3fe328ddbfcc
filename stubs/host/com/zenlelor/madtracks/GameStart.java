package com.zenlelor.madtracks;

import android.view.View;
import android.widget.TextView;

import com.zenlelor.nusdk.GameSettingsNuSdk;
import com.zenlelor.nusdk.livetuning.BusyStateActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * README's start command: runs the game under its host with the server stand-in for
 * start.seconds seconds, in two starts (the second reads back what the first saved), and
 * prints the app's log and the engine's. Not one of the tests: `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
	@Test
	public void run() throws Exception {
		long ms = Long.getLong("start.seconds", 20) * 1000;
		String content = System.getProperty("server.content");
		ShadowLog.stream = System.out;
		Host host = Host.start(content == null || content.isEmpty() ? null : new File(content));
		host.verbose = true;
		host.launch();
		run(host, ms / 2);
		System.out.println("HOST: quitting the game, then starting it again");
		mainRenderer.appDestroy(true);
		host.runUntil(() -> host.game() == null, 10000);
		host.launch();
		run(host, ms / 2);
		host.stop();
	}

	/** Runs for the given time; a Confirm shown on the live tuning screen is pressed, as its user would. */
	static void run(Host host, long ms) {
		host.runUntil(() -> {
			BusyStateActivity busy = host.activity(BusyStateActivity.class);
			View confirm = busy == null ? null : busy.findViewById(GameSettingsNuSdk.BS_BUTTON_CONFIRM);
			if (confirm != null && confirm.getVisibility() == View.VISIBLE && !busy.isFinishing()) {
				System.out.println("HOST: pressing Confirm on: " + ((TextView) busy.findViewById(GameSettingsNuSdk.BS_INFO_TEXT)).getText());
				confirm.performClick();
			}
			return false;
		}, ms);
	}
}
