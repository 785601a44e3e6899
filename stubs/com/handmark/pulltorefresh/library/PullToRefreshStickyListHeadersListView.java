// Pull-to-refresh variant that the real library (2.1.1) lacks: pull-to-refresh over a StickyListHeadersListView,
// built on PullToRefreshAdapterViewBase like the library's PullToRefreshGridView.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;

public class PullToRefreshStickyListHeadersListView extends PullToRefreshAdapterViewBase<StickyListHeadersListView> {

	public PullToRefreshStickyListHeadersListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		return Orientation.VERTICAL;
	}

	@Override
	protected StickyListHeadersListView createRefreshableView(Context context, AttributeSet attrs) {
		StickyListHeadersListView lv = new InternalStickyListHeadersListView(context, attrs);
		lv.setId(android.R.id.list);
		return lv;
	}

	final class InternalStickyListHeadersListView extends StickyListHeadersListView {

		public InternalStickyListHeadersListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
				int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
			final boolean returnValue = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX,
					scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
			OverscrollHelper.overScrollBy(PullToRefreshStickyListHeadersListView.this, deltaX, scrollX, deltaY,
					scrollY, isTouchEvent);
			return returnValue;
		}
	}
}
