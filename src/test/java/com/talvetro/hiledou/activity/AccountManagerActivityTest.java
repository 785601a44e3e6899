package com.talvetro.hiledou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.talvetro.hiledou.Accounts;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.Screens;
import com.talvetro.hiledou.internal.DGCInternal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerActivityTest {

	private static void submit(Activity a, String account, String password) {
		((EditText) a.findViewById(R.id.et_sns_account)).setText(account);
		((EditText) a.findViewById(R.id.et_sns_pwd)).setText(password);
		a.findViewById(R.id.btn_ok).performClick();
	}

	@Test
	public void signsInWithRenrenAndTakesItsProfile() throws Exception {
		Accounts.signOut();
		Intent in = new Intent(RuntimeEnvironment.getApplication(), AccountManagerActivity.class)
				.putExtra(AccountManagerActivity.TYPE, AccountManagerActivity.TYPE_LOGIN_RENREN)
				.putExtra(UserLoginActivity.TO_USER_CENTER, true);
		Activity a = Robolectric.buildActivity(AccountManagerActivity.class, in).setup().get();
		submit(a, "bob_renren", "");
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		submit(a, "bob_renren", "nope");
		Screens.idle(2000);
		assertEquals("用户名或密码不正确", ShadowToast.getTextOfLatestToast());
		assertNull(DGCInternal.getInstance().getCurrentPlayer());
		assertFalse(a.isFinishing());
		submit(a, "bob_renren", "renren123");
		Activity home = Screens.follow(a, 10000);
		assertEquals(UserActivity.class, home.getClass());
		assertEquals(1, Shadows.shadowOf(a).getResultCode());
		assertEquals("人人阿宝", DGCInternal.getInstance().getCurrentPlayer().nick_name);
		assertEquals("m", DGCInternal.getInstance().getCurrentPlayer().gender);
	}

	@Test
	public void bindsAndUnbindsRenrenFromTheSettings() throws Exception {
		Accounts.signIn(Accounts.fresh("绑人人"), "pw1234");
		String uid = DGCInternal.getInstance().getCurrentPlayer().uid;
		Activity settings = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
		SnsBinding.bind(settings, R.id.bind_renren, AccountManagerActivity.class, a -> {
			submit(a, "", "renren123");
			assertEquals("请输入帐号", ShadowToast.getTextOfLatestToast());
			submit(a, "bob_renren", "renren123");
		});
		assertEquals("人人阿宝", ((TextView) settings.findViewById(R.id.tv_renren)).getText().toString());
		assertEquals("人人阿宝", ((TextView) settings.findViewById(R.id.nick_name)).getText().toString());
		assertTrue(Accounts.get("player/home?id=" + uid).contains("\"nick_name\":\"人人阿宝\""));

		Accounts.tap(settings.findViewById(R.id.bind_renren));
		Dialog confirm = ShadowDialog.getLatestDialog();
		Accounts.tap(confirm.findViewById(R.id.save_button));
		Screens.idle(1500);
		assertEquals("取消绑定成功", ShadowToast.getTextOfLatestToast());
		assertEquals("绑定", ((TextView) settings.findViewById(R.id.bind_renren)).getText().toString());
		assertEquals("", ((TextView) settings.findViewById(R.id.tv_renren)).getText().toString());
		assertFalse(Accounts.get("sns/show?player_id=" + uid).contains("renren"));
	}
}
