/*
 * Displays a grid-like list in which each list item is a pre-grouped row of games, supplied as a
 * list of lists. getView reuses the recycled view's Holder to fill up to four cells, each with
 * icon, name and click target. Tapping a cell opens GameInfoActivity with that game. setData
 * replaces the rows and refreshes the list.
 */
package com.talvetro.hiledou.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvetro.hiledou.R;
import com.talvetro.hiledou.activity.GameInfoActivity;
import com.talvetro.hiledou.beans.Game;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class TaGameAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context context;
	
	public TaGameAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
	}
	
	/**
	 * Each inner list is one row. Only its first four games are shown.
	 */
	private List<List<Game>> mGames = new ArrayList<>();
	
	/**
	 * The given list is kept by reference and must not be null, since getCount reads its size.
	 */
	public void setData(List<List<Game>> games){
		mGames = games;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mGames.size();
	}

	@Override
	public Object getItem(int position) {
		return mGames.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		View view;
		// A recycled view carries its Holder in the tag, so view lookups happen only when a row is
		// first inflated.
		if(convertView == null){
			view = inflater.inflate(R.layout.user_friend_item, null);
			holder = new Holder(view);
			view.setTag(holder);
		}else{
			view = convertView;
			holder = (Holder) view.getTag();
		}
		holder.setData((List<Game>)getItem(position), position);
		return view;
	}

	class Holder {
		ImageView icon;
		TextView name;
		ImageView icon1;
		TextView name1;
		ImageView icon2;
		TextView name2;
		ImageView icon3;
		TextView name3;
		LinearLayout lin_friend;
		LinearLayout lin_friend1;
		LinearLayout lin_friend2;
		LinearLayout lin_friend3;

		public Holder(View view) {
			icon = (ImageView) view.findViewById(R.id.icon);
			name = (TextView) view.findViewById(R.id.name);
			icon1 = (ImageView) view.findViewById(R.id.icon1);
			name1 = (TextView) view.findViewById(R.id.name1);
			icon2 = (ImageView) view.findViewById(R.id.icon2);
			name2 = (TextView) view.findViewById(R.id.name2);
			icon3 = (ImageView) view.findViewById(R.id.icon3);
			name3 = (TextView) view.findViewById(R.id.name3);
			lin_friend = (LinearLayout) view.findViewById(R.id.lin_friend);
			lin_friend1 = (LinearLayout) view.findViewById(R.id.lin_friend1);
			lin_friend2 = (LinearLayout) view.findViewById(R.id.lin_friend2);
			lin_friend3 = (LinearLayout) view.findViewById(R.id.lin_friend3);
		}

		/**
		 * The pos argument is not read here.
		 */
		public void setData(List<Game> games, int pos) {
			

			// All four cells are hidden first so a recycled row with fewer games shows no stale
			// cells. INVISIBLE rather than GONE keeps the remaining cells in their places.
			lin_friend.setVisibility(View.INVISIBLE);
			lin_friend1.setVisibility(View.INVISIBLE);
			lin_friend2.setVisibility(View.INVISIBLE);
			lin_friend3.setVisibility(View.INVISIBLE);

			for (int i = 0; i < games.size(); i++) {
				final Game game = games.get(i);
				// Each index has its own case. Games past the fourth match no case and are
				// skipped.
				switch (i) {
				case 0:
					lin_friend.setVisibility(View.VISIBLE);
					// Picasso shows game_default until the icon loads.
					Picasso.Instance().load(game.getIcon()).placeholder(R.drawable.game_default).into(icon);
					name.setText(game.getName());
					// The listener is set on every bind, so a recycled cell opens the game it now
					// shows.
					lin_friend.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onClickItem(game);
						}
					});
					break;
				case 1:
					lin_friend1.setVisibility(View.VISIBLE);
					Picasso.Instance().load(game.getIcon()).placeholder(R.drawable.game_default).into(icon1);
					name1.setText(game.getName());
					lin_friend1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onClickItem(game);
						}
					});
					break;
				case 2:
					lin_friend2.setVisibility(View.VISIBLE);
					Picasso.Instance().load(game.getIcon()).placeholder(R.drawable.game_default).into(icon2);
					name2.setText(game.getName());
					lin_friend2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onClickItem(game);
						}
					});
					break;
				case 3:
					lin_friend3.setVisibility(View.VISIBLE);
					Picasso.Instance().load(game.getIcon()).placeholder(R.drawable.game_default).into(icon3);
					name3.setText(game.getName());
					lin_friend3.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onClickItem(game);
						}
					});
					break;
				}
			}

		}
		
		/**
		 * Starts GameInfoActivity from the adapter's context, passing the game as a Serializable
		 * under the key "GAME".
		 */
		public void onClickItem(final Game game) {
			Intent intent = new Intent(TaGameAdapter.this.context, GameInfoActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("GAME", game);
			intent.putExtras(bundle);
			TaGameAdapter.this.context.startActivity(intent);
		}
	}
	
}
