/*
 * Shows a list of Weibo posts. Each item has the author's icon, the content rendered from HTML,
 * and a formatted creation time. setData replaces the posts and addData appends a batch, and both
 * refresh the list. Tapping an author icon records an event and opens UserActivity for that
 * author, except when the author is the current player.
 */
package com.talvetro.hiledou.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvetro.hiledou.R;
import com.talvetro.hiledou.activity.UserActivity;
import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.beans.Weibo;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.utils.DateUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class WeiboAdapter extends BaseAdapter {

	/**
	 * Refreshed from DGCInternal on every icon tap, so it reflects the player at click time.
	 */
	private Player me;
	private List<Weibo> weiboes = new ArrayList<Weibo>();
	private LayoutInflater inflater;
	private Context context;
	
	public WeiboAdapter(Activity activity) {
		this.inflater = LayoutInflater.from(activity);
		
		this.context = activity;
	}

	@Override
	public int getCount() {
		// setData may store null, so a null list counts as empty.
		return weiboes == null ? 0 : weiboes.size();
	}

	@Override
	public Object getItem(int position) {
		return weiboes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setData(List<Weibo> weiboes) {
		this.weiboes = weiboes;
		notifyDataSetChanged();
	}

	/**
	 * An empty batch returns without refreshing. A null current list is replaced before appending.
	 * Otherwise the new items go into the same list object passed to setData, so the caller's list
	 * grows too.
	 */
	public void addData(List<Weibo> weiboes) {
		if (weiboes.size() == 0)
			return;

		if (this.weiboes == null)
			this.weiboes = new ArrayList<Weibo>();
		this.weiboes.addAll(weiboes);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		Holder holder;
		if (convertView == null) {
			view = inflater.inflate(R.layout.weibo_list_item, null);
			holder = new Holder(view);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (Holder) view.getTag();
		}
		holder.setData((Weibo) getItem(position), position);
		return view;
	}

	class Holder {
		ImageView icon;
		TextView content;
		TextView date;

		public Holder(View view) {
			icon = (ImageView) view.findViewById(R.id.icon);
			content = (TextView) view.findViewById(R.id.content);
			date = (TextView) view.findViewById(R.id.date);
		}

		public void setData(final Weibo weibo, int pos) {
			// other_default_icon is shown until the author icon loads.
			Picasso.Instance().load(weibo.icon_url)
			.placeholder(R.drawable.other_default_icon)
			.into(icon);
			// Content is treated as HTML and rendered as styled text.
			content.setText(Html.fromHtml(weibo.content));
			date.setText(DateUtils.formatUnitTime(weibo.created));
			icon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					DSTrackAPI.getInstance().trackEvent("f1");
					me = DGCInternal.getInstance()
							.getCurrentPlayer();
					// Opening one's own profile from here is skipped
					if (me == null || !me.uid.equals(weibo.author_id)) {
						// The new Player carries only the author's uid. The "fromBBS" extra is set
						// to true for UserActivity.
						Intent intent = new Intent();
						Player player = new Player();
						player.uid = weibo.author_id;
						intent.setClass(context, UserActivity.class);
						intent.putExtra("player", player);
						intent.putExtra("fromBBS", true);
						context.startActivity(intent);
					}
				}
			});
		}
	}

}
