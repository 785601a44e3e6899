package com.talvetro.hiledou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.talvetro.hiledou.Accounts;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.Screens;
import com.talvetro.hiledou.internal.DGCInternal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AuthSinaActivityTest {

	@After
	public void noWeibo() {
		System.clearProperty("weibo.test.access_token");
	}

	@Test
	public void signsInWithWeiboAndOpensTheSettings() throws Exception {
		Accounts.signOut();
		System.setProperty("weibo.test.access_token", "sina-token-new");
		Intent in = new Intent(RuntimeEnvironment.getApplication(), AuthSinaActivity.class)
				.putExtra("type", AuthSinaActivity.SINA_TYPE_LOGIN).putExtra(UserLoginActivity.TO_USER_SETTING, true);
		Activity a = Robolectric.buildActivity(AuthSinaActivity.class, in).setup().get();
		Activity settings = Screens.follow(a, 10000);
		assertEquals(UserSettingActivity.class, settings.getClass());
		Screens.idle(1000);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, Shadows.shadowOf(a).getResultCode());
		assertEquals("微博新人", DGCInternal.getInstance().getCurrentPlayer().nick_name);
		assertEquals("微博新人", ((TextView) settings.findViewById(R.id.tv_sina)).getText().toString());
	}

	@Test
	public void aFailedWeiboSignInIsShown() throws Exception {
		Accounts.signOut();
		Intent in = new Intent(RuntimeEnvironment.getApplication(), AuthSinaActivity.class).putExtra("type",
				AuthSinaActivity.SINA_TYPE_LOGIN);
		Activity a = Robolectric.buildActivity(AuthSinaActivity.class, in).setup().get();
		Screens.idle(500);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("认证错误 : "));
		assertFalse(a.isFinishing());
		assertNull(DGCInternal.getInstance().getCurrentPlayer());
	}

	@Test
	public void bindsWeiboFromTheSettingsAndTakesItsProfile() throws Exception {
		Accounts.signIn(Accounts.fresh("绑新浪"), "pw1234");
		String uid = DGCInternal.getInstance().getCurrentPlayer().uid;
		Activity settings = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
		System.setProperty("weibo.test.access_token", "sina-token-new");
		Activity a = SnsBinding.bind(settings, R.id.bind_sina, AuthSinaActivity.class, null);
		assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
		assertEquals("1", Shadows.shadowOf(a).getResultIntent().getStringExtra(AccountManagerActivity.TYPE));
		assertEquals("微博新人", ((TextView) settings.findViewById(R.id.tv_sina)).getText().toString());
		assertEquals("解绑", ((TextView) settings.findViewById(R.id.bind_sina)).getText().toString());
		assertEquals("微博新人", ((TextView) settings.findViewById(R.id.nick_name)).getText().toString());
		assertTrue(Accounts.get("player/home?id=" + uid).contains("\"nick_name\":\"微博新人\""));
		assertTrue(Accounts.get("sns/show?player_id=" + uid).contains("\"sina\""));
	}
}
