/*
 * Serves as the DataSource.Factory for cached playback: every source it creates reads through one
 * SimpleCache and fetches bytes it does not yet hold from a default source. init opens the cache
 * lazily, releaseCache closes it, and getCachePercent compares cached bytes with the stored
 * content length. All three share the volatile cache field, so creating sources and reading
 * percents need init to have run.
 */
package com.ts.lib.player;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.ContentMetadata;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

/**
 * The local cache mode, on ExoPlayer's SimpleCache under the app's cache folder; off, nothing runs.
 */
public class LocalCacheProxy implements DataSource.Factory {

    private final Context context;
    private final boolean enable;
    private volatile SimpleCache cache;

    LocalCacheProxy(Context context, boolean enable) {
        this.context = context;
        this.enable = enable;
    }

    public boolean isEnable() {
        return enable;
    }

    /**
     * Opens the cache; runs on the player thread before each prepare.
     */
    public void init() {
        // Opened at most once until releaseCache; SimpleCache locks its folder, so a second
        // instance on the same folder fails.
        if (enable && cache == null) {
            // 512L << 20 bytes is 512 MiB; past that, the least recently used content is evicted.
            cache = new SimpleCache(new File(context.getCacheDir(), "ts-player"),
                    new LeastRecentlyUsedCacheEvictor(512L << 20), new StandaloneDatabaseProvider(context));
        }
    }

    public void releaseCache() {
        if (cache != null) {
            cache.release();
            // Nulled so a later init can open the folder again.
            cache = null;
        }
    }

    /**
     * The share of the media at uri that the cache holds, 0 to 100.
     */
    public int getCachePercent(Uri uri) {
        String key = uri.toString();
        long length = ContentMetadata.getContentLength(cache.getContentMetadata(key));
        // A length that is unknown (negative) or 0 gives 0 instead of a division by zero; for
        // example, 3 MB cached of 4 MB gives 300 / 4 = 75.
        return length <= 0 ? 0 : (int) (cache.getCachedBytes(key, 0, length) * 100 / length);
    }

    @NonNull
    @Override
    public DataSource createDataSource() {
        // Each source reads from the cache and fills it from a DefaultDataSource, which handles
        // file, http and content URIs alike.
        return new CacheDataSource(cache, new DefaultDataSource.Factory(context).createDataSource());
    }
}
