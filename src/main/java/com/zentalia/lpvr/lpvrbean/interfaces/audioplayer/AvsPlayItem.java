package com.zentalia.lpvr.lpvrbean.interfaces.audioplayer;

import com.zentalia.lpvr.avslib.LPAVSPlayer;

/**
 * One item of Alexa's player (speech or AudioPlayer stream): what AVS said of it, the controls that
 * each kind of item implements, and the events it reports to the player.
 */
public abstract class AvsPlayItem {
    protected LPAVSPlayer mLPAVSPlayer;

    public AvsPlayItem(LPAVSPlayer avsPlayer, String instance, String type, long playStackedTime, long scheduledTime, long bytes, String token) {
        mLPAVSPlayer = avsPlayer;
    }

    protected void onPlayPrepared() {
        mLPAVSPlayer.onPlayPrepared(this);
    }

    protected void onPlayCompletion() {
        mLPAVSPlayer.onPlayCompletion(this);
    }

    protected void onPlayError(int what, int extra) {
        mLPAVSPlayer.onPlayError(this, what, extra);
    }

    protected void onBufferingStart() {
        mLPAVSPlayer.onBufferingStart(this);
    }

    protected void onBufferingEnd() {
        mLPAVSPlayer.onBufferingEnd(this);
    }

    public abstract void start();

    public abstract void stop();

    public abstract void resetPlayer();

    public abstract void releasePlayer();

    public abstract void pause();

    public abstract void setVolume(float value);

    public abstract void seekTo(long offset);

    public abstract long getDuration();

    public abstract long getCurrentPosition();

    public abstract boolean isPlaying();
}
