package com.talvetro.hiledou.activity;

import android.widget.AbsListView;
import android.widget.ListView;

import com.talvetro.hiledou.Screens;

import java.util.function.BooleanSupplier;

import org.robolectric.Shadows;

/** What this package's list tests share: waiting for replies, scrolling a list to its "load more" footer. */
public final class Lists {

	/** Runs the main looper until the condition holds (true) or the time is up (false). */
	public static boolean until(BooleanSupplier done, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			Screens.idle(50);
		}
		return true;
	}

	/** Scrolls down to the last row (the footer) and stops there, as a user's fling does. */
	public static void toFooter(ListView list) throws InterruptedException {
		for (int i = 0; i < 100 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			list.scrollListBy(list.getHeight());
		}
		Shadows.shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}
}
