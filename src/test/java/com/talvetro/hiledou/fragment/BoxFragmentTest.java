package com.talvetro.hiledou.fragment;

import static com.talvetro.hiledou.fragment.RecommendationFragmentTest.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talvetro.hiledou.Accounts;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.Screens;
import com.talvetro.hiledou.activity.GameInfoActivity;
import com.talvetro.hiledou.activity.HomeActivity;
import com.talvetro.hiledou.activity.IntelligentRecmdActivity;
import com.talvetro.hiledou.activity.SplashActivity;
import com.talvetro.hiledou.activity.SplashActivityTest;
import com.talvetro.hiledou.beans.AbstractGame;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.models.DownloadModel;
import com.talvetro.hiledou.models.LocalAppModel;
import com.talvetro.hiledou.widgets.quickaction.ClearMemoryPopup;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BoxFragmentTest {

	static GridView grid(View box) {
		return find(box.findViewById(R.id.pager));
	}

	static GridView find(View v) {
		if (v instanceof GridView) {
			return (GridView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				GridView g = find(((ViewGroup) v).getChildAt(i));
				if (g != null) {
					return g;
				}
			}
		}
		return null;
	}

	static List<String> cells(View box) {
		GridView grid = grid(box);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			names.add(((AbstractGame) grid.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	/** The editor's picks on the stand-in server. */
	static List<String> picks() throws Exception {
		try (InputStream in = new URL(System.getProperty("hiledou.server") + "index/main?source=talvetro&type=1&limit=20").openStream()) {
			JSONObject result = (JSONObject) ((JSONObject) JSONValue.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8))).get("result");
			return names((JSONArray) ((JSONObject) result.get("recommends")).get("list"));
		}
	}

	@Test
	public void installedGamesDownloadsAndPicksShowAndAreEdited() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SplashActivityTest.install("com.example.starminer", "com.example.candymatch", "org.sample.notes");
		HomeActivity home = (HomeActivity) Screens.follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), 20000);
		Screens.idle(2000);
		// a download started from the cover tab (confirmed, as the phone is not on Wi-Fi)
		RecommendationFragment cover = (RecommendationFragment) home.mLastFragment;
		Game forest = (Game) cover.mGameListAdapter.getItem(1);
		Accounts.tap(cover.mGameListAdapter.getView(1, null, (ListView) cover.getView().findViewById(android.R.id.list)).findViewById(R.id.circleprogress));
		Accounts.tap(ShadowDialog.getLatestDialog().findViewById(com.talvetro.hiledou.lib.R.id.yes));
		Screens.idle(1000);

		Accounts.tap(home.findViewById(R.id.box));
		Screens.idle(1500);
		View box = home.mLastFragment.getView();
		// the labels of these stand-in installs are their package names
		assertEquals(Arrays.asList(forest.getName(), "com.example.starminer", "com.example.candymatch"), cells(box));

		// the editor's picks, without what is installed
		List<String> picks = picks();
		picks.removeAll(Arrays.asList("星际矿工", "糖果消消看"));
		AdapterView<?> strip = (AdapterView<?>) box.findViewById(R.id.editor_recmd_hlv);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < strip.getAdapter().getCount(); i++) {
			shown.add(((Game) strip.getAdapter().getItem(i)).getName());
		}
		assertEquals(picks, shown);
		DGCInternal.gClickTime = 0;
		strip.performItemClick(null, 0, 0);
		Intent pick = Shadows.shadowOf(home).getNextStartedActivity();
		assertEquals(GameInfoActivity.class.getName(), pick.getComponent().getClassName());
		assertEquals(picks.get(0), ((Game) pick.getSerializableExtra("GAME")).getName());
		Accounts.tap(box.findViewById(R.id.more_editor_recmd_tv));
		Intent more = Shadows.shadowOf(home).getNextStartedActivity();
		assertEquals(IntelligentRecmdActivity.class.getName(), more.getComponent().getClassName());
		assertEquals(18, more.getByteExtra("key_from", (byte) 0));

		// edit mode: a tap on the download asks, then deletes it; back leaves edit mode, not the tab
		TextView edit = (TextView) box.findViewById(R.id.edit_modle);
		Accounts.tap(edit);
		assertEquals("退出编辑", edit.getText().toString());
		DGCInternal.gClickTime = 0;
		grid(box).performItemClick(null, 0, 0);
		Accounts.tap(ShadowDialog.getLatestDialog().findViewById(com.talvetro.hiledou.lib.R.id.yes));
		Screens.idle(1000);
		assertFalse(cells(box).contains(forest.getName()));
		assertEquals(null, DownloadModel.getInstance().getGame(forest.getPackageName()));
		home.onBackPressed();
		assertTrue(home.mLastFragment instanceof BoxFragment);
		Accounts.tap(home.findViewById(R.id.cover));
		Accounts.tap(home.findViewById(R.id.box));
		Screens.idle(500);
		assertEquals("编辑模式", ((TextView) home.mLastFragment.getView().findViewById(R.id.edit_modle)).getText().toString());
	}

	@Test
	public void menuMuteAndCleanUpWithNothingToDo() throws Exception {
		// the installed-games cache lives as long as the process: start as a fresh one does
		LocalAppModel.clear();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("TAB", "GAMEBOX");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
		Screens.idle(1500);
		View box = home.mLastFragment.getView();
		assertEquals(View.VISIBLE, box.findViewById(R.id.empty).getVisibility());
		Accounts.tap(box.findViewById(R.id.edit_modle));
		assertEquals("未发现游戏", ShadowToast.getTextOfLatestToast());

		// the menu key opens the box menu above the tabs
		String[] toasts = { "当前无正在下载的游戏！", "当前无未下载完全的游戏！", "所有游戏已是最新版本,无需更新!" };
		int[] items = { R.id.pause_all, R.id.download_all, R.id.update_all };
		for (int i = 0; i < items.length; i++) {
			home.openOptionsMenu();
			PopupWindow menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			assertTrue(menu.isShowing());
			Accounts.tap(menu.getContentView().findViewById(items[i]));
			home.closeOptionsMenu();
			Screens.idle(300);
			assertFalse(menu.isShowing());
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
		}

		boolean muted = DGCInternal.getInstance().isStreamMute();
		Accounts.tap(box.findViewById(R.id.silence));
		assertEquals(muted ? "游戏静音已关闭！" : "游戏静音已开启！", ShadowToast.getTextOfLatestToast());
		assertEquals(!muted, DGCInternal.getInstance().isStreamMute());

		DGCInternal.gClickTime = 0;
		box.findViewById(R.id.memory_clear).performClick();
		Dialog clean = ShadowDialog.getLatestDialog();
		assertTrue(clean instanceof ClearMemoryPopup);
		assertTrue(clean.isShowing());
	}
}
