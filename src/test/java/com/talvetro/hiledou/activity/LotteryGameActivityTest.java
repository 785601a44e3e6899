package com.talvetro.hiledou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talvetro.hiledou.Games;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.Screens;
import com.talvetro.hiledou.WebPage;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.models.DownloadModel;
import com.talvetro.hiledou.models.LotteryModel;
import com.talvetro.hiledou.utils.Callback;
import com.talvetro.hiledou.utils.ContextUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ServerStore;

@RunWith(RobolectricTestRunner.class)
public class LotteryGameActivityTest {

	/** Adds one lottery chance for this device on the server and returns the device's chances. */
	private static long chances() throws Exception {
		final String[] reply = new String[1];
		LotteryModel.setLotteryChance(ContextUtil.getUUID(RuntimeEnvironment.getApplication()), new Callback() {
			@Override
			public void onSuccess(String object) {
				reply[0] = object;
			}

			@Override
			public void onFail(ErrorMsg errorMsg) {
				reply[0] = "";
			}
		});
		for (int i = 0; i < 100 && reply[0] == null; i++) {
			Screens.idle(20);
		}
		JSONObject result = (JSONObject) ((JSONObject) JSONValue.parse(reply[0])).get("result");
		return (Long) result.get("chances");
	}

	private static List<View> rows(ListView list) {
		List<View> rows = new ArrayList<View>();
		for (int n = 0; n < list.getChildCount(); n++) {
			if (list.getChildAt(n).findViewById(R.id.gameName) != null) {
				rows.add(list.getChildAt(n));
			}
		}
		return rows;
	}

	private static String name(View row) {
		return ((TextView) row.findViewById(R.id.gameName)).getText().toString();
	}

	@Test
	public void lotteryGamesFromThePageAndADownloadsChance() throws Exception {
		Activity home = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityController<WebViewActivity> web = Robolectric.buildActivity(WebViewActivity.class, new Intent(home,
				WebViewActivity.class).putExtra("WEB_TYPE", "OTHER").putExtra("url",
				DGCInternal.getInstance().getHiledouServer() + "activity/detail207?id=1")).setup();
		WebPage page = new WebPage(web.get().getWindow().getDecorView());
		page.load();
		page.call("showLotteryGameList");
		Intent i = Shadows.shadowOf(web.get()).getNextStartedActivity();
		assertEquals(LotteryGameActivity.class.getName(), i.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(LotteryGameActivity.class, i).setup().get();
		Screens.idle(1000);
		assertEquals("抽奖游戏", WebViewActivityTest.title(a));
		PullToRefreshListView ptr = (PullToRefreshListView) a.findViewById(R.id.pullToRefreshListview);
		ListView list = ptr.getRefreshableView();
		List<String> names = new ArrayList<String>();
		for (View row : rows(list)) {
			names.add(name(row));
		}
		assertEquals("[糖果消消看, 极速赛车, 欢乐斗地主, 三国战记]", names.toString());

		// a pull reloads the first page in place of the list
		WebPage.pull(ptr);
		Screens.idle(1000);
		assertEquals(4, rows(list).size());

		View row = null;
		String pkg = null;
		for (View r : rows(list)) {
			if (row == null && DownloadModel.getInstance().getGame((String) r.getTag()) == null) {
				row = r;
				pkg = (String) r.getTag();
			}
		}
		assertNotNull("a lottery game not downloaded yet", row);

		// not on WiFi: declining the prompt downloads nothing
		DGCInternal.gClickTime = 0;
		row.findViewById(R.id.circleprogress).performClick();
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals("当前不是WiFi网络，下载会消耗手机流量，是否继续？",
				((TextView) prompt.findViewById(R.id.tips_content)).getText().toString());
		prompt.findViewById(R.id.no).performClick();
		Screens.idle(300);
		assertNull(DownloadModel.getInstance().getGame(pkg));

		long before = chances();
		DGCInternal.gClickTime = 0;
		row.findViewById(R.id.circleprogress).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
		assertEquals("已开始下载", ShadowToast.getTextOfLatestToast());
		for (int n = 0; n < 100 && DownloadModel.getInstance().getGame(pkg).getStatus() != 200; n++) {
			Screens.idle(50);
		}
		Screens.idle(500);
		assertEquals(200, DownloadModel.getInstance().getGame(pkg).getStatus());
		assertEquals(before + 2, chances());

		// back on the page, it is told where the user has been
		a.finish();
		web.pause().stop().restart().start().resume();
		Screens.idle(100);
		assertEquals("javascript:if(API){API.fireEvent( 'pageback', 'downloadgamelist')};", page.url());
	}

	/** A lottery game's download paused elsewhere, resumed from the list after the no-WiFi prompt, earns its chance. */
	@Test
	public void aResumedDownloadAfterThePromptEarnsAChance() throws Throwable {
		Game game = null;
		for (Game g : LotteryModel.getLotteryGame(1)) {
			if (game == null && DownloadModel.getInstance().getGame(g.getPackageName()) == null) {
				game = g;
			}
		}
		final String pkg = game.getPackageName();
		JSONObject record = ServerStore.find("games", game.getId());
		record.put("rate", "8"); // the mirror sends it slowly, so that it can be paused
		try {
			DownloadModel.getInstance().start(game);
			assertTrue(Games.await(() -> DownloadModel.getInstance().getGame(pkg).getCurrentLength() > 0, 5000));
			DownloadModel.getInstance().stop(DownloadModel.getInstance().getGame(pkg));
			assertTrue(Games.await(() -> DownloadModel.getInstance().getGame(pkg).getStatus() != 192, 5000));
		} finally {
			record.remove("rate");
		}

		Activity a = Robolectric.buildActivity(LotteryGameActivity.class).setup().get();
		Screens.idle(1000);
		View row = ((ListView) ((PullToRefreshListView) a.findViewById(R.id.pullToRefreshListview)).getRefreshableView())
				.findViewWithTag(pkg);
		long before = chances();
		DGCInternal.gClickTime = 0;
		row.findViewById(R.id.circleprogress).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
		assertTrue(Games.await(() -> DownloadModel.getInstance().getGame(pkg).getStatus() == 200, 5000));
		Screens.idle(500);
		assertEquals(before + 2, chances());
	}

	@Test
	public void pageOneStartsTheListAndPageTwoFollowsTwentyGames() throws Throwable {
		assertEquals(4, LotteryModel.getLotteryGame(1).size());
		assertTrue(LotteryModel.getLotteryGame(2).isEmpty());
	}
}
