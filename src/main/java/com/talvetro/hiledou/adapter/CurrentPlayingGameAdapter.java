/*
 * Shows a list of games that are currently being played, each with a made-up "time ago" label and
 * an icon. setData stores the games and at once builds one random label per game, matched by
 * index. Those labels are sorted so the first rows look the most recent. Icons load through
 * Picasso, and a badge is merged in when the game's download URL ends in .lpk.
 */
package com.talvetro.hiledou.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvetro.hiledou.R;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.utils.StringUtil;
import com.talvetro.hiledou.utils.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CurrentPlayingGameAdapter extends BaseAdapter{
	
	private Activity context;
	private List<Game> games = null;
	private List<String> times = null;
	
	public CurrentPlayingGameAdapter(Activity _context) {
		this.context = _context;
	}
	
	public void setData(List<Game> data) {
		this.games = data;
		// The list passed in must not be null. The labels are rebuilt on every call, so the same
		// games get new times each time they are set.
		times = getTime(games.size());
	}

	/**
	 * Draws count random seconds in the range 0 to 599 and bubble-sorts them in ascending order.
	 * Each value under 60 becomes a seconds label, and the rest become whole minutes by integer
	 * division. For example, 45 gives 45 seconds and 125 gives 2 minutes, so no label exceeds 9
	 * minutes.
	 */
	private List<String> getTime(int count) {
		List<Integer> temp = new ArrayList<Integer>();
		Random random = new Random();
		for (int i=0; i<count; i++) {
			int sec = random.nextInt(600);
			temp.add(sec);
		}
		
		for (int i=0; i<temp.size()-1; i++) {
			for (int k=0; k<temp.size()-i-1; k++) {
				if (temp.get(k) > temp.get(k+1)) {
					int ti = temp.get(k);
					temp.set(k, temp.get(k+1));
					temp.set(k+1, ti);
				}
			}
		}
		
		List<String> timestr = new ArrayList<String>();
		for (int i=0; i<temp.size(); i++) {
			if (temp.get(i) < 60) {
				String s = String.valueOf(temp.get(i)) + "秒钟前";
				timestr.add(s);
			} else {
				String s = String.valueOf(temp.get(i) / 60) + "分钟前";
				timestr.add(s);
			}
		}
		return timestr;
	}

	@Override
	public int getCount() {
		// Before setData the adapter reports no rows, so getView never reads the still-null times
		// list.
		return games == null ? 0 : games.size();
	}

	@Override
	public Object getItem(int position) {
		return games.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.playinggame_item, null);
			holder = new Holder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (Holder)convertView.getTag();
		}
		holder.setData((Game)getItem(position), times.get(position));
		return convertView;
	}

	class Holder {
		TextView timeTextView;
		TextView nameTextView;
		ImageView iconImageView;
		
		public Holder(View view) {
			timeTextView = (TextView)view.findViewById(R.id.tv_time);
			nameTextView = (TextView)view.findViewById(R.id.name);
			iconImageView = (ImageView)view.findViewById(R.id.icon);
			iconImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		
		public void setData(final Game game, String time) {
			if (game != null) {
				timeTextView.setText(time);
				nameTextView.setText(game.getName());
				Picasso.Instance().load(game.getIcon())
                .placeholder(R.drawable.game_default)
                .transform(new Transformation() {
					@Override
					public Bitmap transform(Bitmap source) {
						Bitmap bitmap = source;
						// The badge is added only when the icon URL is non-empty and the download
						// URL ends in .lpk, in any letter case. A null download URL would throw
						// here.
						if (!StringUtil.isEmpty(game.getIcon())
								&& game.getDownloadUrl().toLowerCase().endsWith(".lpk")) {
							bitmap = Utils.mergeBitmap(source,
									R.drawable.one_package_icon, iconImageView.getWidth(), iconImageView.getHeight(), context);
							// Picasso expects a transformation to recycle its input whenever it
							// returns a different bitmap. The source is therefore freed only when
							// mergeBitmap produced a new one.
							if (bitmap != source) source.recycle();
						}
						return bitmap;
					}
					@Override
					public String key() {
						// Picasso adds this fixed key to the URL when it caches the result, which
						// keeps these transformed icons apart from other loads of the same URL.
						return "CurrentPlayingGameAdapter";
					}
                })
                .into(iconImageView);
			}
		}
	}
}
