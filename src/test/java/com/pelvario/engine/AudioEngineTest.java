/*
 * Robolectric tests of AudioEngine's static sound calls. They check each slot of
 * m_soundMediaPlayers through the shadow MediaPlayer's state, volume and data source. Every test
 * starts from TestDevice's billing, media and launch setup. Time advances only when a test idles
 * the main looper, so delayed work runs just then.
 */
package com.pelvario.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.time.Duration;

/** The pool as native code drives it, on the pool that the start made. */
@RunWith(RobolectricTestRunner.class)
public class AudioEngineTest {
	@Before
	public void start() throws Exception {
		TestDevice.installBilling();
		TestDevice.installMedia();
		TestDevice.launch();
	}

	/**
	 * The tests expect each new sound to take the first free slot. Ids 1 and 2 land in slots 0 and
	 * 1, and id 3 reuses slot 0 once it is free.
	 */
	private static AudioEngine.CustomMediaPlayer slot(int i) {
		return AudioEngine.m_soundMediaPlayers[i];
	}

	private static ShadowMediaPlayer shadow(int i) {
		return shadowOf(slot(i));
	}

	private static void idleFor(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void aFinishedSoundFreesItsSlotButAnAlwaysLoadedOnePauses() throws Exception {
		AudioEngine.playSoundFromBuffer(new byte[64], 1, false, 1f);
		AudioEngine.playSoundFromBuffer(new byte[64], 2, true, 1f);
		assertEquals(1, slot(0).getSoundID());
		assertEquals(2, slot(1).getSoundID());
		// The descriptor is kept so the test can later check that reusing the slot closes the old
		// stream.
		FileDescriptor first = slot(0).m_fileIn.getFD();

		// After TestDevice.SOUND_MS of looper time the first sound's slot is free with id -1. The
		// sound played with true stays paused in slot 1 and keeps id 2.
		idleFor(TestDevice.SOUND_MS);
		assertTrue(slot(0).isFree());
		assertEquals(-1, slot(0).getSoundID());
		assertEquals(State.PAUSED, shadow(1).getState());
		assertEquals(2, slot(1).getSoundID());

		// The next sound takes the freed slot: its old stream is closed and no temp file stays.
		AudioEngine.playSoundFromBuffer(new byte[64], 3, false, 1f);
		assertEquals(3, slot(0).getSoundID());
		assertFalse(first.valid());
		assertEquals(0, MainActivity.getInstance().getCacheDir().list().length);
	}

	@Test
	public void muteReachesPlayingAndLaterSoundsAndUnmuteRestoresFullVolume() {
		AudioEngine.playSoundFromBuffer(new byte[64], 1, false, 0.5f);
		// Muting zeroes the playing sound and also one started afterwards that asked for 0.5.
		// Unmuting sets 1 on both, not the 0.5 they asked for.
		AudioEngine.muteAll();
		AudioEngine.playSoundFromBuffer(new byte[64], 2, false, 0.5f);
		assertEquals(0f, shadow(0).getLeftVolume(), 0f);
		assertEquals(0f, shadow(1).getLeftVolume(), 0f);
		AudioEngine.unMuteAll();
		assertEquals(1f, shadow(0).getLeftVolume(), 0f);
		assertEquals(1f, shadow(1).getLeftVolume(), 0f);
	}

	@Test
	public void setVolumeActs200msLaterAndNotOnAReusedSlot() {
		AudioEngine.playSoundFromBuffer(new byte[64], 3, false, 1f);
		// The change is delayed: the volume stays 1 until 200 ms of looper time pass.
		AudioEngine.setVolume(3, 0.5f);
		assertEquals(1f, shadow(0).getLeftVolume(), 0f);
		idleFor(200);
		assertEquals(0.5f, shadow(0).getLeftVolume(), 0f);

		// The 0.2 change for id 3 is still pending when id 3 stops and id 4 takes slot 0. After
		// 200 ms the slot keeps id 4's 0.8.
		AudioEngine.setVolume(3, 0.2f);
		AudioEngine.stopSound(3);
		AudioEngine.playSoundFromBuffer(new byte[64], 4, false, 0.8f);
		assertEquals(4, slot(0).getSoundID());
		idleFor(200);
		assertEquals(0.8f, shadow(0).getLeftVolume(), 0f);
	}

	@Test
	public void seekPauseResumeAndStopReachTheSoundsSlot() throws Exception {
		AudioEngine.playSoundFromBuffer(new byte[64], 4, false, 1f);
		AudioEngine.playSoundFromBuffer(new byte[10000], 5, false, 1f);
		// Seeking 4000 bytes into a 10000-byte buffer re-sources the player at offset 4000 with
		// length 10000 − 4000 = 6000, and it stays started.
		AudioEngine.seekToPos(5, 4000);
		assertEquals(DataSource.toDataSource(slot(1).m_fileIn.getFD(), 4000, 6000), shadow(1).getDataSource());
		assertEquals(State.STARTED, shadow(1).getState());
		AudioEngine.seekToTime(5, 300);
		// idleFor(0) runs main-looper work that is already due before the position is read as 300.
		idleFor(0);
		assertEquals(300, slot(1).getCurrentPosition());

		AudioEngine.pauseSound(5);
		assertEquals(State.PAUSED, shadow(1).getState());
		AudioEngine.resumeSound(5);
		assertEquals(State.STARTED, shadow(1).getState());
		AudioEngine.stopSound(5);
		assertEquals(State.STOPPED, shadow(1).getState());
		assertTrue(slot(1).isFree());
		// Stopping id 5 leaves id 4 in slot 0 still playing.
		assertEquals(State.STARTED, shadow(0).getState());
	}

	@Test
	public void stopAllSoundsFreesEverySlot() {
		AudioEngine.playSoundFromBuffer(new byte[64], 1, false, 1f);
		AudioEngine.playSoundFromBuffer(new byte[64], 2, true, 1f);
		AudioEngine.stopAllSounds();
		// Every slot ends free, unflagged and without an id, including the one whose sound was
		// played with true.
		for (AudioEngine.CustomMediaPlayer player : AudioEngine.m_soundMediaPlayers) {
			assertTrue(player.isFree());
			assertFalse(player.isAlwaysLoad());
			assertEquals(-1, player.getSoundID());
		}
	}
}
