/*
 * Runs two lanes of playback: a single speech item that starts as soon as it is ready, and an
 * AudioPlayer lane with a current item and a queue. handleDirective builds an item for each Play
 * directive and applies its play behavior to the queue. Items report back through onPlayPrepared,
 * onPlayCompletion and onPlayError, which start, advance or end playback and tell the manager when
 * speech starts or ends. Each state change goes out as a local broadcast carrying the state as an
 * extra.
 */
package com.zentalia.lpvr.avslib;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zentalia.log.Logger;
import com.zentalia.lpvr.lpvrbean.interfaces.audioplayer.AvsPlayAudioItem;
import com.zentalia.lpvr.lpvrbean.interfaces.audioplayer.AvsPlayItem;
import com.zentalia.lpvr.lpvrbean.interfaces.audioplayer.AvsPlayRemoteItem;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;

/**
 * Alexa's player: it speaks SpeechSynthesizer audio, plays the queue of AudioPlayer items (URLs through
 * AvsPlayRemoteItem, cid: audio through AvsPlayAudioItem), keeps the volume and the mute, sends the
 * PlaybackController events of its controls, and broadcasts its state (0 idle, 1 playing, 2 stopped,
 * 3 paused, 4 buffer underrun, 5 finished).
 */
public class LPAVSPlayer {
    private static final String TAG = "LPAVSPlayer";
    public static final String ACTION_PLAYER_STATE = "com.zentalia.LPVSPlayerStateChangeNotify";
    public static final String PLAYER_STATE = "com.zentalia.lpvr.avslib.PLAYER_STATE";
    public static final int STATE_IDLE = 0;
    public static final int STATE_PLAYING = 1;
    public static final int STATE_STOPPED = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_BUFFER_UNDERRUN = 4;
    public static final int STATE_FINISHED = 5;
    private static final String SPEECH = "SpeechSynthesizer";

    private final Context mContext;
    private final LPAVSManager mManager;
    private final LinkedList<AvsPlayItem> mQueue = new LinkedList<>();
    private AvsPlayItem mCurrentItem;
    private AvsPlayItem mSpeech;
    /**
     * Whether onPlayPrepared has started the current item; advance resets it for each new item, so
     * an item is started there at most once.
     */
    private boolean mCurrentStarted;
    /** Queued items that are ready before their turn. */
    private final java.util.Set<AvsPlayItem> mPrepared = new java.util.HashSet<>();
    private int mState = STATE_IDLE;
    private int mVolume = 100;
    /**
     * Set while a call holds the comms channel; it overrides the stored volume without changing
     * it.
     */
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
        applyVolume(mCurrentItem);
        applyVolume(mSpeech);
    }

    private void applyVolume(AvsPlayItem item) {
        if (item != null) {
            // Volume 75, unmuted, gives 0.75; muted always gives 0.
            item.setVolume(mMuted ? 0f : mVolume / 100f);
        }
    }

    /** Speaks AVS's answer; false when the audio cannot be played. */
    boolean speak(byte[] audio, String token) {
        AvsPlayAudioItem item = new AvsPlayAudioItem(this, "speech", SPEECH, 0, 0, audio.length, token);
        mSpeech = item;
        item.setAudio(audio);
        // True unless mSpeech no longer holds this item once setAudio has returned.
        return mSpeech == item;
    }

    /** The AudioPlayer and Speaker directives. */
    void handleDirective(String name, JSONObject payload, Map<String, byte[]> audio) throws JSONException {
        switch (name) {
            case "Play":
                JSONObject stream = payload.getJSONObject("audioItem").getJSONObject("stream");
                String url = stream.getString("url");
                String token = stream.optString("token");
                AvsPlayItem item;
                if (url.startsWith("cid:")) {
                    AvsPlayAudioItem audioItem = new AvsPlayAudioItem(this, "audio", "AudioPlayer", 0, 0, 0, token, url);
                    item = audioItem;
                    // The cid: prefix is four characters; a part missing from the answer gives
                    // empty audio rather than null.
                    audioItem.setAudio(audio.containsKey(url.substring(4)) ? audio.get(url.substring(4)) : new byte[0]);
                } else {
                    AvsPlayRemoteItem remoteItem = new AvsPlayRemoteItem(this, "audio", "AudioPlayer", 0, 0, 0, token);
                    item = remoteItem;
                    remoteItem.setUrls(new ArrayList<>(Collections.singletonList(url)));
                }
                String behavior = payload.optString("playBehavior", "REPLACE_ALL");
                // Any behavior but ENQUEUE drops the queued items and their players, and only
                // REPLACE_ALL also stops the current one; so any other value, such as
                // REPLACE_ENQUEUED, keeps the current item and clears what waits behind it.
                if (!"ENQUEUE".equals(behavior)) {
                    for (AvsPlayItem queued : mQueue) {
                        queued.releasePlayer();
                    }
                    mQueue.clear();
                    mPrepared.clear();
                }
                if ("REPLACE_ALL".equals(behavior) && mCurrentItem != null) {
                    release(mCurrentItem);
                    mCurrentItem = null;
                }
                mQueue.add(item);
                // The new item starts only when nothing is current; otherwise it waits in the
                // queue.
                if (mCurrentItem == null) {
                    advance();
                }
                break;
            case "Stop":
                if (mCurrentItem != null) {
                    // Stop pauses without releasing, so play can resume the same item.
                    mCurrentItem.pause();
                    setState(STATE_STOPPED);
                }
                break;
            default:
                Logger.warning(TAG, "AudioPlayer." + name);
                break;
        }
    }

    private void release(AvsPlayItem item) {
        item.stop();
        item.releasePlayer();
    }

    /** Plays the next queued item, or goes idle when there is none. */
    private void advance() {
        mCurrentItem = mQueue.poll();
        mCurrentStarted = false;
        if (mCurrentItem == null) {
            setState(STATE_IDLE);
        } else if (mPrepared.remove(mCurrentItem)) {
            onPlayPrepared(mCurrentItem);
        }
    }

    public void play() {
        if (mCurrentItem != null && mState != STATE_PLAYING) {
            mCurrentItem.start();
            setState(STATE_PLAYING);
        }
        // The event is sent whether or not there was a local item to start.
        mManager.sendEvent("PlaybackController", "PlayCommandIssued", new JSONObject());
    }

    public void pause() {
        if (mCurrentItem != null && mState == STATE_PLAYING) {
            mCurrentItem.pause();
            setState(STATE_PAUSED);
        }
        mManager.sendEvent("PlaybackController", "PauseCommandIssued", new JSONObject());
    }

    public void next() {
        mManager.sendEvent("PlaybackController", "NextCommandIssued", new JSONObject());
    }

    public void previous() {
        mManager.sendEvent("PlaybackController", "PreviousCommandIssued", new JSONObject());
    }

    public void setCurrentVolume(int volume) {
        // Clamped to 0–100, so 150 becomes 100 (1.0) and -5 becomes 0.
        mVolume = Math.max(0, Math.min(100, volume));
        applyVolume(mCurrentItem);
        applyVolume(mSpeech);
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

    private void setState(int state) {
        mState = state;
        Intent intent = new Intent(ACTION_PLAYER_STATE);
        intent.putExtra(PLAYER_STATE, state);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        // The debug listener hears only stops and pauses.
        if ((state == STATE_STOPPED || state == STATE_PAUSED) && mManager.getAVSDebugListener() != null) {
            mManager.getAVSDebugListener().playbackStoped();
        }
    }

    public void onPlayPrepared(AvsPlayItem item) {
        // Speech starts the moment it is ready, whatever the AudioPlayer lane is doing.
        if (item == mSpeech) {
            applyVolume(item);
            item.start();
            mManager.onSpeechStarted();
        } else if (item == mCurrentItem && !mCurrentStarted) {
            mCurrentStarted = true;
            applyVolume(item);
            item.start();
            setState(STATE_PLAYING);
        } else if (mQueue.contains(item)) {
            // A queued item that is ready early is remembered, so advance can start it without
            // waiting.
            mPrepared.add(item);
        }
    }

    public void onPlayCompletion(AvsPlayItem item) {
        if (item == mSpeech) {
            mSpeech = null;
            item.releasePlayer();
            mManager.onSpeechFinished();
        } else if (item == mCurrentItem) {
            // FINISHED is broadcast before advance, which then broadcasts IDLE when the queue is
            // empty, or PLAYING once the next item starts.
            setState(STATE_FINISHED);
            item.releasePlayer();
            advance();
        }
    }

    public void onPlayError(AvsPlayItem item, int what, int extra) {
        Logger.error(TAG, "play error " + what + "/" + extra);
        if (item == mSpeech) {
            mSpeech = null;
            mManager.onSpeechFinished();
        } else if (item == mCurrentItem) {
            setState(STATE_STOPPED);
            advance();
        }
    }

    public void onBufferingStart(AvsPlayItem item) {
        // Underrun is reported only from the playing state, and the end of buffering returns to
        // playing only from underrun, so a pause in between is kept.
        if (item == mCurrentItem && mState == STATE_PLAYING) {
            setState(STATE_BUFFER_UNDERRUN);
        }
    }

    public void onBufferingEnd(AvsPlayItem item) {
        if (item == mCurrentItem && mState == STATE_BUFFER_UNDERRUN) {
            setState(STATE_PLAYING);
        }
    }
}
