// Stand-in for ExoPlayer under the names AvsPlayRemoteItem uses: its ExtractorMediaSource, with the Factory a_2.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.g.i;

public class m {
    public static class a_2 {
        private final i.a_2 mFactory;

        public a_2(i.a_2 dataSourceFactory) {
            mFactory = dataSourceFactory;
        }

        public j a(Uri uri) {
            return new j(uri, mFactory);
        }
    }
}
