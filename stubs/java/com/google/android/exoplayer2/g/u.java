// Stand-in for ExoPlayer under the names AvsPlayRemoteItem uses: its FileDataSourceFactory.
package com.google.android.exoplayer2.g;

import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class u implements i.a_2 {
    @Override
    public i a() {
        return new i() {
            @Override
            public byte[] a(Uri uri) throws IOException {
                try (InputStream in = new FileInputStream(uri.getPath())) {
                    return in.readAllBytes();
                }
            }
        };
    }
}
