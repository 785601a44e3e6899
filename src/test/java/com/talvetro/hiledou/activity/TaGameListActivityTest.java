package com.talvetro.hiledou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetro.hiledou.Games;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.beans.Game;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class TaGameListActivityTest {

	private static Activity start(String playerId) {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), TaGameListActivity.class).putExtra("playerId", playerId);
		return Robolectric.buildActivity(TaGameListActivity.class, in).setup().get();
	}

	/** A player's downloaded games (game/played), four to a row; a game opens its page. */
	@Test
	public void playedGamesFourToARow() throws Exception {
		String player = "ta" + System.nanoTime();
		for (int id : new int[] { 2, 6, 9, 13, 18 }) { // as the app counts a download (games/download)
			try (InputStream in = new URL(System.getProperty("hiledou.server") + "games/download?id=" + id + "&player_id=" + player).openStream()) {
				in.readAllBytes();
			}
		}
		Activity a = start(player);
		assertEquals(a.getString(R.string.ta_game), ((TextView) a.findViewById(R.id.title)).getText().toString());
		ListView list = (ListView) a.findViewById(android.R.id.list);
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		assertTrue(Games.await(() -> rows.getCount() == 2, 5000));
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < 2; i++) shown.addAll(Lists.texts(rows.getView(i, null, list)));
		assertEquals(new HashSet<>(Arrays.asList("糖果消消看", "忍者刀锋", "龙之传说", "极速赛车", "中国象棋")), new HashSet<>(shown));
		assertEquals(4, Lists.texts(rows.getView(0, null, list)).size());

		View row = rows.getView(0, null, list);
		Lists.tap(row.findViewById(R.id.lin_friend));
		Intent game = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(GameInfoActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(shown.get(0), ((Game) game.getSerializableExtra("GAME")).getName());
	}

	/** A player who played nothing gets the empty view. */
	@Test
	public void noGamesSaysSo() throws Exception {
		Activity a = start("nobody" + System.nanoTime());
		assertTrue(Games.await(() -> a.findViewById(R.id.empty_record).getVisibility() == View.VISIBLE, 5000));
	}
}
