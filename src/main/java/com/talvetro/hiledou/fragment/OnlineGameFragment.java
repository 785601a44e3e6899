/*
 * Shows a pull-to-refresh list of online games, with an auto-cycling ad gallery as the list
 * header. Ads come from AdModels and game pages from the TaskUpdate AsyncTask, and each first page
 * is cached under its own key. onStart fills the screen from cache and fetches only if the list is
 * still empty. Refresh, load-more, the retry button and reloadData each cancel any running task
 * before starting a new one, and isRefresh decides whether it replaces or appends.
 * Download-listener events refresh the on-screen row whose tag matches the game's package name.
 */
package com.talvetro.hiledou.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.mdroid.cache.CachedList;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talvetro.hiledou.BaseFragment;
import com.talvetro.hiledou.Hiledou;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.adapter.GameNewAdapter;
import com.talvetro.hiledou.adapter.OnlineGameAdAdapter;
import com.talvetro.hiledou.beans.Ad;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.exceptions.UpdateFailedException;
import com.talvetro.hiledou.face.CircleIndicator;
import com.talvetro.hiledou.helpers.ActionHelper;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.models.AdModels;
import com.talvetro.hiledou.models.DownloadModel;
import com.talvetro.hiledou.models.GameModel;
import com.talvetro.hiledou.utils.Callback;
import com.talvetro.hiledou.utils.NetUtil;
import com.talvetro.hiledou.widgets.FooterView;
import com.talvetro.hiledou.widgets.ViewPagerGallery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class OnlineGameFragment extends BaseFragment implements DownloadModel.Listener {
	/**
	 * Cache key for the first page of games, saved in onPostExecute and read in onStart.
	 */
	public static final String ONLINEGAME = "ONLINEGAME";
	/**
	 * Cache key for the ad list, saved in madeAdTask and read in onStart.
	 */
	public static final String ONLINEGAME_AD = "ONLINEGAME_AD";
	
	private List<Game> mGames = new ArrayList<Game>();
	private List<Ad> ads = new ArrayList<Ad>();
	public GameNewAdapter mAdapter;
	private PullToRefreshListView mListView;
	private ViewPagerGallery mGallery;
	private OnlineGameAdAdapter mOnlineGameAdAdapter;
	/**
	 * Shared with TaskUpdate: true fetches from offset 0 and replaces mGames; false fetches from
	 * mGames.size() and appends.
	 */
	private boolean isRefresh = true;
	/**
	 * Set in doInBackground and cleared in onPostExecute; pull-to-refresh and load-more return
	 * early while it is true.
	 */
	public boolean isLoading = false;
	public FooterView footerView;
	private LinearLayout view;
	public View adView;
	private View contentView;
	public ViewPager viewPager;
	private View noNetView;
	private final int DELAY = 3000;
	private TaskUpdate task;

	/**
	 * Ping-pongs the gallery between its ends, one step per DELAY. With 3 ads, cposition goes
	 * 1→2→3. At 3 the check 3<3 fails, so increase flips to false, then 3→2→1. At 1 it flips back
	 * to true.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mGallery == null) {
				return;
			}
			if (mGallery.increase) {
				if (mGallery.cposition < ads.size()) {
					mGallery.cposition += 1;
				} else {
					mGallery.increase = false;
				}
			} else {
				if (mGallery.cposition <= 1) {
					mGallery.increase = true;
				} else {
					mGallery.cposition -= 1;
				}
			}
			// Direction is read after any flip above, so the turning step already moves the new
			// way; the synthetic scroll and DPAD key move the gallery one item.
			if (mGallery.increase) {
				mGallery.onScroll(null, null, 10, 0);
				mGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(
						KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT));
			} else {
				mGallery.onScroll(null, null, -10, 0);
				mGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(
						KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT));
			}
			// Drops any pending messages before re-posting, so extra posts from initAd or the
			// touch listener collapse into one timer.
			mHandler.removeCallbacksAndMessages(null);
			mHandler.sendEmptyMessageDelayed(0, DELAY);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Ads are requested once when the fragment is created and again on each pull-to-refresh.
		madeAdTask();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Paired with removeDownloadListener in onDestroyView, so registration lasts for one view
		// lifetime.
		DownloadModel.getInstance().addDownloadListener(this);
		view = (LinearLayout) inflater.inflate(R.layout.online_game,
				container, false);
		mLoadingView = view.findViewById(R.id.loading_process);
		contentView = view.findViewById(R.id.content_layout);
		mListView = (PullToRefreshListView) view.findViewById(R.id.pullToRefreshListview);
		// The header stays hidden until initAd receives at least one ad; it is added as
		// non-selectable so it scrolls with the list.
		adView = LayoutInflater.from(getActivity()).inflate(R.layout.ad_layout, null);
		adView.setVisibility(View.GONE);
		mListView.getRefreshableView().addHeaderView(adView,
				null, false);
		mAdapter = new GameNewAdapter(getActivity(), mGames, 7);
		mListView.setAdapter(mAdapter);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (isLoading) {
					return;
				}
				// A pull reloads both the ads and the first game page.
				madeAdTask();
				isRefresh = true;
				if (task != null && !task.isCancelled()) {
					task.cancel(true);
				}
				task = new TaskUpdate();
				task.execute();
			}
		});

		footerView = new FooterView(mListView.getRefreshableView(),
				getActivity());
		footerView
				.setScrollStateToFooterCallBack(new FooterView.OnFooterCallBack() {

					// Load-more clears isRefresh, so the task appends from the current list size.
					@Override
					public void requestData() {
						if (isLoading) {
							return;
						}
						isRefresh = false;
						if (task != null && !task.isCancelled()) {
							task.cancel(true);
						}
						task = new TaskUpdate();
						task.execute();
					}

				});
		noNetView = view.findViewById(R.id.no_network_view);
		noNetView.findViewById(R.id.network_refresh).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Retries only when connected; otherwise the no-network view is shown again.
				if (NetUtil.isConnecting(Hiledou.getInstance_2())) {
					noNetView.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
					isRefresh = true;
					if (task != null && !task.isCancelled()) {
						task.cancel(true);
					}
					task = new TaskUpdate();
					task.execute();
				} else {
					ShowNonetLoading(noNetView);
				}
			}});
		// Ads kept in the fragment from an earlier view are rebound here, because onDestroyView
		// nulled mGallery and the adapter.
		initAd(ads);
		return view;
	}
	
	

	@Override
	public void onStart() {
		super.onStart();
		// 读取online_game缓存。
		if (mGames.size() == 0) {
			CachedList<Game> cachedGames = (CachedList<Game>) CachedList
					.find(Hiledou.getInstance_2().getModelCache(), ONLINEGAME,
							CachedList.class);
				if (cachedGames != null) {
					mGames.clear();
					mGames.addAll(cachedGames.getList());
					mAdapter.notifyDataSetChanged();
				} else if (!NetUtil.isConnecting(Hiledou.getInstance_2())) {
					mListView.setVisibility(View.GONE);
				} else {
					ShowLoadingView();
				}
		}

		// Cached ads fill the banner until the madeAdTask callback replaces them.
		if (ads.size() == 0) {
			CachedList<Ad> cachedAds = (CachedList<Ad>) CachedList.find(
					Hiledou.getInstance_2().getModelCache(), ONLINEGAME_AD,
					CachedList.class);
				if (cachedAds != null) {
					ads.clear();
					ads.addAll(cachedAds.getList());
					initAd(ads);
				}
		}
		// A cached first page makes mGames non-empty, so no fetch happens on start; newer data
		// then comes only from refresh.
		if (NetUtil.isConnecting(Hiledou.getInstance_2()) && mGames.size() == 0) {
			isRefresh = true;
			if (task != null && !task.isCancelled()) {
				task.cancel(true);
			}
			task = new TaskUpdate();
			task.execute();
		} else if (mGames.size() == 0){
			ShowNonetLoading(noNetView);
		}
	}

	/**
	 * Does nothing for an empty list. Dots appear only for two or more ads. Gallery listeners are
	 * attached once per view, guarded by mGallery being null. Each call also posts another timer
	 * message.
	 */
	public void initAd(final List<Ad> ads) {
		if (ads.size() != 0) {
			adView.setVisibility(View.VISIBLE);

			final CircleIndicator c = (CircleIndicator) adView
					.findViewById(R.id.dots);
			if (ads.size() != 1) {
				c.setNum(ads.size());
				c.setSelectIndex(0);
				c.setVisibility(View.VISIBLE);
			} else {
				c.setVisibility(View.GONE);
			}
			if (mGallery == null) {
				mGallery = (ViewPagerGallery) adView.findViewById(R.id.gallery);
				mGallery.setOnTouchListener(onTouchListener);
				mGallery.setSpacing(2);
				if (viewPager != null) {
					mGallery.setmPager(viewPager);
				}
				mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						c.setSelectIndex(position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
				mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The clicked position indexes the ads list passed to initAd, both for the
						// action and for the tracked id.
						String action = ads.get(position).action;
						ActionHelper.doAction(getActivity(), action);
						HashMap<String, String> param = new HashMap<String, String>();
						param.put("olgad_id", ads.get(position).id);

						DSTrackAPI.getInstance().trackEvent("n6", param);
					}
				});
			}
			if (mOnlineGameAdAdapter == null) {
				mOnlineGameAdAdapter = new OnlineGameAdAdapter(getActivity());
				mGallery.setAdapter(mOnlineGameAdAdapter);
			}
			mOnlineGameAdAdapter.setAds(ads);
			mOnlineGameAdAdapter.notifyDataSetChanged();
			mHandler.sendEmptyMessageDelayed(0, DELAY);
		}
	}
	
	public void madeAdTask() {
		// On success the "result" array replaces ads, redraws the banner and is cached. Any
		// parsing exception is swallowed, so ads keeps whatever it held at that point.
		AdModels.madeAllAd(new Callback() {

			@Override
			public void onSuccess(String object) {
				try {
					JSONObject json = (JSONObject) JSONValue.parse(object);
					JSONArray arrayJson = (JSONArray) json.get("result");
					ads.clear();
					for (Object obj : arrayJson) {
						Ad ad = new Ad((JSONObject) obj);
						ads.add(ad);
					}
					initAd(ads);
					CachedList<Ad> cache = new CachedList<Ad>(
							OnlineGameFragment.ONLINEGAME_AD);
					cache.addAll(ads);
					cache.save(Hiledou.getInstance_2().getModelCache());
				} catch (Exception e) {
				}
			}

			@Override
			public void onFail(Callback.ErrorMsg errorMsg) {
				// The toast is shown only while attached to an activity; a null errorMsg falls
				// back to a fixed network-error message.
				Context context = getActivity();
				if (context != null) {
					Toast.makeText(
							context,
							errorMsg == null ? "网络连接错误,请重试!"
									: errorMsg.msg, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		DownloadModel.getInstance().removeDownloadListener(this);
		// Stops the ad timer so it cannot step a gallery of a destroyed view. The nulled
		// references are what onPostExecute and onInstalled check before touching views.
		mHandler.removeCallbacksAndMessages(null);
		mListView.getRefreshableView().removeHeaderView(adView);
		mGallery = null;
		mOnlineGameAdAdapter = null;
		mListView = null;
		mAdapter = null;
		footerView = null;
		view = null;
		contentView = null;
		viewPager = null;
		adView = null;
	}

	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
	}

	public OnlineGameFragment() {
		super();
	}

	/**
	 * A pager given here is handed to the gallery through setmPager when initAd first builds it.
	 */
	public OnlineGameFragment(ViewPager pager) {
		super();
		viewPager = pager;
	}

	/**
	 * Fetches one page of games off the UI thread and merges it on the UI thread; each instance
	 * holds its own result and error flag.
	 */
	private class TaskUpdate extends AsyncTask<View, Void, Void> {
		private List<Game> games;
		private int offset;
		private boolean isNetException = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(View... params) {
			try {
				isLoading = true;
				showEmpty(contentView, false);
				// Example: with 20 games loaded and a load-more request, offset is 20; a refresh
				// always uses 0.
				if (isRefresh) {
					offset = 0;
				} else {
					offset = mGames.size();
				}
				games = GameModel.getNetGames(offset);
			} catch (UpdateFailedException e) {
				e.printStackTrace();
				isNetException = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			isLoading = false;
			// The view was destroyed while loading, so the result is dropped.
			if (mAdapter == null || mListView == null) {
				return;
			} else if (games != null && mAdapter != null && games.size() != 0) {
				if (isRefresh) {
					mGames.clear();
				}
				mGames.addAll(games);
				mAdapter.notifyDataSetChanged();
				// A page with fewer than RECORD_PER_PAGE games is treated as the last one and the
				// footer is removed; a full page restores the footer for further loading.
				if (footerView != null && games.size() < GameModel.RECORD_PER_PAGE) {
					if (!isNetException) {
						footerView.lastPageRemoveView();
					} else {
						footerView.loadFailHideView();
					}
				} else if (footerView != null) {
					footerView.restoreState();
				}
				// Only the first page is cached, replacing the previous cached copy.
				if (offset == 0 ) {
					CachedList<Game> cache = new CachedList<Game>(
							OnlineGameFragment.ONLINEGAME);
					cache.addAll(games);
					cache.save(Hiledou.getInstance_2().getModelCache());
				}
			} else if (footerView != null && isNetException) {
				footerView.loadFailHideView();
			} else if (footerView != null) {
				footerView.lastPageRemoveView();
			}
			// If nothing is loaded at all, the empty view is shown instead of the no-network view.
			if (mAdapter != null && mAdapter.getCount() == 0 ) {
				showEmpty(contentView, true);
				if (noNetView != null) {
					noNetView.setVisibility(View.GONE);
				}
			}

			if (mListView != null) {
				mListView.onRefreshComplete();
			}
			DissmissLoadingView();
		}
		
		@Override
		protected void onCancelled() {
			if (mListView != null) {
				mListView.onRefreshComplete();
			}
			DissmissLoadingView();
		}
	}

	@Override
	public void reloadData() {
		// Reuses the current isRefresh value, so this repeats whichever kind of load was last
		// requested.
		if(task != null && !task.isCancelled()){
			task.cancel(true);
		}
		task = new TaskUpdate();
		task.execute();
		ShowLoadingView();
		super.reloadData();
	}

	@Override
	public void onStart(Game game) {
		Update(game);
	}

	@Override
	public void onUpdate(Game game) {
		Update(game);
	}

	@Override
	public void onStop(Game game) {
		Update(game);
	}

	@Override
	public void onAdd(Game game) {
		Update(game);
	}

	@Override
	public void onPending(Game game) {
		Update(game);
	}

	@Override
	public String getGamePackageName() {
		return null;
	}

	@Override
	public void onInstalled(String pkgName) {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onUninstalled(String pkgName) {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	private void Update(Game game) {
		update(game);
	}

	@Override
	public void onSilentInstallFailed(Game game) {
		update(game);
	}

	@Override
	public void onSilentInstalling(Game game) {
		update(game);
	}

	private void update(Game game) {
		// The row is found by its package-name tag, and its holder is read from the view's keyed
		// tag and refreshed in place. Rows that are off screen are skipped; they pick up state
		// when rebound.
		if (isAdded()) {
			View v = mListView.findViewWithTag(game.getPackageName());
					if (v != null) {
				((GameNewAdapter.Holder)v.getTag(-7829368)).updateData(game);
					}
		}
	}

	/**
	 * A drag pauses auto-cycling, and lifting or cancelling resumes it after DELAY. Returning
	 * false lets the gallery still handle the touch.
	 */
	public View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				mHandler.removeCallbacksAndMessages(null);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				mHandler.sendEmptyMessageDelayed(0, DELAY);
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				mHandler.sendEmptyMessageDelayed(0, DELAY);
			}
			return false;
		}
	};

	@Override
	public String getFragmentName() {
		// Display name for this screen, meaning "online game list".
		return "网游列表";
	}
}
