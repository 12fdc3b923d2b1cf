// Stand-in for ExoPlayer under the names AvsPlayRemoteItem uses: its HttpDataSource, with the Factory b_2.
package com.google.android.exoplayer2.g;

public interface v extends i {
    interface b_2 extends i.a_2 {
    }
}
