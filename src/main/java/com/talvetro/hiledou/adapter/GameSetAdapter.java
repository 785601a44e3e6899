package com.talvetro.hiledou.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.beans.GameSet;

import java.util.List;

/**
 * Shows one row per GameSet: image, name and description. The list is kept by reference, so the
 * caller refills it and calls notifyDataSetChanged.
 */
public class GameSetAdapter extends MyBaseAdapter {

	private List<GameSet> mGameSets;
	private Activity mActivity;

	public GameSetAdapter(Activity activity, List<GameSet> gamesets) {
		this.mGameSets = gamesets;
		this.mActivity = activity;
	}

	@Override
	public int getCount() {
		return mGameSets.size();
	}

	@Override
	public Object getItem(int position) {
		return mGameSets.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mActivity.getLayoutInflater().inflate(R.layout.gameset_list_row, parent, false);
		}
		GameSet gameSet = mGameSets.get(position);
		((TextView) convertView.findViewById(R.id.name)).setText(gameSet.getName());
		((TextView) convertView.findViewById(R.id.desc)).setText(gameSet.getDesc());
		Picasso.Instance().load(gameSet.getImageUrl()).placeholder(R.drawable.game_default)
				.into((ImageView) convertView.findViewById(R.id.gamesetImg));
		return convertView;
	}
}
