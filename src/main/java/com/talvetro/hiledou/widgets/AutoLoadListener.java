package com.talvetro.hiledou.widgets;

import android.widget.AbsListView;

/**
 * List scroll listener that asks for the next page when scrolling stops with the last row
 * visible.
 */
public class AutoLoadListener implements AbsListView.OnScrollListener {

	private AutoLoadCallBack mCallBack;

	public AutoLoadListener(AutoLoadCallBack callBack) {
		mCallBack = callBack;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE
				&& view.getLastVisiblePosition() == view.getCount() - 1) {
			mCallBack.autoLoad();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}

	/**
	 * 滚动到底部时的回调
	 */
	public interface AutoLoadCallBack {
		void autoLoad();
	}
}
