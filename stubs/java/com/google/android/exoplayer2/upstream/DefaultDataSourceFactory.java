// Stand-in for ExoPlayer's DefaultDataSourceFactory: file URIs are read from disk, others through the
// upstream factory.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public class DefaultDataSourceFactory implements DataSource.Factory {
    private final HttpDataSource.Factory mUpstream;

    public DefaultDataSourceFactory(Context context, HttpDataSource.Factory upstream) {
        mUpstream = upstream;
    }

    @Override
    public DataSource createDataSource() {
        final DataSource upstream = mUpstream.createDataSource();
        final DataSource file = new FileDataSourceFactory().createDataSource();
        return uri -> "file".equals(uri.getScheme()) ? file.read(uri) : upstream.read(uri);
    }
}
