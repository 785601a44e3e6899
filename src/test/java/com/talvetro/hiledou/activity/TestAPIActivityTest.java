package com.talvetro.hiledou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvetro.hiledou.Accounts;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestAPIActivityTest {

	@Test
	public void startAndMoreListEachProbe() throws Exception {
		Accounts.signIn("demo", "demo123");
		Activity screen = Robolectric.buildActivity(TestAPIActivity.class).setup().get();
		LinearLayout results = (LinearLayout) screen.findViewById(R.id.test_result);
		screen.findViewById(R.id.start_button).performClick();
		assertEquals(View.GONE, screen.findViewById(R.id.start_button).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.more_button).getVisibility());
		waitFor(results, 20);
		assertTrue(all(results).contains("/version/check\n测试结果：没有发现新版本"));

		screen.findViewById(R.id.more_button).performClick();
		assertEquals(View.GONE, screen.findViewById(R.id.more_button).getVisibility());
		// 36 more probes; the app-open counts upload shows nothing while no counts are recorded yet
		waitFor(results, 55);
		assertTrue(all(results).contains("/player/show\n测试结果：testShow playerName: demo"));

		screen.findViewById(R.id.logout_button).performClick();
		assertTrue(screen.isFinishing());
	}

	private static void waitFor(LinearLayout results, int count) throws InterruptedException {
		for (int i = 0; i < 150 && results.getChildCount() < count; i++) {
			Screens.idle(100);
		}
		Screens.idle(300);
		assertEquals(count, results.getChildCount());
	}

	private static String all(LinearLayout results) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < results.getChildCount(); i++) {
			text.append(((TextView) results.getChildAt(i)).getText()).append('\n');
		}
		return text.toString();
	}
}
