// Stand-in for ExoPlayer under the names AvsPlayRemoteItem uses: its DataSource, with the Factory a_2; a(uri) reads what the URI holds.
package com.google.android.exoplayer2.g;

import android.net.Uri;

import java.io.IOException;

public interface i {
    byte[] a(Uri uri) throws IOException;

    interface a_2 {
        i a();
    }
}
