// Stand-in for ExoPlayer's DefaultHttpDataSourceFactory, a plain HTTP GET with the user agent and
// time-outs it is given.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DefaultHttpDataSourceFactory implements HttpDataSource.Factory {
    private final String mUserAgent;
    private final int mConnectTimeout;
    private final int mReadTimeout;
    private final boolean mFollowRedirects;

    /**
     * The listener argument is ignored.
     */
    public DefaultHttpDataSourceFactory(String userAgent, Object listener, int connectTimeoutMillis, int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
        mUserAgent = userAgent;
        mConnectTimeout = connectTimeoutMillis;
        mReadTimeout = readTimeoutMillis;
        mFollowRedirects = allowCrossProtocolRedirects;
    }

    @Override
    public DataSource createDataSource() {
        return new HttpDataSource() {
            @Override
            public byte[] read(Uri uri) throws IOException {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                connection.setRequestProperty("User-Agent", mUserAgent);
                connection.setConnectTimeout(mConnectTimeout);
                connection.setReadTimeout(mReadTimeout);
                // Unlike ExoPlayer, false here stops every redirect, and true still follows none
                // between http and https, since HttpURLConnection never crosses protocols.
                connection.setInstanceFollowRedirects(mFollowRedirects);
                try {
                    if (connection.getResponseCode() / 100 != 2) {
                        throw new IOException("Response code: " + connection.getResponseCode());
                    }
                    try (InputStream in = connection.getInputStream()) {
                        return in.readAllBytes();
                    }
                } finally {
                    connection.disconnect();
                }
            }
        };
    }
}
