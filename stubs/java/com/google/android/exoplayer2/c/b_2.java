// Stand-in for ExoPlayer under the names AvsPlayRemoteItem uses: its DatabaseProvider.
package com.google.android.exoplayer2.c;

public interface b_2 {
}
