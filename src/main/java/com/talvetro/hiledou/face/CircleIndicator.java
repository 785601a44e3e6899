/*
 * Horizontal row of dot images used as a position indicator. setNum rebuilds the row with one
 * ImageView per position, and setSelectIndex then marks one dot selected and clears the rest.
 * setNum has to run first, because setSelectIndex clears only the first num children.
 */
package com.talvetro.hiledou.face;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talvetro.hiledou.lib.R;

public class CircleIndicator extends LinearLayout {
	private View mIndicator;
	private int num;
	private Context mContext;
	@SuppressWarnings("deprecation")
	public CircleIndicator(Context context) {
		super(context);
		mContext = context;
		android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Margins in LayoutParams are raw pixels, so the whole row gets 2px on each side.
		lp.leftMargin = 2;
		lp.rightMargin = 2;
		this.setLayoutParams(lp);
	}

	@SuppressWarnings("deprecation")
	public CircleIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = 2;
		lp.rightMargin = 2;
		this.setLayoutParams(lp);
	}

	/**
	 * Clears the old dots before adding new ones, so repeated calls never add to the row; num 0
	 * leaves it empty.
	 */
	public void setNum(int num){
		this.num = num;
		removeAllViews();
		for(int i =0; i<num; i++){
			android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Puts 10px of space after each dot.
			lp.rightMargin = 10;
			ImageView mView = new ImageView(mContext);
			mView.setLayoutParams(lp);
			mView.setImageResource(R.drawable.ad_dot);
			addView(mView);
		}
	}
	
	public void setSelectIndex(int i){
		// An index with no child, such as 5 in a 3-dot row, is ignored and the current selection
		// stays.
		if(getChildAt(i) != null){
			for(int j =0; j<num; j++){
				getChildAt(j).setSelected(false);
			}
			getChildAt(i).setSelected(true);

		}
	}
	
	
	
}
