// Stand-in for ExoPlayer under the names AvsPlayRemoteItem uses: its ExoDatabaseProvider.
package com.google.android.exoplayer2.c;

import android.content.Context;

public class c implements b_2 {
    public c(Context context) {
    }
}
