package com.talvetro.hiledou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talvetro.hiledou.Accounts;
import com.talvetro.hiledou.Games;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.Screens;
import com.talvetro.hiledou.beans.Comment;
import com.talvetro.hiledou.beans.CustomPlugin;
import com.talvetro.hiledou.db.DataBase;

import java.net.URLEncoder;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameCommentActivityTest {

	/** The comments of a game, opened from its page's comment button. */
	private static Activity commentsOf(long gameId) throws InterruptedException {
		Activity page = Games.page(gameId);
		page.findViewById(com.talvetro.hiledou.lib.R.id.right).performClick();
		Activity a = Screens.follow(page, 3000);
		Screens.idle(1500);
		return a;
	}

	private static ListView list(Activity a) {
		return a.findViewById(R.id.listview_comment);
	}

	private static View row(Activity a, int i) {
		return list(a).getChildAt(i - list(a).getFirstVisiblePosition());
	}

	private static CharSequence content(Activity a, int i) {
		return ((TextView) row(a, i).findViewById(R.id.tv_content)).getText();
	}

	private static void send(Activity a, String text) throws InterruptedException {
		((EditText) a.findViewById(R.id.et_send_content)).setText(text);
		a.findViewById(R.id.btn_send).performClick();
		Screens.idle(1500);
	}

	/** Posts text, an emoticon and a picture of a custom pack; empty text is not sent; the list shows them. */
	@Test
	public void postTextEmoticonAndPackPicture() throws Exception {
		Accounts.signIn("demo", "demo123");
		String picture = System.getProperty("hiledou.server") + "img/64x64/ff3f5f.png";
		DataBase.getInstance().getTablePlugin().insertOrUpdate(new CustomPlugin(1, "乐逗表情", "", "1",
				Arrays.asList(System.getProperty("hiledou.server") + "img/64x64/f0c030.png", picture)));
		Activity a = commentsOf(13);
		int before = list(a).getAdapter().getCount();
		assertEquals("画面真实，手感不错", content(a, 0).toString());

		send(a, "  ");
		assertEquals("empty text opens the quick comments", View.VISIBLE, a.findViewById(R.id.lin_quick_comment).getVisibility());
		assertEquals(before, list(a).getAdapter().getCount());

		send(a, "赛道很多");
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		assertEquals("乐逗小明", ((TextView) row(a, 0).findViewById(R.id.tv_name)).getText().toString());
		assertEquals("赛道很多", content(a, 0).toString());

		a.findViewById(R.id.img_btn_face).performClick();
		Screens.idle(300);
		GridView faces = Games.find(a.findViewById(R.id.vp_expression), GridView.class);
		faces.performItemClick(faces.getChildAt(0), 0, 0);
		send(a, ((EditText) a.findViewById(R.id.et_send_content)).getText() + "好玩");
		assertEquals("[e]f100[/e]好玩", content(a, 0).toString());
		assertEquals(1, ((Spanned) content(a, 0)).getSpans(0, content(a, 0).length(), ImageSpan.class).length);

		a.findViewById(R.id.img_btn_face).performClick();
		Screens.idle(300);
		RadioGroup tabs = a.findViewById(R.id.tab_layout);
		assertEquals("乐逗表情", ((TextView) tabs.getChildAt(2)).getText().toString());
		tabs.getChildAt(2).performClick();
		Screens.idle(300);
		GridView pack = Games.find(a.findViewById(R.id.vp_expression), GridView.class);
		pack.performItemClick(pack.getChildAt(1), 1, 1);
		Screens.idle(1500);
		assertTrue("a pack picture shows as an image", row(a, 0).findViewById(R.id.iv_content).isShown());
		assertFalse(row(a, 0).findViewById(R.id.tv_content).isShown());

		// the server kept all three, newest first
		Activity again = Robolectric.buildActivity(GameCommentActivity.class, a.getIntent()).setup().get();
		Screens.idle(1500);
		assertEquals(before + 3, list(again).getAdapter().getCount());
		assertTrue(row(again, 0).findViewById(R.id.iv_content).isShown());
		assertEquals("赛道很多", ((Comment) list(again).getAdapter().getItem(2)).comment);
	}

	/** Over 140 characters is refused on the phone; a banned player is told so by the server's 605. */
	@Test
	public void tooLongAndBanned() throws Exception {
		Accounts.signIn("dave", "dave123");
		Activity a = commentsOf(14);
		int before = list(a).getAdapter().getCount();
		char[] text = new char[141];
		Arrays.fill(text, '长');
		send(a, new String(text));
		assertEquals("内容不能超过140个字", ShadowToast.getTextOfLatestToast());
		send(a, "灌水");
		assertEquals(a.getString(R.string.ban_comment), ShadowToast.getTextOfLatestToast());
		assertEquals(before, list(a).getAdapter().getCount());
	}

	/** A game set's comments: the empty view, then a post from the set's page. */
	@Test
	public void gameSetComments() throws Exception {
		Accounts.signIn("alice", "alice123");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameSetActivity.class);
		intent.putExtra("GAMESET_ID", 42L);
		Activity set = Robolectric.buildActivity(GameSetActivity.class, intent).setup().get();
		Screens.idle(2000);
		set.findViewById(com.talvetro.hiledou.lib.R.id.right).performClick();
		Activity a = Screens.follow(set, 3000);
		Screens.idle(1500);
		assertEquals("GAMESET", a.getIntent().getStringExtra("CommentActivity"));
		assertTrue(a.findViewById(R.id.empty_record).isShown());

		send(a, "合集不错");
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		assertFalse(a.findViewById(R.id.empty_record).isShown());
		assertEquals("爱丽丝", ((TextView) row(a, 0).findViewById(R.id.tv_name)).getText().toString());
	}

	/** 23 comments come in two pages: 20, then 3 more when the list reaches its footer. */
	@Test
	public void pagesThroughComments() throws Exception {
		for (int i = 0; i < 23; i++) {
			Accounts.post("game_comments/add", "id=19&comment=" + URLEncoder.encode("第" + i + "楼", "UTF-8"));
		}
		Activity a = commentsOf(19);
		ListView list = list(a);
		int first = list.getAdapter().getCount() - 1; // the footer is a row too
		assertEquals(20, first);
		for (int i = 0; i < 20 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			list.scrollListBy(list.getHeight());
			Screens.idle(50);
		}
		Shadows.shadowOf(list).getOnScrollListener().onScrollStateChanged(list, 0);
		assertTrue(Games.await(() -> list.getAdapter().getCount() - 1 > 20, 5000));
		assertNotNull(list.getAdapter().getItem(22));
	}

	/** Turned, the screen keeps its comments, and back still leaves it. */
	@Test
	public void aTurnedScreenKeepsItsComments() throws Exception {
		Activity page = Games.page(13);
		page.findViewById(com.talvetro.hiledou.lib.R.id.right).performClick();
		ActivityController<GameCommentActivity> c = Robolectric
				.buildActivity(GameCommentActivity.class, Shadows.shadowOf(page).getNextStartedActivity()).setup();
		Screens.idle(1500);
		c.recreate();
		Screens.idle(1500);
		assertEquals("画面真实，手感不错", content(c.get(), 0).toString());
		c.get().onBackPressed();
		assertTrue(c.get().isFinishing());
	}
}
