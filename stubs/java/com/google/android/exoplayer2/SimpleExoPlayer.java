// Stand-in for ExoPlayer's SimpleExoPlayer, a plain player. prepare(source) reads the whole source off
// the main thread (state 2 buffering, then 3 ready, or onPlayerError); setPlayWhenReady plays or pauses;
// the position runs on the uptime clock while playing and the player ends (state 4) at the duration,
// which a WAV header gives, else 128 kbit/s of data.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Player.EventListener> mListeners = new CopyOnWriteArrayList<>();
    private final Runnable mEnd = new Runnable() {
        @Override
        public void run() {
            mPosition = mDuration;
            mPlayStarted = -1;
            setState(4);
        }
    };
    private int mState = 1;
    private boolean mPlayWhenReady;
    /**
     * Stays -1 until a source is prepared, where ExoPlayer reports C.TIME_UNSET for an unknown
     * duration.
     */
    private long mDuration = -1;
    private long mPosition;
    private long mPlayStarted = -1;
    private float mVolume = 1f;

    public void addListener(Player.EventListener listener) {
        mListeners.add(listener);
    }

    public void prepare(final MediaSource source) {
        setState(2);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The whole source is read at once on a new thread, where ExoPlayer loads and
                    // buffers media piece by piece.
                    final byte[] data = source.dataSourceFactory.createDataSource().read(source.uri);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mDuration = durationOf(data);
                            mPosition = 0;
                            setState(3);
                            schedule();
                        }
                    });
                } catch (final Exception e) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mState = 1;
                            for (Player.EventListener listener : mListeners) {
                                listener.onPlayerError(new ExoPlaybackException(e.getMessage(), e));
                            }
                        }
                    });
                }
            }
        }).start();
    }

    static long durationOf(byte[] data) {
        // A fixed 44-byte header is assumed, with the byte rate at offset 28, while ExoPlayer
        // takes the duration from the parsed media.
        if (data.length > 44 && data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F') {
            int byteRate = ByteBuffer.wrap(data, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            return byteRate > 0 ? (data.length - 44) * 1000L / byteRate : 0;
        }
        return data.length / 16;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        mPosition = getCurrentPosition();
        mPlayStarted = -1;
        mPlayWhenReady = playWhenReady;
        schedule();
        for (Player.EventListener listener : mListeners) {
            listener.onPlayerStateChanged(mPlayWhenReady, mState);
        }
    }

    public void setVolume(float volume) {
        // Only stored, as this stub plays no sound, unlike ExoPlayer, which scales its audio
        // output.
        mVolume = volume;
    }

    public void seekTo(long positionMs) {
        mPosition = Math.max(0, Math.min(positionMs, mDuration));
        mPlayStarted = -1;
        schedule();
    }

    public boolean isPlaying() {
        return mPlayWhenReady && mState == 3;
    }

    public void release() {
        mHandler.removeCallbacks(mEnd);
        mListeners.clear();
        mState = 1;
    }

    public long getDuration() {
        return mDuration;
    }

    public long getCurrentPosition() {
        if (mPlayStarted >= 0) {
            return Math.min(mDuration, mPosition + SystemClock.uptimeMillis() - mPlayStarted);
        }
        return mPosition;
    }

    private void schedule() {
        mHandler.removeCallbacks(mEnd);
        if (isPlaying()) {
            mPlayStarted = SystemClock.uptimeMillis();
            mHandler.postDelayed(mEnd, Math.max(0, mDuration - mPosition));
        }
    }

    private void setState(int state) {
        mState = state;
        for (Player.EventListener listener : mListeners) {
            listener.onPlayerStateChanged(mPlayWhenReady, state);
        }
    }
}
