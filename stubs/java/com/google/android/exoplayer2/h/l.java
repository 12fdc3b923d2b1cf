// Stand-in for ExoPlayer under the names AvsPlayRemoteItem uses: its Log, a(level) sets the level.
package com.google.android.exoplayer2.h;

public final class l {
    public static int level;

    public static void a(int logLevel) {
        level = logLevel;
    }
}
