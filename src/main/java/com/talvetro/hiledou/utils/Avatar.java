/*
 * Obtains an image for an activity or fragment, either picked from local content or taken with the
 * camera, optionally passes it through the CropImage activity, and hands the resulting bitmap to
 * an OnAvatarCallBack. openPhoto and openCamera clear the camera_temp and crop_temp files in the
 * local cache and start a request. The host must forward its result request code and intent to
 * onPhotoForResult, which either launches the crop through cropImage or decodes the image with
 * madeBitmap. A crop comes back under CROP_IMAGE, and its crop_temp file is then decoded for the
 * callback; mTempImage and mCropImage carry file locations between these calls.
 */
package com.talvetro.hiledou.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.talvetro.hiledou.camera.IImage;
import com.talvetro.hiledou.camera.IImageList;
import com.talvetro.hiledou.camera.ImageManager;
import com.talvetro.hiledou.crop.BitmapUtil;
import com.talvetro.hiledou.crop.CropImage;
import com.talvetro.hiledou.internal.DGCInternal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * @name 图片操作(压缩 裁剪)
 */
public class Avatar
{
    /** 是activity类型 */
    private boolean isActivity = true;

    /** activity */
    private Activity mActivity;

    /** fragment */
    private Fragment mFragment;

    /** 裁剪图片 */
    public String mCropImage;

    /** 拍照图片 */
    public Uri mTempImage;

    /**
     * When true, local and camera results go through cropImage; when false they are decoded and
     * handed to the callback directly.
     */
    private boolean isCrop = true;

    /** 获取本地已存在图片 */
    public static final int GET_IMAGE_LOCAL = 1;

    /** 获取相机拍摄图片 */
    public static final int GET_IMAGE_CAMERA = 2;

    // 裁剪Activity返回码
    public static final int CROP_IMAGE = 100;

    /**
     * Crop output size in pixels, sent as outputX and outputY to CropImage and passed as their
     * product to BitmapUtil in madeBitmap; 400 by 400 unless the four-argument constructor sets
     * it.
     */
    private int ouputX = 400;

    private int ouputY = 400;

    /**
     * 
     * @param object
     *            activity or fragment
     * @param ouputX
     *            宽度
     * @param ouputY
     *            高度
     * @param isCrop
     *            是否裁剪
     */
    public Avatar(Object object, int ouputX, int ouputY, boolean isCrop)
    {
        // Only an Activity or a support Fragment is accepted. For a fragment, the host activity is
        // read once here and used for content access and crop intents, while requests are started
        // from the fragment itself so that its own result callback receives them.
        if (object instanceof Activity)
        {
            this.mActivity = (Activity) object;
            this.isActivity = true;
        }
        else if (object instanceof Fragment)
        {
            this.mFragment = (Fragment) object;
            this.mActivity = mFragment.getActivity();
            this.isActivity = false;
        }
        else
        {
            throw new IllegalArgumentException(
                    "object params Only can preach activity or fragment");
        }

        this.ouputX = ouputX;
        this.ouputY = ouputY;
        this.isCrop = isCrop;
    }

    /**
     * 
     * @param object
     *            activity or fragment
     * @param isCrop
     *            是否裁剪
     */
    public Avatar(Object object, boolean isCrop)
    {
        // Same checks as the other constructor, but the crop size keeps its 400 by 400 default.
        if (object instanceof Activity)
        {
            this.mActivity = (Activity) object;
            this.isActivity = true;
        }
        else if (object instanceof Fragment)
        {
            this.mFragment = (Fragment) object;
            this.mActivity = mFragment.getActivity();
            this.isActivity = false;
        }
        else
        {
            throw new IllegalArgumentException(
                    "object params Only can preach activity or fragment");
        }
        this.isCrop = isCrop;
    }

    private void cropImage(Uri uri, int rotate)
    {
        // Without a local cache directory the crop is not started, and no result reaches the
        // callback.
        String path = Utils.getLocalCache();
        if (path == null)
        {
            return;
        }
        mCropImage = path + "/crop_temp";
        Intent intent = new Intent(mActivity.getApplicationContext(), CropImage.class);
        intent.setData(uri);
        // The crop is fixed to a 1:1 aspect ratio and writes its result to crop_temp, which the
        // CROP_IMAGE branch of onPhotoForResult later decodes; rotate passes the source's EXIF
        // rotation in degrees.
        intent.putExtra("crop", true);
        intent.putExtra("scale", true);
        // 输出图片大小
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", ouputX);
        intent.putExtra("outputY", ouputY);
        intent.putExtra("rotate", rotate);
        intent.putExtra("output", mCropImage);

        // The CROP_IMAGE request code brings the result back to whichever host started the crop.
        if (isActivity)
        {
            mActivity.startActivityForResult(intent, CROP_IMAGE);
        }
        else
        {
            mFragment.startActivityForResult(intent, CROP_IMAGE);
        }
    }

    private Bitmap madeBitmap(Uri uri)
    {
        InputStream is = null;
        if (uri != null)
        {
            try
            {
                // The image is first looked up through ImageManager; a null image, a null uri or
                // any exception leads to a null return.
                IImageList mAllImages = ImageManager.makeImageList(
                        mActivity.getContentResolver(), uri,
                        1);
                IImage mImage = mAllImages.getImageForUri(uri);
                if (mImage != null)
                {
                    Bitmap mBitmap = mImage.thumbBitmap(true);
                    if (mBitmap == null)
                    {
                        // 缩放
                        is = mActivity.getContentResolver().openInputStream(uri);

                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(is, null, opts);
                        int widthScale = opts.outWidth;
                        int heightScale = opts.outHeight;
                        int size = 1;
                        // The sample size doubles until both sides fit within 1024 by 696. For a
                        // 3000 by 2000 image, size 2 gives 1500 by 1000, which is still too wide,
                        // and size 4 gives 750 by 500, so the image decodes at a quarter of each
                        // side.
                        while (widthScale / size > 1024
                                || heightScale / size > 696)
                        {
                            size *= 2;
                        }
                        // 读取尺寸后流已读完，需重新打开
                        is.close();
                        is = mActivity.getContentResolver().openInputStream(uri);
                        BitmapFactory.Options newOpts = new BitmapFactory.Options();
                        newOpts.inSampleSize = size;
                        mBitmap = BitmapFactory.decodeStream(is, null, newOpts);
                    }
                    else
                    {
                        // An available thumbnail is re-encoded as PNG at quality 100 and decoded
                        // again through BitmapUtil.getBitmapFromBytes with ouputX times ouputY,
                        // which is 160000 for the default size.
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        mBitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                        byte[] buff = output.toByteArray();
                        mBitmap = BitmapUtil.getBitmapFromBytes(buff, ouputX
                                * ouputY);
                    }
                    return mBitmap;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // The stream opened for decoding is closed here on every path, including after an
                // exception.
                if (is != null)
                {
                    try
                    {
                        is.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }

                }
            }
        }
        return null;
    }

    public void onPhotoForResult(int requestCode, final Intent intent,
            OnAvatarCallBack cb)
    {

        // requestCode must be one this object started; any other code is ignored.
        switch (requestCode)
        {
        // 打开本地图片
        case GET_IMAGE_LOCAL:
            // A picker result with no intent is ignored and the callback is not called.
            if (intent == null)
            {
                return;
            }
            if (isCrop)
            {
                // The crop is launched 50 ms later through the main handler rather than from
                // inside this result call.
                DGCInternal.getInstance().getMainHandler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        cropImage(intent.getData(), 0);
                    }
                }, 50);
            }
            else
            {
                final Bitmap bitmap = madeBitmap(intent.getData());
                if (bitmap != null)
                {
                    cb.avatarData(bitmap, null);
                }
            }
            break;
        // 相机拍照
        case GET_IMAGE_CAMERA:
            if (isCrop)
            {
                String path = Utils.getLocalCache();
                final File file = new File(path + "/camera_temp");
                // The camera was told to write to camera_temp; if that file does not exist nothing
                // happens and the callback is never called. mTempImage is rebuilt from the file
                // when it is null, and the EXIF rotation is passed on to the crop.
                if (file.exists())
                {
                    if (mTempImage == null)
                    {
                        mTempImage = Uri.fromFile(file);
                    }
                    DGCInternal.getInstance().getMainHandler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            int rotate = readPictureDegree(file.getAbsolutePath());
                            cropImage(mTempImage, rotate);
                        }
                    }, 50);
                }
            }
            else
            {
                // Without cropping, the bitmap decoded from mTempImage is returned together with
                // the camera_temp path; if mTempImage is null, madeBitmap returns null and the
                // callback is skipped.
                final Bitmap bitmap = madeBitmap(mTempImage);
                if (bitmap != null)
                {
                    String path = Utils.getLocalCache();
                    final File file = new File(path + "/camera_temp");
                    cb.avatarData(bitmap, file.getAbsolutePath());
                }
            }
            break;
        case CROP_IMAGE:
            // mCropImage is rebuilt from the cache path when it is null, and it is cleared after
            // this branch whether or not a bitmap was decoded.
            if (cb != null)
            {
                if (mCropImage == null)
                {
                    String path = Utils.getLocalCache();
                    mCropImage = path + "/crop_temp";
                }
                Bitmap bitmap = BitmapFactory.decodeFile(mCropImage);
                if (bitmap != null)
                {
                    cb.avatarData(bitmap, mCropImage);
                }
            }
            mCropImage = null;
            break;
        default:
            break;
        }
    }

    private void clearCache()
    {
        // Removing camera_temp matters because the GET_IMAGE_CAMERA branch treats the file's
        // existence as a finished capture.
        String path = Utils.getLocalCache();
        // 相机拍摄图片缓存
        File file = new File(path + "/camera_temp");
        if (file.exists())
        {
            file.delete();
        }
        // 裁剪图片缓存
        File corpFile = new File(path + "/crop_temp");
        if (corpFile.exists())
        {
            corpFile.delete();
        }
    }

    /**
     * @name 打开相册
     */
    public void openPhoto()
    {
        clearCache();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        if (isActivity)
        {
            // The content request is wrapped in a chooser, and its result arrives as
            // GET_IMAGE_LOCAL.
            mActivity.startActivityForResult(Intent.createChooser(intent, "选择图片"),
                    GET_IMAGE_LOCAL);
        }
        else
        {
            mFragment.startActivityForResult(Intent.createChooser(intent, "选择图片"),
                    GET_IMAGE_LOCAL);
        }
    }

    /**
     * @name 打开相机
     */
    public void openCamera()
    {
        clearCache();
        String path = Utils.getLocalCache();
        File file = new File(path + "/camera_temp");
        // The camera app is told to write the photo to camera_temp, and mTempImage keeps that Uri
        // for the GET_IMAGE_CAMERA result.
        mTempImage = Uri.fromFile(file);
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, mTempImage);
        if (isActivity)
        {
            mActivity.startActivityForResult(i, GET_IMAGE_CAMERA);
        }
        else
        {
            mFragment.startActivityForResult(i, GET_IMAGE_CAMERA);
        }
    }

    /**
     * 读取图片属性：旋转的角度
     * 
     * @param path
     *            图片绝对路径
     * @return degree旋转的角度
     */
    public static int readPictureDegree(String path)
    {
        int degree = 0;
        try
        {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Only the three rotation tags map to 90, 180 or 270 degrees; any other orientation, a
            // missing tag or an unreadable file gives 0.
            switch (orientation)
            {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degree = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degree = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degree = 270;
                break;
            default:
                break;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * 图片结果回调
     * 
     */
    public interface OnAvatarCallBack
    {
        public void avatarData(Bitmap bitmap, String imagepath);
    }
}
