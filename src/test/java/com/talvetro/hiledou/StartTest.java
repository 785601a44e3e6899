package com.talvetro.hiledou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.talvetro.hiledou.activity.HomeActivity;
import com.talvetro.hiledou.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashReachesHome() throws Exception {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Activity next = Screens.follow(splash, 20000);
		assertEquals(HomeActivity.class, next.getClass());
		assertTrue(splash.isFinishing());
	}
}
