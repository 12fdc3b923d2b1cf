// Stand-in for ExoPlayer under the names AvsPlayRemoteItem uses: its SimpleCache over a folder.
package com.google.android.exoplayer2.g.a;

import com.google.android.exoplayer2.c.b_2;

import java.io.File;

public class p implements a_2 {
    final File dir;

    public p(File dir, o evictor, b_2 databaseProvider) {
        this.dir = dir;
    }
}
