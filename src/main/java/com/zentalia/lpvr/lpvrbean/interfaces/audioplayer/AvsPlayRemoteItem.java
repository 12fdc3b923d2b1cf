/*
 * Streams audio from a list of URLs with ExoPlayer and tries them in order. setUrls removes the
 * first URL from the list and prepares a fresh player for it. When a playback error occurs, the
 * listener calls setUrls again with the remaining URLs, and once the list is empty it reports
 * onPlayError. The media source type is inferred from each URL, and every source reads through a
 * SimpleCache placed in front of an HTTP data source. Player states are mapped to the inherited
 * prepared, buffering and completion hooks, and the position saved when buffering starts lets
 * getCurrentPosition keep counting for streams without a known duration.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.audioplayer;

import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;
import com.zentalia.log.Logger;
import com.zentalia.lpvr.app.BaseCoreApplication;
import com.zentalia.lpvr.avslib.LPAVSPlayer;

import java.io.File;
import java.util.List;

public class AvsPlayRemoteItem extends AvsPlayItem {
    private static final String TAG = "AvsPlayRemoteItem";
    /**
     * Remaining URLs to try, consumed from the front; this is the caller's own list, not a copy.
     */
    private List<String> mUrls;
    private SimpleExoPlayer mSimpleExoPlayer;
    /**
     * True only while the player is in the ready state; getCurrentPosition reads it.
     */
    private boolean isExoReady;
    /**
     * Player position recorded when buffering starts during playback; getCurrentPosition adds it
     * when the duration is unknown.
     */
    private long mDiscontinuityTime;
    private File downloadDirectory;
    private ExoDatabaseProvider databaseProvider;
    /**
     * Created once per item on first use and kept for every later source, including retries.
     */
    private SimpleCache downloadCache;

    public AvsPlayRemoteItem(LPAVSPlayer avsPlayer, String instance, String type, long playStackedTime, long scheduledTime, long bytes, String token) {
        super(avsPlayer, instance, type, playStackedTime, scheduledTime, bytes, token);
    }

    public List<String> getUrl() {
        return mUrls;
    }

    public void setUrls(List<String> urls) {
        this.mUrls = urls;
        // An empty list is reported as a playback error without building a player.
        if (mUrls.isEmpty()) {
            onPlayError(-10000, -10000);
            return;
        }
        try {
            // A retry from onPlayerError lands here, so the failed player is released before its
            // replacement is built.
            if (mSimpleExoPlayer != null) {
                mSimpleExoPlayer.release();
            }
            mSimpleExoPlayer = ExoPlayerFactory.newSimpleInstance(
                    BaseCoreApplication.mInstance.getApplicationContext());
            mSimpleExoPlayer.addListener(new PlayerEventListener());
            com.google.android.exoplayer2.util.Log.setLogLevel(3);
            // Removing the first URL shrinks the list, so the next error moves on to the following
            // URL; the list must therefore be modifiable.
            String playUrl = mUrls.remove(0);
            Logger.log(TAG, "play url = " + playUrl);
            MediaSource mediaSource = buildMediaSource(Uri.parse(playUrl));
            // Preparing does not start playback; playWhenReady stays false until start sets it.
            mSimpleExoPlayer.prepare(mediaSource);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(TAG, "setUrls error = " + e.getMessage());
        }
    }

    private class PlayerEventListener implements Player.EventListener {

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Logger.log(TAG, "onPlayerStateChanged : playWhenReady = " + playWhenReady +
                    " playbackState = " + playbackState);
            // States 2, 3 and 4 are handled; any other state, such as idle, is only logged.
            switch (playbackState) {
                // buffering
                case 2:
                    // Clearing the flag makes getCurrentPosition return the raw position while the
                    // player is buffering.
                    isExoReady = false;
                    if (playWhenReady) {
                        try {
                            if (mSimpleExoPlayer != null) {
                                onBufferingStart();
                                // The saved position is later added to the player's position; see
                                // getCurrentPosition.
                                mDiscontinuityTime = mSimpleExoPlayer.getCurrentPosition();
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
                    // This fires on every entry into the ready state, including after each
                    // buffering pause, not only the first.
                    onPlayPrepared();
                    if (playWhenReady) {
                        onBufferingEnd();
                    }
                    break;

                // ended
                case 4:
                    // Reaching the end counts as completion only while playback was requested.
                    if (playWhenReady) {
                        onPlayCompletion();
                    }
                    break;
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            error.printStackTrace();
            Logger.log(TAG, "onPlayerError = " + error.getMessage());
            // Each retry consumes one URL, so a list of three URLs gives at most three attempts
            // before onPlayError is called.
            if (!mUrls.isEmpty()) {
                setUrls(mUrls);
            } else {
                onPlayError(-10000, -10000);
            }
        }
    }

    private MediaSource buildMediaSource(Uri uri) {
        // inferContentType returns 0 for DASH, 1 for SmoothStreaming, 2 for HLS and 3 for other
        // media, which the cases below match.
        int type = Util.inferContentType(uri);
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
                return new ExtractorMediaSource.Factory(buildDataSourceFactory()).
                        createMediaSource(uri);
            default:
                // This exception propagates to the catch in setUrls, where it is only logged.
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    /**
     * Data flows from the cache to a DefaultDataSourceFactory, which serves local URIs itself and
     * hands network URIs to the HTTP factory.
     */
    private DataSource.Factory buildDataSourceFactory() {
        return buildReadOnlyCacheDataSource(
                new DefaultDataSourceFactory(BaseCoreApplication.mInstance.getApplicationContext(),
                        buildHttpDataSourceFactory()),
                getDownloadCache());
    }

    private synchronized Cache getDownloadCache() {
        if (downloadCache == null) {
            // A SimpleCache cannot share a folder with another live instance, so each item gets a
            // new subfolder named by the current millisecond.
            File downloadContentDirectory = new File(getDownloadDirectory(),
                    String.valueOf(System.currentTimeMillis()));
            downloadCache =
                    new SimpleCache(
                            downloadContentDirectory,
                            new NoOpCacheEvictor(),
                            getDatabaseProvider());
        }
        return downloadCache;
    }

    private DatabaseProvider getDatabaseProvider() {
        if (databaseProvider == null) {
            databaseProvider =
                    new ExoDatabaseProvider(BaseCoreApplication.mInstance.getApplicationContext());
        }
        return databaseProvider;
    }

    private File getDownloadDirectory() {
        if (downloadDirectory == null) {
            downloadDirectory =
                    BaseCoreApplication.mInstance.getApplicationContext().getExternalFilesDir(null);
            // getExternalFilesDir returns null when external storage is unavailable, so the app's
            // internal files directory is used instead.
            if (downloadDirectory == null) {
                downloadDirectory =
                        BaseCoreApplication.mInstance.getApplicationContext().getFilesDir();
            }
        }
        return downloadDirectory;
    }

    private HttpDataSource.Factory buildHttpDataSourceFactory() {
        // The connect and read timeouts are 8000 ms each, and the final true allows redirects that
        // switch between HTTP and HTTPS.
        return new DefaultHttpDataSourceFactory(
                Util.getUserAgent(BaseCoreApplication.mInstance.getApplicationContext(), "btsmart"),
                null,
                8000,
                8000,
                true);
    }

    private CacheDataSourceFactory buildReadOnlyCacheDataSource(
            DataSource.Factory upstreamFactory, Cache cache) {
        // With no cache-write sink factory, data is read from the cache but never written into it.
        return new CacheDataSourceFactory(
                cache,
                upstreamFactory,
                new FileDataSourceFactory(),
                null,
                2,
                null);
    }

    @Override
    public void start() {
        try {
            if (mSimpleExoPlayer != null) {
                // Setting playWhenReady starts playback as soon as the player reaches the ready
                // state, or at once if it is already there.
                mSimpleExoPlayer.setPlayWhenReady(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(TAG, "start error = " + e.getMessage());
        }
    }

    @Override
    public void stop() {
        try {
            // Stop and pause act the same way: the player stays prepared, and because isPlaying is
            // false while buffering, a call made then leaves playWhenReady set.
            if (mSimpleExoPlayer != null && mSimpleExoPlayer.isPlaying()) {
                mSimpleExoPlayer.setPlayWhenReady(false);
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

    @Override
    public synchronized void releasePlayer() {
        try {
            if (mSimpleExoPlayer != null) {
                Logger.log(TAG, "releasePlayer...");
                // After release, every control method and getter sees null and does nothing until
                // setUrls builds a new player.
                mSimpleExoPlayer.release();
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
            if (mSimpleExoPlayer != null && mSimpleExoPlayer.isPlaying()) {
                mSimpleExoPlayer.setPlayWhenReady(false);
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
                mSimpleExoPlayer.setVolume(value);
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
                mSimpleExoPlayer.seekTo(offset);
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
                // ExoPlayer reports a negative value when the duration is unknown, for example for
                // a live stream.
                return mSimpleExoPlayer.getDuration();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(TAG, "getDuration error = " + e.getMessage());
        }
        return 0;
    }

    @Override
    public long getCurrentPosition() {
        try {
            if (mSimpleExoPlayer != null) {
                long currentPosition;
                long duration = mSimpleExoPlayer.getDuration();
                // With a known duration, the player's own position is already absolute.
                if (duration > 0) {
                    currentPosition = mSimpleExoPlayer.getCurrentPosition();
                } else {
                    if (isExoReady) {
                        // No known duration: add the position reached before the last buffering.
                        long position = mSimpleExoPlayer.getCurrentPosition();
                        // Example: buffering began at 30000 ms and the player now reports 5000 ms,
                        // so 35000 ms is returned.
                        currentPosition = mDiscontinuityTime + position;
                    } else {
                        // While the player is not ready, the saved offset is not added.
                        currentPosition = mSimpleExoPlayer.getCurrentPosition();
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
                return mSimpleExoPlayer.isPlaying();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(TAG, "isPlaying error = " + e.getMessage());
        }
        return false;
    }

    /**
     * After this, getCurrentPosition adds nothing for streams without a known duration until the
     * next buffering start records a new position.
     */
    public void resetDiscontinuityTime() {
        mDiscontinuityTime = 0;
    }
}
