package com.talvetro.hiledou.camera;

import android.net.Uri;

/**
 * A list of images.
 */
public interface IImageList {

	/**
	 * The image of the list with this uri, or null.
	 */
	IImage getImageForUri(Uri uri);
}
