package com.squareup.picasso;

import android.content.Context;

import java.io.File;

final class Utils {
    private static final String CACHE_DIR = "picasso-cache";
    private static final int MIN_DISK_CACHE_SIZE = 5 * 1024 * 1024; // 5MB
    private static final int MAX_DISK_CACHE_SIZE = 50 * 1024 * 1024; // 50MB

    private Utils() {
    }

    static File createDefaultCacheDir(Context context) {
        File cache = new File(context.getCacheDir(), CACHE_DIR);
        cache.mkdirs();
        return cache;
    }

    /** 2% of the space of the cache's file system, kept between 5MB and 50MB. */
    static int calculateDiskCacheSize(File dir) {
        long size = dir.getTotalSpace() / 50;
        return (int) Math.max(Math.min(size, MAX_DISK_CACHE_SIZE), MIN_DISK_CACHE_SIZE);
    }

}
