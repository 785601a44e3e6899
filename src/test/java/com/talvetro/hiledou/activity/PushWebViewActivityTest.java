package com.talvetro.hiledou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.talvetro.hiledou.Accounts;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.Screens;
import com.talvetro.hiledou.WebPage;
import com.talvetro.hiledou.helpers.ActionHelper;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.models.UserModel;
import com.talvetro.hiledou.utils.Callback;

import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushWebViewActivityTest {

	private final String bbs = DGCInternal.getBBSUrl();
	private Activity home;

	@Before
	public void setUp() throws Exception {
		Accounts.signOut();
		home = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private Activity open(String action, boolean push) throws Exception {
		ActionHelper.doAction(home, action, push);
		return Screens.follow(home, 5000);
	}

	private static void send(Activity a, String text) throws Exception {
		((EditText) a.findViewById(R.id.tvContent)).setText(text);
		DGCInternal.gClickTime = 0;
		a.findViewById(R.id.btnSend).performClick();
		Screens.idle(100);
	}

	private String thread(String tid) {
		return bbs + "forum.php?mod=viewthread&mobile=yes&sky=talksubjectdetails&tid=" + tid;
	}

	@Test
	public void talkbarThreadShareReplyAndBack() throws Exception {
		String forum = bbs + "forum.php?mod=forumdisplay&sky=hotareadetails&mobile=yes&tpl_code=1&fid=1";
		Activity a = open("talkbar://" + URLEncoder.encode(thread("2")) + ":HOT:" + URLEncoder.encode(forum), false);
		assertEquals(PushWebViewActivity.class, a.getClass());
		WebPage page = new WebPage(a.getWindow().getDecorView());
		assertEquals(thread("2"), page.url());
		String html = page.load();
		View share = a.findViewById(R.id.right);
		assertFalse(share.getVisibility() == View.VISIBLE);
		assertFalse(a.findViewById(R.id.iv_content).getVisibility() == View.VISIBLE);

		page.call("showInputView");
		page.call("shareActivity", "三国战记", "");
		assertTrue(a.findViewById(R.id.iv_content).getVisibility() == View.VISIBLE);
		DGCInternal.gClickTime = 0;
		share.performClick();
		Intent text = Shadows.shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("推荐：三国战记", text.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("javascript:if(API)API.fireEvent('countshare');", page.url());

		// signed out: the login dialog opens the login screen
		send(a, "今晚我也来");
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOn(android.R.id.button1);
		Screens.idle(100);
		Intent login = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(UserLoginActivity.class.getName(), login.getComponent().getClassName());

		Accounts.signIn("alice", "alice123");
		send(a, "");
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		String reply = "今晚我也来 " + System.nanoTime();
		send(a, reply);
		assertFalse(a.findViewById(R.id.btnSend).isEnabled());
		page.commitThread(html);
		Screens.idle(1000);
		assertEquals("发表成功", ShadowToast.getTextOfLatestToast());
		assertEquals("", ((EditText) a.findViewById(R.id.tvContent)).getText().toString());
		assertTrue(a.findViewById(R.id.btnSend).isEnabled());
		assertEquals(1, page.shadow.getReloadInvocations());
		assertTrue(page.load(thread("2")).contains(reply));

		// back: through the history, then to the sub-URL, then out
		page.shadow.getWebViewClient().shouldOverrideUrlLoading(page.view, thread("1"));
		page.load();
		a.onBackPressed();
		assertEquals(thread("2"), page.view.getUrl());
		a.onBackPressed();
		assertEquals(forum, page.url());
		page.load();
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void pushedActivityPageGoesBackHome() throws Exception {
		String url = DGCInternal.getInstance().getHiledouServer() + "activity/detail207?id=2";
		Activity a = open("activities://2:" + URLEncoder.encode(url), true);
		assertEquals(PushWebViewActivity.class, a.getClass());
		WebPage page = new WebPage(a.getWindow().getDecorView());
		assertEquals(url, page.url());
		assertTrue(page.load().contains("龙之传说新手礼包"));
		a.onBackPressed();
		Intent i = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("ACTIVITIES", i.getStringExtra("TAB"));
		assertEquals("2", i.getStringExtra("SUBTAB"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void playerNamedPlayerNSetsANicknameFirst() throws Exception {
		final String name = "player" + System.nanoTime() % 100000000;
		final boolean[] made = new boolean[1];
		UserModel.register(name, name + "@example.com", "secret99", "m", null, new Callback() {
			@Override
			public void onSuccess(String object) {
				made[0] = true;
			}

			@Override
			public void onFail(ErrorMsg errorMsg) {
				System.out.println("REGFAIL " + errorMsg.msg + " " + errorMsg.error_code);
			}
		});
		Screens.idle(1000);
		assertTrue(made[0]);
		Accounts.signIn(name, "secret99");
		Activity a = open("talkbar://" + URLEncoder.encode(thread("4")) + ":HOT", false);
		WebPage page = new WebPage(a.getWindow().getDecorView());
		String html = page.load();

		send(a, "二段跳好用");
		Dialog nick = ShadowDialog.getLatestDialog();
		assertTrue(nick.isShowing());
		EditText field = (EditText) nick.findViewById(R.id.et_nickname);
		field.setText("a");
		nick.findViewById(R.id.btn_submit).performClick();
		assertEquals("昵称须为4到16个字符，以字母或汉字开头", ShadowToast.getTextOfLatestToast());
		assertTrue(nick.isShowing());
		field.setText("跑酷达人" + name.substring(6, 10));
		nick.findViewById(R.id.btn_submit).performClick();
		Screens.idle(1000);
		assertFalse(nick.isShowing());
		assertEquals("跑酷达人" + name.substring(6, 10), DGCInternal.getInstance().getCurrentPlayer().nick_name);
		page.commitThread(html);
		Screens.idle(1000);
		assertEquals("发表成功", ShadowToast.getTextOfLatestToast());
		assertTrue(page.load(thread("4")).contains("二段跳好用"));

		// a stale reply form: the forum refuses it and the reply stays
		send(a, "再来一条");
		page.commitThread(html.replaceAll("formhash\\\\\":\\\\\"[0-9a-f]+", "formhash\\\\\":\\\\\"0"));
		Screens.idle(1000);
		assertEquals("表单已过期，请刷新页面", ShadowToast.getTextOfLatestToast());
		assertEquals("再来一条", ((EditText) a.findViewById(R.id.tvContent)).getText().toString());
		assertTrue(a.findViewById(R.id.btnSend).isEnabled());
	}
}
