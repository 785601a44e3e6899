package com.squareup.picasso;

import android.graphics.Bitmap;

/**
 * Receives the result of {@link RequestBuilder#fetch(Target)} on the main thread.
 */
public interface Target {

    void onSuccess(Bitmap bitmap);

    void onError();

    /** Download progress in 1/10000 of the content length, as {@link Listener#onProgress}. */
    void onProgress(int progress);

}
