/*
 * Plays sounds from byte buffers through a fixed pool of 64 MediaPlayer subclasses, each slot
 * tagged with a sound ID that the other static methods use to stop, pause, resume, seek or change
 * volume. init must run first, because it creates the singleton and fills the pool, and most
 * static methods index m_soundMediaPlayers without null checks. A play writes the bytes to a cache
 * file, claims a free slot (or takes over slot 0 when none is free) and starts it. On completion,
 * the shared listener either pauses an always-load slot or frees the slot and reports its ID to
 * native code through onAudioOver. m_isMute is global and also governs sounds started later.
 */
package com.pelvario.engine;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class AudioEngine {
    private static final String TAG = "AudioEngine";
    private static final boolean DEBUG = false;

    /**
     * Its handleMessage does nothing; it serves only as the queue for the delayed volume changes
     * posted by MediaPlayerVolumeInfo, and a no-argument Handler binds to the Looper of the thread
     * that first loads this class.
     */
    public static Handler m_audioHandle = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Read at play time, so sounds started while muted begin at volume 0.
     */
    public static boolean m_isMute = false;
    public static AudioEngine m_audioEngine = null;

    /**
     * 32 * 2 gives 64 slots; a 65th sound playing at once takes over slot 0.
     */
    private static int                                    MEDIA_PLAYER_POOL    = 32 * 2;
    public static CustomMediaPlayer[] m_soundMediaPlayers  = new CustomMediaPlayer[MEDIA_PLAYER_POOL];


    /**
     * Set on every slot by playSoundFromBufferInternal and matched by identity. Always-load slots
     * are paused and keep their ID and busy flag, so they can be resumed or seeked later and
     * occupy the pool until stopped; other slots are cleared back to free with ID -1.
     */
    public static MediaPlayer.OnCompletionListener m_completeHandle = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(final MediaPlayer mp) {
            for (int i = 0; i < m_soundMediaPlayers.length; ++i) {
                if (m_soundMediaPlayers[i] == mp) {
                    CustomMediaPlayer cmp = (CustomMediaPlayer) mp;
                    if (cmp.isAlwaysLoad()) {
                        cmp.pause();
                    } else {

                        // The ID must be read before resetPlayer sets it to -1, and the -1 check
                        // skips the callback for a slot that never had one.
                        final int soundID = cmp.getSoundID();

                        cmp.resetPlayer();

                        if(soundID != -1)
                        {
                            // onAudioOver is handed to GameUtils.runInMainThread rather than
                            // called from the listener directly.
                            GameUtils.runInMainThread(new Runnable() {
                                public void run() {
                                    onAudioOver(soundID);
                                }
                            });
                        }
                        DebugUtil.TraceWarning(TAG, "===== play over " + i + " " + soundID);
                    }
                    break;
                }
            }
        }
    };


    /**
     * Captures a slot and its current sound ID, then applies the volume 200 ms later only if the
     * slot still has that ID and is busy.
     */
    public static class MediaPlayerVolumeInfo {
        CustomMediaPlayer m_mediaPlayer;
        float m_volume;             // range from 0~1
        int   m_soundID;

        public MediaPlayerVolumeInfo(CustomMediaPlayer mediaPlayer, float volume) {
            DebugUtil.LogDebug(TAG, "construct MediaPlayerVolumeInfo " + volume);
            m_mediaPlayer = mediaPlayer;
            m_volume      = volume;
            m_soundID     = mediaPlayer.getSoundID();
        }


        public void lazyExecut() {
            DebugUtil.LogDebug(TAG, "MediaPlayerVolumeInfo execute");
            Runnable r         = new Runnable() {
                public void run() {
                    try {
                        DebugUtil.LogDebug(TAG, "MediaPlayerVolumeInfo Runnable");
                        // If, for example, setVolume(7, 0.5f) targets slot 3 and within 200 ms
                        // sound 7 ends and slot 3 is reused for sound 9, the IDs differ and sound
                        // 9 keeps its own volume.
                        if (m_mediaPlayer.getSoundID() != m_soundID) return;
                        if (m_mediaPlayer.isFree()) return;

                        m_mediaPlayer.setVolume(m_volume, m_volume);
                    } catch (Exception e) {

                    }
                }
            };

            m_audioHandle.postDelayed(r, 200);
        }
    }


    /**
     * Adds the bookkeeping that the pool needs: a busy flag, a sound ID (-1 when unused), an
     * always-load flag, the byte length of the loaded data, and the open stream that backs its
     * data source. It is an inner class, so instances are built through an AudioEngine instance in
     * initThis.
     */
    public class CustomMediaPlayer extends MediaPlayer {
        private boolean m_alwaysLoad;
        private boolean m_isFree;
        private int     m_soundID;
        public  long    m_fileSize;
        public FileInputStream m_fileIn;

        public CustomMediaPlayer() {
            m_alwaysLoad = false;
            m_isFree     = true;
            m_soundID    = -1;
            m_fileSize   = -1;
        }

        public void setAlwaysLoad(boolean isAlwaysLoad) {
            m_alwaysLoad = isAlwaysLoad;
        }

        public boolean isAlwaysLoad() {
            return m_alwaysLoad;
        }

        public boolean isFree() {
            return m_isFree;
        }

        public void setFree(boolean isFree) {
            m_isFree = isFree;
        }

        public int getSoundID() {
            return m_soundID;
        }

        public void setSoundID(int soundID) {
            m_soundID = soundID;
        }

        /**
         * Clears only the bookkeeping; the underlying player is neither stopped nor reset and
         * m_fileIn stays open, so callers pair this with stop() or reset().
         */
        public void resetPlayer() {
            m_soundID    = -1;
            m_alwaysLoad = false;
            m_isFree     = true;
            m_fileSize   = -1;
        }
    }


    /*native function*/
    private static native void releaseJNI();

    private static native void initJNI();

    private static native void onAudioOver(int soundID);


    /**
     * The singleton must exist before playSoundFromBuffer, and the pool must be filled before any
     * loop over m_soundMediaPlayers.
     */
    public static void init() {
        m_audioEngine = new AudioEngine();
        m_audioEngine.initThis();

        initJNI();
    }

    /**
     * releaseJNI is queued on the GL view's event queue, while the slots are released right away
     * on the calling thread. The released players stay in the array, so only a new init makes the
     * pool usable again.
     */
    public static void purge() {
        MainActivity.getInstance().getGLView().queueEvent(new Runnable() {
            public void run() {
                releaseJNI();
            }
        });
        if (m_audioEngine != null) {
            for (int i = 0; i < MEDIA_PLAYER_POOL; ++i) {
                m_soundMediaPlayers[i].release();
            }

        }
    }

    public void initThis() {
        for (int i = 0; i < m_soundMediaPlayers.length; ++i) {
            m_soundMediaPlayers[i] = new CustomMediaPlayer();
        }
    }

    /**
     * Scans for the first free slot and marks it busy before returning it. When all 64 slots are
     * busy, slot 0 is cleared, stopped and reset, so its sound ends with no onAudioOver callback.
     */
    private CustomMediaPlayer getNextFreeMediaPlayer() {
        DebugUtil.TraceWarning(TAG, "getNextFreeMediaPlayer");
        CustomMediaPlayer mediaPlayer = null;
        for (int i = 0; i < m_soundMediaPlayers.length; ++i) {
            mediaPlayer = m_soundMediaPlayers[i];
            if (mediaPlayer.isFree()) {
                mediaPlayer.setFree(false);
                return mediaPlayer;
            }
        }
        DebugUtil.TraceError(TAG, "MediaPlayerBuf not enough");
        mediaPlayer = m_soundMediaPlayers[0];
        mediaPlayer.resetPlayer();
        mediaPlayer.setFree(false);
        mediaPlayer.stop();
        mediaPlayer.reset();
        return mediaPlayer;
    }

    /**
     * Exceptions from any step are caught here, so the caller never sees a failure. m_fileSize is
     * updated only when start() is reached.
     */
    public void playSoundFromBufferInternal(byte[] mp3SoundByteArray, int soundId, boolean alwaysLoad, float volume) {
        DebugUtil.TraceWarning(TAG, "playSoundFromBufferInternal " + soundId + ",isMute:" + m_isMute);

        // write the buffer to a temp file, then reset and prepare
        try {
            // MediaPlayer needs a file descriptor, not a byte array, so the buffer goes through a
            // file in the cache dir. The stream is kept open for seekToPos; the file is deleted
            // once open, and the slot closes its previous stream when it takes this one.
            File temp = File.createTempFile("tmep", "mp3", MainActivity.getInstance().getCacheDir());
            temp.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(temp);
            fos.write(mp3SoundByteArray);
            fos.close();
            FileInputStream fis  = new FileInputStream(temp);
            temp.delete();
            CustomMediaPlayer mediaPlayer = getNextFreeMediaPlayer();
            // The slot's previous stream is closed before the new one replaces it, since each slot
            // keeps one stream open for seekToPos.
            if (mediaPlayer.m_fileIn != null) mediaPlayer.m_fileIn.close();
            mediaPlayer.m_fileIn = fis;
            // reset() returns the player to the idle state that setDataSource requires, whatever
            // state the slot was left in.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(fis.getFD());

            mediaPlayer.setSoundID(soundId);
            mediaPlayer.setOnCompletionListener(m_completeHandle);
            mediaPlayer.setAlwaysLoad(alwaysLoad);

            // set volume
            if (m_isMute) mediaPlayer.setVolume(0, 0);
            else mediaPlayer.setVolume(volume, volume);


            // prepare() runs synchronously, so decoding setup blocks the calling thread before
            // start().
            mediaPlayer.prepare();
            mediaPlayer.start();

            // Set only after start() succeeds.
            mediaPlayer.m_fileSize = mp3SoundByteArray.length;
        } catch (Exception e) {
        }
    }

    /**
     * Acts on the first slot with this ID. A slot that looks dead is only logged and is still
     * seeked, and start() follows the seek, so a paused always-load sound resumes from msec.
     */
    public static void seekToTime(int soundID, int msec) {
        DebugUtil.LogDebug(TAG, "seekToTime," + soundID + "," + msec);
        for (int i = 0; i < MEDIA_PLAYER_POOL; ++i) {
            CustomMediaPlayer mediaPlayer = m_soundMediaPlayers[i];
            if(mediaPlayer.getSoundID() != soundID) continue;

            if(mediaPlayer.isFree() && !mediaPlayer.isAlwaysLoad())
            {
                DebugUtil.TraceError(TAG, "seekToTime error, try seek to a dead player " + soundID);
            }
            mediaPlayer.seekTo(msec);
            mediaPlayer.start();

            break;
        }
    }


    /**
     * Rebuilds the data source from the slot's kept stream, starting at byte offset pos, with
     * length m_fileSize - pos. For example, a 10000-byte buffer with pos 4000 plays the last 6000
     * bytes. This relies on the m_fileIn and m_fileSize left by the slot's last play, and failures
     * are only logged.
     */
    public static void seekToPos(int soundID, int pos) {
        DebugUtil.LogDebug(TAG, "seekToPos," + soundID + "," + pos);
        for (int i = 0; i < MEDIA_PLAYER_POOL; ++i) {
            CustomMediaPlayer mediaPlayer = m_soundMediaPlayers[i];
            if (mediaPlayer.getSoundID() != soundID) continue;

            if (mediaPlayer.isFree() && !mediaPlayer.isAlwaysLoad()) {
                DebugUtil.TraceError(TAG, "seekToPos error, try seek to a dead player " + soundID);
            }

            // replay the cached file starting from the given byte offset
            try {
                DebugUtil.LogDebug(TAG, "seekToPos," + mediaPlayer.m_fileSize);

                mediaPlayer.reset();
                mediaPlayer.setDataSource(mediaPlayer.m_fileIn.getFD(), pos, mediaPlayer.m_fileSize - pos);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (Exception e) {
                DebugUtil.TraceError(TAG, "seekToPos error " + e.toString());
            }
            break;
        }
    }


    /**
     * The flag is set even before init, thanks to the m_audioEngine guard, so a later play starts
     * silent. Only busy or always-load slots are silenced.
     */
    public static void muteAll() {
        DebugUtil.LogDebug(TAG, "muteAll in java");
        m_isMute = true;

        if (m_audioEngine != null) {
            for (int i = 0; i < MEDIA_PLAYER_POOL; ++i) {
                if (!m_soundMediaPlayers[i].isFree() || m_soundMediaPlayers[i].isAlwaysLoad())
                    m_soundMediaPlayers[i].setVolume(0, 0);
            }
        }
    }

    /**
     * Active slots go to full volume 1, not to the volume given at play time or by setVolume.
     * Unlike muteAll, there is no init guard.
     */
    public static void unMuteAll() {
        DebugUtil.LogDebug(TAG, "unMuteAll");
        m_isMute = false;

        for (int i = 0; i < MEDIA_PLAYER_POOL; ++i) {
            if (!m_soundMediaPlayers[i].isFree() || m_soundMediaPlayers[i].isAlwaysLoad())
                m_soundMediaPlayers[i].setVolume(1, 1);
        }
    }

    /**
     * Needs init, because m_audioEngine is used without a null check.
     */
    public static void playSoundFromBuffer(byte[] mp3SoundByteArray, int soundId, boolean alwaysLoad, float volume) {
        DebugUtil.LogDebug(TAG, "playSoundFromBuffer," + soundId + "," + alwaysLoad + "," + volume);

        m_audioEngine.playSoundFromBufferInternal(mp3SoundByteArray, soundId, alwaysLoad, volume);
    }

    /**
     * Every slot is stopped and cleared, always-load ones included, with no onAudioOver for any of
     * them.
     */
    public static void stopAllSounds() {
        DebugUtil.TraceWarning(TAG, "stopAllSounds ");
        for (int i = 0; i < MEDIA_PLAYER_POOL; ++i) {
            m_soundMediaPlayers[i].stop();
            m_soundMediaPlayers[i].resetPlayer();
        }
    }

    /**
     * Free slots that are not always-load are skipped because they hold no sound.
     */
    public static void pauseAllSounds() {
        DebugUtil.TraceWarning(TAG, "pauseAllSounds ");
        for (int i = 0; i < MEDIA_PLAYER_POOL; ++i) {
            if (!m_soundMediaPlayers[i].isFree() || m_soundMediaPlayers[i].isAlwaysLoad())
                m_soundMediaPlayers[i].pause();
        }
    }

    public static void resumeAllSounds() {
        DebugUtil.TraceWarning(TAG, "resumeAllSounds ");
        for (int i = 0; i < MEDIA_PLAYER_POOL; ++i) {
            if (!m_soundMediaPlayers[i].isFree() || m_soundMediaPlayers[i].isAlwaysLoad())
                m_soundMediaPlayers[i].start();
        }
    }

    /**
     * Only the first slot carrying this ID is stopped and freed. A slot that looks dead is only
     * logged and is still stopped.
     */
    public static void stopSound(int soundID) {
        for (int i = 0; i < MEDIA_PLAYER_POOL; ++i) {
            if (m_soundMediaPlayers[i].getSoundID() != soundID) continue;

            if (m_soundMediaPlayers[i].isFree())
                DebugUtil.TraceError(TAG, "stopSound error, try to stop a dead player " + soundID);

            m_soundMediaPlayers[i].stop();
            m_soundMediaPlayers[i].resetPlayer();

            DebugUtil.TraceWarning(TAG, "stopSound ok " + i);
            break;
        }
    }

    public static void pauseSound(int soundID) {
        for (int i = 0; i < MEDIA_PLAYER_POOL; ++i) {
            if (m_soundMediaPlayers[i].getSoundID() != soundID) continue;

            if (m_soundMediaPlayers[i].isFree())
                DebugUtil.TraceError(TAG, "pauseSound error, try to pause a dead player " + soundID);

            // The isPlaying check leaves an already paused or finished slot untouched.
            if (m_soundMediaPlayers[i].isPlaying()) m_soundMediaPlayers[i].pause();
            break;
        }
    }

    /**
     * The change goes through MediaPlayerVolumeInfo, so it lands about 200 ms later and ignores
     * m_isMute.
     */
    public static void setVolume(int soundID, float volume) {
        for (int i = 0; i < MEDIA_PLAYER_POOL; ++i) {
            if (m_soundMediaPlayers[i].getSoundID() != soundID) continue;

            new MediaPlayerVolumeInfo(m_soundMediaPlayers[i], volume).lazyExecut();
            break;
        }
    }

    public static void resumeSound(int soundID) {
        for (int i = 0; i < MEDIA_PLAYER_POOL; ++i) {
            if (m_soundMediaPlayers[i].getSoundID() != soundID) continue;

            if (m_soundMediaPlayers[i].isFree())
                DebugUtil.TraceError(TAG, "resumeSound error, try to resume a dead player " + soundID);

            // start() runs even when the slot looks dead; that case is only logged.
            m_soundMediaPlayers[i].start();
            break;
        }
    }
}
