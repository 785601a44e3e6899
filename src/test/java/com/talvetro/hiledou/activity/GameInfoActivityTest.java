package com.talvetro.hiledou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talvetro.hiledou.Games;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.Screens;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.helpers.ActionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class GameInfoActivityTest {

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A row of a game set opens the page with the game; the page loads it again and fills the brief. */
	@Test
	public void listRowOpensTheGamePage() throws Exception {
		Intent set = new Intent(RuntimeEnvironment.getApplication(), GameSetActivity.class);
		set.putExtra("GAMESET_ID", 12L);
		Activity list = Robolectric.buildActivity(GameSetActivity.class, set).setup().get();
		assertTrue(Games.await(() -> list.findViewById(R.id.re_item) != null, 5000));
		View row = list.findViewById(R.id.re_item);
		String name = ((TextView) row.findViewById(R.id.gameName)).getText().toString();
		Screens.idle(750); // taps are taken at most once in 700 ms, app-wide
		row.performClick();
		Activity a = Screens.follow(list, 3000);
		assertEquals(GameInfoActivity.class, a.getClass());
		Screens.idle(2000);

		Game game = (Game) a.getIntent().getSerializableExtra("GAME");
		assertEquals(name, text(a, com.talvetro.hiledou.lib.R.id.title));
		assertEquals("评论" + game.getCommentCount(), text(a, com.talvetro.hiledou.lib.R.id.right));
		assertEquals("下载", text(a, com.talvetro.hiledou.lib.R.id.tv_download));
		assertEquals(game.getDescription(), text(a, R.id.tv_desc));
		assertEquals("版本：" + game.getVersionName(), text(a, R.id.version));
		// one dot a screenshot, also after the page has loaded the game a second time
		assertEquals(game.getScreenshots().size(), ((ViewGroup) a.findViewById(R.id.shots_pointer)).getChildCount());
		assertTrue(a.findViewById(R.id.security_bar).isShown());
		assertTrue(a.findViewById(R.id.ll_recommand).isShown());
		assertTrue("the header leaves room for the brief", a.findViewById(R.id.frame_contain).getHeight() > 0);
	}

	/** gameinfo://21 loads the game by id: header, security labels, the news strip and the related games. */
	@Test
	public void actionLoadsTheGameById() throws Exception {
		Activity from = Robolectric.buildActivity(AboutActivity.class).setup().get();
		ActionHelper.doAction(from, "gameinfo://21");
		Activity a = Screens.follow(from, 3000);
		Screens.idle(2000);

		assertEquals("三国战记", text(a, com.talvetro.hiledou.lib.R.id.title));
		assertEquals("无病毒", text(a, R.id.security_virus));
		assertEquals("有广告", text(a, R.id.security_ad));
		assertEquals("免费", text(a, R.id.security_charge));
		ViewGroup news = a.findViewById(R.id.ll_infos);
		assertEquals("《三国战记》新服“群雄逐鹿”今晚开启",
				((TextView) news.getChildAt(0).findViewById(R.id.articleTitle)).getText().toString());
		assertFalse("two articles: no \"more\"", a.findViewById(R.id.tv_morenews).isShown());

		// the comment count opens the game's comments
		a.findViewById(com.talvetro.hiledou.lib.R.id.right).performClick();
		Intent comments = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(GameCommentActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals("GAME", comments.getStringExtra("CommentActivity"));
		assertEquals("21", ((Game) comments.getSerializableExtra("GAME")).getId());

		// a related game replaces this page
		AdapterView<?> related = a.findViewById(R.id.recommend_games);
		Game other = (Game) related.getItemAtPosition(0);
		related.performItemClick(related.getChildAt(0), 0, 0);
		Intent next = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(other.getId(), ((Game) next.getSerializableExtra("GAME")).getId());
		assertTrue(a.isFinishing());
	}

	/** A screenshot opens the large photos at its index, with the full-size URLs. */
	@Test
	public void screenshotOpensLargePhotos() throws Exception {
		Activity a = Games.page(9);
		AdapterView<?> shots = a.findViewById(R.id.gameScreenshots);
		shots.performItemClick(shots.getChildAt(0), 1, 1);
		Intent photos = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(LargePhotoViewActivity.class.getName(), photos.getComponent().getClassName());
		assertEquals(1, photos.getIntExtra(LargePhotoViewActivity.SELECTEDINDEX, -1));
		assertEquals(3, photos.getStringArrayListExtra(LargePhotoViewActivity.PHOTOURLS).size());
		assertEquals(LargePhotoViewActivity.FROMGAME, photos.getStringExtra(LargePhotoViewActivity.FROM));
	}

	/** Offline the page shows the no-network view; its button retries once the network is back. */
	@Test
	public void noNetworkThenRetry() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		Activity a = Games.page(13);
		assertTrue(a.findViewById(R.id.no_network_view).isShown());
		assertEquals("游戏", text(a, com.talvetro.hiledou.lib.R.id.title));

		a.findViewById(R.id.network_refresh).performClick();
		Screens.idle(500);
		assertEquals("still offline", "游戏", text(a, com.talvetro.hiledou.lib.R.id.title));

		Shadows.shadowOf(cm).setActiveNetworkInfo(network);
		Screens.idle(2500); // the offline notice goes away after its delay
		a.findViewById(R.id.network_refresh).performClick();
		assertTrue(Games.await(() -> "极速赛车".equals(text(a, com.talvetro.hiledou.lib.R.id.title)), 5000));
		assertFalse(a.findViewById(R.id.no_network_view).isShown());
		assertTrue(a.findViewById(R.id.tv_desc).isShown());
	}
}
