/*
 * Checks the launched game: each test gets a fresh launch through TestDevice, then drives the
 * ActivityController or calls engine statics directly to cover the lifecycle, background
 * advertising-id loading, cache clearing on a version change, touch delivery to the GL thread, and
 * the MD5 and language helpers.
 */
package com.pelvario.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<? extends MainActivity> game;
	private MainActivity activity;

	@Before
	public void start() throws Exception {
		// setup() runs create through resume, and the players and billing helper exist right after
		// it, so both installs must come first.
		TestDevice.installBilling();
		TestDevice.installMedia();
		game = TestDevice.launch();
		activity = game.get();
	}

	@Test
	public void startRunsTheLifecycleAndDestroyReleasesEverything() {
		assertTrue(activity instanceof CustomMainActivity);
		assertSame(activity, MainActivity.getInstance());
		assertSame(activity.getGameLayout(), activity.getGLView().getParent());
		assertNotNull(activity.m_iabHelper);
		for (AudioEngine.CustomMediaPlayer player : AudioEngine.m_soundMediaPlayers) assertNotNull(player);

		// Gives player 0 a sound to play, so that pause and resume show in its shadow state.
		AudioEngine.playSoundFromBuffer(new byte[64], 7, false, 1f);
		AudioEngine.CustomMediaPlayer player = AudioEngine.m_soundMediaPlayers[0];
		game.pause();
		assertEquals(State.PAUSED, shadowOf(player).getState());
		game.resume();
		assertEquals(State.STARTED, shadowOf(player).getState());

		// A back press only marks the activity finishing; the controller then runs the remaining
		// callbacks, after which everything below must be cleared, ended or killed.
		activity.doHandleBackPressed();
		assertTrue(activity.isFinishing());
		game.pause().stop().destroy();
		assertNull(MainActivity.getInstance());
		assertNull(activity.m_iabHelper);
		assertNull(activity.getGLView());
		assertEquals(State.END, shadowOf(player).getState());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void advertisingIdIsFilledInTheBackground() throws Exception {
		TestDevice.waitFor(() -> !activity.getAdverticeID().isEmpty());
		assertTrue(activity.getAdverticeID().matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"));
	}

	@Test
	public void checkNewBuildEmptiesTheCacheOnlyForANewBuild() throws Exception {
		// An existing cache file must survive checkNewBuild while the version code is unchanged.
		File oldSound = new File(activity.getCacheDir(), "tmep1mp3");
		assertTrue(oldSound.createNewFile());
		GameUtils.checkNewBuild();
		assertTrue(oldSound.exists());

		// A changed version code makes the next check treat the build as new and empty the cache.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).setLongVersionCode(2);
		GameUtils.checkNewBuild();
		assertFalse(oldSound.exists());
	}

	@Test
	public void glViewTakesATouchAndQueuesItForTheEngine() throws Exception {
		GL2JNIView view = activity.getGLView();
		assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0)));
		// the GL thread dies if the queued touchEvent call fails, and never runs what follows
		CountDownLatch after = new CountDownLatch(1);
		// Queued events run in order, so this latch opens only after the touch call has finished.
		view.queueEvent(after::countDown);
		assertTrue(after.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void md5AndLanguage() {
		assertEquals("5d41402abc4b2a76b9719d911017c592", MainActivity.MD5("hello"));
		// Sets the JVM default locale, whose language code getCurrentLanguage must return.
		Locale.setDefault(Locale.GERMANY);
		assertEquals("de", activity.getCurrentLanguage());
	}
}
