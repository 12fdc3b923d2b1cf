// Stand-in for ExoPlayer's DatabaseProvider.
package com.google.android.exoplayer2.database;

public interface DatabaseProvider {
}
