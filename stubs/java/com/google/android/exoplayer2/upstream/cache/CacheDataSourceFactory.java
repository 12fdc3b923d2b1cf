// Stand-in for ExoPlayer's CacheDataSourceFactory: what the upstream gives is kept in the cache's folder
// and read from there the next time.
package com.google.android.exoplayer2.upstream.cache;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.File;
import java.nio.file.Files;

public class CacheDataSourceFactory implements DataSource.Factory {
    private final SimpleCache mCache;
    private final DataSource.Factory mUpstream;

    /**
     * Only the cache and upstream factory are used; the read and write factories, flags and
     * listener are ignored.
     */
    public CacheDataSourceFactory(Cache cache, DataSource.Factory upstreamFactory, DataSource.Factory cacheReadFactory, Object cacheWriteFactory, int flags, Object eventListener) {
        mCache = (SimpleCache) cache;
        mUpstream = upstreamFactory;
    }

    @Override
    public DataSource createDataSource() {
        return (Uri uri) -> {
            File cached = new File(mCache.dir, Integer.toHexString(uri.toString().hashCode()));
            if (cached.isFile()) {
                return Files.readAllBytes(cached.toPath());
            }
            byte[] data = mUpstream.createDataSource().read(uri);
            mCache.dir.mkdirs();
            Files.write(cached.toPath(), data);
            return data;
        };
    }
}
