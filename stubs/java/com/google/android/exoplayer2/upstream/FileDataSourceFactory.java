// Stand-in for ExoPlayer's FileDataSourceFactory.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileDataSourceFactory implements DataSource.Factory {
    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            @Override
            public byte[] read(Uri uri) throws IOException {
                // Reads the whole file in one call, taking no position or length as ExoPlayer's
                // does.
                try (InputStream in = new FileInputStream(uri.getPath())) {
                    return in.readAllBytes();
                }
            }
        };
    }
}
