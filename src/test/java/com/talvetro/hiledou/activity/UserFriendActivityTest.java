package com.talvetro.hiledou.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetro.hiledou.Accounts;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.Screens;
import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.models.UserModel;
import com.talvetro.hiledou.utils.Callback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class UserFriendActivityTest {

	private static final Callback IGNORE = new Callback() {
		public void onSuccess(String object) {
		}

		public void onFail(ErrorMsg errorMsg) {
		}
	};

	/** Signs in as who and follows each of these. */
	private static void follows(Player who, Player... others) throws Exception {
		Accounts.signIn(who.name, "pw1234");
		for (Player p : others) {
			UserModel.requestAddAttention(p.uid, "0", "0", IGNORE);
			Screens.idle(200);
		}
	}

	private static Activity open(Player of, String flag) throws InterruptedException {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), UserFriendActivity.class).putExtra("playerId", of.uid)
				.putExtra("flag", flag);
		Activity a = Robolectric.buildActivity(UserFriendActivity.class, in).setup().get();
		Screens.idle(1500);
		return a;
	}

	private static String row(Activity a, int i) {
		ListView list = (ListView) a.findViewById(R.id.lv_friends_list);
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.friendName)).getText().toString();
	}

	private static int rows(Activity a) {
		return ((ListView) a.findViewById(R.id.lv_friends_list)).getAdapter().getCount();
	}

	@Test
	public void listsFollowsAndFansAndOpensTheirHomes() throws Exception {
		Player me = Accounts.signIn(Accounts.fresh("交友者"), "pw1234");
		Player first = Accounts.signIn(Accounts.fresh("先关注"), "pw1234");
		Player then = Accounts.signIn(Accounts.fresh("后关注"), "pw1234");
		Player fan = Accounts.signIn(Accounts.fresh("粉丝甲"), "pw1234");
		Player added = Accounts.signIn(Accounts.fresh("新朋友"), "pw1234");
		follows(me, first, then);
		follows(fan, me);
		Accounts.signIn(me.name, "pw1234");

		Activity a = open(me, "attention");
		assertEquals(a.getString(R.string.friend), ((TextView) a.findViewById(R.id.title)).getText().toString());
		assertEquals(2, rows(a));
		assertEquals("后关注", row(a, 0));
		assertEquals("先关注", row(a, 1));
		ListView list = (ListView) a.findViewById(R.id.lv_friends_list);
		Accounts.tap(list.getAdapter().getView(1, null, list));
		ShadowActivity.IntentForResult home = Shadows.shadowOf(a).getNextStartedActivityForResult();
		assertEquals(UserActivity.class.getName(), home.intent.getComponent().getClassName());
		assertEquals(first.uid, ((Player) home.intent.getSerializableExtra("player")).uid);
		// a friend added on a home opened from here goes first in the list
		Shadows.shadowOf(a).receiveResult(home.intent, 1, new Intent().putExtra("friend", added));
		assertEquals(3, rows(a));
		assertEquals("新朋友", row(a, 0));

		a = open(me, null);
		assertEquals("粉丝", ((TextView) a.findViewById(R.id.title)).getText().toString());
		assertEquals(1, rows(a));
		assertEquals("粉丝甲", row(a, 0));

		a = open(fan, "attention");
		assertEquals(a.getString(R.string.ta_friend), ((TextView) a.findViewById(R.id.title)).getText().toString());
		assertEquals("交友者", row(a, 0));
		a = open(first, "attention");
		assertEquals(View.VISIBLE, a.findViewById(R.id.empty_record).getVisibility());
		assertEquals("暂时没有任何信息", ((TextView) a.findViewById(R.id.tv_empty)).getText().toString());
	}
}
