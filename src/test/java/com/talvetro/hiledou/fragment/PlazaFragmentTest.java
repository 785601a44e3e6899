package com.talvetro.hiledou.fragment;

import static com.talvetro.hiledou.fragment.RecommendationFragmentTest.names;
import static com.talvetro.hiledou.fragment.RecommendationFragmentTest.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.Screens;
import com.talvetro.hiledou.activity.AccountManagerActivity;
import com.talvetro.hiledou.activity.AuthSinaActivity;
import com.talvetro.hiledou.activity.GameInfoActivity;
import com.talvetro.hiledou.activity.HomeActivity;
import com.talvetro.hiledou.activity.LiaobaThemeActivity;
import com.talvetro.hiledou.activity.PhotoUnionActivity;
import com.talvetro.hiledou.activity.UserActivity;
import com.talvetro.hiledou.activity.UserLoginActivity;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.beans.Sns;
import com.talvetro.hiledou.internal.DGCInternal;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
import org.robolectric.shadows.ShadowToast;

import stubserver.ServerStore;

@RunWith(RobolectricTestRunner.class)
public class PlazaFragmentTest {

	static HomeActivity plaza() throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("TAB", "BBS");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
		Screens.idle(2500);
		return home;
	}

	static Intent started(HomeActivity home, View tapped) {
		DGCInternal.gClickTime = 0;
		tapped.performClick();
		return Shadows.shadowOf(home).getNextStartedActivity();
	}

	/** The bricks shown in the square wall grid(s). */
	static int bricks(View wall) {
		int n = 0;
		if (wall.getId() == R.id.icon_bg && wall.getVisibility() == View.VISIBLE && ((View) wall.getParent()).getVisibility() == View.VISIBLE) {
			n++;
		}
		if (wall instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) wall).getChildCount(); i++) {
				n += bricks(((ViewGroup) wall).getChildAt(i));
			}
		}
		return n;
	}

	@Test
	public void themesSquarePhotosAndPlayingShowAndOpen() throws Exception {
		HomeActivity home = plaza();
		View plaza = home.mLastFragment.getView();
		JSONObject topics;
		try (InputStream in = new URL(System.getProperty("hiledou.server")
				+ "api.php?mod=liaobaapi&proto=1316&lastpost=3600&page=1&pagesize=20").openStream()) {
			topics = (JSONObject) ((JSONArray) ((JSONObject) JSONValue.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8))).get("list")).get(0);
		}
		TextView topic = (TextView) plaza.findViewById(R.id.ll_theme).findViewById(R.id.title);
		assertEquals("[" + topics.get("forumname") + "]  " + topics.get("subject"), topic.getText().toString());
		Intent theme = started(home, plaza.findViewById(R.id.ll_theme));
		assertEquals(LiaobaThemeActivity.class.getName(), theme.getComponent().getClassName());
		assertTrue(theme.getStringExtra("url").endsWith("tid=" + topics.get("tid")));

		assertEquals(result("bricks/square_list").size(), bricks(plaza.findViewById(R.id.fl_liaobamodel)));
		LinearLayout photos = (LinearLayout) plaza.findViewById(R.id.meitu_content);
		assertEquals(2, photos.getChildCount());
		// a photo opens its action (the first: gameinfo://23)
		assertEquals(GameInfoActivity.class.getName(),
				started(home, ((ViewGroup) photos.getChildAt(0)).getChildAt(0)).getComponent().getClassName());
		assertEquals(PhotoUnionActivity.class.getName(), started(home, plaza.findViewById(R.id.more_pic)).getComponent().getClassName());

		AdapterView<?> playing = (AdapterView<?>) plaza.findViewById(R.id.now_playing_listview);
		List<String> played = names(result("games/playing?type=1"));
		assertEquals(played.size(), playing.getAdapter().getCount());
		DGCInternal.gClickTime = 0;
		playing.performItemClick(null, 1, 1);
		Intent game = Shadows.shadowOf(home).getNextStartedActivity();
		assertEquals(GameInfoActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(played.get(1), ((Game) game.getSerializableExtra("GAME")).getName());

		// the Sina tile signs in through Sina, or binds it to the signed-in player (who has none bound here)
		Sns.getInstance().setSina(null);
		Intent sina = started(home, plaza.findViewById(R.id.fl_sina));
		assertEquals(AuthSinaActivity.class.getName(), sina.getComponent().getClassName());
		assertEquals(DGCInternal.getInstance().getCurrentPlayer() == null ? AuthSinaActivity.SINA_TYPE_LOGIN
				: AuthSinaActivity.SINA_TYPE_BIND, sina.getIntExtra(AccountManagerActivity.TYPE, -1));
		// my centre: the signed-in player's page, or the login that leads there
		Intent centre = started(home, plaza.findViewById(R.id.user_icon));
		assertTrue(centre.getBooleanExtra("TO_LIAOBA", false));
		assertEquals(DGCInternal.getInstance().getCurrentPlayer() == null ? UserLoginActivity.class.getName()
				: UserActivity.class.getName(), centre.getComponent().getClassName());
	}

	@Test
	public void aSquareBrickOfAnUnknownActionOnlySaysSo() throws Exception {
		ServerStore.add("bricks", "wall", "square", "title", "分享", "color", "44aa88", "colspan", "1", "priority", "4",
				"width", "240", "height", "180", "action", "weixin://share");
		HomeActivity home = plaza();
		assertNull(started(home, home.mLastFragment.getView().findViewWithTag("weixin://share")));
		assertEquals("操作无响应，请更新至最新版本", ShadowToast.getTextOfLatestToast());
	}

	/** A finger drawn down the screen from the top of the scrolled-up page. */
	static void pull(View v) throws InterruptedException {
		long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 50, 0));
		for (int y = 60; y <= 700; y += 40) {
			v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + y, android.view.MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 800, android.view.MotionEvent.ACTION_UP, 100, 700, 0));
	}

	@Test
	public void refreshingReplacesTheWallsInsteadOfAddingToThem() throws Exception {
		HomeActivity home = plaza();
		View plaza = home.mLastFragment.getView();
		int square = bricks(plaza.findViewById(R.id.fl_liaobamodel));
		PullToRefreshScrollView pull = (PullToRefreshScrollView) plaza.findViewById(R.id.pullScrollView);
		for (int i = 0; i < 2; i++) {
			pull(pull);
			Screens.idle(1500);
			assertTrue(!pull.isRefreshing());
		}
		assertEquals(square, bricks(plaza.findViewById(R.id.fl_liaobamodel)));
		assertEquals(2, ((ViewGroup) plaza.findViewById(R.id.meitu_content)).getChildCount());
	}
}
