package com.zentalia.lpvr.avslib;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zentalia.lpvr.lpvrbean.interfaces.audioplayer.AvsPlayItem;

import java.io.File;

/**
 * Alexa's player: it plays the AudioPlayer items, keeps the volume and the mute, and broadcasts its
 * state (0 idle, 1 playing, 2 stopped, 3 paused, 4 buffer underrun, 5 finished).
 */
public class LPAVSPlayer {
    public static final String ACTION_PLAYER_STATE = "com.zentalia.LPVSPlayerStateChangeNotify";
    public static final String PLAYER_STATE = "com.zentalia.lpvr.avslib.PLAYER_STATE";
    public static final int STATE_IDLE = 0;
    public static final int STATE_PLAYING = 1;
    public static final int STATE_STOPPED = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_BUFFER_UNDERRUN = 4;
    public static final int STATE_FINISHED = 5;

    private final Context mContext;
    private final LPAVSManager mManager;
    private AvsPlayItem mCurrentItem;
    private int mState = STATE_IDLE;
    private int mVolume = 100;
    private boolean mMuted;

    LPAVSPlayer(Context context, LPAVSManager manager) {
        mContext = context;
        mManager = manager;
    }

    public File getPlayAssetPath() {
        return new File(mContext.getCacheDir(), "avs_play");
    }

    public void mute(boolean mute) {
        mMuted = mute;
        applyVolume();
    }

    private void applyVolume() {
        if (mCurrentItem != null) {
            mCurrentItem.setVolume(mMuted ? 0f : mVolume / 100f);
        }
    }

    public void play() {
        if (mCurrentItem != null) {
            mCurrentItem.start();
            setState(STATE_PLAYING);
        }
    }

    public void pause() {
        if (mCurrentItem != null) {
            mCurrentItem.pause();
            setState(STATE_PAUSED);
        }
    }

    public void next() {
    }

    public void previous() {
    }

    public void setCurrentVolume(int volume) {
        mVolume = Math.max(0, Math.min(100, volume));
        applyVolume();
    }

    public int getVolume() {
        return mVolume;
    }

    public boolean isPlaying() {
        return mCurrentItem != null && mCurrentItem.isPlaying();
    }

    public long getDuration() {
        return mCurrentItem == null ? 0 : mCurrentItem.getDuration();
    }

    public long getCurrentTime() {
        return mCurrentItem == null ? 0 : mCurrentItem.getCurrentPosition();
    }

    public int getState() {
        return mState;
    }

    void setState(int state) {
        mState = state;
        Intent intent = new Intent(ACTION_PLAYER_STATE);
        intent.putExtra(PLAYER_STATE, state);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public void onPlayPrepared(AvsPlayItem item) {
    }

    public void onPlayCompletion(AvsPlayItem item) {
    }

    public void onPlayError(AvsPlayItem item, int what, int extra) {
    }

    public void onBufferingStart(AvsPlayItem item) {
    }

    public void onBufferingEnd(AvsPlayItem item) {
    }
}
