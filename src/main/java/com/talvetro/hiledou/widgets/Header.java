/*
 * Builds the general title bar the same way as GameInfoHeader, but from the header layout and with
 * an image as its right button. Buttons show when set and hide through the remove methods, while
 * the title shows on the first setTitle. bar holds the inflated view for background changes.
 */
package com.talvetro.hiledou.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvetro.hiledou.lib.R;

public class Header extends RelativeLayout {
	TextView mTitle;
	ImageView mLeft;
	ImageView mRight;
	ImageView mLogo;
	View bar;

	public Header(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialise(context);
	}
	
	public Header(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialise(context);
	}

	public Header(Context context) {
		super(context);
		initialise(context);
	}

	private void initialise(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// A null root drops the layout's params, which is why MATCH_PARENT width and WRAP_CONTENT
		// height are applied by hand.
		View view = inflater.inflate(R.layout.header, null);
		this.bar = view;
		LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(layoutParams);
		mTitle = (TextView) view.findViewById(R.id.title);
		mLeft = (ImageView) view.findViewById(R.id.left);
		mRight = (ImageView) view.findViewById(R.id.right);
		mLogo = (ImageView) view.findViewById(R.id.ledou_icon);
		addView(view);
	}

	private void hideLogo() {
		mLogo.setVisibility(View.GONE);
	}

	public void setTitleBarBackGround(int res) {
		bar.setBackgroundResource(res);
	}

	public void setTitleColor(String color) {
		mTitle.setTextColor(Color.parseColor(color));
	}

	public void setTitle(String title) {
		mTitle.setVisibility(View.VISIBLE);
		mTitle.setText(title);
	}

	public void setTitle(int res) {
		mTitle.setVisibility(View.VISIBLE);
		mTitle.setText(res);
	}

	/**
	 * Sets the listener on the logo as well, so both views share one click action.
	 */
	public void setLeftBtn(int res, View.OnClickListener listener) {
		mLeft.setVisibility(View.VISIBLE);
		mLeft.setImageResource(res);
		mLogo.setOnClickListener(listener);
		mLeft.setOnClickListener(listener);
	}

	public View getLeftBtn() {
		return mLeft;
	}

	public void setRightBtn(int res, View.OnClickListener listener) {
		mRight.setVisibility(View.VISIBLE);
		mRight.setImageResource(res);
		mRight.setOnClickListener(listener);
	}

	public View getRightBtn() {
		return mRight;
	}
	
	/**
	 * Only hides the view; its listener stays attached, and a later setRightBtn shows it again and
	 * replaces the listener.
	 */
	public void removeRightBtn() {
		mRight.setVisibility(View.GONE);
	}
	
	public void removeLeftBtn() {
		mLeft.setVisibility(View.GONE);
	}
}
