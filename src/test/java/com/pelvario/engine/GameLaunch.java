/*
 * Launches the game as TestDevice sets it up and prints, without asserting, what each stage shows:
 * layout wiring and audio pool size, the advertising id, billing log lines, then what pause, stop
 * and destroy leave behind.
 */
package com.pelvario.engine;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

/**
 * The start: launches the game on the Robolectric device and runs it through its lifecycle,
 * printing a line per step. Named so that the plain test run skips it; README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLaunch {
	private static void say(String line) {
		System.out.println("[game] " + line);
	}

	/**
	 * Counts non-null pool players: all of them when state is null, otherwise only those whose
	 * shadow reports that state.
	 */
	private static int players(ShadowMediaPlayer.State state) {
		int n = 0;
		for (AudioEngine.CustomMediaPlayer player : AudioEngine.m_soundMediaPlayers) {
			if (player != null && (state == null || shadowOf(player).getState() == state)) ++n;
		}
		return n;
	}

	@Test
	public void start() throws Exception {
		TestDevice.installBilling();
		TestDevice.installMedia();
		ActivityController<? extends MainActivity> game = TestDevice.launch();
		final MainActivity activity = game.get();
		say("started " + activity.getClass().getName() + "; GL view in the game layout: "
				+ (activity.getGLView().getParent() == activity.getGameLayout()) + "; audio pool: " + players(null) + " players");

		// The id arrives off the main thread, so waitFor keeps idling the main looper until it is
		// non-empty.
		TestDevice.waitFor(() -> !activity.getAdverticeID().isEmpty());
		say("advertising id: " + activity.getAdverticeID());

		// Moves the main looper's clock 17 seconds ahead so that posts delayed within that span
		// run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(17));
		// Waits until an IabHelper log message mentions inventory, then prints every message under
		// that tag.
		TestDevice.waitFor(() -> ShadowLog.getLogsForTag("IabHelper").stream().anyMatch(log -> log.msg.contains("inventory")));
		for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("IabHelper")) say("billing: " + log.msg);

		game.pause();
		say("paused");
		game.stop();
		say("stopped");
		game.destroy();
		say("destroyed; instance: " + MainActivity.getInstance() + "; players released: " + players(ShadowMediaPlayer.State.END)
				+ "; billing helper: " + activity.m_iabHelper + "; process killed: " + ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
