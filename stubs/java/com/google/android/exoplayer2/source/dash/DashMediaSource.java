// Stand-in for ExoPlayer under the names AvsPlayRemoteItem uses: its DashMediaSource, read whole like any other source.
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;

import com.google.android.exoplayer2.g.i;
import com.google.android.exoplayer2.source.j;

public class DashMediaSource {
    public static class Factory {
        private final i.a_2 mFactory;

        public Factory(i.a_2 dataSourceFactory) {
            mFactory = dataSourceFactory;
        }

        public j createMediaSource(Uri uri) {
            return new j(uri, mFactory);
        }
    }
}
