package com.talvetro.hiledou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talvetro.hiledou.Accounts;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.Screens;
import com.talvetro.hiledou.WebPage;
import com.talvetro.hiledou.helpers.ActionHelper;
import com.talvetro.hiledou.internal.DGCInternal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiaobaThemeActivityTest {

	private final String bbs = DGCInternal.getBBSUrl();
	private Activity home;

	@Before
	public void setUp() throws Exception {
		Accounts.signOut();
		home = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private String thread(String tid) {
		return bbs + "forum.php?mod=viewthread&mobile=yes&sky=talksubjectdetails&tid=" + tid;
	}

	private static void send(Activity a, String text) throws Exception {
		((EditText) a.findViewById(R.id.tvContent)).setText(text);
		DGCInternal.gClickTime = 0;
		a.findViewById(R.id.btnSend).performClick();
		Screens.idle(100);
	}

	@Test
	public void threadFromTalkbarReplyAndBack() throws Exception {
		ActionHelper.doAction(home, "talkbar://3");
		Activity a = Screens.follow(home, 5000);
		assertEquals(LiaobaThemeActivity.class, a.getClass());
		WebPage page = new WebPage(a.getWindow().getDecorView());
		assertEquals(thread("3"), page.url());
		assertEquals("帖子详情", WebViewActivityTest.title(a));
		assertTrue(a.findViewById(R.id.iv_content).getVisibility() == View.VISIBLE);
		String html = page.load();
		assertTrue(html.contains("龙之传说第五章剧情讨论"));
		assertFalse(a.findViewById(R.id.loading_process).getVisibility() == View.VISIBLE);

		// signed out: the forum's login dialog leads to the login screen
		send(a, "老国王早有伏笔");
		Dialog login = ShadowDialog.getLatestDialog();
		assertEquals("该操作需要登录，是否现在登录？", ((TextView) login.findViewById(R.id.content)).getText().toString());
		login.findViewById(R.id.ok).performClick();
		Intent i = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(UserLoginActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getBooleanExtra("TO_LIAOBA", false));

		Accounts.signIn("bob", "bob123");
		send(a, "");
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		StringBuilder longText = new StringBuilder();
		for (int n = 0; n < 15; n++) {
			longText.append("第五章的结尾真没想到");
		}
		((EditText) a.findViewById(R.id.tvContent)).setText(longText);
		assertEquals(140, ((EditText) a.findViewById(R.id.tvContent)).getText().length());
		assertEquals("内容不能超过140个字", ShadowToast.getTextOfLatestToast());

		String reply = "老国王早有伏笔 " + System.nanoTime();
		send(a, reply);
		assertFalse(a.findViewById(R.id.btnSend).isEnabled());
		page.commitThread(html);
		Screens.idle(1000);
		assertEquals("发表成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, Shadows.shadowOf(a).getResultCode());
		assertEquals(1, page.shadow.getReloadInvocations());
		assertTrue(page.load(thread("3")).contains(reply));

		// the bridge answers the page
		page.call("getPlayerInfo", "{\"actionId\":9}");
		assertEquals("javascript:if(API){API.executeCallback('10003', 9)};", page.url());
		page.call("commonMenu", "{\"menus\":[{\"text\":\"回复\"},{\"text\":\"举报\"}],\"actionId\":10}");
		Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		assertEquals("javascript:if(API){API.executeCallback({\"text\":\"回复\"}, 10)};", page.url());

		// back: through the pages opened from the thread, then out
		page.shadow.getWebViewClient().shouldOverrideUrlLoading(page.view, thread("1"));
		page.load();
		a.onBackPressed();
		assertEquals(thread("3"), page.view.getUrl());
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void threadFromAForumPageTellsThePageOnReturn() throws Exception {
		String index = bbs + "forum.php?sky=indexarea&mobile=yes&tpl_code=1";
		ActivityController<WebViewActivity> forum = Robolectric.buildActivity(WebViewActivity.class,
				new Intent(home, WebViewActivity.class).putExtra("WEB_TYPE", "LIAOBA")).setup();
		WebPage list = new WebPage(forum.get().getWindow().getDecorView());
		assertEquals(index, list.url());
		list.load();
		list.call("toThreadInfo", thread("1"));
		Intent i = Shadows.shadowOf(forum.get()).getNextStartedActivityForResult().intent;
		assertEquals(LiaobaThemeActivity.class.getName(), i.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(LiaobaThemeActivity.class, i).setup().get();
		WebPage page = new WebPage(a.getWindow().getDecorView());
		assertEquals(thread("1"), page.url());
		assertTrue(page.load().contains("新服开荒攻略"));
		page.call("setTitle", "新服开荒攻略");
		assertEquals("新服开荒攻略", WebViewActivityTest.title(a));

		// a page that is not the company's is not shown
		page.finished("http://example.net/", "<head></head><body>elsewhere</body>");
		assertEquals(View.GONE, page.view.getVisibility());
		assertTrue(a.findViewById(R.id.empty_record).getVisibility() == View.VISIBLE);

		forum.pause().stop().restart().start().resume();
		Screens.idle(100);
		assertEquals("javascript:if(API){API.fireEvent( 'pageback', '" + thread("1") + "')};", list.url());
	}
}
