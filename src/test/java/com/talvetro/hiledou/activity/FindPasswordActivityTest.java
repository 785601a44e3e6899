package com.talvetro.hiledou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talvetro.hiledou.Accounts;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FindPasswordActivityTest {

	private static void send(Activity a, String mail) {
		((EditText) a.findViewById(R.id.et_input)).setText(mail);
		a.findViewById(R.id.btn_ok).performClick();
	}

	@Test
	public void sendsTheResetMailToARegisteredAddress() throws Exception {
		String mail = Accounts.fresh("忘密码") + "@example.com";
		Activity a = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
		send(a, " ");
		assertEquals("请输入您注册的邮箱", ShadowToast.getTextOfLatestToast());
		send(a, "someone@example");
		assertEquals("请您输入正确的注册邮箱", ShadowToast.getTextOfLatestToast());
		send(a, "nobody@example.com");
		Screens.idle(1500);
		assertEquals("发送验证码失败,请稍后重试!", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_input).getVisibility());
		send(a, mail);
		Screens.idle(1500);
		assertEquals(View.GONE, a.findViewById(R.id.ll_input).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_success).getVisibility());
		assertEquals("我们已将重置密码链接发送到" + mail + ",请注意查收。",
				((TextView) a.findViewById(R.id.tv_mail)).getText().toString());
		a.findViewById(R.id.btn_back).performClick();
		assertTrue(a.isFinishing());
	}
}
