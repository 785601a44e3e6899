package com.talvetro.hiledou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.talvetro.hiledou.HomeMenu;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	@Test
	public void aboutSharesLinksAndAgreement() throws Exception {
		Activity about = HomeMenu.open(R.id.about);
		assertTrue(about instanceof AboutActivity);
		ShadowActivity shadow = Shadows.shadowOf(about);
		assertTrue(text(about, R.id.about_content).contains("版本：1.0"));

		Screens.idle(750);
		about.findViewById(com.talvetro.hiledou.lib.R.id.right).performClick();
		Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("推荐：乐豆游戏中心", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(about.getString(R.string.share_content), share.getStringExtra(Intent.EXTRA_TEXT));

		Screens.idle(750);
		about.findViewById(R.id.sina_img).performClick();
		assertEquals("http://weibo.example/studio", shadow.getNextStartedActivity().getDataString());
		Screens.idle(750);
		about.findViewById(R.id.tencent_img).performClick();
		assertEquals("http://microblog.example/studio", shadow.getNextStartedActivity().getDataString());

		about.findViewById(R.id.tv_agreement).performClick();
		Activity agreement = Screens.follow(about, 3000);
		assertTrue(agreement instanceof AgreementActivity);
		assertEquals("用户协议", text(agreement, com.talvetro.hiledou.lib.R.id.title));
		assertTrue(text(agreement, R.id.agreement_content).startsWith("乐豆游戏中心用户协议"));
	}

	@Test
	public void quickSecondTapDoesNothing() throws Exception {
		Activity about = org.robolectric.Robolectric.buildActivity(AboutActivity.class).setup().get();
		Screens.idle(750);
		about.findViewById(R.id.sina_img).performClick();
		about.findViewById(R.id.tencent_img).performClick();
		assertEquals("http://weibo.example/studio", Shadows.shadowOf(about).getNextStartedActivity().getDataString());
		assertNull(Shadows.shadowOf(about).getNextStartedActivity());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
