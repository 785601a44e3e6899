/*
 * Feeds ads to a Gallery as full-size ImageViews, one per ad. Each ad's image URL is loaded with
 * Picasso, with a default game image shown until it arrives.
 */
package com.talvetro.hiledou.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.talvetro.hiledou.R;
import com.talvetro.hiledou.beans.Ad;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class OnlineGameAdAdapter extends BaseAdapter {
	public Activity mActivity;
	/**
	 * Public and initially empty; setAds only replaces the reference and triggers no refresh, and
	 * getCount and getItem treat a null list as empty.
	 */
	public List<Ad> ads = new ArrayList<Ad>();
	public Gallery.LayoutParams layoutParams = new Gallery.LayoutParams(
			Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT);

	public OnlineGameAdAdapter(Activity mActivity) {
		this.mActivity = mActivity;
	}

	@Override
	public int getCount() {
		return ads == null ? 0 : ads.size();
	}

	@Override
	public Object getItem(int position) {
		return ads == null ? null : ads.get(position);
	}

	public void setAds(List<Ad> ad) {
		this.ads = ad;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// An ImageView is created only when none is recycled; a recycled one already has the
		// Gallery layout params and FIT_XY scaling, which stretches the image to fill the cell.
		if (convertView == null) {
			convertView = new ImageView(mActivity);
			((ImageView) convertView).setLayoutParams(layoutParams);
			((ImageView) convertView).setScaleType(ImageView.ScaleType.FIT_XY);
		}
		ImageView imageView = (ImageView) convertView;
		Ad ad = (Ad) getItem(position);
		// Loading into a reused ImageView replaces any Picasso request still pending for that
		// view.
		Picasso.Instance().load(ad.image_url).placeholder(R.drawable.game_default).into(imageView);
		return imageView;
	}
}
