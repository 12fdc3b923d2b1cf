/*
 * Schedules and sounds AVS alerts on the main looper. handleDirective acts only on SetAlert: it
 * cancels any alert with the same token, parses the UTC time, posts a runnable delayed until then
 * and reports SetAlertSucceeded. When that runnable fires, sound stops any current alert, loops
 * the raw angle sound and posts mTimeout. stop, called by that timeout or by a caller, releases
 * the player and reports AlertStopped, so at most one alert sounds at a time.
 */
package com.zentalia.lpvr.avslib;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.zentalia.log.Logger;
import com.zentalia.lpvr.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Alexa's alerts: SetAlert schedules an alert that sounds (raw/angle, looping) at its time until it is
 * stopped or ALERT_MS pass. Each start and stop is told to AVS.
 */
class LPAVSAlerts {
    private static final String TAG = "LPAVSAlerts";
    private static final long ALERT_MS = 30000;
    private final LPAVSManager mManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Pending alerts by token, so a repeated SetAlert replaces the earlier schedule; an entry is
     * removed when it fires or is cancelled.
     */
    private final Map<String, Runnable> mScheduled = new HashMap<>();
    private MediaPlayer mSound;
    private String mSounding;
    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            stop();
        }
    };

    LPAVSAlerts(LPAVSManager manager) {
        mManager = manager;
    }

    void handleDirective(String name, JSONObject payload) throws JSONException {
        final String token = payload.getString("token");
        if ("SetAlert".equals(name)) {
            cancel(token);
            long at;
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                // The format's Z pattern needs a numeric offset, so a trailing Z is rewritten: for
                // example, T08:00:00Z becomes T08:00:00+0000, which parses as 08:00 UTC.
                at = format.parse(payload.getString("scheduledTime").replace("Z", "+0000")).getTime();
            } catch (ParseException e) {
                throw new JSONException("scheduledTime: " + e.getMessage());
            }
            Runnable sound = new Runnable() {
                @Override
                public void run() {
                    mScheduled.remove(token);
                    sound(token);
                }
            };
            mScheduled.put(token, sound);
            // A time that has already passed gives a negative delay, which is clamped to 0 so the
            // alert sounds at once.
            mHandler.postDelayed(sound, Math.max(0, at - System.currentTimeMillis()));
            mManager.sendEvent("Alerts", "SetAlertSucceeded", new JSONObject().put("token", token));
        }
    }

    private void cancel(String token) {
        Runnable scheduled = mScheduled.remove(token);
        if (scheduled != null) {
            mHandler.removeCallbacks(scheduled);
        }
    }

    private void sound(String token) {
        stop();
        mSounding = token;
        mSound = MediaPlayer.create(mManager.getContext(), R.raw.angle);
        // MediaPlayer.create returns null when the sound cannot be prepared. The alert is then
        // still marked as sounding, timed out and reported started, but plays no audio.
        if (mSound != null) {
            mSound.setLooping(true);
            mSound.start();
        }
        Logger.info(TAG, "alert " + token);
        mHandler.postDelayed(mTimeout, ALERT_MS);
        try {
            mManager.sendEvent("Alerts", "AlertStarted", new JSONObject().put("token", token));
        } catch (JSONException e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /** Stops the alert that sounds, if one does. */
    void stop() {
        if (mSounding == null) {
            return;
        }
        mHandler.removeCallbacks(mTimeout);
        if (mSound != null) {
            mSound.stop();
            mSound.release();
            mSound = null;
        }
        try {
            mManager.sendEvent("Alerts", "AlertStopped", new JSONObject().put("token", mSounding));
        } catch (JSONException e) {
            Logger.error(TAG, e.getMessage());
        }
        mSounding = null;
    }
}
