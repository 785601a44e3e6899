package com.talvetro.hiledou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetro.hiledou.Games;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NewsDetailWebViewActivityTest {

	/** The title of the article shown now (the page keeps three WebViews and shows one). */
	private static String shownTitle(Activity a) {
		ViewGroup pages = a.findViewById(R.id.content_view);
		for (int i = 0; i < pages.getChildCount(); i++) {
			View title = pages.getChildAt(i).findViewById(R.id.newsTitle);
			if (title != null && title.isShown()) {
				return ((TextView) title).getText().toString();
			}
		}
		return null;
	}

	/** A fling (taps are taken at most once in 700 ms, app-wide). */
	private static void fling(Activity a, boolean toNext) throws InterruptedException {
		Screens.idle(750);
		long t = SystemClock.uptimeMillis();
		MotionEvent right = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 300, 0);
		MotionEvent left = MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 310, 0);
		if (toNext) {
			((GestureDetector.OnGestureListener) a).onFling(right, left, -2000, 0);
		} else {
			((GestureDetector.OnGestureListener) a).onFling(left, right, 2000, 0);
		}
		Screens.idle(600);
	}

	/** "More" on the game page lists all three articles; one opens at its place, flings page through the rest. */
	@Test
	public void newsListThenFlingThroughArticles() throws Exception {
		Activity game = Games.page(9);
		game.findViewById(R.id.tv_morenews).performClick();
		Activity list = Screens.follow(game, 3000);
		assertEquals(InformationActivity.class, list.getClass());
		assertTrue(Games.await(() -> ((ListView) list.findViewById(R.id.listview)).getChildCount() == 3, 5000));
		ListView rows = list.findViewById(R.id.listview);
		assertEquals("《龙之传说》冬季版本前瞻", ((TextView) rows.getChildAt(0).findViewById(R.id.articleTitle)).getText().toString());

		Screens.idle(750); // taps are taken at most once in 700 ms, app-wide
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		Activity a = Screens.follow(list, 3000);
		assertEquals(NewsDetailWebViewActivity.class, a.getClass());
		assertTrue(Games.await(() -> shownTitle(a) != null, 5000));
		assertEquals("《龙之传说》新资料片“巨龙觉醒”", shownTitle(a));
		assertEquals("龙之传说", ((TextView) a.findViewById(R.id.gameName)).getText().toString());

		fling(a, true);
		assertEquals("《龙之传说》开发者访谈", shownTitle(a));
		fling(a, true);
		assertEquals("the last article stays", "《龙之传说》开发者访谈", shownTitle(a));
		fling(a, false);
		fling(a, false);
		assertEquals("《龙之传说》冬季版本前瞻", shownTitle(a));
	}

	/** The strip's button: download from it, then it follows the install; an installed game offers to start. */
	@Test
	public void stripButtonFollowsTheGame() throws Exception {
		Games.start();
		Activity game = Games.page(21);
		((ViewGroup) game.findViewById(R.id.ll_infos)).getChildAt(0).performClick();
		Activity a = Screens.follow(game, 3000);
		Screens.idle(1500);
		TextView button = a.findViewById(R.id.tv_state);
		assertEquals("下载", button.getText().toString());

		button.performClick();
		Dialog noWifi = ShadowDialog.getLatestDialog();
		noWifi.findViewById(R.id.yes).performClick();
		assertTrue(Games.await(() -> "安装".equals(button.getText().toString()), 5000));

		Games.install("com.example.sanguo", 61, "三国战记");
		assertTrue(Games.await(() -> "启动".equals(button.getText().toString()), 5000));
	}
}
