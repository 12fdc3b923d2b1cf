// Stand-in for ExoPlayer's Player type, with its EventListener.
package com.google.android.exoplayer2;

public interface Player {
    interface EventListener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(ExoPlaybackException error);
    }
}
