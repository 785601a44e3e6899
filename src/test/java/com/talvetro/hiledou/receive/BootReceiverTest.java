package com.talvetro.hiledou.receive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.talvetro.hiledou.Games;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.Screens;
import com.talvetro.hiledou.activity.GameSetActivity;
import com.talvetro.hiledou.models.LocalAppModel;
import com.talvetro.hiledou.provider.Tables;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

	private static String column(android.net.Uri table, String pkg, String column) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(table, null, "bundle_id=?",
				new String[] { pkg }, null);
		try {
			return c.moveToNext() ? c.getString(c.getColumnIndex(column)) : null;
		} finally {
			c.close();
		}
	}

	/** The button of the game's row in an open list. */
	private static String rowButton(Activity list, String name) {
		View root = list.getWindow().getDecorView();
		for (View row : root.getTouchables()) {
			TextView title = row.findViewById(R.id.gameName);
			if (title != null && name.equals(title.getText().toString())) {
				return ((TextView) row.findViewById(R.id.progress_tv)).getText().toString();
			}
		}
		return null;
	}

	/** A game installed from elsewhere is checked with games/verify, marked unplayed and shown installed in the lists. */
	@Test
	public void addedGameIsVerifiedThenRemoved() throws Exception {
		Games.start();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameSetActivity.class);
		intent.putExtra("GAMESET_ID", 11L);
		Activity list = Robolectric.buildActivity(GameSetActivity.class, intent).setup().get();
		assertTrue(Games.await(() -> "下载".equals(rowButton(list, "糖果消消看")), 5000));

		Games.install("com.example.candymatch", 21, "糖果消消看");
		assertTrue(Games.await(() -> "1".equals(column(Tables.PKGTable.CONTENT_URI, "com.example.candymatch", "is_game")), 5000));
		assertEquals("com.example.candymatch", column(Tables.UnplayTable.CONTENT_URI, "com.example.candymatch", "bundle_id"));
		assertTrue(Games.await(() -> LocalAppModel.isGameInstalled("com.example.candymatch"), 3000));
		assertTrue(LocalAppModel.extractLocalInstalledGame("com.example.candymatch").isIsUnplay());
		assertTrue(Games.await(() -> "启动".equals(rowButton(list, "糖果消消看")), 3000));

		Games.remove("com.example.candymatch");
		assertTrue(Games.await(() -> !LocalAppModel.isGameInstalled("com.example.candymatch"), 3000));
		assertTrue(Games.await(() -> "下载".equals(rowButton(list, "糖果消消看")), 3000));
	}

	/** A package the server does not know as a game is not recorded as one. */
	@Test
	public void addedAppThatIsNoGame() throws Exception {
		Games.start();
		Games.install("com.example.notes", 3, "记事本");
		Screens.idle(1500);
		assertEquals(null, column(Tables.PKGTable.CONTENT_URI, "com.example.notes", "is_game"));
		assertFalse(LocalAppModel.isGameInstalled("com.example.notes"));
	}
}
