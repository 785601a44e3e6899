/*
 * Shows the list of game collections in a pull-to-refresh list, filled from a cached copy when one
 * exists and from the network through TaskUpdate. onCreateView inflates the layout and calls init,
 * which wires the adapter, item clicks and pull-to-refresh. onStart decides whether to load from
 * cache, show the offline view or start a fetch. Each fetch cancels the previous task, writes its
 * result to the model cache under MODEL_SETS, and then, on the main thread, refills mGameSets and
 * refreshes the adapter. onDestroyView cancels the task and nulls the view fields, which
 * onPostExecute checks before touching the UI.
 */
package com.talvetro.hiledou.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.mdroid.cache.CachedList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talvetro.hiledou.BaseFragment;
import com.talvetro.hiledou.Hiledou;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.activity.GameSetActivity;
import com.talvetro.hiledou.adapter.GameSetAdapter;
import com.talvetro.hiledou.beans.GameSet;
import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.exceptions.UpdateFailedException;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.models.GameSetModel;
import com.talvetro.hiledou.models.GameTraceEventModel;
import com.talvetro.hiledou.utils.Console;
import com.talvetro.hiledou.utils.NetUtil;
import com.talvetro.lib.analysis.SkyNetAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 游戏合辑
 * 
 */
public class GameSetsFragment extends BaseFragment {
	/**
	 * Cache key shared by the read in onStart and the write in TaskUpdate.
	 */
	private static final String MODEL_SETS = "game_sets";
	private View noNetView;
	/**
	 * List handed to the adapter; it is always cleared and refilled in place, never replaced.
	 */
	private List<GameSet> mGameSets = new ArrayList<GameSet>();
	private PullToRefreshListView mListView;
	public GameSetAdapter mAdapter;
	/**
	 * Holds at most one fetch; each place that starts a task cancels the previous one before
	 * creating a new one.
	 */
	private TaskUpdate task;
	/**
	 * True until a fetch finishes while the views still exist; while it is true, onStart fetches
	 * even when cached data was shown.
	 */
	private boolean mIsFirst = true;
	private LinearLayout parentView;

	public static GameSetsFragment newInstance() {
		Console.poke();
		GameSetsFragment fragment = new GameSetsFragment();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("PAGE_ID", "GAMECENTER_PAGE_GAME_GAMESET");
		// The page-view event is logged when the fragment object is created, not when it becomes
		// visible.
		SkyNetAgent.logEvent("GAME_CENTER.ON_PAGE_VIEW", params);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Console.poke();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the running fetch and drops the view references. onPostExecute returns early when
		// mAdapter or mListView is null, so a fetch that still completes does not touch the old
		// views.
		if (task != null && !task.isCancelled()) {
			task.cancel(true);
		}
		mListView = null;
		mAdapter = null;
		parentView = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Console.poke();

		parentView = (LinearLayout) inflater.inflate(R.layout.gameset_list_noheader, container, false);
		mLoadingView = parentView.findViewById(R.id.loading_process);
		// init needs parentView assigned first, because it looks up the list inside it.
		init();
		noNetView = parentView.findViewById(R.id.no_network_view);
		noNetView.findViewById(R.id.network_refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On retry, when connected, reveal the list again and restart the fetch; otherwise
				// keep showing the offline state.
				if (NetUtil.isConnecting(Hiledou.getInstance_2())) {
					noNetView.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
					if (task != null && !task.isCancelled())
						task.cancel(true);
					task = new TaskUpdate();
					task.execute();
				} else {
					ShowNonetLoading(noNetView);
				}
			}
		});
		return parentView;
	}

	public void init() {

		mListView = (PullToRefreshListView) parentView.findViewById(R.id.pullToRefreshListview);
		// The adapter is built over mGameSets; later updates refill that list and call
		// notifyDataSetChanged.
		mAdapter = new GameSetAdapter(getActivity(), mGameSets);
		mListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Acts only when isCanClick() allows it. It reports the tap and, under version
				// type 1, records the position in the trace. It then opens GameSetActivity with
				// the collection serialized under GAMESET, and logs the user id (empty when there
				// is no current player) with the collection name.
				if (isCanClick()) {
					GameSet gameset = (GameSet) parent.getItemAtPosition(position);
					HashMap<String, String> param = new HashMap<String, String>();
					param.put("gameset_id", gameset.getId() + "");
					DSTrackAPI.getInstance().trackEvent("50", param);
					if(DGCInternal.getInstance().getCurrentVersionType()==1){
			            GameTraceEventModel.getInstance().setPosition(position);
			        }
					Intent intent = new Intent(getActivity(), GameSetActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("GAMESET", gameset);
					intent.putExtras(bundle);
					startActivity(intent);
					Player player = DGCInternal.getInstance().getCurrentPlayer();
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("USER_ID", player == null ? "" : player.uid);
					params.put("GAMESET_ID", gameset.getName());
					SkyNetAgent.logEvent("EVENT_GAMEBOX_UNSTALL", params);
				}
			}
		});
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull restarts the fetch from scratch, cancelling any fetch already running.
				if (task != null && !task.isCancelled())
					task.cancel(true);
				task = new TaskUpdate();
				task.execute();
			}
		});
	}

	public void initfooterView() {
		// The footer is inflated with no parent and appended to the inner ListView returned by
		// getRefreshableView.
		View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.more_item, null);
		mListView.getRefreshableView().addFooterView(footerView);
	}

	@Override
	public void onStart() {
		Console.poke();
		super.onStart();
		boolean flag = false;
		// Only an empty list consults the cache. A hit fills the list; a miss shows the offline
		// view when there is no connection and marks that a fetch is needed.
		if (mAdapter != null && mAdapter.getCount() == 0) {
			CachedList<GameSet> cachedList = (CachedList<GameSet>) CachedList.find(Hiledou.getInstance_2()
					.getModelCache(), MODEL_SETS, CachedList.class);
			if (cachedList != null) {
				mGameSets.clear();
				mGameSets.addAll(cachedList.getList());
				mAdapter.notifyDataSetChanged();
			} else {
				if (!NetUtil.isConnecting(Hiledou.getInstance_2())) {
					noNetView.setVisibility(View.VISIBLE);
					mListView.setVisibility(View.GONE);
				}
				flag = true;
			}
		}

		// Fetches when online and either the cache missed or no fetch has completed yet. For
		// example, a first start with cached data shows the cache and still fetches. A later start
		// with data present and mIsFirst false only hides the loading view. An offline start with
		// no cache keeps the offline view and also hides loading.
		if (NetUtil.isConnecting(Hiledou.getInstance_2()) && (flag || mIsFirst)) {
			if (task != null && !task.isCancelled())
				task.cancel(true);
			task = new TaskUpdate();
			task.execute();
		} else {
			DissmissLoadingView();
		}

	}

	@Override
	public void reloadData() {
		// Restarts the fetch before handing over to the base class.
		if (task != null && !task.isCancelled())
			task.cancel(true);
		task = new TaskUpdate();
		task.execute();
		super.reloadData();
	}

	private class TaskUpdate extends AsyncTask<View, Void, Void> {

		/**
		 * Null until getAllGameSets succeeds; it stays null after an UpdateFailedException, which
		 * leaves the displayed list unchanged.
		 */
		private List<GameSet> gamesets;

		@Override
		protected Void doInBackground(View... params) {
			// Fetches every collection and stores a copy in the model cache, so a later onStart
			// with an empty list can show it without the network.
			try {
				showEmpty(parentView, false);
				gamesets = GameSetModel.getAllGameSets(getActivity());
				CachedList<GameSet> cachedList = new CachedList<GameSet>(MODEL_SETS);
				cachedList.addAll(gamesets);
				cachedList.save(Hiledou.getInstance_2().getModelCache());
			} catch (UpdateFailedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mAdapter == null || mListView == null)
				return;
			// mIsFirst is cleared even when the fetch failed, so onStart stops forcing fetches
			// once any fetch has completed while the views were alive.
			mIsFirst = false;
			if (gamesets != null && mAdapter != null) {
				mGameSets.clear();
				mGameSets.addAll(gamesets);
				mAdapter.notifyDataSetChanged();
			}
			DissmissLoadingView();
			// The empty state appears only when there is still nothing to show after this fetch.
			if (mAdapter != null && mAdapter.getCount() == 0) {
				showEmpty(parentView, true);
			}
			if (mListView != null)
				mListView.onRefreshComplete();
		}

		@Override
		protected void onPreExecute() {
			// The loading overlay is shown only for an empty list, so a pull-to-refresh on
			// existing data keeps the rows visible.
			if (mAdapter.getCount() == 0) {
				ShowLoadingView();
			}
			super.onPreExecute();
		}
	}

	@Override
	public String getFragmentName() {
		// Name this fragment reports for itself.
		return "游戏合辑";
	}
}
