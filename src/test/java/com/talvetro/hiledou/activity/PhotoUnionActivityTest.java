package com.talvetro.hiledou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetro.hiledou.Games;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.fragment.PhotoUnionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class PhotoUnionActivityTest {

	/** The photo wall (bricks/mito_list) two to a row; load-more ends on an empty page; a picture runs its action. */
	@Test
	public void photoWallLoadsMoreAndRunsAPicturesAction() throws Exception {
		PhotoUnionActivity a = Robolectric.buildActivity(PhotoUnionActivity.class).setup().get();
		assertEquals(a.getString(R.string.photo_union), ((TextView) a.findViewById(R.id.title)).getText().toString());
		ListView list = (ListView) a.findViewById(R.id.pullToRefreshMultiListView).findViewById(android.R.id.list);
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		assertTrue(Games.await(() -> rows.getCount() == 6, 5000)); // the seed's 12 pictures
		assertEquals("美图 1", Lists.texts(rows.getView(0, null, list)).get(0));
		assertEquals("美图 2", Lists.texts(rows.getView(0, null, list)).get(1));

		PhotoUnionFragment f = (PhotoUnionFragment) a.getSupportFragmentManager().findFragmentByTag(PhotoUnionFragment.TAG);
		Lists.toFooter(list);
		assertTrue(Games.await(() -> f.footerView.isLastPage, 5000));
		assertEquals(6, rows.getCount());

		Lists.tap(rows.getView(0, null, list).findViewById(R.id.image)); // 美图 1: gameinfo://23
		Intent game = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(GameInfoActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(23L, game.getLongExtra("GAME_ID", 0));
	}
}
