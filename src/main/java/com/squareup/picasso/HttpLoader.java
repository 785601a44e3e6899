/*
 * Downloads an image URI over HTTP into a size-limited disk cache and serves cached files back.
 * Every method keys the shared cache by the request URI string, so loadFromCache finds what load
 * stored. load streams the body into the cache file, reports progress through the caller's
 * Handler, deletes a partial file on failure, and only then registers the file with the cache.
 */
package com.squareup.picasso;

import android.content.Context;
import android.os.Handler;

import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.cache.disc.impl.TotalSizeLimitedDiscCache;
import com.squareup.okhttp.OkHttpClient;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpLoader implements Loader {

    public static final int DEFAULT_HTTP_CONNECT_TIMEOUT = 5 * 1000; // milliseconds
    public static final int DEFAULT_HTTP_READ_TIMEOUT = 20 * 1000; // milliseconds

    static final String RESPONSE_SOURCE = "X-Android-Response-Source";
    private static final int BUFFER_SIZE = 16 * 1024;

    private final OkHttpClient client = new OkHttpClient();

    private final DiscCacheAware mDiscCache;

    public HttpLoader(Context context) {
        this(context, Utils.createDefaultCacheDir(context));
    }

    public HttpLoader(Context context, File diskCacheDir) {
        this(context, diskCacheDir, Utils.calculateDiskCacheSize(diskCacheDir));
    }

    public HttpLoader(Context context, int maxDiskCacheSize) {
        this(context, Utils.createDefaultCacheDir(context), maxDiskCacheSize);
    }

    public HttpLoader(Context context, File diskCacheDir, int maxDiskCacheSize) {
        mDiscCache = new TotalSizeLimitedDiscCache(diskCacheDir, maxDiskCacheSize);
    }

    @Override
    public Loader.Response loadFromCache(Request data) {
        // The cache lookup yields a File path for the key; whether that file exists on disk
        // decides hit or miss.
        final File file = mDiscCache.get(data.uri.toString());
        if (file.exists()) {
            return new Loader.Response(file, true);
        } else {
            return null;
        }
    }

    @Override
    public Loader.Response load(Request data, boolean localCacheOnly, Handler handler) throws IOException {
        File file =  mDiscCache.get(data.uri.toString());
        final boolean fromCache = false;
        // With localCacheOnly set, or when the cache directory is absent, no request is made and
        // null is returned without consulting the cache.
        if (!localCacheOnly && file.getParentFile().exists()) {
            HttpURLConnection connection = client.open(new URL(data.uri.toString()));
            connection.setConnectTimeout(DEFAULT_HTTP_CONNECT_TIMEOUT);
            connection.setReadTimeout(DEFAULT_HTTP_READ_TIMEOUT);

            // getContentLength is -1 when the server sends no length, which the progress formula
            // turns into 0.
            int total = connection.getContentLength();
            InputStream inputStream = connection.getInputStream();

            OutputStream os = null;
            boolean completed = false;
            try {
                os = new BufferedOutputStream(new FileOutputStream(file), BUFFER_SIZE);
                int current = 0;
                int progress;
                byte[] bytes = new byte[BUFFER_SIZE];
                int count;
                // Each chunk is written before progress is sent; for example, after 8192 of 32768
                // bytes progress is 8192 / 32768 * 10000 = 2500.
                while ((count = inputStream.read(bytes, 0, BUFFER_SIZE)) != -1) {
                    os.write(bytes, 0, count);
                    current += count;
                    // progress in units of 1/10000 of the content length
                    progress = (int) (total > 0 ? (current * 1.0f / total * 10000) : 0);
                    // message 4: download progress
                    handler.sendMessage(handler.obtainMessage(4, progress, 0, data));
                }
                os.flush();
                // completed becomes true only after a full read and flush, so any exception leaves
                // it false.
                completed = true;
            } finally {
                // Removing the partial file keeps loadFromCache, which only checks existence, from
                // later serving a truncated image.
                if (!completed) {
                    file.delete();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if (os != null) {
                    os.close();
                }
            }
            // Reached only after a complete download, so the cache's size limit counts whole
            // files.
            mDiscCache.put(data.uri.toString(), file);
            return new Loader.Response(file, fromCache);
        }
        return null;
    }

    @Override
    public void evictAll() {
        // Clears every cached file, so loadFromCache misses until load downloads again.
        mDiscCache.clear();
    }

    @Override
    public DiscCacheAware getCache(){
        return mDiscCache;
    }

}
