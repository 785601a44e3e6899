/*
 * No-op success, error and progress callbacks; subclasses override only those they need.
 */
package com.squareup.picasso;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class Listener {

    public void onSuccess(ImageView imageView, Bitmap bitmap) {
    }

    public void onError(ImageView imageView) {
    }

    public void onProgress(ImageView imageView, int progress) {
    }

}
