// Stand-in for ExoPlayer under the names AvsPlayRemoteItem uses: the player's error.
package com.google.android.exoplayer2;

public class g_2 extends Exception {
    public g_2(String message, Throwable cause) {
        super(message, cause);
    }
}
