/*
 * Plays an in-memory audio clip through Android's MediaPlayer. setAudio writes the bytes to a new
 * .mp3 file under the player's asset directory, points a fresh MediaPlayer at that file and
 * prepares it asynchronously. MediaPlayer callbacks are forwarded to the inherited prepared,
 * completion, error and buffering hooks, so the base class learns when playback can start or has
 * ended. Every control method and getter checks mMediaPlayer for null first, so calls made before
 * setAudio or after releasePlayer do nothing and the getters return 0 or false.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.audioplayer;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;

import com.zentalia.log.Logger;
import com.zentalia.lpvr.app.BaseCoreApplication;
import com.zentalia.lpvr.avslib.LPAVSPlayer;

import java.io.File;
import java.io.FileOutputStream;

public class AvsPlayAudioItem extends AvsPlayItem {
    private static final String TAG = "AvsPlayAudioItem";
    private String mCid;
    /**
     * Raw clip bytes, set only by the nine-argument constructor or by setAudio.
     */
    private byte[] mAudio;
    /**
     * Null until setAudio runs, and null again once releasePlayer frees it.
     */
    private MediaPlayer mMediaPlayer;

    public AvsPlayAudioItem(LPAVSPlayer avsPlayer, String instance, String type, long playStackedTime, long scheduledTime, long bytes, String token) {
        super(avsPlayer, instance, type, playStackedTime, scheduledTime, bytes, token);
    }

    public AvsPlayAudioItem(LPAVSPlayer avsPlayer, String instance, String type, long playStackedTime, long scheduledTime, long bytes, String token, String cid) {
        super(avsPlayer, instance, type, playStackedTime, scheduledTime, bytes, token);
        this.mCid = cid;
    }

    /**
     * Storing the bytes here does not build a player; playback still needs setAudio.
     */
    public AvsPlayAudioItem(LPAVSPlayer avsPlayer, String instance, String type, long playStackedTime, long scheduledTime, long bytes, String token, String cid, byte[] audio) {
        super(avsPlayer, instance, type, playStackedTime, scheduledTime, bytes, token);
        this.mCid = cid;
        this.mAudio = audio;
    }

    public String getCid() {
        return mCid;
    }

    public byte[] getAudio() {
        return mAudio;
    }

    /**
     * Each call builds a new MediaPlayer and assigns it to mMediaPlayer. The listeners are
     * attached before prepareAsync so the prepared or error callback cannot arrive unobserved, and
     * start should wait for onPlayPrepared.
     */
    public void setAudio(byte[] audio) {
        this.mAudio = audio;
        mMediaPlayer = new MediaPlayer();
        // A partial wake lock keeps the CPU running during playback while the screen is off.
        mMediaPlayer.setWakeMode(BaseCoreApplication.mInstance.getApplicationContext(),
                PowerManager.PARTIAL_WAKE_LOCK);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
        mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
        mMediaPlayer.setOnErrorListener(mOnErrorListener);
        mMediaPlayer.setOnInfoListener(mOnInfoListener);
        mMediaPlayer.setOnSeekCompleteListener(mOnSeekCompleteListener);
        try {
            // The directory must exist before FileOutputStream opens a file inside it, or opening
            // the stream throws.
            if (!mLPAVSPlayer.getPlayAssetPath().exists()) {
                mLPAVSPlayer.getPlayAssetPath().mkdirs();
            }
            // The file name comes from the current millisecond, so clips written in different
            // milliseconds get separate files.
            File file = new File(mLPAVSPlayer.getPlayAssetPath(), System.currentTimeMillis() + ".mp3");
            FileOutputStream fos = new FileOutputStream(file);
            // The finally block closes the stream even when the write throws, and on success the
            // bytes are on disk before setDataSource reads the file.
            try {
                fos.write(audio);
            } finally {
                fos.close();
            }
            mMediaPlayer.setDataSource(file.getPath());
            // Returns at once; readiness arrives later through mOnPreparedListener, and failures
            // arrive through mOnErrorListener.
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(TAG, "AvsPlayAudioItem error = " + e.getMessage());
            // Any failure while writing the file or configuring the player is reported through
            // onPlayError, with the same code in both arguments as the empty-URL case in
            // AvsPlayRemoteItem.
            onPlayError(-10000, -10000);
        }
    }

    private MediaPlayer.OnCompletionListener mOnCompletionListener =
            new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    onPlayCompletion();
                }
            };
    private MediaPlayer.OnPreparedListener mOnPreparedListener =
            new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    onPlayPrepared();
                }
            };
    private MediaPlayer.OnErrorListener mOnErrorListener =
            new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    onPlayError(what, extra);
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            };

    private MediaPlayer.OnInfoListener mOnInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            // Only the start and end of buffering are passed on; all other info codes are ignored.
            switch (what) {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    onBufferingStart();
                    break;

                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    onBufferingEnd();
                    break;
            }
            return false;
        }
    };

    private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener =
            new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    Logger.log(TAG, "MediaPlayer onSeekComplete...");
                    // Playback starts after every completed seek, even if the player was paused
                    // before the seek.
                    mp.start();
                }
            };

    @Override
    public void start() {
        if (mMediaPlayer != null) mMediaPlayer.start();
    }

    @Override
    public void stop() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
    }

    @Override
    public void resetPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
        }
    }

    @Override
    public synchronized void releasePlayer() {
        // While the clip is playing this does nothing and the player stays in mMediaPlayer; it is
        // freed only once playback has stopped or paused.
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public void pause() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    @Override
    public void setVolume(float value) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(value, value);
        }
    }

    @Override
    public void seekTo(long offset) {
        if (mMediaPlayer != null) {
            // MediaPlayer takes a millisecond offset as an int, so the long is narrowed.
            mMediaPlayer.seekTo((int) offset);
        }
    }

    @Override
    public long getDuration() {
        long duration = 0;
        if (mMediaPlayer != null) {
            // MediaPlayer reports -1 when no duration is available, and that value is returned as
            // is.
            duration = mMediaPlayer.getDuration();
        }
        return duration;
    }

    @Override
    public long getCurrentPosition() {
        long currentPosition = 0;
        if (mMediaPlayer != null) {
            currentPosition = mMediaPlayer.getCurrentPosition();
        }
        return currentPosition;
    }

    @Override
    public boolean isPlaying() {
        boolean isPlaying = false;
        if (mMediaPlayer != null) {
            isPlaying = mMediaPlayer.isPlaying();
        }
        return isPlaying;
    }
}
