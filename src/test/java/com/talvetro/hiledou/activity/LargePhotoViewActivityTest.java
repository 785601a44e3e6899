package com.talvetro.hiledou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Gallery;
import android.widget.TextView;

import com.talvetro.hiledou.Games;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.Screens;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Saving draws the picture on a worker thread, which only the legacy graphics can do in this JVM. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class LargePhotoViewActivityTest {

	private static Activity open(String from) throws InterruptedException {
		String base = System.getProperty("hiledou.server");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LargePhotoViewActivity.class);
		intent.putStringArrayListExtra(LargePhotoViewActivity.PHOTOURLS, new ArrayList<String>(Arrays.asList(
				base + "img/240x400/ff0000.png", base + "img/400x240/00ff00.png", base + "img/240x400/0000ff.png")));
		intent.putExtra(LargePhotoViewActivity.SELECTEDINDEX, 1);
		intent.putExtra(LargePhotoViewActivity.FROM, from);
		Activity a = Robolectric.buildActivity(LargePhotoViewActivity.class, intent).setup().get();
		Screens.idle(1000);
		return a;
	}

	/** Pages through the pictures, saves one to the gallery (with and without an SD card) and shares it. */
	@Test
	public void pageSaveShare() throws Exception {
		Activity a = open(null);
		TextView count = a.findViewById(R.id.large_count);
		assertEquals("2/3", count.getText().toString());
		((Gallery) a.findViewById(R.id.large_gallery)).setSelection(2);
		Screens.idle(300);
		assertEquals("3/3", count.getText().toString());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		a.findViewById(R.id.view_download).performClick();
		assertEquals("没有SD卡，无法保存", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		a.findViewById(R.id.view_download).performClick();
		assertTrue(Games.await(() -> "下载成功，已将图片保存到相册目录下".equals(ShadowToast.getTextOfLatestToast()), 5000));

		a.findViewById(R.id.view_share).performClick();
		Intent chooser = Shadows.shadowOf(a).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().contains("picasso-cache"));
	}

	/** From a game's screenshots the wallpaper, save and share bar is hidden; a tap closes the viewer. */
	@Test
	public void fromAGameOnlyShows() throws Exception {
		Activity a = open(LargePhotoViewActivity.FROMGAME);
		assertFalse(a.findViewById(R.id.largephoto_function_bar).isShown());
		Gallery gallery = a.findViewById(R.id.large_gallery);
		gallery.performItemClick(gallery.getSelectedView(), 1, 1);
		assertTrue(a.isFinishing());
	}
}
