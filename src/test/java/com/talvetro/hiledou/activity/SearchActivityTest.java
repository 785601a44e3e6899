package com.talvetro.hiledou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.talvetro.hiledou.Games;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.Screens;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.db.DataBase;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	private static ActivityController<SearchActivity> start() {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
				.putExtra(SearchActivity.FROM, "SEARCH_FROM_HOMEPAGE");
		return Robolectric.buildActivity(SearchActivity.class, in).setup();
	}

	private static void search(Activity a, String keyword) throws InterruptedException {
		((EditText) a.findViewById(R.id.editSearch)).setText(keyword);
		Lists.tap(a.findViewById(R.id.btn_search));
	}

	private static ListView results(Activity a) {
		return (ListView) a.findViewById(R.id.search_resultlist);
	}

	private static String result(Activity a, int i) {
		return ((Game) results(a).getAdapter().getItem(i)).getName();
	}

	/** The hot lists, suggestions while typing, search by name, searching again from the history, a result opening its game. */
	@Test
	public void searchByNameFromHotListsToAGame() throws Exception {
		SearchActivity a = start().get();
		assertTrue(Games.await(() -> Lists.texts(a.findViewById(R.id.pullToRefreshListview)).containsAll(
				Arrays.asList("热门网游", "三国战记", "热门单机", "欢乐斗地主")), 5000));

		((EditText) a.findViewById(R.id.editSearch)).setText("跑");
		View panel = a.findViewById(R.id.search_history_scrollview);
		assertTrue(Games.await(() -> Lists.texts(panel).equals(Arrays.asList("森林跑酷")), 5000)); // a suggestion
		Lists.tap(a.findViewById(R.id.btn_search));
		assertTrue(Games.await(() -> results(a).isShown() && results(a).getAdapter().getCount() == 2, 5000)); // + footer
		assertEquals("森林跑酷", result(a, 0));

		search(a, "棋");
		assertTrue(Games.await(() -> results(a).getAdapter().getCount() == 3 && result(a, 0).equals("中国象棋"), 5000));
		assertEquals("五子棋", result(a, 1));

		((EditText) a.findViewById(R.id.editSearch)).setText(""); // the history, newest first
		assertEquals(Arrays.asList("棋", "跑"), Lists.texts(panel).subList(0, 2));
		Lists.tap((View) ((LinearLayout) a.findViewById(R.id.search_historylist)).getChildAt(2)); // "跑"
		assertTrue(Games.await(() -> results(a).isShown() && results(a).getAdapter().getCount() == 2
				&& result(a, 0).equals("森林跑酷"), 5000));

		Lists.tap(results(a).getAdapter().getView(0, null, results(a)).findViewById(R.id.re_item));
		Intent game = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(GameInfoActivity.class.getName(), game.getComponent().getClassName());
		assertEquals("森林跑酷", ((Game) game.getSerializableExtra("GAME")).getName());
	}

	/** Keywords searched from the keyboard go into the history; one is deleted, then all are cleared. */
	@Test
	public void historyDeleteOneThenClearAll() throws Exception {
		SearchActivity a = start().get();
		EditText edit = (EditText) a.findViewById(R.id.editSearch);
		for (String keyword : new String[] { "龙", "车", "塔" }) {
			edit.setText(keyword);
			Screens.idle(750);
			edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
			assertTrue(Games.await(() -> results(a).isShown(), 5000));
		}
		Lists.tap(a.findViewById(R.id.iv_clear)); // empties the field: the history shows
		View panel = a.findViewById(R.id.search_history_scrollview);
		assertEquals(Arrays.asList("塔", "车", "龙"), Lists.texts(panel).subList(0, 3)); // newest first

		LinearLayout rows = (LinearLayout) a.findViewById(R.id.search_historylist);
		Lists.tap(rows.getChildAt(2).findViewById(R.id.clear_icon)); // "车"
		assertEquals(Arrays.asList("塔", "龙"), Lists.texts(panel).subList(0, 2));
		assertFalse(DataBase.getInstance().getHistorySearchRecordTable().getMaxCountHistoryRecords().contains("车"));

		Lists.tap(rows.getChildAt(rows.getChildCount() - 1));
		assertEquals(View.GONE, panel.getVisibility());
		assertTrue(DataBase.getInstance().getHistorySearchRecordTable().getMaxCountHistoryRecords().isEmpty());
	}

	/** Nothing found: the promoted games (games/promote) under the "nothing found" header. */
	@Test
	public void nothingFoundShowsPromotedGames() throws Exception {
		SearchActivity a = start().get();
		search(a, "没有这个游戏");
		ListView promoted = (ListView) a.findViewById(R.id.hot_list);
		assertTrue(Games.await(() -> promoted.isShown() && promoted.getAdapter().getCount() > 3, 5000));
		assertEquals(View.GONE, results(a).getVisibility());
		assertEquals("没有找到相关游戏,为您推荐以下游戏", Lists.texts(promoted).get(0));
	}

	/** An empty keyword and a search without network each get their toast; offline the hot lists come from the cache. */
	@Test
	public void emptyKeywordAndNoNetwork() throws Exception {
		ActivityController<SearchActivity> first = start();
		Lists.tap(first.get().findViewById(R.id.btn_search));
		assertEquals(first.get().getString(R.string.search_no_keyword), ShadowToast.getTextOfLatestToast());
		assertTrue(Games.await(() -> Lists.texts(first.get().findViewById(R.id.pullToRefreshListview)).contains("三国战记"), 5000));
		first.pause().stop().destroy();

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		SearchActivity a = start().get();
		Screens.idle(200);
		assertTrue(Lists.texts(a.findViewById(R.id.pullToRefreshListview)).containsAll(Arrays.asList("热门网游", "三国战记")));
		assertEquals("no loading without a fetch", View.GONE, a.findViewById(R.id.loading_process).getVisibility());
		search(a, "跑");
		Screens.idle(100);
		assertEquals(a.getString(R.string.search_no_network), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, results(a).getVisibility());
	}

	/** Home's SEARCH tab opens the search (the header's search button: HomeActivityTest). */
	@Test
	public void openedFromHome() throws Exception {
		Intent tab = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("TAB", "SEARCH");
		Activity home = Robolectric.buildActivity(HomeActivity.class, tab).setup().get();
		assertEquals(SearchActivity.class.getName(), Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	/** Offline with nothing cached: the no-network view; tapping it back online brings the hot lists. */
	@Test
	public void noNetworkViewRetries() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		SearchActivity a = start().get();
		View noNetwork = a.findViewById(R.id.no_network_view);
		assertEquals(View.VISIBLE, noNetwork.getVisibility());

		Shadows.shadowOf(cm).setActiveNetworkInfo(online);
		Lists.tap(noNetwork);
		assertTrue(Games.await(() -> a.findViewById(R.id.pullToRefreshListview).isShown()
				&& Lists.texts(a.findViewById(R.id.pullToRefreshListview)).contains("热门网游"), 5000));
		assertEquals(View.GONE, noNetwork.getVisibility());
	}
}
