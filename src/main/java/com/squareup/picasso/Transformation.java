package com.squareup.picasso;

import android.graphics.Bitmap;

/**
 * Changes a decoded bitmap before it is cached and shown. An implementation that returns a new
 * bitmap recycles the source itself.
 */
public interface Transformation {

    Bitmap transform(Bitmap source);

    /** Part of the memory-cache key, so a transformed bitmap is not mixed up with the plain one. */
    String key();

}
