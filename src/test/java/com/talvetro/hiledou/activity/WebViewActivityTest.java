package com.talvetro.hiledou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvetro.hiledou.Accounts;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.Screens;
import com.talvetro.hiledou.WebPage;
import com.talvetro.hiledou.beans.ActivityCard;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.helpers.ActionHelper;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.models.DownloadModel;
import com.talvetro.hiledou.models.GameModel;
import com.talvetro.hiledou.utils.Utils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

	private final String server = DGCInternal.getInstance().getHiledouServer();
	private Activity home;

	@Before
	public void setUp() throws Exception {
		Accounts.signOut();
		DGCInternal.gClickTime = 0;
		home = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private Activity other(String url, String title) throws Exception {
		Intent i = new Intent(home, WebViewActivity.class).putExtra("WEB_TYPE", "OTHER").putExtra("url", url)
				.putExtra("title", title);
		Activity a = Robolectric.buildActivity(WebViewActivity.class, i).setup().get();
		Screens.idle(100);
		return a;
	}

	static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.header).findViewById(R.id.title)).getText().toString();
	}

	static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static Intent next(Activity a) {
		return Shadows.shadowOf(a).getNextStartedActivity();
	}

	static String get(String url, String authorization) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestProperty("Authorization", authorization);
		return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	@Test
	public void dailyRecommendsLoadReloadAndGoBackThroughTheHistory() throws Exception {
		ActionHelper.doAction(home, "dailyrecommends://");
		Activity a = Screens.follow(home, 5000);
		WebPage page = new WebPage(a.getWindow().getDecorView());
		assertEquals(server + "promotes/home", page.url());
		assertEquals("今日今选", title(a));
		assertTrue(shown(a, R.id.loading_process));
		assertTrue(page.load().contains("糖果消消看"));
		assertFalse(shown(a, R.id.loading_process));
		assertEquals(View.VISIBLE, page.view.getVisibility());
		assertFalse(shown(a, R.id.empty_record));

		WebPage.pull(a.findViewById(R.id.pull_refresh_webview));
		assertEquals(1, page.shadow.getReloadInvocations());

		// a link opens in place; back returns to the list, then leaves
		String link = server + "activity/detail207?id=1";
		assertTrue(page.shadow.getWebViewClient().shouldOverrideUrlLoading(page.view, link));
		assertEquals(link, page.url());
		// a link to another site opens in the browser, not here
		page.shadow.getWebViewClient().shouldOverrideUrlLoading(page.view, "http://example.org/news");
		assertEquals("http://example.org/news", Shadows.shadowOf(a).getNextStartedActivity().getDataString());
		assertEquals(link, page.url());
		page.load();
		a.onBackPressed();
		assertEquals(server + "promotes/home", page.view.getUrl());
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void anyUrlWithItsTitleOfflineEmptyAndForeignPages() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		String url = server + "forum.php?sky=indexarea&mobile=yes&tpl_code=1";
		Activity a = other(url, "聊吧首页");
		WebPage page = new WebPage(a.getWindow().getDecorView());
		assertEquals("聊吧首页", title(a));
		assertTrue(shown(a, R.id.no_network_view));
		assertNull(page.url());

		// still offline: the retry keeps the no-network view
		a.findViewById(R.id.network_refresh).performClick();
		Screens.idle(1200);
		assertTrue(shown(a, R.id.no_network_view));
		assertNull(page.url());

		Shadows.shadowOf(cm).setActiveNetworkInfo(online);
		DGCInternal.gClickTime = 0;
		a.findViewById(R.id.network_refresh).performClick();
		Screens.idle(100);
		assertFalse(shown(a, R.id.no_network_view));
		assertEquals(url, page.url());
		page.load();
		assertEquals(View.VISIBLE, page.view.getVisibility());

		// a page that fails to load shows the empty view, whose button reloads
		page.failed(url);
		assertTrue(shown(a, R.id.empty_record));
		a.findViewById(R.id.no_data_refresh).performClick();
		Screens.idle(100);
		assertEquals(1, page.shadow.getReloadInvocations());
		assertFalse(shown(a, R.id.empty_record));

		// a page without the company's meta tag is not shown
		page.finished("http://example.net/", "<head><title>x</title></head><body>other site</body>");
		assertTrue(shown(a, R.id.empty_record));
		assertEquals(View.GONE, page.view.getVisibility());
	}

	@Test
	public void bridgeOpensTheAppsScreens() throws Exception {
		Activity a = other(server + "activity/detail207?id=1", null);
		assertEquals("活动大厅", title(a));
		WebPage page = new WebPage(a.getWindow().getDecorView());
		page.load();
		page.call("setTitle", "三国战记新服礼包");
		assertEquals("活动大厅", title(a));

		page.call("open", "gameinfo://21");
		Intent i = next(a);
		assertEquals(GameInfoActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(21L, i.getLongExtra("GAME_ID", 0));
		page.call("toGameInfo", "9");
		i = next(a);
		assertEquals(GameInfoActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(9L, i.getLongExtra("GAME_ID", 0));
		assertEquals("COMMENT", i.getStringExtra("SUBTAB"));
		page.call("openView", server + "activity/detail207?id=2");
		i = next(a);
		assertEquals(WebViewActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(server + "activity/detail207?id=2", i.getStringExtra("url"));
		assertEquals("OTHER", i.getStringExtra("WEB_TYPE"));
		page.call("toUserHome", "10002");
		i = next(a);
		assertEquals(UserActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("10002", ((Player) i.getSerializableExtra("player")).uid);
		page.call("showFullImage", server + "img/100x100/e8402c.png");
		i = next(a);
		assertEquals(LargePhotoViewActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(server + "img/100x100/e8402c.png", i.getStringArrayListExtra("PHOTOURLS").get(0));
		page.call("showReport", "{\"pid\":\"3\",\"pcontent\":\"五虎太难抽了\",\"tid\":\"1\",\"tcontent\":\"新服开荒攻略\"}");
		i = next(a);
		assertEquals(ComplaintActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("3", i.getStringExtra("comment_id"));
		assertEquals("1", i.getStringExtra("id_complaint"));
		assertFalse(i.getBooleanExtra("from", true));

		// the forum's own pages may name themselves
		Activity forum = other(server + "forum.php?sky=indexarea&mobile=yes&tpl_code=1", null);
		new WebPage(forum.getWindow().getDecorView()).call("setTitle", "聊吧");
		assertEquals("聊吧", title(forum));
	}

	@Test
	public void bridgeAnswersThePage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Utils.object2File(new ArrayList<ActivityCard>(), Utils.getLocalCache() + "activity_card");
		Activity a = other(server + "activity/detail207?id=2", null);
		WebPage page = new WebPage(a.getWindow().getDecorView());
		page.load();
		page.call("getPlayerInfo", "{\"actionId\":1}");
		assertEquals("javascript:if(API){API.executeCallback('', 1)};", page.url());
		Accounts.signIn("bob", "bob123");
		page.call("getPlayerInfo", "{\"actionId\":2}");
		assertEquals("javascript:if(API){API.executeCallback('10003', 2)};", page.url());

		page.call("setStorage", "fav_games", "21,9");
		page.call("getStorage", "{\"keys\":[\"fav_games\",\"none\"],\"actionId\":3}");
		assertEquals("javascript:if(API){API.executeCallback([\"21,9\",null], 3)};", page.url());

		// the page asks for a signed header, fetches its gift card with it, and hands it to the card box
		String cards = server + "cards?activity_id=2";
		page.call("getSignatureOauth", "{\"method\":\"GET\",\"url\":\"" + cards + "\",\"actionId\":4}");
		String js = page.url();
		assertTrue(js, js.startsWith("javascript:if(API){API.executeCallback('OAuth ") && js.endsWith("', 4)};"));
		String header = js.substring(js.indexOf("'") + 1, js.lastIndexOf("'"));
		String card = (String) ((JSONObject) JSONValue.parse(get(cards, header))).get("result");
		assertEquals(card, ((JSONObject) JSONValue.parse(get(cards, header))).get("result"));

		ImageView right = (ImageView) a.findViewById(R.id.header).findViewById(R.id.right);
		page.call("showCardBox");
		assertEquals(R.drawable.btn_card_box_selector, Shadows.shadowOf(right.getDrawable()).getCreatedFromResId());
		page.call("fetchCardNum", "{\"cardNO\":\"" + card + "\",\"name\":\"龙之传说新手礼包\",\"packageName\":"
				+ "\"com.example.dragonlegend\",\"type\":\"0\",\"activityId\":\"2\"}");
		assertTrue(shown(a, R.id.activity_box_tip));
		@SuppressWarnings("unchecked")
		List<ActivityCard> box = (List<ActivityCard>) Utils.file2Object(Utils.getLocalCache() + "activity_card");
		assertEquals(1, box.size());
		assertEquals(card, box.get(0).getCardNO());
		page.call("showCardBox");
		assertEquals(R.drawable.btn_card_box_selector2, Shadows.shadowOf(right.getDrawable()).getCreatedFromResId());

		page.call("commonMenu", "{\"menus\":[{\"text\":\"复制卡号\"},{\"text\":\"去存号箱\"}],\"actionId\":5}");
		Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		assertEquals("javascript:if(API){API.executeCallback({\"text\":\"去存号箱\"}, 5)};", page.url());

		right.performClick();
		Intent i = next(a);
		assertEquals(HomeActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("ACTIVITIES", i.getStringExtra("TAB"));
		assertEquals("3", i.getStringExtra("SUBTAB"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void dailyShare() throws Exception {
		ActionHelper.doAction(home, "dailyrecommends://");
		Activity a = Screens.follow(home, 5000);
		WebPage page = new WebPage(a.getWindow().getDecorView());
		page.load();
		View right = a.findViewById(R.id.header).findViewById(R.id.right);
		page.call("showDailyShare", "{\"title\":\"今日今选\"}");
		assertFalse(right.getVisibility() == View.VISIBLE);
		page.call("showDailyShare", "{\"title\":\"今日今选\",\"content\":\"今天推荐糖果消消看\"}");
		right.performClick();
		Intent send = next(a).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("今日今选", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("今天推荐糖果消消看", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void gameStatesAndDownloadEventsReachThePage() throws Throwable {
		Activity a = other(server + "promotes/home", null);
		WebPage page = new WebPage(a.getWindow().getDecorView());
		page.load();
		Game game = null;
		for (long id : new long[] { 14, 15, 16, 18, 19, 20 }) {
			Game g = GameModel.getGameProfile(a, id);
			if (game == null && DownloadModel.getInstance().getGame(g.getPackageName()) == null) {
				game = g;
			}
		}
		String pkg = game.getPackageName();
		String apk = game.getDownloadUrl();
		String ask = "{\"packages\":[{\"packageName\":\"" + pkg + "\",\"versionCode\":\"" + game.getVersionCode()
				+ "\",\"apkUrl\":\"" + apk + "\"},{\"packageName\":\"com.example.none\",\"versionCode\":\"1\","
				+ "\"apkUrl\":\"\"}],\"actionId\":7}";

		page.call("downloadGame", pkg, game.getIcon(), apk, game.getName());
		List<String> events = page.calls(3000);
		assertEquals("javascript:if(API){API.fireEvent( 'gamestatus',{\"down_progress\":100,\"packageName\":\"" + pkg
				+ "\",\"state\":5,\"unzip_progress\":0})};", events.get(events.size() - 1));
		page.call("getGameState", ask);
		assertEquals("javascript:if(API){API.executeCallback([{\"down_progress\":100,\"state\":5,\"unzip_progress\":0},"
				+ "{\"down_progress\":0,\"state\":0,\"unzip_progress\":0}], 7)};", page.url());

		while (next(a) != null) {
			// the download's own install prompt
		}
		page.call("installGame", pkg);
		Intent install = next(a);
		assertEquals("application/vnd.android.package-archive", install.getType());

		// not installed yet: starting it says so
		page.call("startGame", pkg);
		assertEquals("该游戏不存在，请重新下载", ShadowToast.getTextOfLatestToast());

		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = (int) game.getVersionCode();
		ShadowPackageManager pm = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.installPackage(info);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);
		page.call("startGame", pkg);
		assertEquals(main, next(a).getComponent());
	}
}
