package com.talvetro.hiledou.crop;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.talvetro.hiledou.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * 裁剪图片. Shows the picture of the intent's data uri, turned by the "rotate" extra, under a crop
 * frame of aspectX:aspectY that the user drags (inside) and sizes (lower right corner). Save
 * writes the framed part as a JPEG to the "output" path, scaled to outputX x outputY when "scale"
 * is set, and returns RESULT_OK; cancel returns RESULT_CANCELED and writes nothing.
 */
public class CropImage extends Activity {

	/** 载入图片的最大边长 */
	private static final int MAX_SIDE = 1024;

	private Bitmap mBitmap;
	private CropView mCropView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_image);
		final Bundle extras = getIntent().getExtras();
		mBitmap = loadBitmap(getIntent().getData(), extras.getInt("rotate"));
		if (mBitmap == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		mCropView = (CropView) findViewById(R.id.crop_view);
		mCropView.setImage(mBitmap, extras.getInt("aspectX"), extras.getInt("aspectY"));
		findViewById(R.id.crop_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save(extras.getString("output"), extras.getBoolean("scale"),
						extras.getInt("outputX"), extras.getInt("outputY"));
			}
		});
		findViewById(R.id.crop_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * Decodes the picture sub-sampled to at most MAX_SIDE on its longer side, then turns it by
	 * degrees. Null when it cannot be read.
	 */
	private Bitmap loadBitmap(Uri uri, int degrees) {
		if (uri == null) {
			return null;
		}
		InputStream is = null;
		try {
			is = getContentResolver().openInputStream(uri);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, opts);
			is.close();
			int sample = 1;
			while (Math.max(opts.outWidth, opts.outHeight) / sample > MAX_SIDE) {
				sample *= 2;
			}
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			is = getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(is, null, opts);
			if (bitmap != null && degrees != 0) {
				Matrix m = new Matrix();
				m.setRotate(degrees);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
			}
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void save(String output, boolean scale, int outputX, int outputY) {
		Rect r = mCropView.getCropRect();
		Bitmap cropped;
		if (scale && outputX > 0 && outputY > 0) {
			cropped = Bitmap.createBitmap(outputX, outputY, Bitmap.Config.ARGB_8888);
			new Canvas(cropped).drawBitmap(mBitmap, r, new Rect(0, 0, outputX, outputY),
					new Paint(Paint.FILTER_BITMAP_FLAG));
		} else {
			cropped = Bitmap.createBitmap(mBitmap, r.left, r.top, r.width(), r.height());
		}
		BitmapUtil.saveBitmap(output, cropped, 100, Bitmap.CompressFormat.JPEG);
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * The picture, fitted into the view, with the crop frame over it.
	 */
	public static class CropView extends View {
		private Bitmap mImage;
		/** 宽高比, 0 为不限 */
		private float mAspect;
		private final Matrix mMatrix = new Matrix();
		/** The picture's and the frame's place on screen. */
		private final RectF mImageRect = new RectF();
		private final RectF mCrop = new RectF();
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		private final float mTouchSize;
		private boolean mResizing, mMoving;
		private float mLastX, mLastY;

		public CropView(Context context, AttributeSet attrs) {
			super(context, attrs);
			mTouchSize = 32 * getResources().getDisplayMetrics().density;
		}

		void setImage(Bitmap image, int aspectX, int aspectY) {
			mImage = image;
			mAspect = aspectX > 0 && aspectY > 0 ? (float) aspectX / aspectY : 0;
			requestLayout();
			invalidate();
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			if (mImage == null || w == 0 || h == 0) {
				return;
			}
			float scale = Math.min((float) w / mImage.getWidth(), (float) h / mImage.getHeight());
			mImageRect.set(0, 0, mImage.getWidth() * scale, mImage.getHeight() * scale);
			mImageRect.offset((w - mImageRect.width()) / 2, (h - mImageRect.height()) / 2);
			mMatrix.setScale(scale, scale);
			mMatrix.postTranslate(mImageRect.left, mImageRect.top);
			// The first frame covers 80% of the picture's shorter fitting side, centred.
			float cw = mImageRect.width() * 0.8f, ch = mImageRect.height() * 0.8f;
			if (mAspect > 0) {
				cw = Math.min(cw, ch * mAspect);
				ch = cw / mAspect;
			}
			mCrop.set(mImageRect.centerX() - cw / 2, mImageRect.centerY() - ch / 2,
					mImageRect.centerX() + cw / 2, mImageRect.centerY() + ch / 2);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (mImage == null) {
				return;
			}
			canvas.drawBitmap(mImage, mMatrix, mPaint);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(0x99000000);
			canvas.drawRect(0, 0, getWidth(), mCrop.top, mPaint);
			canvas.drawRect(0, mCrop.bottom, getWidth(), getHeight(), mPaint);
			canvas.drawRect(0, mCrop.top, mCrop.left, mCrop.bottom, mPaint);
			canvas.drawRect(mCrop.right, mCrop.top, getWidth(), mCrop.bottom, mPaint);
			mPaint.setColor(Color.WHITE);
			canvas.drawCircle(mCrop.right, mCrop.bottom, mTouchSize / 3, mPaint);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(3);
			canvas.drawRect(mCrop, mPaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX(), y = event.getY();
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mResizing = Math.abs(x - mCrop.right) < mTouchSize && Math.abs(y - mCrop.bottom) < mTouchSize;
				mMoving = !mResizing && mCrop.contains(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				if (mResizing) {
					resizeTo(x, y);
				} else if (mMoving) {
					float dx = Math.max(mImageRect.left - mCrop.left, Math.min(x - mLastX, mImageRect.right - mCrop.right));
					float dy = Math.max(mImageRect.top - mCrop.top, Math.min(y - mLastY, mImageRect.bottom - mCrop.bottom));
					mCrop.offset(dx, dy);
				}
				invalidate();
				break;
			}
			mLastX = x;
			mLastY = y;
			return true;
		}

		/**
		 * Moves the lower right corner towards (x, y), keeping the aspect, a least size and the
		 * frame inside the picture.
		 */
		private void resizeTo(float x, float y) {
			float w = Math.max(mTouchSize, Math.min(x, mImageRect.right) - mCrop.left);
			float h = Math.max(mTouchSize, Math.min(y, mImageRect.bottom) - mCrop.top);
			if (mAspect > 0) {
				w = Math.min(w, h * mAspect);
				w = Math.min(w, (mImageRect.bottom - mCrop.top) * mAspect);
				h = w / mAspect;
			}
			mCrop.right = mCrop.left + w;
			mCrop.bottom = mCrop.top + h;
		}

		/**
		 * The frame in the picture's own pixels.
		 */
		Rect getCropRect() {
			float scale = mImageRect.width() / mImage.getWidth();
			Rect r = new Rect(Math.round((mCrop.left - mImageRect.left) / scale),
					Math.round((mCrop.top - mImageRect.top) / scale),
					Math.round((mCrop.right - mImageRect.left) / scale),
					Math.round((mCrop.bottom - mImageRect.top) / scale));
			r.intersect(0, 0, mImage.getWidth(), mImage.getHeight());
			return r;
		}
	}
}
