package com.talvetro.hiledou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvetro.hiledou.Games;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.Screens;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.fragment.CommonGamesFragment;
import com.talvetro.hiledou.helpers.ActionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BangdanActivityTest {

	/** orderlist:// opens the rankings: the menu's title and tabs, then each ranking pages 20 at a time. */
	@Test
	public void rankingsFromActionPageThroughTheList() throws Exception {
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		ActionHelper.doAction(from, "orderlist://");
		FragmentActivity a = (FragmentActivity) Screens.follow(from, 5000);
		assertEquals(BangdanActivity.class, a.getClass());
		ViewPager pager = (ViewPager) a.findViewById(R.id.viewpager);
		// the tabs an earlier screen loaded stay in the process; the title comes with the server's reply
		assertTrue(Games.await(() -> "排行榜".equals(((TextView) a.findViewById(R.id.title)).getText().toString()), 5000));
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals("网游榜", pager.getAdapter().getPageTitle(3));

		CommonGamesFragment hot = tab(a, 0);
		assertTrue(Games.await(() -> hot.mAdapter.getCount() == 20, 5000));
		assertEquals("三国战记", ((Game) hot.mAdapter.getItem(0)).getName()); // the most played first
		Lists.toFooter(hot.footerView.mListView);
		assertTrue(Games.await(() -> hot.mAdapter.getCount() == 30, 5000)); // the seed's 30 games

		pager.setCurrentItem(3);
		CommonGamesFragment net = tab(a, 3);
		assertTrue(Games.await(() -> net.mAdapter.getCount() == 5, 5000)); // the network games only
	}

	/** Offline the rankings say so; back online, the refresh button fetches the menu. */
	@Test
	public void offlineThenRefresh() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		FragmentActivity a = Robolectric.buildActivity(BangdanActivity.class).setup().get();
		Screens.idle(1100);
		ViewGroup menu = (ViewGroup) a.findViewById(R.id.viewpager).getParent().getParent(); // layout "game"
		View noNetwork = menu.getChildAt(1); // its own, not the ones of its pages
		assertEquals(R.id.no_network_view, noNetwork.getId());
		assertEquals(View.VISIBLE, noNetwork.getVisibility());
		assertEquals(View.GONE, menu.getChildAt(2).getVisibility()); // loading_process

		Shadows.shadowOf(cm).setActiveNetworkInfo(online);
		Lists.tap(noNetwork.findViewById(R.id.network_refresh));
		TextView title = (TextView) a.findViewById(R.id.title);
		assertTrue(Games.await(() -> title.getText().toString().equals("排行榜"), 5000));
		assertEquals(4, ((ViewPager) a.findViewById(R.id.viewpager)).getAdapter().getCount());
		assertEquals(View.GONE, noNetwork.getVisibility());
	}

	private static CommonGamesFragment tab(FragmentActivity a, int pos) throws InterruptedException {
		Screens.idle(100);
		return (CommonGamesFragment) a.getSupportFragmentManager().findFragmentByTag("BangdanFragment")
				.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + pos);
	}

	/** Turned, the screen shows its rankings again. */
	@Test
	public void aTurnedScreenShowsItsRankings() throws Exception {
		ActivityController<BangdanActivity> c = Robolectric.buildActivity(BangdanActivity.class).setup();
		Screens.idle(1500);
		c.recreate();
		ViewPager pager = (ViewPager) c.get().findViewById(R.id.viewpager);
		assertTrue(Games.await(() -> pager != null && pager.isShown() && pager.getAdapter().getCount() == 4, 5000));
	}
}
