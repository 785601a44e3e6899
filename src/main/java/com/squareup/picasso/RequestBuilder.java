package com.squareup.picasso;

import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

/**
 * Collects the options of one load, started by {@link #into(ImageView)} or {@link #fetch(Target)}.
 */
public class RequestBuilder {
    private final Picasso picasso;
    private final Uri uri;
    private final String packageName;
    private int placeholderResId;
    private Listener listener;
    private Transformation transformation;

    RequestBuilder(Picasso picasso, Uri uri, String packageName) {
        this.picasso = picasso;
        this.uri = uri;
        this.packageName = packageName;
    }

    /** Shown in the ImageView while loading and when loading fails. */
    public RequestBuilder placeholder(int resId) {
        placeholderResId = resId;
        return this;
    }

    public RequestBuilder listener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public RequestBuilder transform(Transformation transformation) {
        this.transformation = transformation;
        return this;
    }

    /**
     * The memory-cache key of this image: the URL (or "app:" and the package name) plus the
     * transformation's key; null when there is nothing to load.
     */
    public String getKey() {
        String key = packageName != null ? "app:" + packageName : uri != null ? uri.toString() : null;
        if (key == null || transformation == null) {
            return key;
        }
        return key + '\n' + transformation.key();
    }

    /**
     * Shows the image in target, at once when it is in memory, else the placeholder until it is
     * loaded. A later request into the same view supersedes this one.
     */
    public void into(ImageView target) {
        String key = getKey();
        Bitmap bitmap = picasso.getFromMemoryCache(key);
        if (bitmap == null) {
            if (placeholderResId != 0) {
                target.setImageResource(placeholderResId);
            } else {
                target.setImageDrawable(null);
            }
        }
        picasso.submit(new Request(uri, packageName, key, transformation, target, listener, null), bitmap);
    }

    /** Loads the image without a view and hands it to target. */
    public void fetch(Target target) {
        String key = getKey();
        picasso.submit(new Request(uri, packageName, key, transformation, null, listener, target),
                picasso.getFromMemoryCache(key));
    }

}
