// Stand-in for the PLA (pinterest-like adapter view) library's base list: here a ListView that also reports its
// scrolling to the library's own OnScrollListener, next to any platform listener (such as pull-to-refresh's).
package com.huewu.pla.lib.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

public class PLA_AbsListView extends ListView {

	public interface OnScrollListener {
		void onScrollStateChanged(PLA_AbsListView view, int scrollState);

		void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	private AbsListView.OnScrollListener mListScrollListener;
	private OnScrollListener mScrollListener;

	public PLA_AbsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (mListScrollListener != null) {
					mListScrollListener.onScrollStateChanged(view, scrollState);
				}
				if (mScrollListener != null) {
					mScrollListener.onScrollStateChanged(PLA_AbsListView.this, scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (mListScrollListener != null) {
					mListScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
				if (mScrollListener != null) {
					mScrollListener.onScroll(PLA_AbsListView.this, firstVisibleItem, visibleItemCount, totalItemCount);
				}
			}
		});
	}

	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		mListScrollListener = l;
	}

	public void setOnScrollListener(OnScrollListener l) {
		mScrollListener = l;
	}
}
