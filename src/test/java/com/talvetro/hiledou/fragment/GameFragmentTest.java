package com.talvetro.hiledou.fragment;

import static com.talvetro.hiledou.fragment.RecommendationFragmentTest.names;
import static com.talvetro.hiledou.fragment.RecommendationFragmentTest.result;
import static com.talvetro.hiledou.fragment.RecommendationFragmentTest.scrollToEnd;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talvetro.hiledou.R;
import com.talvetro.hiledou.Screens;
import com.talvetro.hiledou.activity.GameCategoryActivity;
import com.talvetro.hiledou.activity.GameInfoActivity;
import com.talvetro.hiledou.activity.GameSetActivity;
import com.talvetro.hiledou.activity.HomeActivity;
import com.talvetro.hiledou.beans.Category;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.beans.GameSet;
import com.talvetro.hiledou.internal.DGCInternal;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class GameFragmentTest {

	static Fragment page(GameFragment g, int index) throws InterruptedException {
		ViewPager pager = (ViewPager) g.getView().findViewById(R.id.viewpager);
		pager.setCurrentItem(index);
		Screens.idle(1500);
		return g.getChildFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + index);
	}

	static ListView list(Fragment f) {
		return (ListView) f.getView().findViewById(android.R.id.list);
	}

	static List<String> shown(CommonGamesFragment f) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < f.mAdapter.getCount(); i++) {
			names.add(((Game) f.mAdapter.getItem(i)).getName());
		}
		return names;
	}

	/** Taps the list's row of an item and returns the screen it starts. */
	static Intent tapRow(HomeActivity home, ListView list, int item) {
		DGCInternal.gClickTime = 0;
		int position = item + list.getHeaderViewsCount();
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
		return Shadows.shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void newestHotSetsAndCategoriesPagesListAndOpen() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("TAB", "GAME").putExtra("SUBTAB", "NEWEST");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
		Screens.idle(2000);
		GameFragment g = (GameFragment) home.mLastFragment;
		assertEquals(1, ((ViewPager) g.getView().findViewById(R.id.viewpager)).getCurrentItem());

		CommonGamesFragment newest = (CommonGamesFragment) page(g, 1);
		List<String> expected = names(result("game?order=desc&type=1&sort=release_date&limit=20&offset=0"));
		assertEquals(expected, shown(newest));
		scrollToEnd(list(newest));
		expected.addAll(names(result("game?order=desc&type=1&sort=release_date&limit=20&offset=20")));
		assertEquals(expected, shown(newest));

		CommonGamesFragment hot = (CommonGamesFragment) page(g, 0);
		List<String> hottest = names(result("game?order=desc&type=1&sort=player_count&limit=20&offset=0"));
		assertEquals(hottest, shown(hot));
		DGCInternal.gClickTime = 0;
		hot.mAdapter.getView(0, null, list(hot)).findViewById(R.id.re_item).performClick();
		Intent game = Shadows.shadowOf(home).getNextStartedActivity();
		assertEquals(GameInfoActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(hottest.get(0), ((Game) game.getSerializableExtra("GAME")).getName());

		Fragment sets = page(g, 2);
		JSONArray serverSets = result("gameset?type=1");
		ListAdapter setRows = list(sets).getAdapter();
		assertEquals(serverSets.size(), setRows.getCount() - list(sets).getHeaderViewsCount() - list(sets).getFooterViewsCount());
		Intent set = tapRow(home, list(sets), 1);
		assertEquals(GameSetActivity.class.getName(), set.getComponent().getClassName());
		assertEquals(names(serverSets).get(1), ((GameSet) set.getSerializableExtra("GAMESET")).getName());

		Fragment categories = page(g, 3);
		JSONArray serverCategories = result("category?type=1&offset=1&limit=1");
		Intent category = tapRow(home, list(categories), serverCategories.size() - 1);
		assertEquals(GameCategoryActivity.class.getName(), category.getComponent().getClassName());
		assertEquals(names(serverCategories).get(serverCategories.size() - 1), ((Category) category.getSerializableExtra("Category")).getName());
	}
}
