package com.talvetro.hiledou.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.talvetro.hiledou.Accounts;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.Screens;
import com.talvetro.hiledou.WebPage;
import com.talvetro.hiledou.activity.LiaobaThemeActivity;
import com.talvetro.hiledou.activity.MyPinglunActivity;
import com.talvetro.hiledou.activity.WebViewActivity;
import com.talvetro.hiledou.internal.DGCInternal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {

	@Test
	public void myCommentsForumTabLoadsOnFirstShow() throws Exception {
		Accounts.signIn("demo", "demo123");
		String bbs = DGCInternal.getBBSUrl();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MyPinglunActivity.class).putExtra("playerId", "10001")
				.putExtra("title", "我的评论");
		MyPinglunActivity a = Robolectric.buildActivity(MyPinglunActivity.class, i).setup().get();
		Screens.idle(200);
		LazyWebViewFragment tab = (LazyWebViewFragment) a.getSupportFragmentManager().getFragments().get(1);
		WebPage page = new WebPage(tab.getView());
		assertNull(page.url());

		ViewPager pager = (ViewPager) a.findViewById(R.id.viewpager);
		pager.setCurrentItem(1);
		Screens.idle(100);
		String url = bbs + "forum.php?sky=myviewarea&mod=viewthread&mobile=yes&tpl_code=1&authorid=10001";
		assertEquals(url, page.url());
		String html = page.load();
		assertTrue(html.contains("新服开荒攻略"));
		assertEquals(View.GONE, tab.getView().findViewById(R.id.loading_process).getVisibility());
		assertEquals(View.VISIBLE, page.view.getVisibility());

		// shown again: not loaded again
		String last = page.url();
		pager.setCurrentItem(0);
		pager.setCurrentItem(1);
		Screens.idle(100);
		assertEquals(last, page.url());

		WebPage.pull(tab.getView().findViewById(R.id.pull_refresh_webview));
		assertEquals(1, page.shadow.getReloadInvocations());

		page.call("getPlayerInfo", "{\"actionId\":1}");
		assertEquals("javascript:if(API){API.executeCallback('10001', 1)};", page.url());
		String thread = bbs + "forum.php?mod=viewthread&mobile=yes&sky=talksubjectdetails&tid=2";
		page.call("toThreadInfo", thread);
		Intent next = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(LiaobaThemeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(thread, next.getStringExtra("url"));
		page.call("openView", thread);
		next = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());

		// a failed load shows the empty view; its button reloads
		page.failed(url);
		assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.empty_record).getVisibility());
		tab.getView().findViewById(R.id.no_data_refresh).performClick();
		Screens.idle(100);
		assertEquals(2, page.shadow.getReloadInvocations());
	}
}
