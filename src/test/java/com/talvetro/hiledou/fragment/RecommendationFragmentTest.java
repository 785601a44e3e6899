package com.talvetro.hiledou.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.talvetro.hiledou.R;
import com.talvetro.hiledou.Screens;
import com.talvetro.hiledou.activity.GameInfoActivity;
import com.talvetro.hiledou.activity.HomeActivity;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.widgets.ViewPagerGallery;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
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

@RunWith(RobolectricTestRunner.class)
public class RecommendationFragmentTest {

	/** The result array of a GET from the stand-in server. */
	static JSONArray result(String pathAndQuery) throws Exception {
		try (InputStream in = new URL(System.getProperty("hiledou.server") + pathAndQuery).openStream()) {
			return (JSONArray) ((JSONObject) JSONValue.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8))).get("result");
		}
	}

	static List<String> names(JSONArray games) {
		List<String> names = new ArrayList<String>();
		for (Object g : games) {
			names.add((String) ((JSONObject) g).get("name"));
		}
		return names;
	}

	static List<String> shown(RecommendationFragment f) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < f.mGameListAdapter.getCount(); i++) {
			names.add(((Game) f.mGameListAdapter.getItem(i)).getName());
		}
		return names;
	}

	/** Scrolls the list to its end, as a fling that stops there. */
	static void scrollToEnd(ListView list) throws InterruptedException {
		for (int i = 0; i < 100 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			list.scrollListBy(list.getHeight());
		}
		Shadows.shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		Screens.idle(1000);
	}

	static HomeActivity home() throws InterruptedException {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Screens.idle(2000);
		return home;
	}

	static void offline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
	}

	@Test
	public void coverflowAndGameListWithPagingAndTaps() throws Exception {
		HomeActivity home = home();
		RecommendationFragment f = (RecommendationFragment) home.mLastFragment;
		JSONArray clips = result("coverflows/push_game");
		assertEquals(clips.size(), f.mCoverflowList.size());
		ViewPagerGallery gallery = (ViewPagerGallery) f.getView().findViewById(R.id.coverflow);
		assertTrue(gallery.getChildCount() > 0);
		assertNotNull(((ImageView) gallery.getSelectedView()).getDrawable());
		int clip = gallery.getSelectedItemPosition();
		Screens.idle(5500);
		assertEquals(clip + 1, gallery.getSelectedItemPosition());

		// the first page, then the rest on scrolling to the end, then nothing more
		JSONArray page1 = result("Gamesets/getGames/145/0/20/1"), page2 = result("Gamesets/getGames/145/20/20/1");
		assertEquals(names(page1), shown(f));
		ListView list = (ListView) f.getView().findViewById(android.R.id.list);
		scrollToEnd(list);
		List<String> all = names(page1);
		all.addAll(names(page2));
		assertEquals(all, shown(f));
		scrollToEnd(list);
		assertEquals(all, shown(f));
		assertTrue(f.footerView.isLastPage);

		// a clip runs its action; a row opens its game
		gallery.performItemClick(gallery.getSelectedView(), gallery.getSelectedItemPosition(), 0);
		Intent clipped = Shadows.shadowOf(home).getNextStartedActivity();
		assertNotNull(clipped);
		assertEquals(f.mCoverflowList.get(gallery.getSelectedItemPosition() % clips.size()).getAction(),
				"gameinfo://" + clipped.getLongExtra("GAME_ID", 0));
		DGCInternal.gClickTime = 0;
		f.mGameListAdapter.getView(0, null, list).findViewById(R.id.re_item).performClick();
		Intent row = Shadows.shadowOf(home).getNextStartedActivity();
		assertEquals(GameInfoActivity.class.getName(), row.getComponent().getClassName());
		assertEquals(names(page1).get(0), ((Game) row.getSerializableExtra("GAME")).getName());
	}

	@Test
	public void offlineTheCachedListsShow() throws Exception {
		RecommendationFragment online = (RecommendationFragment) home().mLastFragment;
		List<String> games = shown(online);
		// a later page loaded before going offline does not replace the first
		scrollToEnd((ListView) online.getView().findViewById(android.R.id.list));
		assertNotEquals(games, shown(online));
		int clips = online.mCoverflowList.size();
		offline();
		RecommendationFragment cached = (RecommendationFragment) home().mLastFragment;
		assertEquals(games, shown(cached));
		assertEquals(clips, cached.mCoverflowList.size());
		assertEquals(View.GONE, cached.getView().findViewById(R.id.no_network_view).getVisibility());
	}

	@Test
	public void offlineWithNothingCachedShowsTheNoNetworkPage() throws Exception {
		offline();
		RecommendationFragment f = (RecommendationFragment) home().mLastFragment;
		View noNet = f.getView().findViewById(R.id.no_network_view);
		assertEquals(View.VISIBLE, noNet.getVisibility());
		DGCInternal.gClickTime = 0;
		noNet.findViewById(R.id.network_refresh).performClick();
		Screens.idle(1500);
		assertEquals(View.VISIBLE, noNet.getVisibility());
		assertEquals(0, f.mGameListAdapter.getCount());
	}
}
