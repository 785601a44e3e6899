package com.squareup.picasso;

import android.net.Uri;
import android.widget.ImageView;

/**
 * One image to load: from the web (uri) or an installed app's icon (packageName), delivered to an
 * ImageView and/or a Target.
 */
public final class Request {
    final Uri uri;
    final String packageName;
    final String key;
    final Transformation transformation;
    final ImageView imageView;
    final Listener listener;
    final Target target;

    Request(Uri uri, String packageName, String key, Transformation transformation,
            ImageView imageView, Listener listener, Target target) {
        this.uri = uri;
        this.packageName = packageName;
        this.key = key;
        this.transformation = transformation;
        this.imageView = imageView;
        this.listener = listener;
        this.target = target;
    }

}
