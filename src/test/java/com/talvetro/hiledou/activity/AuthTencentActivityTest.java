package com.talvetro.hiledou.activity;

import static org.junit.Assert.assertEquals;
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
public class AuthTencentActivityTest {

	@After
	public void noQq() {
		System.clearProperty("tencent.test.access_token");
	}

	@Test
	public void signsInWithQq() throws Exception {
		Accounts.signOut();
		System.setProperty("tencent.test.access_token", "tencent-token-carol");
		Intent in = new Intent(RuntimeEnvironment.getApplication(), AuthTencentActivity.class)
				.putExtra("type", AuthTencentActivity.TENCET_TYPE_LOGIN).putExtra(UserLoginActivity.TO_USER_SETTING, true);
		Activity a = Robolectric.buildActivity(AuthTencentActivity.class, in).setup().get();
		Activity settings = Screens.follow(a, 10000);
		assertEquals(UserSettingActivity.class, settings.getClass());
		Screens.idle(1000);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, Shadows.shadowOf(a).getResultCode());
		assertEquals("QQ小卡", DGCInternal.getInstance().getCurrentPlayer().nick_name);
		assertEquals("QQ小卡", ((TextView) settings.findViewById(R.id.tv_tencent)).getText().toString());
	}

	@Test
	public void bindsQqFromTheSettingsAndTakesItsProfile() throws Exception {
		Accounts.signIn(Accounts.fresh("绑QQ"), "pw1234");
		String uid = DGCInternal.getInstance().getCurrentPlayer().uid;
		Activity settings = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
		System.setProperty("tencent.test.access_token", "tencent-token-carol");
		Activity a = SnsBinding.bind(settings, R.id.bind_tencent, AuthTencentActivity.class, null);
		assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
		assertEquals("6", Shadows.shadowOf(a).getResultIntent().getStringExtra(AccountManagerActivity.TYPE));
		assertEquals("QQ小卡", ((TextView) settings.findViewById(R.id.tv_tencent)).getText().toString());
		assertEquals("女", ((TextView) settings.findViewById(R.id.user_gender)).getText().toString());
		String home = Accounts.get("player/home?id=" + uid);
		assertTrue(home, home.contains("\"nick_name\":\"QQ小卡\"") && home.contains("\"gender\":\"f\"") && home.contains("upload"));
	}
}
