package com.talvetro.hiledou.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * CycleGallery placed inside an outer ViewPager. While a finger is on the gallery the outer pager
 * is asked not to intercept, so a horizontal drag moves the gallery and not the pager's page.
 */
public class ViewPagerGallery extends CycleGallery {

	private ViewPager mPager;

	public ViewPagerGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 设置外层的ViewPager
	 */
	public void setmPager(ViewPager pager) {
		mPager = pager;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mPager != null) {
			// Released again on up or cancel, so the pager pages normally outside the gallery.
			int action = ev.getAction() & MotionEvent.ACTION_MASK;
			mPager.requestDisallowInterceptTouchEvent(action != MotionEvent.ACTION_UP
					&& action != MotionEvent.ACTION_CANCEL);
		}
		return super.dispatchTouchEvent(ev);
	}
}
