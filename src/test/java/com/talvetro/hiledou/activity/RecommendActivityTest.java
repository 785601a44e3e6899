package com.talvetro.hiledou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.talvetro.hiledou.Games;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.Screens;
import com.talvetro.hiledou.fragment.CommonGamesFragment;
import com.talvetro.hiledou.helpers.ActionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecommendActivityTest {

	/** gamelist://path:title: the decoded title over the path's games, 20 at a time (path/offset/20/1). */
	@Test
	public void listFromActionPages() throws Exception {
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		ActionHelper.doAction(from, "gamelist://Gamesets/getGames/145:%E9%A6%96%E9%A1%B5%E6%8E%A8%E8%8D%90");
		FragmentActivity a = (FragmentActivity) Screens.follow(from, 5000);
		assertEquals(RecommendActivity.class, a.getClass());
		assertEquals("首页推荐", ((TextView) a.findViewById(R.id.title)).getText().toString());
		CommonGamesFragment f = (CommonGamesFragment) a.getSupportFragmentManager().findFragmentByTag("recommend");
		assertTrue(Games.await(() -> f.mAdapter.getCount() == 20, 5000));
		Lists.toFooter(f.footerView.mListView);
		assertTrue(Games.await(() -> f.mAdapter.getCount() == 24, 5000));
	}
}
