package com.talvetro.hiledou;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

/** A finger on the screen: drags, the pull of a pull-to-refresh list, scrolling a list to its end. */
public final class Touch {

	/** Drags a finger over the view from (its middle, fromY) to toY, in steps, then lifts it. */
	public static void drag(View v, float fromY, float toY) throws InterruptedException {
		float x = v.getWidth() / 2f;
		long down = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			Screens.idle(20);
			v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x,
					fromY + (toY - fromY) * i / 10, 0));
		}
		Screens.idle(300);
		v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, toY, 0));
	}

	/** Pulls the list down from its top and lets go, as to refresh it. */
	public static void pull(PullToRefreshBase<?> list) throws InterruptedException {
		drag(list, 10, list.getHeight() - 10);
	}

	/** Scrolls the list up to its end, a screen at a time (the list is told when the last row shows). */
	public static void toEnd(AbsListView list) throws InterruptedException {
		int last;
		do {
			last = list.getLastVisiblePosition();
			drag(list, list.getHeight() - 10, 10);
			Screens.idle(300);
		} while (list.getLastVisiblePosition() != last);
	}
}
