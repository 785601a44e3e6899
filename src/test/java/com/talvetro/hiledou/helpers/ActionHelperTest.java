package com.talvetro.hiledou.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.talvetro.hiledou.Games;
import com.talvetro.hiledou.activity.BangdanActivity;
import com.talvetro.hiledou.activity.GameCategoryActivity;
import com.talvetro.hiledou.activity.GameInfoActivity;
import com.talvetro.hiledou.activity.GameSetActivity;
import com.talvetro.hiledou.activity.HomeActivity;
import com.talvetro.hiledou.activity.LiaobaThemeActivity;
import com.talvetro.hiledou.activity.PluginActivity;
import com.talvetro.hiledou.activity.PushWebViewActivity;
import com.talvetro.hiledou.activity.RecommendActivity;
import com.talvetro.hiledou.activity.UserLoginActivity;
import com.talvetro.hiledou.activity.UserNotificationActivity;
import com.talvetro.hiledou.activity.WebViewActivity;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.models.DownloadModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActionHelperTest {

	private Activity from;

	@Before
	public void setUp() {
		from = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Runs the action from a screen and returns the screen it starts, checking its class. */
	private Intent opens(String action, Class<?> screen) {
		ActionHelper.doAction(from, action);
		Intent next = Shadows.shadowOf(from).getNextStartedActivity();
		assertEquals(action, screen.getName(), next.getComponent().getClassName());
		return next;
	}

	/** Each scheme that Action.getAction dispatches opens its screen with its extras. */
	@Test
	public void eachSchemeOpensItsScreen() {
		assertEquals(145L, opens("gameset://145", GameSetActivity.class).getLongExtra(GameSetActivity.GAMESET_ID, 0));
		Intent info = opens("gameinfo://21:true:comment", GameInfoActivity.class);
		assertEquals(21L, info.getLongExtra("GAME_ID", 0));
		assertTrue(info.getBooleanExtra("AUTO_DOWNLOAD", false));
		assertEquals("comment", info.getStringExtra("SUBTAB"));
		assertEquals("DAILY_RECOMMAND", opens("dailyrecommends://", WebViewActivity.class).getStringExtra("WEB_TYPE"));
		Intent daily = opens("dailyrecommends://http%3A%2F%2Fexample.com%2Fp%3Fa%3D1", WebViewActivity.class);
		assertEquals("OTHER", daily.getStringExtra("WEB_TYPE"));
		assertEquals("http://example.com/p?a=1", daily.getStringExtra("url"));
		Intent category = opens("category://6:网络游戏", GameCategoryActivity.class);
		assertEquals("6", category.getStringExtra("CATEGORY_ID"));
		assertEquals("网络游戏", category.getStringExtra("CATEGORY_NAME"));
		assertEquals("BBS", opens("talkbar://", HomeActivity.class).getStringExtra("TAB"));
		Intent board = opens("talkbar://http%3A%2F%2Fbbs.example.com%2Fa:2:http%3A%2F%2Fbbs.example.com%2Fb", PushWebViewActivity.class);
		assertEquals("http://bbs.example.com/a", board.getStringExtra("url"));
		assertEquals("2", board.getStringExtra("SUBTAB"));
		assertEquals("http://bbs.example.com/b", board.getStringExtra("suburl"));
		assertEquals(DGCInternal.getBBSUrl() + "forum.php?mod=viewthread&mobile=yes&sky=talksubjectdetails&tid=3",
				opens("talkbar://3", LiaobaThemeActivity.class).getStringExtra("url"));
		Intent web = opens("http://example.com/news?id=1", WebViewActivity.class);
		assertEquals("OTHER", web.getStringExtra("WEB_TYPE"));
		assertEquals("http://example.com/news?id=1", web.getStringExtra("url"));
		assertEquals("HOME", opens("home://", HomeActivity.class).getStringExtra("TAB"));
		Intent game = opens("game://HOT", HomeActivity.class);
		assertEquals("GAME", game.getStringExtra("TAB"));
		assertEquals("HOT", game.getStringExtra("SUBTAB"));
		assertEquals("GAMEBOX", opens("gamebox://", HomeActivity.class).getStringExtra("TAB"));
		Intent gifts = opens("activities://GIFT", HomeActivity.class);
		assertEquals("ACTIVITIES", gifts.getStringExtra("TAB"));
		assertEquals("GIFT", gifts.getStringExtra("SUBTAB"));
		assertEquals("http://example.com/act", opens("activities://ACTIVITY:http%3A%2F%2Fexample.com%2Fact",
				PushWebViewActivity.class).getStringExtra("url"));
		assertEquals("BBS", opens("bbs://1", HomeActivity.class).getStringExtra("TAB"));
		assertEquals("", opens("msg://", UserNotificationActivity.class).getStringExtra("playerId"));
		assertTrue(opens("login://liaoba", UserLoginActivity.class).getBooleanExtra("TO_LIAOBA", false));
		assertEquals("Gamesets/getGames/12:%E7%83%AD", opens("gamelist://Gamesets/getGames/12:%E7%83%AD",
				RecommendActivity.class).getStringExtra("action"));
		Intent net = opens("netgames://NEWS:http%3A%2F%2Fexample.com%2Fd", HomeActivity.class);
		assertEquals("ACTIVITIES", net.getStringExtra("TAB"));
		assertEquals("NEWS", net.getStringExtra("SUBTAB"));
		assertEquals("http%3A%2F%2Fexample.com%2Fd", net.getStringExtra("detailurl"));
		Intent webview = opens("webview://http%3A%2F%2Fexample.com%2Fw", HomeActivity.class);
		assertEquals("webview", webview.getStringExtra("TAB"));
		assertEquals("http%3A%2F%2Fexample.com%2Fw", webview.getStringExtra("SUBTAB"));
		Intent photos = opens("usercenter://PICFALL", HomeActivity.class);
		assertEquals("photounion", photos.getStringExtra("TAB"));
		assertEquals("PICFALL", photos.getStringExtra("SUBTAB"));
		opens("orderlist://", BangdanActivity.class);

		ActionHelper.doAction(from, "face_plugin");
		ShadowActivity.IntentForResult plugin = Shadows.shadowOf(from).getNextStartedActivityForResult();
		assertEquals(PluginActivity.class.getName(), plugin.intent.getComponent().getClassName());
		assertEquals(8, plugin.requestCode);
	}

	/** download://id fetches the game, starts its download and opens the box; the push and the five-part forms go to the box directly. */
	@Test
	public void downloadStartsTheGameAndOpensTheBox() throws Exception {
		ActionHelper.doAction(from, "download://29", true);
		assertEquals("29", Shadows.shadowOf(from).getNextStartedActivity().getStringExtra("gameID"));
		Intent apk = opens("download://http%3A%2F%2Fexample.com%2Fa.apk:http%3A%2F%2Fexample.com%2Fa.png:A:com.example.a:true", HomeActivity.class);
		assertEquals("http://example.com/a.apk", apk.getStringExtra("apkurl"));
		assertEquals("http://example.com/a.png", apk.getStringExtra("icon"));
		assertEquals("com.example.a", apk.getStringExtra("pkg"));
		assertTrue(apk.getBooleanExtra("showdialog", false));

		ActionHelper.doAction(from, "download://29");
		Intent[] box = new Intent[1]; // the installer may come first, once the small file is in
		assertTrue(Games.await(() -> {
			Intent next = Shadows.shadowOf(from).getNextStartedActivity();
			box[0] = next != null && next.getComponent() != null ? next : box[0];
			return box[0] != null;
		}, 5000));
		assertEquals("开始下载水上摩托", ShadowToast.getTextOfLatestToast());
		assertEquals(HomeActivity.class.getName(), box[0].getComponent().getClassName());
		assertEquals("GAMEBOX", box[0].getStringExtra("TAB"));
		assertTrue(DownloadModel.getInstance().getState("com.example.jetski") != -1);
		DownloadModel.getInstance().stop();
	}

	/** A pushed action opens its screen over others (new task, top cleared) and marks it with PUSHID, so back leads Home. */
	@Test
	public void pushedActionsMarkTheirScreen() {
		ActionHelper.doAction(from, "gameset://11", true);
		Intent next = Shadows.shadowOf(from).getNextStartedActivity();
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
		assertEquals(flags, next.getFlags() & flags);
		assertEquals("PUSHID", next.getStringExtra("PUSHID"));

		Activity set = Robolectric.buildActivity(GameSetActivity.class, next).setup().get();
		set.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(HomeActivity.class.getName(), Shadows.shadowOf(set).getNextStartedActivity().getComponent().getClassName());
		assertTrue(set.isFinishing());
	}

	/** An unknown scheme opens nothing: the user is told to update, a push stays silent. */
	@Test
	public void unknownSchemeAsksForAnUpdate() {
		ActionHelper.doAction(from, "news://1");
		assertNull(Shadows.shadowOf(from).getNextStartedActivity());
		assertEquals("操作无响应，请更新至最新版本", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		ActionHelper.doAction(from, "prizegame://1", true);
		assertNull(Shadows.shadowOf(from).getNextStartedActivity());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	/** checkAction, which the push service asks (without a screen) before it shows a notification. */
	@Test
	public void checkActionAcceptsOnlyWellFormedActions() {
		assertTrue(ActionHelper.checkAction("gameinfo://21"));
		assertFalse(ActionHelper.checkAction("gameinfo://"));
		assertTrue(ActionHelper.checkAction("category://6:网络游戏"));
		assertFalse(ActionHelper.checkAction("category://6"));
		assertTrue(ActionHelper.checkAction("download://1:2:3:4:5"));
		assertFalse(ActionHelper.checkAction("download://1:2"));
		assertFalse(ActionHelper.checkAction("activities://a:b:c"));
		assertFalse(ActionHelper.checkAction("talkbar://"));
		assertTrue(ActionHelper.checkAction("home://"));
		assertFalse(ActionHelper.checkAction("news://1"));
	}
}
