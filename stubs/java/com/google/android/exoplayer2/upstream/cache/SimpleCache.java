// Stand-in for ExoPlayer's SimpleCache over a folder.
package com.google.android.exoplayer2.upstream.cache;

import com.google.android.exoplayer2.database.DatabaseProvider;

import java.io.File;

public class SimpleCache implements Cache {
    final File dir;

    /**
     * Keeps only the folder; the evictor and database are ignored.
     */
    public SimpleCache(File dir, NoOpCacheEvictor evictor, DatabaseProvider databaseProvider) {
        this.dir = dir;
    }
}
