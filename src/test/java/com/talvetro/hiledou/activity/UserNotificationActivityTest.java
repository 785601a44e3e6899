package com.talvetro.hiledou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talvetro.hiledou.Accounts;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.Screens;
import com.talvetro.hiledou.Touch;
import com.talvetro.hiledou.beans.Notifications;
import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.models.UserModel;
import com.talvetro.hiledou.utils.Callback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserNotificationActivityTest {

	private static final Callback IGNORE = new Callback() {
		public void onSuccess(String object) {
		}

		public void onFail(ErrorMsg errorMsg) {
		}
	};

	/** A player with n "new fan" messages: another player follows them n times over. */
	private static Player withMessages(int n) throws Exception {
		Player me = Accounts.signIn(Accounts.fresh("收信人"), "pw1234");
		Accounts.signIn(Accounts.fresh("关注者"), "pw1234");
		for (int i = 0; i < n; i++) {
			UserModel.requestAddAttention(me.uid, "0", "0", IGNORE);
			Screens.idle(100);
			UserModel.requestDestoryFriend(me.uid, IGNORE);
			Screens.idle(100);
		}
		return Accounts.signIn(me.name, "pw1234");
	}

	private static Activity open(String playerId) throws InterruptedException {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), UserNotificationActivity.class).putExtra("playerId", playerId);
		Activity a = Robolectric.buildActivity(UserNotificationActivity.class, in).setup().get();
		Screens.idle(1000);
		return a;
	}

	private static ListView list(Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.pullToRefreshListView)).getRefreshableView();
	}

	private static int rows(Activity a) {
		ListView l = list(a);
		return l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	@Test
	public void pagesRefreshesAndOpensAMessage() throws Exception {
		Player me = withMessages(12);
		Activity a = open(me.uid);
		assertEquals(10, rows(a));
		long newest = DGCInternal.getInstance().getSharedPreferences().getLong(UserNotificationActivity.NOTIFICATIONS_LASTTIME, 0);
		assertTrue(newest > 0);
		assertTrue(Accounts.get("notifications/unread?player_id=" + me.uid + "&timestamp=" + newest).contains("\"result\":0"));
		// scrolled to the end: the next page is added
		Touch.toEnd(list(a));
		assertEquals(12, rows(a));
		// back at the top, a pull reloads the first page
		list(a).setSelection(0);
		Screens.idle(200);
		Touch.pull((PullToRefreshListView) a.findViewById(R.id.pullToRefreshListView));
		Screens.idle(1000);
		assertEquals(10, rows(a));
		// a message opens its action (a new fan: msg://, the messages)
		DGCInternal.gClickTime = 0;
		list(a).performItemClick(list(a).getChildAt(1), 1, 0);
		assertEquals(UserNotificationActivity.class.getName(),
				Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void deletesOneMessageThenAll() throws Exception {
		Player me = withMessages(3);
		Activity a = open(me.uid);
		ListView l = list(a);
		// a long press on a message, then "删除该消息"
		View row = l.getChildAt(2);
		String second = ((Notifications.Notification) l.getItemAtPosition(l.getPositionForView(row))).id;
		l.showContextMenuForChild(row);
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Screens.idle(1000);
		assertEquals(a.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
		assertEquals(2, rows(a));
		for (int i = 1; i <= 2; i++) {
			assertTrue(!second.equals(((Notifications.Notification) l.getItemAtPosition(i)).id));
		}
		assertTrue(!Accounts.get("notifications?player_id=" + me.uid).contains("\"id\":\"" + second + "\""));
		l.showContextMenuForChild(l.getChildAt(1));
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Screens.idle(1000);
		assertEquals(0, rows(a));
		assertEquals(View.VISIBLE, a.findViewById(R.id.empty_record).getVisibility());
		assertTrue(Accounts.get("notifications?player_id=" + me.uid).contains("\"list\":[]"));
	}
}
