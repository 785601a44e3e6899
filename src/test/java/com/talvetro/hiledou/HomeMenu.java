package com.talvetro.hiledou;

import android.app.Activity;

import com.talvetro.hiledou.activity.HomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** Home's "more" menu in its global header, as the user opens one of its entries. */
public final class HomeMenu {

	/**
	 * Starts Home, taps the menu and the entry, and returns the screen that opens. Home is then closed: its cover
	 * flow keeps turning while it is stopped, which Robolectric's paused looper cannot idle through.
	 */
	public static Activity open(int entry) throws InterruptedException {
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		home.get().findViewById(R.id.btnMore).performClick();
		Shadows.shadowOf(home.get().getApplication()).getLatestPopupWindow().getContentView().findViewById(entry)
				.performClick();
		Activity next = Screens.follow(home.get(), 5000);
		home.pause().stop().destroy();
		return next;
	}
}
