package com.talvetro.hiledou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetro.hiledou.Games;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.Screens;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.beans.GameSet;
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
public class GameSetActivityTest {

	/** gameset://id: the set is fetched by id (gamesets/view), its 24 games come 20 at a time, the comment button opens its comments. */
	@Test
	public void setFromActionPagesItsGamesAndOpensComments() throws Exception {
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		ActionHelper.doAction(from, "gameset://145");
		FragmentActivity a = (FragmentActivity) Screens.follow(from, 5000);
		assertEquals(145L, a.getIntent().getLongExtra(GameSetActivity.GAMESET_ID, 0));
		assertTrue(Games.await(() -> a.getSupportFragmentManager().findFragmentByTag("gameSet") != null, 5000));
		assertEquals("首页推荐", ((TextView) a.findViewById(R.id.title)).getText().toString());
		CommonGamesFragment f = (CommonGamesFragment) a.getSupportFragmentManager().findFragmentByTag("gameSet");
		assertTrue(Games.await(() -> f.mAdapter.getCount() == 20, 5000));
		assertEquals("星际矿工", ((Game) f.mAdapter.getItem(0)).getName()); // in the set's own order
		Lists.toFooter(f.footerView.mListView);
		assertTrue(Games.await(() -> f.mAdapter.getCount() == 24, 5000));
		assertEquals("编辑精选", ((TextView) a.findViewById(R.id.game_set_list_header_txt)).getText().toString());

		Lists.tap(a.findViewById(R.id.right));
		Intent comments = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(GameCommentActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals("GAMESET", comments.getStringExtra("CommentActivity"));
		assertEquals(145L, ((GameSet) comments.getSerializableExtra("GAMESET")).getId());
	}

	/** From the sets list (the games tab's third page) the set object comes along and is not fetched again. */
	@Test
	public void setFromTheSetsList() throws Exception {
		Intent home = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("TAB", "GAME")
				.putExtra("SUBTAB", "COMPILATION");
		Activity h = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
		ListView sets = (ListView) h.findViewById(R.id.container).findViewById(android.R.id.list);
		assertTrue(Games.await(() -> sets.getAdapter().getCount() > 4, 5000));
		Screens.idle(750); // the app's click throttle
		sets.performItemClick(null, 2, 0); // after the pull-to-refresh header: 热血动作
		FragmentActivity a = (FragmentActivity) Screens.follow(h, 5000);
		assertEquals(GameSetActivity.class, a.getClass());
		assertEquals("热血动作", ((GameSet) a.getIntent().getSerializableExtra("GAMESET")).getName());
		assertTrue(Games.await(() -> a.getSupportFragmentManager().findFragmentByTag("gameSet") != null
				&& ((CommonGamesFragment) a.getSupportFragmentManager().findFragmentByTag("gameSet")).mAdapter.getCount() == 5, 5000));
	}

	/** An id that the server doesn't know closes the screen. */
	@Test
	public void unknownSetCloses() throws Exception {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), GameSetActivity.class).putExtra(GameSetActivity.GAMESET_ID, 999L);
		Activity a = Robolectric.buildActivity(GameSetActivity.class, in).setup().get();
		assertTrue(Games.await(a::isFinishing, 5000));
	}

	/** A pushed set reaching the open set screen takes its place: one list, the new set's. */
	@Test
	public void aPushedSetReplacesTheOpenOne() throws Exception {
		Intent first = new Intent(RuntimeEnvironment.getApplication(), GameSetActivity.class).putExtra(GameSetActivity.GAMESET_ID, 145L);
		ActivityController<GameSetActivity> c = Robolectric.buildActivity(GameSetActivity.class, first).setup();
		assertTrue(Games.await(() -> c.get().getSupportFragmentManager().findFragmentByTag("gameSet") != null, 5000));
		c.newIntent(new Intent(first).putExtra(GameSetActivity.GAMESET_ID, 12L));
		TextView title = (TextView) c.get().findViewById(R.id.title);
		assertTrue(Games.await(() -> "热血动作".equals(title.getText().toString()), 5000));
		assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.container)).getChildCount());
	}
}
