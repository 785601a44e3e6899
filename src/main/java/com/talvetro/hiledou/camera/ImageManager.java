package com.talvetro.hiledou.camera;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Builds image lists over the media store.
 */
public class ImageManager {

	/**
	 * The list holding the single image at uri. sort is the order of the list, which does not
	 * matter for one image. Only images of the media store (content://media/...) have a
	 * thumbnail; for any other uri thumbBitmap gives null.
	 */
	public static IImageList makeImageList(final ContentResolver cr, final Uri uri, int sort) {
		final IImage image = new IImage() {
			@Override
			public Bitmap thumbBitmap(boolean rotateAsNeeded) {
				if (!MediaStore.AUTHORITY.equals(uri.getAuthority())) {
					return null;
				}
				Cursor c = cr.query(uri, new String[] { MediaStore.Images.ImageColumns._ID,
						MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
				if (c == null) {
					return null;
				}
				try {
					if (!c.moveToFirst()) {
						return null;
					}
					Bitmap thumb = MediaStore.Images.Thumbnails.getThumbnail(cr, c.getLong(0),
							MediaStore.Images.Thumbnails.MINI_KIND, null);
					int degrees = c.getInt(1);
					if (thumb != null && rotateAsNeeded && degrees != 0) {
						Matrix m = new Matrix();
						m.setRotate(degrees);
						thumb = Bitmap.createBitmap(thumb, 0, 0, thumb.getWidth(), thumb.getHeight(), m, true);
					}
					return thumb;
				} finally {
					c.close();
				}
			}
		};
		return new IImageList() {
			@Override
			public IImage getImageForUri(Uri u) {
				return uri.equals(u) ? image : null;
			}
		};
	}
}
