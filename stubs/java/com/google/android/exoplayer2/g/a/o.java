// Stand-in for ExoPlayer under the names AvsPlayRemoteItem uses: its NoOpCacheEvictor.
package com.google.android.exoplayer2.g.a;

public class o {
}
