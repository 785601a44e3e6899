package com.squareup.picasso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talvetro.hiledou.internal.DGCInternal;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class HttpLoaderTest {

	@Test
	public void downloadsOnceIntoTheDiscCacheWithProgress() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File dir = new File(context.getCacheDir(), "t2-images");
		dir.mkdirs();
		HttpLoader loader = new HttpLoader(context, dir, 5 * 1024 * 1024);
		final List<Integer> progress = new ArrayList<Integer>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				progress.add(msg.arg1);
			}
		};
		Request image = request(DGCInternal.getInstance().getHiledouServer() + "img/40x30/ff8800.png");
		assertNull(loader.loadFromCache(image));
		// only the cache may be used: nothing is fetched
		assertNull(loader.load(image, true, handler));

		Loader.Response loaded = loader.load(image, false, handler);
		assertFalse(loaded.cached);
		assertEquals(40, BitmapFactory.decodeFile(loaded.file.getPath()).getWidth());
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals(10000, (int) progress.get(progress.size() - 1));

		Loader.Response again = loader.loadFromCache(image);
		assertTrue(again.cached);
		assertEquals(loaded.file, again.file);
	}

	private static Request request(String url) {
		return new Request(Uri.parse(url), null, url, null, null, null, null);
	}
}
