// Stand-in for ExoPlayer under the names AvsPlayRemoteItem uses: the Player type with its EventListener a_2.
package com.google.android.exoplayer2;

public class v {
    public interface a_2 {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(g_2 error);
    }
}
