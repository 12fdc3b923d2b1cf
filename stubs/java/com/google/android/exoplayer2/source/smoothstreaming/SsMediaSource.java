// Stand-in for ExoPlayer's SsMediaSource, read whole like any other source.
package com.google.android.exoplayer2.source.smoothstreaming;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Parses no manifest, unlike ExoPlayer's; the source keeps only the URI and factory.
 */
public class SsMediaSource {
    public static class Factory {
        private final DataSource.Factory mFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            mFactory = dataSourceFactory;
        }

        public MediaSource createMediaSource(Uri uri) {
            return new MediaSource(uri, mFactory);
        }
    }
}
