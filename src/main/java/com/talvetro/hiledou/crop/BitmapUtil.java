package com.talvetro.hiledou.crop;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片读写工具
 */
public class BitmapUtil {

	/**
	 * Decodes image bytes, sub-sampled by powers of two until the result has at most
	 * maxNumOfPixels pixels; e.g. 1000 x 800 with a limit of 160000 decodes at 1/4 (250 x 200).
	 */
	public static Bitmap getBitmapFromBytes(byte[] data, int maxNumOfPixels) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		int sample = 1;
		while ((long) (opts.outWidth / sample) * (opts.outHeight / sample) > maxNumOfPixels) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
	}

	/**
	 * Null when the file is missing or not an image.
	 */
	public static Bitmap getBitmapFromPath(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * Writes the bitmap to path in the given format; a write error is only logged.
	 */
	public static void saveBitmap(String path, Bitmap bitmap, int quality, Bitmap.CompressFormat format) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			bitmap.compress(format, quality, out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
