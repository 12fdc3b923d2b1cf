// Stand-in for ExoPlayer under the names AvsPlayRemoteItem uses: its ExoPlayerFactory.
package com.google.android.exoplayer2;

import android.content.Context;

public final class i {
    public static ac a(Context context) {
        return new ac();
    }
}
