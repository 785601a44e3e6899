package com.talvetro.hiledou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.talvetro.hiledou.Accounts;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.Screens;
import com.talvetro.hiledou.beans.Sns;
import com.talvetro.hiledou.crop.BitmapUtil;
import com.talvetro.hiledou.crop.CropImage;
import com.talvetro.hiledou.utils.Utils;

import java.io.File;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserRegisterIconActivityTest {

	/** A picture of w x h in one colour, written as a JPEG file. */
	private static File picture(String name, int w, int h) {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.rgb(200, 60, 60));
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		BitmapUtil.saveBitmap(f.getPath(), bmp, 90, Bitmap.CompressFormat.JPEG);
		return f;
	}

	/** Answers the screen's last request with this result. */
	private static ShadowActivity.IntentForResult answer(Activity a, int code, Intent data) {
		ShadowActivity.IntentForResult started = Shadows.shadowOf(a).getNextStartedActivityForResult();
		Shadows.shadowOf(a).receiveResult(started.intent, code, data);
		return started;
	}

	/** Runs the crop screen the avatar screen started, saving the frame as it is. */
	private static void crop(Activity a) throws InterruptedException {
		Screens.idle(200);
		ShadowActivity.IntentForResult started = Shadows.shadowOf(a).getNextStartedActivityForResult();
		assertEquals(CropImage.class.getName(), started.intent.getComponent().getClassName());
		Activity crop = Robolectric.buildActivity(CropImage.class, started.intent).setup().get();
		crop.findViewById(R.id.crop_save).performClick();
		Shadows.shadowOf(a).receiveResult(started.intent, Shadows.shadowOf(crop).getResultCode(), null);
	}

	private static String avatarOf(String uid) throws Exception {
		JSONObject home = (JSONObject) JSONValue.parse(Accounts.get("player/home?id=" + uid));
		return (String) ((JSONObject) ((JSONObject) home.get("result")).get("player")).get("avatar_url");
	}

	@Test
	public void aGalleryPictureCroppedBecomesTheAvatar() throws Exception {
		String uid = Accounts.signIn(Accounts.fresh("相册头像"), "pw1234").uid;
		Activity settings = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
		Accounts.tap(settings.findViewById(R.id.icon));
		ShadowActivity.IntentForResult opened = Shadows.shadowOf(settings).getNextStartedActivityForResult();
		Activity a = Robolectric.buildActivity(UserRegisterIconActivity.class, opened.intent).setup().get();
		Accounts.tap(a.findViewById(R.id.save_button));
		assertEquals(a.getString(R.string.error_empty_icon), ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Accounts.tap(a.findViewById(R.id.local_layout));
		assertEquals("请插入SDCARD", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Accounts.tap(a.findViewById(R.id.local_layout));
		answer(a, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("gallery.jpg", 640, 480))));
		crop(a);
		Accounts.tap(a.findViewById(R.id.save_button));
		Screens.idle(1500);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals(2, Shadows.shadowOf(a).getResultCode());
		String path = Shadows.shadowOf(a).getResultIntent().getStringExtra("icon_path");
		Bitmap cropped = BitmapFactory.decodeFile(path);
		assertEquals(250, cropped.getWidth());
		assertEquals(250, cropped.getHeight());
		assertTrue(avatarOf(uid).contains("/upload/avatar-"));
		// the settings show it and pass it on
		Shadows.shadowOf(settings).receiveResult(opened.intent, 2, Shadows.shadowOf(a).getResultIntent());
		assertEquals(2, Shadows.shadowOf(settings).getResultCode());
	}

	@Test
	public void aCameraPhotoGoesThroughTheCrop() throws Exception {
		Accounts.signIn(Accounts.fresh("拍照头像"), "pw1234");
		Activity a = Robolectric.buildActivity(UserRegisterIconActivity.class).setup().get();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
		Accounts.tap(a.findViewById(R.id.camera_layout));
		ShadowActivity.IntentForResult camera = Shadows.shadowOf(a).peekNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// the camera writes its photo where it was asked to
		picture("shot.jpg", 300, 400).renameTo(new File(Utils.getLocalCache() + "/camera_temp"));
		answer(a, Activity.RESULT_OK, null);
		crop(a);
		Accounts.tap(a.findViewById(R.id.save_button));
		Screens.idle(1500);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals(2, Shadows.shadowOf(a).getResultCode());
	}

	/** The device's media scanner, which Android asks about a file handed to the camera (targetSdk < 30). */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void aBoundSnsAvatarCanBeTaken() throws Exception {
		String uid = Accounts.signIn(Accounts.fresh("微博头像"), "pw1234").uid;
		Sns.getInstance().InitSns((JSONObject) JSONValue.parse("{\"sina\":{\"sns_name\":\"微博\",\"avatar_url\":\""
				+ System.getProperty("hiledou.server") + "img/100x100/e0663c.png\"}}"));
		Activity a = Robolectric.buildActivity(UserRegisterIconActivity.class).setup().get();
		Accounts.tap(a.findViewById(R.id.iv_sinaicon));
		Screens.idle(1000);
		Accounts.tap(a.findViewById(R.id.save_button));
		Screens.idle(1500);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertTrue(avatarOf(uid).contains("/upload/avatar-"));
	}
}
