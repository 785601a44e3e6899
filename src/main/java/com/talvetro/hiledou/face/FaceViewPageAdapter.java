package com.talvetro.hiledou.face;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pages of the emoticon panel: each page is one ready-made view (a grid of faces or phrases).
 */
public class FaceViewPageAdapter extends PagerAdapter {

	private ArrayList<View> mListViews = new ArrayList<View>();

	/** The pages are built by the caller, so the context is not kept. */
	public FaceViewPageAdapter(Context context) {
	}

	public void setmListViews(ArrayList<View> listViews) {
		mListViews = listViews;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mListViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = mListViews.get(position);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
