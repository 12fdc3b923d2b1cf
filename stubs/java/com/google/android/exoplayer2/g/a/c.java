// Stand-in for ExoPlayer under the names AvsPlayRemoteItem uses: its CacheDataSourceFactory; what the upstream
// gives is kept in the cache's folder and read from there the next time.
package com.google.android.exoplayer2.g.a;

import android.net.Uri;

import com.google.android.exoplayer2.g.i;

import java.io.File;
import java.nio.file.Files;

public class c implements i.a_2 {
    private final p mCache;
    private final i.a_2 mUpstream;

    public c(a_2 cache, i.a_2 upstreamFactory, i.a_2 cacheReadFactory, Object cacheWriteFactory, int flags, Object eventListener) {
        mCache = (p) cache;
        mUpstream = upstreamFactory;
    }

    @Override
    public i a() {
        return (Uri uri) -> {
            File cached = new File(mCache.dir, Integer.toHexString(uri.toString().hashCode()));
            if (cached.isFile()) {
                return Files.readAllBytes(cached.toPath());
            }
            byte[] data = mUpstream.a().a(uri);
            mCache.dir.mkdirs();
            Files.write(cached.toPath(), data);
            return data;
        };
    }
}
