/*
 * Provides a title bar whose layout is inflated without a parent, given full width and content
 * height, and added as the only child; bar keeps that view so its background can be swapped. The
 * title, left image button and right text button become visible only when their setters are
 * called, and the left listener is shared with the logo.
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

public class GameInfoHeader extends RelativeLayout {
	TextView mTitle;
	ImageView mLeft;
	TextView mRight;
	ImageView mLogo;
	View bar;

	public GameInfoHeader(Context context) {
		super(context);
		initialise(context);
	}

	public GameInfoHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialise(context);
	}

	public GameInfoHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialise(context);
	}

	private void initialise(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// With a null root the inflated view's own layout params are dropped, so they are set
		// explicitly before addView.
		View view = inflater.inflate(R.layout.header_gameinfo, null);
		this.bar = view;
		LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(layoutParams);
		mTitle = (TextView) view.findViewById(R.id.title);
		mLeft = (ImageView) view.findViewById(R.id.left);
		mRight = (TextView) view.findViewById(R.id.right);
		mLogo = (ImageView) view.findViewById(R.id.ledou_icon);
		addView(view);
	}

	public ImageView getLogo() {
		return mLogo;
	}

	private void hideLogo() {
		mLogo.setVisibility(View.GONE);
	}

	public void setTitleBarBackGround(int res) {
		bar.setBackgroundResource(res);
	}

	/**
	 * Color.parseColor accepts strings such as "#FF0000" and throws IllegalArgumentException on
	 * ones it cannot parse.
	 */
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
	 * The same listener goes on both the logo and the left image, so tapping either runs it.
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

	/**
	 * Unlike Header, the right control is text, so it takes a string title rather than an image
	 * resource.
	 */
	public void setRightBtn( String title,
			View.OnClickListener listener) {
		mRight.setVisibility(View.VISIBLE);
		mRight.setText(title);
		mRight.setOnClickListener(listener);
	}

	public View getRightView() {
		return mRight;
	}
}
