package com.talvetro.hiledou.camera;

import android.graphics.Bitmap;

/**
 * An image of the media store.
 */
public interface IImage {

	/**
	 * The small thumbnail the media store keeps for the image, turned upright when
	 * rotateAsNeeded; null when there is none.
	 */
	Bitmap thumbBitmap(boolean rotateAsNeeded);
}
