package com.talvetro.hiledou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talvetro.hiledou.Accounts;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.Screens;
import com.talvetro.hiledou.fragment.GameFragment;
import com.talvetro.hiledou.fragment.RecommendationFragment;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.Login;
import com.talvetro.hiledou.utils.Callback;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	static HomeActivity home() throws InterruptedException {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Screens.idle(1500);
		return home;
	}

	/** The header's menu, opened as the user does, and one of its entries tapped. */
	static void menu(HomeActivity home, int item) {
		Accounts.tap(home.findViewById(R.id.btnMore));
		PopupWindow menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		Accounts.tap(menu.getContentView().findViewById(item));
	}

	@Test
	public void homeShowsTheUnreadCountOfTheSignedInPlayer() throws Exception {
		Login.getInstance(Login.LOGIN_TYPE_LEDOU).clearOauth();
		DGCInternal.getInstance().setCurrentPlayer(null);
		DGCInternal.getInstance().getAuthentication().login("demo", "demo123", 0, true, new Callback() {
			public void onSuccess(String object) {
			}

			public void onFail(ErrorMsg errorMsg) {
			}
		});
		for (int i = 0; i < 100 && DGCInternal.getInstance().getCurrentPlayer() == null; i++) {
			Screens.idle(50);
		}
		String unread = Accounts.get("notifications/unread?player_id=10001&timestamp=0").replaceAll(".*\"result\":(\\d+).*", "$1");
		assertFalse(unread.equals("0"));

		HomeActivity home = home();

		TextView badge = (TextView) home.findViewById(R.id.notify_num);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals(unread, badge.getText().toString());
		Accounts.tap(home.findViewById(R.id.btnNotification));
		assertEquals(View.GONE, badge.getVisibility());
		Intent next = Shadows.shadowOf(home).getNextStartedActivity();
		assertEquals(UserNotificationActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(DGCInternal.getInstance().getCurrentPlayer().uid, next.getStringExtra("playerId"));
		Login.getInstance(Login.LOGIN_TYPE_LEDOU).clearOauth();
		DGCInternal.getInstance().setCurrentPlayer(null);
	}

	@Test
	public void headerTitleSearchAndMenuEntries() throws Exception {
		HomeActivity home = home();
		TextView title = (TextView) home.findViewById(R.id.title);
		assertEquals("推荐", title.getText().toString());
		Accounts.tap(home.findViewById(R.id.game));
		assertEquals("游戏", title.getText().toString());
		Accounts.tap(home.findViewById(R.id.box));
		assertEquals("我的游戏", title.getText().toString());

		Accounts.tap(home.findViewById(R.id.btnSearch));
		Intent search = Shadows.shadowOf(home).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("SEARCH_FROM_HOMEPAGE", search.getStringExtra("SEARCH_FROM"));

		menu(home, R.id.setting);
		Intent setting = Shadows.shadowOf(home).getNextStartedActivity();
		assertEquals(AppSettingActivity.class.getName(), setting.getComponent().getClassName());
		assertTrue(setting.getBooleanExtra("TO_USER_SETTING", false));
		menu(home, R.id.feedback);
		assertEquals(FeedBackActivity.class.getName(), Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		menu(home, R.id.about);
		assertEquals(AboutActivity.class.getName(), Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		menu(home, R.id.shortcut);
		Intent shortcut = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(
				Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		// the app's version is the server's newest
		menu(home, R.id.check_update);
		Screens.idle(1000);
		assertEquals("当前版本已是最新版本", ShadowToast.getTextOfLatestToast());
		// quit asks first (no download running)
		menu(home, R.id.quit);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否退出?", Shadows.shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle(100);
		assertTrue(home.isFinishing());
	}

	@Test
	public void backGoesHomeThenTwiceWithinThreeSecondsExits() throws Exception {
		HomeActivity home = home();
		Accounts.tap(home.findViewById(R.id.game));
		assertTrue(home.mLastFragment instanceof GameFragment);
		home.onBackPressed();
		assertTrue(home.mLastFragment instanceof RecommendationFragment);
		assertTrue(((android.widget.RadioButton) home.findViewById(R.id.cover)).isChecked());
		home.onBackPressed();
		assertEquals("再按一次返回键退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		Screens.idle(3200);
		home.onBackPressed();
		assertFalse(home.isFinishing());
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}

	@Test
	public void anOlderAppIsOfferedTheUpdateAndInstallsIt() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		HomeActivity home = home();

		// the check at start finds version 1 on the server
		Dialog tips = ShadowDialog.getLatestDialog();
		assertNotNull(tips);
		assertTrue(tips.isShowing());
		assertTrue(((TextView) tips.findViewById(com.talvetro.hiledou.lib.R.id.title)).getText().toString().contains("1.0"));
		Accounts.tap(tips.findViewById(com.talvetro.hiledou.lib.R.id.yes));
		assertFalse(tips.isShowing());

		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager shadowDm = Shadows.shadowOf(dm);
		assertEquals(1, shadowDm.getRequestCount());
		android.database.Cursor queued = dm.query(new DownloadManager.Query());
		assertTrue(queued.moveToFirst());
		long id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
		DownloadManager.Request request = shadowDm.getRequest(id);
		ShadowDownloadManager.ShadowRequest r = Shadows.shadowOf(request);
		assertTrue(r.getUri().toString().endsWith("files/app/hiledou-1.0.apk"));
		assertTrue(r.getDestination().toString().endsWith(home.getString(R.string.app_name) + "1.apk"));

		// the system reports the download done: the installer is asked to open the package
		r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		Screens.idle(200);
		Intent install = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(r.getDestination(), install.getData());
	}

	@Test
	public void withoutExternalStorageTheUpdateIsNotDownloaded() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		home();
		Accounts.tap(ShadowDialog.getLatestDialog().findViewById(com.talvetro.hiledou.lib.R.id.yes));
		assertEquals("请插入sd卡完成升级", ShadowToast.getTextOfLatestToast());
		assertEquals(0, Shadows.shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
	}
}
