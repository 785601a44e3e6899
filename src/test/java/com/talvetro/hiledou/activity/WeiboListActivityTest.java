package com.talvetro.hiledou.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talvetro.hiledou.Accounts;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.Screens;
import com.talvetro.hiledou.Touch;
import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.models.WeiboModel;
import com.talvetro.hiledou.utils.Callback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeiboListActivityTest {

	private static void post(String text) throws InterruptedException {
		WeiboModel.requestSendWeibo(text, "0", "0", new Callback() {
			public void onSuccess(String object) {
			}

			public void onFail(ErrorMsg errorMsg) {
			}
		});
		Screens.idle(60);
	}

	private static ListView list(Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.pullToRefreshListview)).getRefreshableView();
	}

	private static int rows(Activity a) {
		ListView l = list(a);
		return l.getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	/** The text of the top row. */
	private static String top(Activity a) {
		ListView l = list(a);
		return ((TextView) l.getAdapter().getView(l.getHeaderViewsCount(), null, l).findViewById(R.id.content)).getText()
				.toString();
	}

	@Test
	public void pagesAndRefreshesTheWall() throws Exception {
		Player me = Accounts.signIn(Accounts.fresh("话痨"), "pw1234");
		for (int i = 1; i <= 22; i++) {
			post("第" + i + "条");
		}
		Screens.idle(500);
		Intent in = new Intent(RuntimeEnvironment.getApplication(), WeiboListActivity.class).putExtra("player", me);
		Activity a = Robolectric.buildActivity(WeiboListActivity.class, in).setup().get();
		Screens.idle(1500);
		assertEquals(20, rows(a));
		// the footer fetches the rest
		Touch.toEnd(list(a));
		Screens.idle(1000);
		assertEquals(22, rows(a));
		// a pull from the top reloads, with what came since (a second later)
		Thread.sleep(1000);
		post("新的一条");
		list(a).setSelection(0);
		Screens.idle(200);
		Touch.pull((PullToRefreshListView) a.findViewById(R.id.pullToRefreshListview));
		Screens.idle(1500);
		assertEquals(20, rows(a));
		assertEquals(Html.fromHtml("<b>话痨</b>：新的一条").toString(), top(a));
	}
}
