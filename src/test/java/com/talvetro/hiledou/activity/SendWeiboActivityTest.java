package com.talvetro.hiledou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.talvetro.hiledou.Accounts;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.Screens;
import com.talvetro.hiledou.beans.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SendWeiboActivityTest {

	private static Activity open(String id) {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), SendWeiboActivity.class).putExtra(SendWeiboActivity.ID, id)
				.putExtra(SendWeiboActivity.TYPE, SendWeiboActivity.PLAYER);
		return Robolectric.buildActivity(SendWeiboActivity.class, in).setup().get();
	}

	private static void send(Activity a, String text) throws InterruptedException {
		((EditText) a.findViewById(R.id.content)).setText(text);
		Accounts.tap(a.findViewById(R.id.btn_submit));
		Screens.idle(1000);
	}

	@Test
	public void postsOnOnesOwnWallOrAnothers() throws Exception {
		Player other = Accounts.signIn(Accounts.fresh("被留言"), "pw1234");
		Player me = Accounts.signIn(Accounts.fresh("发言人"), "pw1234");
		Activity a = open(me.uid);
		send(a, "");
		assertEquals(a.getString(R.string.error_empty_input), ShadowToast.getTextOfLatestToast());
		EditText content = (EditText) a.findViewById(R.id.content);
		content.setText(new String(new char[141]).replace('\0', '字'));
		assertEquals(a.getString(R.string.error_content_too_long), ShadowToast.getTextOfLatestToast());
		assertEquals(140, content.length());
		send(a, "今天通关了");
		assertEquals(a.getString(R.string.public_succuss), ShadowToast.getTextOfLatestToast());
		assertEquals(1, Shadows.shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
		assertTrue(Accounts.get("friends/update?player_id=" + me.uid).contains("今天通关了"));

		send(open(other.uid), "来一局吗");
		assertTrue(Accounts.get("friends/update?player_id=" + other.uid).contains("@" + other.uid + " 来一局吗"));
	}

	@Test
	public void signedOutAsksToSignIn() throws Exception {
		Accounts.signOut();
		Activity a = open("10001");
		send(a, "你好");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle(100);
		assertEquals(UserLoginActivity.class.getName(),
				Shadows.shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
