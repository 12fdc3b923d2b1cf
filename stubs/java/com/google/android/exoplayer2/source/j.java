// Stand-in for ExoPlayer under the names AvsPlayRemoteItem uses: its MediaSource, a URI and the factory that reads it.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.g.i;

public class j {
    public final Uri uri;
    public final i.a_2 dataSourceFactory;

    public j(Uri uri, i.a_2 dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }
}
