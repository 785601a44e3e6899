package com.talvetro.hiledou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talvetro.hiledou.Accounts;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.Screens;
import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.models.CommentModel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyPinglunActivityTest {

	/** A new player with a comment on each of these games (森林跑酷 5, 三国战记 21, 龙之传说 9), signed in. */
	private static Player commenter() throws Throwable {
		Player me = Accounts.signIn(Accounts.fresh("评论家"), "pw1234");
		for (String game : new String[] { "5", "21", "9" }) {
			CommentModel.addComment("GAME", me.uid, game, "评论游戏" + game, null);
			Screens.idle(300);
		}
		return me;
	}

	private static Activity open(Player me) throws InterruptedException {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), MyPinglunActivity.class).putExtra("playerId", me.uid)
				.putExtra("title", "我的评论");
		Activity a = Robolectric.buildActivity(MyPinglunActivity.class, in).setup().get();
		Screens.idle(1500);
		return a;
	}

	private static ListView list(Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.listview_comment)).getRefreshableView();
	}

	/** The comments the list shows, top to bottom. */
	private static List<String> shown(Activity a) {
		ListView l = list(a);
		List<String> out = new ArrayList<String>();
		for (int i = l.getHeaderViewsCount(); i < l.getCount() - l.getFooterViewsCount(); i++) {
			View row = l.getAdapter().getView(i, null, l);
			out.add(((TextView) row.findViewById(R.id.tv_content)).getText().toString());
		}
		return out;
	}

	/** The row showing this comment. */
	private static View rowOf(Activity a, String comment) {
		ListView l = list(a);
		for (int i = 0; i < l.getChildCount(); i++) {
			TextView t = (TextView) l.getChildAt(i).findViewById(R.id.tv_content);
			if (t != null && comment.equals(t.getText().toString())) {
				return l.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + comment);
	}

	@Test
	public void listsOwnCommentsAndOpensTheirGames() throws Throwable {
		Player me = commenter();
		Activity a = open(me);
		assertEquals("我的评论", ((TextView) a.findViewById(R.id.title)).getText().toString());
		List<String> comments = shown(a);
		assertEquals(3, comments.size());
		assertTrue(comments.contains("评论游戏21"));
		View row = rowOf(a, "评论游戏21");
		list(a).performItemClick(row, list(a).getPositionForView(row), 0);
		Intent game = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(GameInfoActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(21L, game.getLongExtra("GAME_ID", 0));

		// the forum tab loads the player's posts when it is chosen
		((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(1);
		Screens.idle(500);
		WebView forum = webView(a.findViewById(R.id.viewpager));
		assertTrue(Shadows.shadowOf(forum).getLastLoadedUrl().endsWith(
				"forum.php?sky=myviewarea&mod=viewthread&mobile=yes&tpl_code=1&authorid=" + me.uid));
	}

	private static WebView webView(View v) {
		if (v instanceof WebView) {
			return (WebView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView w = webView(((ViewGroup) v).getChildAt(i));
			if (w != null) {
				return w;
			}
		}
		return null;
	}

	@Test
	public void deletesTheLongPressedCommentThenAll() throws Throwable {
		Player me = commenter();
		Activity a = open(me);
		list(a).showContextMenuForChild(rowOf(a, "评论游戏5"));
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Screens.idle(1000);
		assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
		List<String> comments = shown(a);
		assertEquals(2, comments.size());
		assertFalse(comments.contains("评论游戏5"));
		assertFalse(Accounts.get("game_comments/player_comment?player_id=" + me.uid).contains("评论游戏5"));

		list(a).showContextMenuForChild(rowOf(a, "评论游戏9"));
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Screens.idle(1000);
		assertEquals(0, shown(a).size());
		assertEquals("{\"msg\":\"\",\"result\":[],\"error_code\":0}",
				Accounts.get("game_comments/player_comment?player_id=" + me.uid));
	}

	@Test
	public void signedOutALongPressOffersNoDelete() throws Throwable {
		Player me = commenter();
		Accounts.signOut();
		Activity a = open(me);
		list(a).showContextMenuForChild(rowOf(a, "评论游戏5"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(3, shown(a).size());
	}
}
