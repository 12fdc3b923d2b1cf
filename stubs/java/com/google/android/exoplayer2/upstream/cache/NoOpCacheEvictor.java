// Stand-in for ExoPlayer's NoOpCacheEvictor.
package com.google.android.exoplayer2.upstream.cache;

public class NoOpCacheEvictor {
}
