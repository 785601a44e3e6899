package com.squareup.picasso;

import android.os.Handler;

import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;

import java.io.File;
import java.io.IOException;

/**
 * Fetches a request's image into a file of a disc cache.
 */
public interface Loader {

    /** The cached file for the request, or null when there is none. */
    Response loadFromCache(Request data);

    /**
     * Downloads the request into the cache, posting progress messages to handler; null when
     * nothing may or can be downloaded.
     */
    Response load(Request data, boolean localCacheOnly, Handler handler) throws IOException;

    void evictAll();

    DiscCacheAware getCache();

    class Response {
        final File file;
        final boolean cached;

        public Response(File file, boolean fromCache) {
            this.file = file;
            this.cached = fromCache;
        }
    }

}
