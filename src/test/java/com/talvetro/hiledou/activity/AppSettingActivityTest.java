package com.talvetro.hiledou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.CheckBox;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.talvetro.hiledou.HomeMenu;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.Screens;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.utils.LinuxShell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppSettingActivityTest {

	@Test
	public void boxesAndCountAreKeptAndTakeEffect() throws Exception {
		Activity screen = HomeMenu.open(R.id.setting);
		assertTrue(screen instanceof AppSettingActivity);
		screen.findViewById(R.id.notification_check).performClick();
		screen.findViewById(R.id.speed_up_check).performClick();
		screen.findViewById(R.id.showicon_check).performClick();
		screen.findViewById(R.id.wifidownload_check).performClick();
		screen.findViewById(R.id.download_count_layout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.count_three).performClick();
		assertEquals("3", ((TextView) screen.findViewById(R.id.download_count)).getText().toString());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		Activity again = Robolectric.buildActivity(AppSettingActivity.class).setup().get();
		assertFalse(checked(again, R.id.notification_check));
		assertTrue(checked(again, R.id.speed_up_check));
		assertFalse(checked(again, R.id.showicon_check));
		assertTrue(checked(again, R.id.download_check));
		// auto download on WiFi has its own setting: the non-WiFi reminder stays on
		assertTrue(checked(again, R.id.wifidownload_check));
		assertTrue(checked(again, R.id.wifi_check));
		assertEquals("3", ((TextView) again.findViewById(R.id.download_count)).getText().toString());
		// what the download service is started with
		assertEquals(3, DGCInternal.getInstance().getDownloadCount());

		// icons hidden: an image that is not on the device yet is not downloaded; shown again: it is
		String image = System.getProperty("hiledou.server") + "img/8x8/" + String.format("%06x", System.nanoTime() & 0xffffff) + ".png";
		assertFalse(loads(image));
		again.findViewById(R.id.showicon_check).performClick();
		assertTrue(loads(image));
	}

	@Test
	public void silentInstallNeedsRootAndGatesTheSdCardBox() throws Exception {
		assertFalse("this test needs a machine without su", LinuxShell.isRoot());
		DGCInternal.getInstance().setSilentInstall(true);
		Activity screen = Robolectric.buildActivity(AppSettingActivity.class).setup().get();
		assertTrue(screen.findViewById(R.id.install_sdcard_check).isEnabled());

		screen.findViewById(R.id.silent_install_check).performClick();
		assertFalse(DGCInternal.getInstance().isSilentInstall());
		assertFalse(screen.findViewById(R.id.install_sdcard_check).isEnabled());

		screen.findViewById(R.id.silent_install_check).performClick();
		assertEquals("自动安装打开失败.", ShadowToast.getTextOfLatestToast());
		assertFalse(checked(screen, R.id.silent_install_check));
		assertFalse(DGCInternal.getInstance().isSilentInstall());
		assertFalse(screen.findViewById(R.id.install_sdcard_check).isEnabled());
	}

	private static boolean checked(Activity a, int id) {
		return ((CheckBox) a.findViewById(id)).isChecked();
	}

	private static boolean loads(String url) throws InterruptedException {
		final Boolean[] result = new Boolean[1];
		Picasso.Instance().load(url).fetch(new Target() {
			@Override
			public void onSuccess(Bitmap bitmap) {
				result[0] = true;
			}

			@Override
			public void onError() {
				result[0] = false;
			}

			@Override
			public void onProgress(int progress) {
			}
		});
		for (int i = 0; i < 50 && result[0] == null; i++) {
			Screens.idle(100);
		}
		return result[0];
	}
}
