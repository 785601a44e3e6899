// Stand-in for the PLA library's MultiColumnListView (a pinterest-style list): a list that lays the adapter's items
// out in columns, item i in column i % columnCount of row i / columnCount; headers and footers span all columns.
package com.huewu.pla.lib;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.huewu.pla.lib.internal.PLA_AbsListView;

public class MultiColumnListView extends PLA_AbsListView {

	private int mColumnCount = 2;
	private RowAdapter mRowAdapter;

	public MultiColumnListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setColumnCount(int columnCount) {
		mColumnCount = columnCount;
		if (mRowAdapter != null) {
			mRowAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mRowAdapter = adapter == null ? null : new RowAdapter(adapter);
		super.setAdapter(mRowAdapter);
	}

	/** 每行 mColumnCount 格, 各格等宽, 由调用方的 adapter 填充 */
	private class RowAdapter extends BaseAdapter {
		private final ListAdapter mAdapter;

		RowAdapter(ListAdapter adapter) {
			mAdapter = adapter;
		}

		@Override
		public int getCount() {
			return (mAdapter.getCount() + mColumnCount - 1) / mColumnCount;
		}

		@Override
		public Object getItem(int row) {
			return mAdapter.getItem(row * mColumnCount);
		}

		@Override
		public long getItemId(int row) {
			return row;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int row) {
			// 点击由各格自己的视图处理
			return false;
		}

		@Override
		public View getView(int row, View convertView, ViewGroup parent) {
			LinearLayout rowView = (LinearLayout) convertView;
			if (rowView == null || rowView.getChildCount() != mColumnCount) {
				rowView = new LinearLayout(parent.getContext());
				rowView.setOrientation(LinearLayout.HORIZONTAL);
				for (int i = 0; i < mColumnCount; i++) {
					rowView.addView(new FrameLayout(parent.getContext()),
							new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				}
			}
			for (int i = 0; i < mColumnCount; i++) {
				FrameLayout cell = (FrameLayout) rowView.getChildAt(i);
				int position = row * mColumnCount + i;
				if (position >= mAdapter.getCount()) {
					cell.setVisibility(View.INVISIBLE);
					continue;
				}
				// 只有同类型的旧视图才交给 adapter 复用
				int type = mAdapter.getItemViewType(position);
				View old = cell.getChildCount() > 0 && Integer.valueOf(type).equals(cell.getTag()) ? cell.getChildAt(0) : null;
				View item = mAdapter.getView(position, old, cell);
				if (item != old) {
					cell.removeAllViews();
					ViewGroup.LayoutParams lp = item.getLayoutParams();
					cell.addView(item, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
							lp == null ? FrameLayout.LayoutParams.WRAP_CONTENT : lp.height));
					cell.setTag(type);
				}
				cell.setVisibility(View.VISIBLE);
			}
			return rowView;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			super.registerDataSetObserver(observer);
			mAdapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			super.unregisterDataSetObserver(observer);
			mAdapter.unregisterDataSetObserver(observer);
		}
	}
}
