package com.talvetro.hiledou.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * HorizontalListView whose height always wraps its tallest row, so it can sit inside a ScrollView
 * or a wrap_content parent without taking the whole height it is offered.
 */
public class ExpandHorizontalListView extends HorizontalListView {

	public ExpandHorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}
}
