package com.talvetro.hiledou.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager of the emoticon pages inside the comment panel. While a finger is down its parents
 * are asked not to intercept, so swiping between emoticon pages does not move an outer pager.
 */
public class CusViewPager extends ViewPager {

	public CusViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (getParent() != null) {
			int action = ev.getAction() & MotionEvent.ACTION_MASK;
			getParent().requestDisallowInterceptTouchEvent(action != MotionEvent.ACTION_UP
					&& action != MotionEvent.ACTION_CANCEL);
		}
		return super.dispatchTouchEvent(ev);
	}
}
