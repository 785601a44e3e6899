/*
 * Keeps the paging gesture inside this ViewPager when it sits in a PullToRefreshScrollView given
 * through setListView. On dispatch, intercept and touch alike it asks that scroll view not to
 * intercept, and it intercepts from its own children only when ViewPager's logic and a
 * horizontal-scroll test both agree.
 */
package com.talvetro.hiledou.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

public class PlazaViewPager extends ViewPager{
	
	private GestureDetector mGestureDetector;
	private static final int minSwipeDistance = 10;
	
	private PullToRefreshScrollView lv;
	private float mTouchX;
	public PullToRefreshScrollView getListview(){
		return this.lv;
	}
	
	public void setListView(PullToRefreshScrollView ltv){
		this.lv = ltv;
	}
	
	public PlazaViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The detector feeds HScrollDetector, whose onScroll result is what onInterceptTouchEvent
		// combines with ViewPager's decision.
		mGestureDetector = new GestureDetector(new HScrollDetector());
		setFadingEdgeLength(0);
	}

	public PlazaViewPager(Context context) {
		super(context);
		mGestureDetector = new GestureDetector(new HScrollDetector());
		setFadingEdgeLength(0);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(lv!=null){
			lv.requestDisallowInterceptTouchEvent(true);
		}
		// Because of &&, the detector sees the event only when ViewPager itself would intercept,
		// and interception needs both results to be true.
		return super.onInterceptTouchEvent(ev)
				&& mGestureDetector.onTouchEvent(ev);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(lv!=null){
			lv.requestDisallowInterceptTouchEvent(true);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(lv!=null){
			lv.requestDisallowInterceptTouchEvent(true);
		}
		return super.onTouchEvent(event);
	}
	
	class HScrollDetector extends GestureDetector.SimpleOnGestureListener {
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// Scrolls that are more horizontal than vertical count: dx 12 with dy 5 is true, while
			// dx 3 with dy 8 is false.
			return Math.abs(distanceX) > Math.abs(distanceY);
		}
	}
}
