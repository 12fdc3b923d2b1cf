// Stand-in for ExoPlayer's ExtractorMediaSource, with its Factory.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Returns a plain MediaSource that keeps only the URI and factory, with no extractors.
 */
public class ExtractorMediaSource {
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
