package com.talvetro.hiledou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.talvetro.hiledou.R;
import com.talvetro.hiledou.Screens;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.fragment.CommonGamesFragment;
import com.talvetro.hiledou.helpers.ActionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
		assertTrue(Lists.until(() -> pager.getAdapter().getCount() == 4, 5000));
		assertEquals("排行榜", ((TextView) a.findViewById(R.id.title)).getText().toString());
		assertEquals("网游榜", pager.getAdapter().getPageTitle(3));

		CommonGamesFragment hot = tab(a, 0);
		assertTrue(Lists.until(() -> hot.mAdapter.getCount() == 20, 5000));
		assertEquals("三国战记", ((Game) hot.mAdapter.getItem(0)).getName()); // the most played first
		Lists.toFooter(hot.footerView.mListView);
		assertTrue(Lists.until(() -> hot.mAdapter.getCount() == 30, 5000)); // the seed's 30 games

		pager.setCurrentItem(3);
		CommonGamesFragment net = tab(a, 3);
		assertTrue(Lists.until(() -> net.mAdapter.getCount() == 5, 5000)); // the network games only
	}

	private static CommonGamesFragment tab(FragmentActivity a, int pos) throws InterruptedException {
		Screens.idle(100);
		return (CommonGamesFragment) a.getSupportFragmentManager().findFragmentByTag("BangdanFragment")
				.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + pos);
	}
}
