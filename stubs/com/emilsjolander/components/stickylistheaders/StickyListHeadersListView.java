// Stand-in for the StickyListHeaders library's list: a ListView that shows each group's header above the group's
// first item and keeps the header of the group at the top pinned there until the next header pushes it up.
package com.emilsjolander.components.stickylistheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class StickyListHeadersListView extends ListView {

	private StickyListHeadersAdapter mStickyAdapter;
	/** 固定在顶部的头部视图 */
	private View mPinnedHeader;

	public StickyListHeadersListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mStickyAdapter = adapter instanceof StickyListHeadersAdapter ? (StickyListHeadersAdapter) adapter : null;
		mPinnedHeader = null;
		super.setAdapter(mStickyAdapter == null ? adapter : new WrapperAdapter(mStickyAdapter));
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int position = getFirstVisiblePosition() - getHeaderViewsCount();
		if (mStickyAdapter == null || position < 0 || position >= mStickyAdapter.getCount()
				|| !(getChildAt(0) instanceof WrapperView)) {
			return;
		}
		// 每次绘制都重新绑定, 数据刷新后标题也随之更新
		mPinnedHeader = mStickyAdapter.getHeaderView(position, mPinnedHeader, this);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		mPinnedHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int height = mPinnedHeader.getMeasuredHeight();
		mPinnedHeader.layout(0, 0, width, height);

		// 下一个分组的头部到达时把固定的头部往上推
		int top = 0;
		for (int i = 1; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof WrapperView && ((WrapperView) child).hasHeader()) {
				top = Math.min(0, child.getTop() - height);
				break;
			}
		}
		canvas.save();
		canvas.translate(getPaddingLeft(), top);
		canvas.clipRect(0, 0, width, height);
		mPinnedHeader.draw(canvas);
		canvas.restore();
	}

	/** 一行: 分组首项上方带头部, 其余项只有本身 */
	static class WrapperView extends LinearLayout {
		View mHeader;
		View mItem;

		WrapperView(Context context) {
			super(context);
			setOrientation(VERTICAL);
		}

		boolean hasHeader() {
			return mHeader != null && mHeader.getVisibility() == VISIBLE;
		}

		void setItem(View item) {
			if (item != mItem) {
				if (mItem != null) {
					removeView(mItem);
				}
				mItem = item;
				addView(item, params(item));
			}
		}

		void setHeader(View header) {
			if (header != mHeader) {
				if (mHeader != null) {
					removeView(mHeader);
				}
				mHeader = header;
				addView(header, 0, params(header));
			}
			header.setVisibility(VISIBLE);
		}

		private static LayoutParams params(View v) {
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			return new LayoutParams(LayoutParams.MATCH_PARENT, lp == null ? LayoutParams.WRAP_CONTENT : lp.height);
		}
	}

	/** 把调用方的 adapter 包成带头部的行, 位置与 id 不变 */
	private static class WrapperAdapter extends BaseAdapter {
		private final StickyListHeadersAdapter mAdapter;

		WrapperAdapter(StickyListHeadersAdapter adapter) {
			mAdapter = adapter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			WrapperView wrapper = convertView instanceof WrapperView ? (WrapperView) convertView
					: new WrapperView(parent.getContext());
			wrapper.setItem(mAdapter.getView(position, wrapper.mItem, wrapper));
			if (position == 0 || mAdapter.getHeaderId(position) != mAdapter.getHeaderId(position - 1)) {
				wrapper.setHeader(mAdapter.getHeaderView(position, wrapper.mHeader, wrapper));
			} else if (wrapper.mHeader != null) {
				wrapper.mHeader.setVisibility(GONE);
			}
			return wrapper;
		}

		@Override
		public int getCount() {
			return mAdapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mAdapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return mAdapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return mAdapter.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return mAdapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return mAdapter.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mAdapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mAdapter.unregisterDataSetObserver(observer);
		}
	}
}
