// Stand-in for ExoPlayer under the names AvsPlayRemoteItem uses: its DefaultDataSourceFactory; file URIs are read
// from disk, others through the upstream factory.
package com.google.android.exoplayer2.g;

import android.content.Context;

public class p implements i.a_2 {
    private final v.b_2 mUpstream;

    public p(Context context, v.b_2 upstream) {
        mUpstream = upstream;
    }

    @Override
    public i a() {
        final i upstream = mUpstream.a();
        final i file = new u().a();
        return uri -> "file".equals(uri.getScheme()) ? file.a(uri) : upstream.a(uri);
    }
}
