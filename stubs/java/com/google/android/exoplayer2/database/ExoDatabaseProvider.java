// Stand-in for ExoPlayer's ExoDatabaseProvider.
package com.google.android.exoplayer2.database;

import android.content.Context;

/**
 * Opens no database, unlike ExoPlayer's SQLite-backed provider.
 */
public class ExoDatabaseProvider implements DatabaseProvider {
    public ExoDatabaseProvider(Context context) {
    }
}
