// Stand-in for ExoPlayer's Log: setLogLevel(level) sets the level.
package com.google.android.exoplayer2.util;

public final class Log {
    public static int level;

    public static void setLogLevel(int logLevel) {
        level = logLevel;
    }
}
