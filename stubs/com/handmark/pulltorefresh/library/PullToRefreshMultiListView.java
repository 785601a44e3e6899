// Pull-to-refresh variant that the real library (2.1.1) lacks: pull-to-refresh over the PLA MultiColumnListView,
// built on PullToRefreshAdapterViewBase like the library's PullToRefreshGridView.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;

import com.huewu.pla.lib.MultiColumnListView;

public class PullToRefreshMultiListView extends PullToRefreshAdapterViewBase<MultiColumnListView> {

	public PullToRefreshMultiListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		return Orientation.VERTICAL;
	}

	@Override
	protected MultiColumnListView createRefreshableView(Context context, AttributeSet attrs) {
		MultiColumnListView lv = new InternalMultiColumnListView(context, attrs);
		lv.setId(android.R.id.list);
		return lv;
	}

	final class InternalMultiColumnListView extends MultiColumnListView {

		public InternalMultiColumnListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
				int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
			final boolean returnValue = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX,
					scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
			OverscrollHelper.overScrollBy(PullToRefreshMultiListView.this, deltaX, scrollX, deltaY,
					scrollY, isTouchEvent);
			return returnValue;
		}
	}
}
