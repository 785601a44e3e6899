/*
 * Pages a list of games across a ViewPager, building one GridView per page that shows up to rows ×
 * columns games. The outer adapter owns the full sorted list and the delete-mode flag. Each page
 * gets its own GameAdapter over a copy of its slice, and that page's ViewHolders read the delete
 * flag when binding. Item clicks are debounced, then either delete a game or switch its state and
 * log analytics events; a long press enters delete mode. Page size is the product set by setCount,
 * and both page counting and slicing read it.
 */
package com.talvetro.hiledou.adapter;

import android.app.Activity;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvetro.hiledou.R;
import com.talvetro.hiledou.beans.AbstractGame;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.beans.GameLocal;
import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.fragment.BoxFragment;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.widgets.ViewFixedTags;
import com.talvetro.lib.analysis.SkyNetAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class MyGameAdapter extends PagerAdapter {
	/**
	 * Key under which each item view stores its ViewHolder, kept apart from the plain tag, which
	 * holds the game's package name.
	 */
	public static final int VIEW_TAG = 0xff888888;
	/**
	 * Full game list, re-sorted by comparator after every setData and addData; it may be the
	 * caller's own list, because the first list passed in is adopted by reference.
	 */
	private List<AbstractGame> mGames;
	private View mEmptyView;
	private Activity mActivity;
	/**
	 * Rows and columns per page; both stay 0 until setCount is called.
	 */
	private int mRowCount = 0, mColumnCount = 0;
	private BoxFragment mBoxFragment;
	
	public MyGameAdapter(BoxFragment activity) {
		mBoxFragment = activity;
		// The Activity is fetched once here and used for views, animations and game actions.
		mActivity = mBoxFragment.getActivity();
	}

	/**
	 * Debounces clicks through the shared DGCInternal.gClickTime: a click within 500 ms of the
	 * last accepted one is refused. Only an accepted click moves the timestamp, so taps at 0, 300
	 * and 600 ms accept the first and third.
	 */
	public boolean isCanClick() {
		boolean result = true;
		if ((System.currentTimeMillis() - DGCInternal.gClickTime) < 500L) {
			result = false;
		} else {
			DGCInternal.gClickTime = System.currentTimeMillis();
		}
		return result;
	}

	@Override
	public int getCount() {
		int result = 0;
		if (mGames == null) {
			result = 0;
		} else {

			// Pages are rounded up: 2 rows × 4 columns gives 8 per page, so 19 games give ceil(19
			// / 8) = 3 pages, the last holding 3.
			int pagerNum = mRowCount * mColumnCount;
			result = (int) Math.ceil((float) mGames.size() / (float) pagerNum);
		}
		return result;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(View collection, int position) {
		View view = createView(position);
		((ViewPager) collection).addView(view);
		return view;
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes ViewPager destroy and recreate every page on notifyDataSetChanged,
		// so new data, a new page size or a mode change reaches every grid.
		return POSITION_NONE;
	}

	/**
	 * Each page is its GridView, so the object returned by instantiateItem is the view to remove.
	 */
	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((View) view);
	}

	private View createView(int position) {
		int pagerNum = mRowCount * mColumnCount;
		int size = mGames.size();
		// Slice for this page: with 8 per page and 19 games, position 2 gives start 16 and end
		// min(24, 19) = 19.
		int start = position * pagerNum;
		int end = (position + 1) * pagerNum;
		end = Math.min(end, size);
		List<AbstractGame> list = mGames.subList(start, end);
		// 复制一份单独的List，使得每页的gridView单独更新
		List<AbstractGame> sublist = new ArrayList<AbstractGame>(list);
		// Each page has its own adapter, which is also handed to switchState when an item is
		// clicked.
		final GameAdapter gameAdapter = new GameAdapter();
		gameAdapter.setData(sublist);
		GridView gridView = new GridView(mActivity);
		gridView.setDrawSelectorOnTop(true);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gridView.setVerticalScrollBarEnabled(false);
		gridView.setNumColumns(mColumnCount);
		// Negative spacing makes rows overlap by 14 pixels.
		gridView.setVerticalSpacing(-14);
		gridView.setSelector(R.drawable.transparent);// 取消点击背景色
		gridView.setAdapter(gameAdapter);
		gridView.setFocusable(false);
		gridView.setFocusableInTouchMode(false);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				if(isCanClick() == false){
					return;
				}
				AbstractGame app = (AbstractGame) parent.getItemAtPosition(position);
				// In delete mode a tap deletes the game unless it is unzipping or installing, the
				// same test that decides whether the delete icon shows. Otherwise the tap switches
				// the game's state, then logs an update event if the game is updatable, or play
				// events if not.
				if (isDeletable()) {
					if (!app.isUnzipping() && !app.isInstall()) {
						app.delete(mActivity);
						// 用户操作，点击图标进入删除模式，点击删除图标，删除游戏
						Player player = DGCInternal.getInstance().getCurrentPlayer();
						HashMap<String, String> paramsMap = new HashMap<String, String>();
						// USER_ID falls back to an empty string when there is no current player.
						paramsMap.put("USER_ID", player == null ? "" : player.uid);
						paramsMap.put("GAME_NAME", app.getName());
						SkyNetAgent.logEvent("EVENT_GAMEBOX_UNSTALL", paramsMap);
						
						// 卸载事件
						HashMap<String, String>  param = new HashMap<String, String>();
						param.put("package",app.getPackageName());
						DSTrackAPI.getInstance().trackEvent("93", param);
					}
				} else {
					app.switchState(mActivity, gameAdapter);
					// 用户操作，点击图标，执行“打开”动作时的统计
					if(app instanceof GameLocal){
						GameLocal g = (GameLocal)app;	
						if (g.isUpdatable()) { // 用户点击“更新”按钮时的统计
							Player player = DGCInternal.getInstance().getCurrentPlayer();
							HashMap<String, String> paramsMap = new HashMap<String, String>();
							paramsMap.put("USER_ID", player == null ? "" : player.uid);
							paramsMap.put("GAME_NAME", app.getName());
							SkyNetAgent.logEvent("EVENT_GAMEBOX_UPDATE", paramsMap);
						} else{
							Player player = DGCInternal.getInstance().getCurrentPlayer();
							HashMap<String, String> paramsMap = new HashMap<String, String>();
							paramsMap.put("USER_ID", player == null ? "" : player.uid);
							paramsMap.put("GAME_NAME", app.getName());
							SkyNetAgent.logEvent("EVENT_GAMEBOX_PLAY", paramsMap);
							// 玩家始于我的游戏盒的统计（不在下载游戏用户的统计范围内）
							HashMap<String, String> map1 = new HashMap<String, String>();
							map1.put("USER_ID", player == null ? "" : player.uid);
							map1.put("GAME_NAME", g.getName());
							map1.put("PLAY_FROM", "PLAY_FROM_GAMEBOX");
							SkyNetAgent.logEvent("EVENT_COMMON_PLAY", map1);
						}
					} else if(app instanceof Game){
						Game g = (Game)app;	
						if (g.isUpdatable()) { // 用户点击“更新”按钮时的统计
							Player player = DGCInternal.getInstance().getCurrentPlayer();
							HashMap<String, String> paramsMap = new HashMap<String, String>();
							paramsMap.put("USER_ID", player == null ? "" : player.uid);
							paramsMap.put("GAME_NAME", app.getName());
							SkyNetAgent.logEvent("EVENT_GAMEBOX_UPDATE", paramsMap);
						} else{
							Player player = DGCInternal.getInstance().getCurrentPlayer();
							HashMap<String, String> paramsMap = new HashMap<String, String>();
							paramsMap.put("USER_ID", player == null ? "" : player.uid);
							paramsMap.put("GAME_NAME", app.getName());
							SkyNetAgent.logEvent("EVENT_GAMEBOX_PLAY", paramsMap);
							// 在线游戏玩家始于我的游戏盒的统计
							HashMap<String, String> map1 = new HashMap<String, String>();
							map1.put("USER_ID", player == null ? "" : player.uid);
							map1.put("GAME_NAME", g.getName());
							map1.put("PLAY_FROM", "PLAY_FROM_GAMEBOX");
							SkyNetAgent.logEvent("EVENT_COMMON_PLAY", map1);
						}
					}
				}
			}
		});
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A long press on any item enters delete mode; returning true consumes the press,
				// so no click follows it.
				setDeletable(true);
				return true;
			}
		});
		return gridView;
	}

	/**
	 * Backs one page's grid with its own list slice, recycling item views through the ViewHolder
	 * stored under VIEW_TAG.
	 */
	public class GameAdapter extends BaseAdapter {
		private List<AbstractGame> mData;

		@Override
		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		public void setData(List<AbstractGame> data) {
			mData = data;
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new item view is inflated only when there is none to recycle; a recycled view
			// already carries its holder from the ViewHolder constructor.
			if (convertView == null) {
				holder = new ViewHolder(new ViewFixedTags(mActivity).init(R.layout.box_item));
			} else {
				holder = (ViewHolder) convertView.getTag(VIEW_TAG);
			}
			holder.setData(mData.get(position));
			return holder.getParent();
		}

		public class ViewHolder {
			private View mParent;
			private View mIconLayout;
			private ImageView mIcon;
			private ImageView mSubmit;
			private ImageView mFlag;
			private ProgressBar mProgressDownload;
			private ProgressBar mProgressUnzip;
			private TextView mName;
			private AbstractGame mGame;

			public ViewHolder(View v) {
				mParent = v;
				// getView recovers the holder from a recycled view through this tag.
				mParent.setTag(VIEW_TAG, this);
				mIconLayout = v.findViewById(R.id.icon_layout);
				mIcon = (ImageView) v.findViewById(R.id.icon);
				mSubmit = (ImageView) v.findViewById(R.id.submit);
				mFlag = (ImageView) v.findViewById(R.id.flag_new);
				mProgressDownload = (ProgressBar) v.findViewById(R.id.progress_download);
				mProgressUnzip = (ProgressBar) v.findViewById(R.id.progress_unzip);
				mName = (TextView) v.findViewById(R.id.name);
			}

			public void setData(AbstractGame game) {
				mParent.setTag(game.getPackageName());
				mGame = game;
				mGame.setImage(mIcon);
				mGame.setProgress(mProgressDownload, mProgressUnzip);
				mGame.setName(mName);
				// Delete mode is read from the outer adapter at bind time. Every icon shakes, but
				// only games that are neither unzipping nor installing show the delete icon;
				// setFillAfter keeps the animation's end state.
				if (mIsDeletable) {
					if (!game.isUnzipping() && !game.isInstall()) {
						mSubmit.setVisibility(View.VISIBLE);
						mSubmit.setImageResource(R.drawable.delete_icon);
					}
					Animation shake = AnimationUtils.loadAnimation(mActivity, R.anim.anim);
					shake.reset();
					shake.setFillAfter(true);
					mIconLayout.startAnimation(shake);
				} else {
					// Outside delete mode the game sets its own submit icon, and any shake left on
					// a recycled view is cleared.
					mGame.setSubmit(mSubmit, 1);
					mIconLayout.clearAnimation();
				}
				mGame.setFlag(mFlag, 1);
			}

			public View getParent() {
				return mParent;
			}
		}
	};

	/**
	 * Delete-mode flag, read by click handling and by each ViewHolder when binding.
	 */
	private boolean mIsDeletable;

	public boolean isDeletable() {
		return mIsDeletable;
	}

	public void setDeletable(boolean isDeletable) {
		// Acts only on a real change, so repeated long presses don't rebuild the pages or call the
		// fragment again.
		if (mIsDeletable != isDeletable) {
			mIsDeletable = isDeletable;
			// 用户操作，进入或退出编辑模式
			notifyDataSetChanged();
			mBoxFragment.setEditModelView();
		}
	}

	/**
	 * Puts non-GameLocal games first, in ascending order of last-modify time in whole seconds, and
	 * GameLocal entries last. Two GameLocal entries compare equal, so the stable Collections.sort
	 * keeps their order. For example, times of 5000 ms and 3000 ms compare as 5 − 3 = 2, which
	 * puts the later one after. Any entry that is not a GameLocal is cast to Game.
	 */
	Comparator<AbstractGame> comparator = new Comparator<AbstractGame>() {
		@Override
		public int compare(AbstractGame g1, AbstractGame g2) {
			return g1 instanceof GameLocal && g2 instanceof GameLocal ? 0 : g1 instanceof GameLocal ? 1 : g2 instanceof GameLocal ? -1 : (int) ((((Game)g1).getLastModify() / 1000) - (((Game)g2).getLastModify() / 1000));
		}
	};

	public void setData(List<AbstractGame> data) {
		// The first list is adopted by reference, so sorting reorders the caller's list too. A
		// later, different list is copied into the held one, and passing the held list again only
		// re-sorts it.
		if (mGames == null) {
			mGames = data;
		} else if (mGames != data) {
			mGames.clear();
			mGames.addAll(data);
		}
		if (mGames != null) {
			Collections.sort(mGames, comparator);
		}
		notifyDataSetChanged();
	}

	/**
	 * A null list is ignored; otherwise the first list is adopted by reference and later ones are
	 * appended.
	 */
	public void addData(List<AbstractGame> data) {
		if (data != null) {
			if (mGames == null) {
				mGames = data;
			} else {
				mGames.addAll(data);
			}
			Collections.sort(mGames, comparator);
			notifyDataSetChanged();
		}
	}

	/**
	 * The backing list is created on the first single add.
	 */
	public void addData(AbstractGame data) {
		if (data != null) {
			if (mGames == null) {
				mGames = new ArrayList<AbstractGame>();
			}
			mGames.add(data);
			Collections.sort(mGames, comparator);
			notifyDataSetChanged();
		}
	}

	/**
	 * Removes only the first game whose package name equals realPackageName and returns at once,
	 * so the loop never walks indexes shifted by the removal.
	 */
	public void removeData(String realPackageName) {
		if (mGames != null) {
			AbstractGame app;
			for (int i = 0, size = mGames.size(); i < size; i++) {
				app = mGames.get(i);
				if (app.getPackageName().equals(realPackageName)) {
					mGames.remove(i);
					notifyDataSetChanged();
					return;
				}
			}
		}
	}

	/**
	 * Changes the page size; because every page is then recreated, each grid picks up the new
	 * column count.
	 */
	public void setCount(int row, int column) {
		mRowCount = row;
		mColumnCount = column;
		notifyDataSetChanged();
	}

	/**
	 * Returns the number of games per page, not the number of pages.
	 */
	public int getPageCount() {
		return mRowCount * mColumnCount;
	}

	public void setEmptyView(View v) {
		mEmptyView = v;
	}
	
	/**
	 * Also shows the empty view when there are no pages and hides it otherwise; every data or mode
	 * change goes through here.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		if (mEmptyView != null) {
			mEmptyView.setVisibility(getCount() > 0 ? View.GONE : View.VISIBLE);
		}
	}
	
	public int getNumColumns() {
		return mColumnCount;
	}
}
