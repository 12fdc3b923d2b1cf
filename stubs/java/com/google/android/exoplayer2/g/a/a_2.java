// Stand-in for ExoPlayer under the names AvsPlayRemoteItem uses: its Cache.
package com.google.android.exoplayer2.g.a;

public interface a_2 {
}
