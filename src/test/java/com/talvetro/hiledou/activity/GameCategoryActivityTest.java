package com.talvetro.hiledou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetro.hiledou.Games;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.Screens;
import com.talvetro.hiledou.beans.Category;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.fragment.CommonGamesFragment;
import com.talvetro.hiledou.helpers.ActionHelper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class GameCategoryActivityTest {

	private static CommonGamesFragment tab(FragmentActivity a, int pos) {
		return (CommonGamesFragment) a.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + pos);
	}

	private static String first(CommonGamesFragment f) {
		return ((Game) f.mAdapter.getItem(0)).getName();
	}

	/** category://id:name: the name as title, the newest and the hottest of that category, the search button. */
	@Test
	public void categoryFromActionShowsNewestAndHottest() throws Exception {
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		ActionHelper.doAction(from, "category://3:角色扮演");
		FragmentActivity a = (FragmentActivity) Screens.follow(from, 5000);
		assertEquals(GameCategoryActivity.class, a.getClass());
		assertEquals("角色扮演", ((TextView) a.findViewById(R.id.title)).getText().toString());
		assertTrue(Games.await(() -> tab(a, 0).mAdapter.getCount() == 5 && tab(a, 1).mAdapter.getCount() == 5, 5000));
		assertEquals("仙侠奇缘", first(tab(a, 0))); // the latest release of the five
		assertEquals("龙之传说", first(tab(a, 1))); // the most played
		Lists.toFooter(tab(a, 0).footerView.mListView); // the next page is empty: the list ends
		assertTrue(Games.await(() -> tab(a, 0).footerView.isLastPage, 5000));
		assertEquals(5, tab(a, 0).mAdapter.getCount());

		Lists.tap(a.findViewById(R.id.right));
		Intent search = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("SEARCH_FROM_GAMECATEGORY", search.getStringExtra(SearchActivity.FROM));
	}

	/** From the categories list (the games tab's fourth page) the category object comes along. */
	@Test
	public void categoryFromTheCategoriesList() throws Exception {
		Intent home = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("TAB", "GAME")
				.putExtra("SUBTAB", "CATEGORY");
		Activity h = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
		ListView cats = (ListView) h.findViewById(R.id.container).findViewById(android.R.id.list);
		assertTrue(Games.await(() -> cats.getAdapter().getCount() > 4, 5000));
		assertTrue(Lists.texts(cats).containsAll(Arrays.asList("动作冒险(共5款)", "森林跑酷,忍者刀锋,地下城探险,机甲突击,弹弹英雄")));
		Screens.idle(750); // the app's click throttle
		cats.performItemClick(null, 2, 0); // after the pull-to-refresh header: 动作冒险
		FragmentActivity a = (FragmentActivity) Screens.follow(h, 5000);
		assertEquals(GameCategoryActivity.class, a.getClass());
		assertEquals("动作冒险", ((Category) a.getIntent().getSerializableExtra("Category")).getName());
		assertEquals("动作冒险", ((TextView) a.findViewById(R.id.title)).getText().toString());
		assertTrue(Games.await(() -> tab(a, 1).mAdapter.getCount() == 5, 5000));
		assertEquals("森林跑酷", first(tab(a, 1)));
	}

	/** A category with no games shows the empty view. */
	@Test
	public void emptyCategorySaysSo() throws Exception {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), GameCategoryActivity.class)
				.putExtra("CATEGORY_ID", "99").putExtra("CATEGORY_NAME", "空");
		FragmentActivity a = Robolectric.buildActivity(GameCategoryActivity.class, in).setup().get();
		assertTrue(Games.await(() -> tab(a, 0).footerView.isLastPage, 5000));
		Screens.idle(100);
		assertEquals(View.VISIBLE, tab(a, 0).getView().findViewById(R.id.empty_record).getVisibility());
	}
}
