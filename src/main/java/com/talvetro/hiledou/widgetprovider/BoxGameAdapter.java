/*
 * Pages the game list into 2-row by 4-column grids inside a ViewPager, with the first page giving
 * its first cell to a "more games" entry. The pager adapter slices the list for each page and
 * hands the slice to a new inner GameAdapter that binds each cell through a ViewHolder. A long
 * press switches the shared mIsDeletable flag on, and setDeletable can switch it off. Every page
 * is then rebuilt, so cell taps delete a game instead of calling switchState, and icons shake.
 */
package com.talvetro.hiledou.widgetprovider;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvetro.hiledou.R;
import com.talvetro.hiledou.activity.HomeActivity;
import com.talvetro.hiledou.beans.AbstractGame;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.utils.PushUtil;
import com.talvetro.hiledou.widgets.ViewFixedTags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BoxGameAdapter extends PagerAdapter {

	public final int GAME_WIDGET = 0;
	public final int GAME_BOX = 1;

	/**
	 * Rows and columns per page; their product, 8, is the number of cells on each page.
	 */
	private int mRowCount = 2;
	private int mColumnCount = 4;

	private List<AbstractGame> mGames;

	private boolean mIsDeletable;

	private Activity mActivity;

	public BoxGameAdapter(Activity activity) {
		mActivity = activity;
	}

	/**
	 * The extra cell taken by the "more games" entry counts toward paging: 7 games give ceil(8/8)
	 * = 1 page, while 8 games give ceil(9/8) = 2 pages.
	 */
	@Override
	public int getCount() {
		if (mGames == null) {
			return 1;
		} else {
			int pagerNum = mRowCount * mColumnCount;
			return (int) Math.ceil((float) (mGames.size() + 1) / pagerNum);
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(View collection, int position) {
		View v = createView(position);
		((ViewPager) collection).addView(v);

		return v;
	}

	/**
	 * Returning POSITION_NONE makes every notifyDataSetChanged destroy and recreate all pages, so
	 * data changes and the delete-mode flag reach freshly built grids.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((View) view);
	}

	private View createView(int position) {
		int pagerNum = mRowCount * mColumnCount;
		int size = mGames.size();

		// Page 0 covers games 0 to 6, because its first cell is "more games". Later pages shift
		// back by one: page 1 starts at 8 - 1 = 7 and ends before 15, and end is clamped to the
		// list size.
		int start = position * pagerNum;
		// the first page reserves one cell for the "more games" entry
		boolean three = position == 0;

		if (!three) {
			start -= 1;
		}

		int end = three ? start + pagerNum - 1 : start + pagerNum;
		end = Math.min(end, size);
		List<AbstractGame> list = new ArrayList<AbstractGame>(mGames.subList(
				start, end));

		final GameAdapter adapter = new GameAdapter();
		adapter.setData(list);
		// Only the first page's GameAdapter adds the leading "more games" cell.
		adapter.isEnterable = three;

		final GridView gridView = new GridView(mActivity);
		gridView.setDrawSelectorOnTop(true);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gridView.setVerticalScrollBarEnabled(false);
		gridView.setNumColumns(mColumnCount);
		gridView.setVerticalSpacing(-14);
		gridView.setSelector(R.drawable.transparent);

		gridView.setAdapter(adapter);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gridView.setFocusableInTouchMode(false);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				AbstractGame app = (AbstractGame) parent
						.getItemAtPosition(position);
				// The "more games" cell yields null here, so taps on it are left to its own click
				// listener.
				if (app != null) {
					if (isDeletable()) {
						app.delete(mActivity);

						// stat
						HashMap<String, String> args = new HashMap<String, String>();
						args.put("package", app.getPackageName());
						DSTrackAPI.getInstance().trackEvent("p9", args);
					} else {
						app.switchState(mActivity, adapter);

						// stat
						HashMap<String, String> args = new HashMap<String, String>();
						args.put("package", app.getPackageName());
						DSTrackAPI.getInstance().trackEvent("p8", args);
					}
				}
			}
		});

		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				if (!mIsDeletable) {
					mIsDeletable = true;
					notifyDataSetChanged();
				}
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});

		return gridView;
	}

	public boolean isDeletable() {
		return mIsDeletable;
	}

	public void setDeletable(boolean deletable) {
		mIsDeletable = deletable;
		notifyDataSetChanged();
	}

	public void addData(AbstractGame game) {
		if (mGames == null) {
			mGames = new ArrayList<AbstractGame>();
		}
		this.mGames.add(game);
		this.notifyDataSetChanged();
	}

	public void setData(List<AbstractGame> datas) {
		this.mGames = datas;
		this.notifyDataSetChanged();
	}

	public void removeData(String realPackageName) {
		if (mGames != null) {
			int size = mGames.size();
			// Only the first game with a matching package is removed. Returning right away stops
			// the loop from indexing past the list, which has shrunk.
			for (int i = 0; i < size; i++) {
				AbstractGame game = mGames.get(i);
				String pkgName = game.getPackageName();
				if (pkgName.equals(realPackageName)) {
					mGames.remove(i);
					this.notifyDataSetChanged();
					return;
				}
			}
		}
	}

	private class GameAdapter extends BaseAdapter {

		/**
		 * Key under which each game cell's ViewHolder is stored on its view, so a recycled
		 * convertView gives back its holder.
		 */
		public static final int VIEW_TAG = 0xFF888888;

		private List<AbstractGame> mData;

		/**
		 * When true, position 0 is the "more games" cell and every game sits one position later.
		 */
		public boolean isEnterable;

		@Override
		public int getCount() {
			int i = mData == null ? 0 : mData.size();
			return isEnterable ? i + 1 : i;
		}

		public void setData(List<AbstractGame> data) {
			this.mData = data;
		}

		@Override
		public Object getItem(int position) {
			if (position == 0) {
				// In an enterable grid, position 0 maps to null and position n maps to mData[n -
				// 1].
				return isEnterable ? null : mData.get(0);
			} else {
				return isEnterable ? mData.get(position - 1) : mData
						.get(position);
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			// The view type comes from getItem, so a null item (the "more games" cell) gets
			// GAME_BOX and a game gets GAME_WIDGET. With two view types declared, a recycled view
			// always matches the type of its position.
			int type = getItemViewType(position);
			switch (type) {
			case GAME_WIDGET:
				ViewHolder holder;
				if (convertView == null) {
					ViewFixedTags item = new ViewFixedTags(mActivity);
					holder = new ViewHolder(item.init(R.layout.box_widget_item));
				} else {
					holder = (ViewHolder) convertView.getTag(VIEW_TAG);
				}
				if (isEnterable) {
					holder.setData(mData.get(position - 1));
				} else {
					holder.setData(mData.get(position));
				}
				v = holder.getParent();

				break;
			// The "more games" cell is static, so it is built and wired once, and a recycled view
			// is returned as it is.
			default:
				if (convertView == null) {
					ViewFixedTags item = new ViewFixedTags(mActivity);
					v = item.init(R.layout.box_widget_item);

					ImageView mIcon = (ImageView) v.findViewById(R.id.icon);
					TextView mName = (TextView) v.findViewById(R.id.name);

					mIcon.setImageResource(R.drawable.add_icon);
					mName.setText(R.string.more_games);
					mName.setTextColor(mActivity.getResources().getColor(
							R.color.game_size_2));
					v.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// stat
							DSTrackAPI.getInstance().trackEvent("p7");

							Intent intent = new Intent(mActivity,
									HomeActivity.class);
							// The flags clear the existing task so HomeActivity opens fresh on its
							// search tab; this activity then finishes.
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_CLEAR_TASK);
							Bundle bundle = new Bundle();
							bundle.putString(PushUtil.TAB, PushUtil.TAB_SEARCH);
							intent.putExtras(bundle);
							mActivity.startActivity(intent);
							mActivity.finish();
						}
					});
				} else {
					v = convertView;
				}
				break;
			}
			return v;
		}

		@Override
		public int getItemViewType(int position) {
			return getItem(position) instanceof AbstractGame ? GAME_WIDGET
					: GAME_BOX;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		public class ViewHolder {
			private View mParent;
			private ImageView mSubmit;
			private ImageView mIcon;
			private ImageView mFlag;
			private TextView mName;
			private View mIconLayout;
			private AbstractGame mGame;

			public ViewHolder(View v) {
				mParent = v;
				mIconLayout = v.findViewById(R.id.icon_layout);
				mIcon = (ImageView) v.findViewById(R.id.icon);
				mSubmit = (ImageView) v.findViewById(R.id.submit);
				mFlag = (ImageView) v.findViewById(R.id.flag_new);

				mName = (TextView) v.findViewById(R.id.name);
			}

			public void setData(AbstractGame game) {
				// The default tag holds the package name, while the holder goes under VIEW_TAG so
				// both can live on the same view.
				mParent.setTag(game.getPackageName());
				this.mGame = game;
				mParent.setTag(VIEW_TAG, this);

				mGame.setImage(mIcon);
				mGame.setName(mName);

				// Delete mode shows the delete icon and a shake animation that is kept after it
				// ends. Otherwise the game sets its own submit icon, and any leftover shake is
				// cleared from the recycled view.
				if (mIsDeletable) {
					mSubmit.setVisibility(View.VISIBLE);
					mSubmit.setImageResource(R.drawable.delete_icon);

					Animation shake = AnimationUtils.loadAnimation(mActivity,
							R.anim.anim);
					shake.reset();
					shake.setFillAfter(true);
					mIconLayout.startAnimation(shake);
				} else {
					mGame.setSubmit(mSubmit, 0);
					mIconLayout.clearAnimation();
				}

				mGame.setFlag(mFlag, 0);
			}

			public View getParent() {
				return mParent;
			}
		}
	}

}
