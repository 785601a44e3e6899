package com.talvetro.hiledou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talvetro.hiledou.Accounts;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.Screens;
import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.models.UserModel;
import com.talvetro.hiledou.utils.Callback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserLoginActivityTest {

	@Before
	public void signedOut() {
		Accounts.signOut();
	}

	private static Activity open(String flag) {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), UserLoginActivity.class);
		if (flag != null) {
			in.putExtra(flag, true);
		}
		return Robolectric.buildActivity(UserLoginActivity.class, in).setup().get();
	}

	private static void login(Activity a, String name, String password) {
		((EditText) a.findViewById(R.id.et_login_account)).setText(name);
		((EditText) a.findViewById(R.id.et_login_password)).setText(password);
		Accounts.tap(a.findViewById(R.id.btnLogin));
	}

	@Test
	public void signsInAndOpensTheUserHome() throws Exception {
		Activity a = open(UserLoginActivity.TO_USER_HOME);
		login(a, "bob", "bob123");
		Activity home = Screens.follow(a, 10000);
		assertEquals(UserActivity.class, home.getClass());
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals("bob", DGCInternal.getInstance().getCurrentPlayer().name);
		assertTrue(a.isFinishing());
		Screens.idle(1500);
		assertEquals("阿宝", ((TextView) home.findViewById(R.id.name)).getText().toString());
		// a later signed request (player/show needs the token) speaks for bob
		final String[] shown = new String[1];
		UserModel.show(new Callback() {
			public void onSuccess(String object) {
				shown[0] = object;
			}

			public void onFail(ErrorMsg errorMsg) {
				shown[0] = errorMsg.msg;
			}
		});
		Screens.idle(1000);
		assertTrue(shown[0], shown[0].contains("\"name\":\"bob\""));
	}

	@Test
	public void routesToThePlazaAfterLogin() throws Exception {
		Activity a = open(UserLoginActivity.TO_PLAZA_HOME);
		login(a, "carol", "carol123");
		Intent next = null;
		for (int i = 0; i < 100 && next == null; i++) {
			Screens.idle(50);
			next = Shadows.shadowOf(a).getNextStartedActivity();
		}
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("BBS", next.getStringExtra("TAB"));
		assertEquals("carol", DGCInternal.getInstance().getCurrentPlayer().name);
	}

	@Test
	public void refusesEmptyFieldsAndAWrongPassword() throws Exception {
		Activity a = open(null);
		login(a, "  ", "bob123");
		assertEquals("请输入帐号", ShadowToast.getTextOfLatestToast());
		login(a, "bob", " ");
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		login(a, "bob", "wrong");
		Screens.idle(2000);
		assertEquals("用户名或密码不正确", ShadowToast.getTextOfLatestToast());
		assertNull(DGCInternal.getInstance().getCurrentPlayer());
		assertEquals(View.GONE, a.findViewById(R.id.loading_process).getVisibility());
		assertTrue(!a.isFinishing());
		assertEquals("backing out reports no sign-in", Activity.RESULT_CANCELED, Shadows.shadowOf(a).getResultCode());
	}

	@Test
	public void anUnreachableServerIsReportedOnTheScreen() throws Exception {
		Activity a = open(null);
		String server = System.getProperty("hiledou.server");
		System.setProperty("hiledou.server", "http://127.0.0.1:9/");
		try {
			login(a, "bob", "bob123");
			Screens.idle(2000);
		} finally {
			System.setProperty("hiledou.server", server);
		}
		assertEquals("网络不给力，请稍候重试！", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, a.findViewById(R.id.loading_process).getVisibility());
	}

	@Test
	public void oneTapLoginSignsInTheDevicesOnePlayer() throws Exception {
		Activity a = open(UserLoginActivity.TO_USER_SETTING);
		Accounts.tap(a.findViewById(R.id.autoRegister));
		Activity next = Screens.follow(a, 10000);
		assertEquals(UserSettingActivity.class, next.getClass());
		assertEquals("一键登录成功", ShadowToast.getTextOfLatestToast());
		Player me = DGCInternal.getInstance().getCurrentPlayer();
		assertEquals(me.nick_name, ((TextView) next.findViewById(R.id.nick_name)).getText().toString());
		assertEquals(1, Shadows.shadowOf(a).getResultCode());

		// signed out, the same device taps again: its same guest
		Accounts.signOut();
		Activity again = open(UserLoginActivity.TO_USER_SETTING);
		Accounts.tap(again.findViewById(R.id.autoRegister));
		Screens.follow(again, 10000);
		assertEquals(me.uid, DGCInternal.getInstance().getCurrentPlayer().uid);
	}
}
