package com.zentalia.lpvr.lpvrbean.interfaces.audioplayer;

import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.ac;
import com.google.android.exoplayer2.c.c;
import com.google.android.exoplayer2.g.a.a_2;
import com.google.android.exoplayer2.g.a.o;
import com.google.android.exoplayer2.g.a.p;
import com.google.android.exoplayer2.g.r;
import com.google.android.exoplayer2.g.u;
import com.google.android.exoplayer2.g.v;
import com.google.android.exoplayer2.g_2;
import com.google.android.exoplayer2.h.ae;
import com.google.android.exoplayer2.h.l;
import com.google.android.exoplayer2.i;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.j;
import com.google.android.exoplayer2.source.m;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.zentalia.log.Logger;
import com.zentalia.lpvr.app.BaseCoreApplication;
import com.zentalia.lpvr.avslib.LPAVSPlayer;

import java.io.File;
import java.util.List;

/**
 * Plays the first URL of a list and falls back to the next URL each time the player reports an
 * error.
 */
public class AvsPlayRemoteItem extends AvsPlayItem {
    private static final String TAG = "AvsPlayRemoteItem";
    private List<String> mUrls;
    private ac mSimpleExoPlayer;
    private boolean isExoReady;
    private long mDiscontinuityTime;
    private File downloadDirectory;
    private c databaseProvider;
    private p downloadCache;

    public AvsPlayRemoteItem(LPAVSPlayer avsPlayer, String instance, String type, long playStackedTime, long scheduledTime, long bytes, String token) {
        super(avsPlayer, instance, type, playStackedTime, scheduledTime, bytes, token);
    }

    public List<String> getUrl() {
        return mUrls;
    }

    /**
     * The list passed in is changed in place: its first URL is removed before playing. An empty
     * list is reported at once as onPlayError(-10000, -10000). Exceptions during setup are only
     * logged, so no error callback follows them.
     */
    public void setUrls(List<String> urls) {
        this.mUrls = urls;
        if (mUrls.isEmpty()) {
            onPlayError(-10000, -10000);
            return;
        }
        try {
            if (mSimpleExoPlayer != null) {
                mSimpleExoPlayer.e();
            }
            mSimpleExoPlayer = i.a(
                    BaseCoreApplication.mInstance.getApplicationContext());
            mSimpleExoPlayer.a(new PlayerEventListener());
            l.a(3);
            String playUrl = mUrls.remove(0);
            Logger.log(TAG, "play url = " + playUrl);
            j mediaSource = buildMediaSource(Uri.parse(playUrl));
            mSimpleExoPlayer.a(mediaSource);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(TAG, "setUrls error = " + e.getMessage());
        }
    }

    private class PlayerEventListener implements com.google.android.exoplayer2.v.a_2 {

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Logger.log(TAG, "onPlayerStateChanged : playWhenReady = " + playWhenReady +
                    " playbackState = " + playbackState);
            switch (playbackState) {
                // buffering
                case 2:
                    // Only set while playWhenReady is true. Stores the position at which buffering
                    // began, and getCurrentPosition adds it back for streams with no positive
                    // duration.
                    isExoReady = false;
                    if (playWhenReady) {
                        try {
                            if (mSimpleExoPlayer != null) {
                                onBufferingStart();
                                mDiscontinuityTime = mSimpleExoPlayer.i();
                                Logger.log(TAG, "DiscontinuityTime = " + mDiscontinuityTime);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.log(TAG, "STATE_BUFFERING error = " + e.getMessage());
                        }
                    }
                    break;

                // ready
                case 3:
                    isExoReady = true;
                    // Called on every move into this state, including after each buffering pause,
                    // not just the first time.
                    onPlayPrepared();
                    if (playWhenReady) {
                        onBufferingEnd();
                    }
                    break;

                // ended
                case 4:
                    if (playWhenReady) {
                        onPlayCompletion();
                    }
                    break;
            }
        }

        /**
         * Each retry removes one more URL through setUrls, so every URL is tried at most once. The
         * error callback fires only after the list runs out.
         */
        @Override
        public void onPlayerError(g_2 error) {
            error.printStackTrace();
            Logger.log(TAG, "onPlayerError = " + error.getMessage());
            if (!mUrls.isEmpty()) {
                setUrls(mUrls);
            } else {
                onPlayError(-10000, -10000);
            }
        }
    }

    /**
     * The type code comes from the URI; the log lines show 0 as DASH, 1 as SS, 2 as HLS and 3 as
     * other. Any other code throws, and setUrls catches and logs that.
     */
    private j buildMediaSource(Uri uri) {
        int type = ae.b(uri);
        switch (type) {
            case 1:
                Log.e(TAG, "TYPE_SS");
                return new SsMediaSource.Factory(
                        buildDataSourceFactory()).
                        createMediaSource(uri);
            case 0:
                Log.e(TAG, "TYPE_DASH");
                return new DashMediaSource.Factory(
                        buildDataSourceFactory()).
                        createMediaSource(uri);
            case 2:
                Log.e(TAG, "TYPE_HLS");
                return new HlsMediaSource.Factory(
                        buildDataSourceFactory()).
                        createMediaSource(uri);
            case 3:
                Log.e(TAG, "TYPE_OTHER");
                return new m.a_2(buildDataSourceFactory()).
                        a(uri);
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    private com.google.android.exoplayer2.g.i.a_2 buildDataSourceFactory() {
        return buildReadOnlyCacheDataSource(
                new com.google.android.exoplayer2.g.p(BaseCoreApplication.mInstance.getApplicationContext(),
                        buildHttpDataSourceFactory()),
                getDownloadCache());
    }

    /**
     * Created once per item, in a new subdirectory named after the current time in milliseconds.
     * Separate items therefore never share cache files.
     */
    private synchronized a_2 getDownloadCache() {
        if (downloadCache == null) {
            File downloadContentDirectory = new File(getDownloadDirectory(),
                    String.valueOf(System.currentTimeMillis()));
            downloadCache =
                    new p(
                            downloadContentDirectory,
                            new o(),
                            getDatabaseProvider());
        }
        return downloadCache;
    }

    private com.google.android.exoplayer2.c.b_2 getDatabaseProvider() {
        if (databaseProvider == null) {
            databaseProvider =
                    new c(BaseCoreApplication.mInstance.getApplicationContext());
        }
        return databaseProvider;
    }

    /**
     * Falls back to internal storage when getExternalFilesDir returns null, which it does while
     * external storage is unavailable.
     */
    private File getDownloadDirectory() {
        if (downloadDirectory == null) {
            downloadDirectory =
                    BaseCoreApplication.mInstance.getApplicationContext().getExternalFilesDir(null);
            if (downloadDirectory == null) {
                downloadDirectory =
                        BaseCoreApplication.mInstance.getApplicationContext().getFilesDir();
            }
        }
        return downloadDirectory;
    }

    private v.b_2 buildHttpDataSourceFactory() {
        return new r(
                ae.a(BaseCoreApplication.mInstance.getApplicationContext(), "btsmart"),
                null,
                8000,
                8000,
                true);
    }

    private com.google.android.exoplayer2.g.a.c buildReadOnlyCacheDataSource(
            com.google.android.exoplayer2.g.i.a_2 upstreamFactory, a_2 cache) {
        return new com.google.android.exoplayer2.g.a.c(
                cache,
                upstreamFactory,
                new u(),
                null,
                2,
                null);
    }

    @Override
    public void start() {
        try {
            if (mSimpleExoPlayer != null) {
                mSimpleExoPlayer.a(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(TAG, "start error = " + e.getMessage());
        }
    }

    /**
     * Same body as pause; the player is kept and can be started again.
     */
    @Override
    public void stop() {
        try {
            if (mSimpleExoPlayer != null && mSimpleExoPlayer.d()) {
                mSimpleExoPlayer.a(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(TAG, "stop error = " + e.getMessage());
        }
    }

    @Override
    public void resetPlayer() {
        if (mSimpleExoPlayer != null) {

        }
    }

    /**
     * Setting the field to null turns later calls on this item into no-ops, because every other
     * method checks for null first.
     */
    @Override
    public synchronized void releasePlayer() {
        try {
            if (mSimpleExoPlayer != null) {
                Logger.log(TAG, "releasePlayer...");
                mSimpleExoPlayer.e();
                mSimpleExoPlayer = null;
                System.gc();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(TAG, "releasePlayer error = " + e.getMessage());
        }
    }

    @Override
    public void pause() {
        try {
            if (mSimpleExoPlayer != null && mSimpleExoPlayer.d()) {
                mSimpleExoPlayer.a(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(TAG, "pause error = " + e.getMessage());
        }
    }

    @Override
    public void setVolume(float value) {
        try {
            if (mSimpleExoPlayer != null) {
                mSimpleExoPlayer.a(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(TAG, "setVolume error = " + e.getMessage());
        }
    }

    @Override
    public void seekTo(long offset) {
        try {
            if (mSimpleExoPlayer != null) {
                mSimpleExoPlayer.a(offset);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(TAG, "seekTo error = " + e.getMessage());
        }
    }

    @Override
    public long getDuration() {
        try {
            if (mSimpleExoPlayer != null) {
                return mSimpleExoPlayer.f();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(TAG, "getDuration error = " + e.getMessage());
        }
        return 0;
    }

    /**
     * Every exception is logged and 0 is returned instead.
     */
    @Override
    public long getCurrentPosition() {
        try {
            if (mSimpleExoPlayer != null) {
                long currentPosition;
                long duration = mSimpleExoPlayer.f();
                // A stream with a positive duration reports its position unchanged. Otherwise,
                // once ready, the stored buffering position is added. For example, buffering at
                // 30000 and a position of 5000 afterwards reports 35000.
                if (duration > 0) {
                    currentPosition = mSimpleExoPlayer.i();
                } else {
                    if (isExoReady) {
                        // No known duration: add the position reached before the last buffering.
                        long position = mSimpleExoPlayer.i();
                        currentPosition = mDiscontinuityTime + position;
                    } else {
                        currentPosition = mSimpleExoPlayer.i();
                    }
                }
                return currentPosition;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(TAG, "getCurrentPosition error = " + e.getMessage());
        }
        return 0;
    }

    @Override
    public boolean isPlaying() {
        try {
            if (mSimpleExoPlayer != null) {
                return mSimpleExoPlayer.d();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(TAG, "isPlaying error = " + e.getMessage());
        }
        return false;
    }

    /**
     * Clears the stored offset so later position readings no longer include it.
     */
    public void resetDiscontinuityTime() {
        mDiscontinuityTime = 0;
    }
}
