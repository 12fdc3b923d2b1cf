// Stand-in for ExoPlayer under the names AvsPlayRemoteItem uses: its Util; b(uri) infers the content type
// (0 DASH, 1 SmoothStreaming, 2 HLS, 3 other) and a(context, name) makes the user agent.
package com.google.android.exoplayer2.h;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

public final class ae {
    public static int b(Uri uri) {
        String path = String.valueOf(uri.getPath()).toLowerCase();
        if (path.endsWith(".mpd")) {
            return 0;
        } else if (path.endsWith(".ism") || path.endsWith(".isml") || path.endsWith("/manifest")) {
            return 1;
        } else if (path.endsWith(".m3u8")) {
            return 2;
        }
        return 3;
    }

    public static String a(Context context, String applicationName) {
        return applicationName + " (Linux;Android " + Build.VERSION.RELEASE + ") ExoPlayerLib/stand-in";
    }
}
