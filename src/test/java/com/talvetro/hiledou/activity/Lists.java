package com.talvetro.hiledou.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetro.hiledou.Screens;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Shadows;

/** What this package's list tests share: tapping, reading the shown text, scrolling a list to its "load more" footer. */
public final class Lists {

	/** Scrolls down to the last row (the footer) and stops there, as a user's fling does. */
	public static void toFooter(ListView list) throws InterruptedException {
		for (int i = 0; i < 100 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			list.scrollListBy(list.getHeight());
		}
		Shadows.shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Taps the view once the app's click throttle (700 ms since the last tap) lets it through. */
	public static void tap(View v) throws InterruptedException {
		Screens.idle(750);
		v.performClick();
	}

	/** The texts that the view and its descendants show, in layout order. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		if (v.getVisibility() != View.VISIBLE) return out;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		}
		return out;
	}
}
