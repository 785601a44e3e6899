/*
 * Shows a paged list of server-opening games in a pull-to-refresh list with sticky headers, filled
 * by a background task that fetches each page from GameModel by offset. A pull sets isRefresh so
 * the task loads offset 0 and replaces mGames, while the footer callback clears it so the next
 * page starts at mGames.size() and is appended. onStart fills an empty list from the cached first
 * page, or else shows the no-network view or the spinner, then fetches from the network on the
 * first start or while the list is still empty. Only offset-0 results are written back to the
 * cache.
 */
package com.talvetro.hiledou.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.mdroid.cache.CachedList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshStickyListHeadersListView;
import com.talvetro.hiledou.BaseFragment;
import com.talvetro.hiledou.Hiledou;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.adapter.OpenServerGameAdapter;
import com.talvetro.hiledou.beans.OpenServerGame;
import com.talvetro.hiledou.exceptions.UpdateFailedException;
import com.talvetro.hiledou.models.GameModel;
import com.talvetro.hiledou.utils.NetUtil;
import com.talvetro.hiledou.widgets.FooterView;

import java.util.ArrayList;
import java.util.List;

public class OpenServerFragment extends BaseFragment{

	private PullToRefreshStickyListHeadersListView mListView;
	
	public  OpenServerGameAdapter mAdapter;
	private TaskUpdate task;
	
	private LinearLayout view;
	
	private View noNetView;
	
	/**
	 * The one list shared with the adapter; its size is the offset of the next page, so it must
	 * only grow by whole appended pages.
	 */
	private List<OpenServerGame> mGames = new ArrayList<OpenServerGame>();
	/**
	 * Read in doInBackground to choose the offset, so every starter sets it before calling
	 * execute.
	 */
	private boolean isRefresh = true;
	public boolean isLoading = false;
	private View contentView;
	
	public static final String OPENSERVERGAME = "open_server_game";
	
	public FooterView footerView;
	
	
	/**
	 * Stays true until the first task finishes, so onStart goes to the network once even when the
	 * cache already filled the list.
	 */
	private boolean firstLoading = true; 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = (LinearLayout)inflater.inflate(R.layout.open_server, container,false);
		mLoadingView = view.findViewById(R.id.loading_process);
		contentView = view.findViewById(R.id.content_layout);
		mListView  = (PullToRefreshStickyListHeadersListView) view.findViewById(R.id.pullToRefreshListview);
		
		mAdapter = new OpenServerGameAdapter(getActivity());
		mAdapter.setOpenServerGames(mGames);
		mListView.setAdapter(mAdapter);
		
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<StickyListHeadersListView>() {
			@Override
			public void onRefresh(
					PullToRefreshBase<StickyListHeadersListView> refreshView) {
				// A pull during a load is ignored; otherwise the old task is cancelled and a
				// replacing load from offset 0 starts.
				if (!isLoading) {
					isRefresh = true;
					if (task != null && !task.isCancelled()) {								
						task.cancel(true);
					}
					task = new TaskUpdate();
					task.execute();
				}
			}
		});
		
		
		// Wraps the list's inner view; its requestData callback is the only path that loads the
		// next page.
		footerView  = new FooterView(mListView.getRefreshableView(), getActivity());
		footerView.setScrollStateToFooterCallBack(new FooterView.OnFooterCallBack() {
			
			@Override
			public void requestData() {
				if (!isLoading) {
					isRefresh = false;
					if(task != null && !task.isCancelled())
					{
						task.cancel(true);
					}
					task = new TaskUpdate();
					task.execute();
				}
				
			}
		});
		
		noNetView = view.findViewById(R.id.no_network_view);
		noNetView.findViewById(R.id.network_refresh).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Retry starts a task only once the network is back, and keeps whatever
						// isRefresh was last set.
						if (NetUtil.isConnecting(Hiledou.getInstance_2())) {
							noNetView.setVisibility(View.GONE);
							mListView.setVisibility(View.VISIBLE);
							task = new TaskUpdate();
							task.execute();
						}else {
							ShowNonetLoading(noNetView);
						}
					}
				});
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		
		
		boolean refreshFromNet = false;
		// The cache is read only while the in-memory list is empty, so coming back to the fragment
		// keeps the pages already loaded.
		if (mGames.size() == 0) {
			// 优先读取缓存，如果没有，则会显示正在加载且无网络访问网络
			CachedList<OpenServerGame> cachedList = CachedList.find(Hiledou
					.getInstance_2().getModelCache(), OPENSERVERGAME, CachedList.class);
			if (cachedList != null) {
				mGames.clear();
				mGames.addAll(cachedList.getList());
			}else {
				if (!NetUtil.isConnecting(Hiledou.getInstance_2())) {
					noNetView.setVisibility(View.VISIBLE);
					mListView.setVisibility(View.GONE);
				}else {
					ShowLoadingView();
				}
			}
		}
		if (mGames == null || mGames.size() == 0) {
			refreshFromNet = true;
		}else {
			mAdapter.setOpenServerGames(mGames);
			mAdapter.notifyDataSetChanged();
		}
		// 第一次或者有新的内容
		if (refreshFromNet||firstLoading) {
			// Offline, the cached list or the no-network view stays as it is. Example: 20 cached
			// games on the first start trigger one refresh; a later onStart with games and
			// firstLoading false fetches nothing.
			if (NetUtil.isConnecting(Hiledou.getInstance_2())) {
				refreshData();
			}
		}
		
	}
	
	private final void refreshData(){
		isRefresh = true;
		if(task!=null&&!task.isCancelled())
			task.cancel(true);
		task = new TaskUpdate();
		task.execute();
	}
	
	
	

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mListView = null;
		mAdapter = null;
		footerView = null;
		view = null;
		contentView = null;
	}

	/**
	 * Runs one page load: the offset is fixed in doInBackground, and all list, footer and cache
	 * updates happen in onPostExecute.
	 */
	private class TaskUpdate extends AsyncTask<View, Void, Void> {
		private List<OpenServerGame> games;
		private boolean isNetException = false;
		private int offset;

		@Override
		protected Void doInBackground(View... params) {
			try {
				// 网络
				isLoading = true;
				showEmpty(contentView, false);
				if (isRefresh) {
					offset = 0;
				}else {
					// Example: with 20 games shown, a footer load asks for offset 20.
					offset = mGames.size();
				}
				
				games = GameModel.getOpenServerGames(offset);
			} catch (UpdateFailedException e) {
				e.printStackTrace();
				isNetException = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			isLoading = false;
			firstLoading = false;
			// onDestroyView has nulled the views, so the result is dropped, although firstLoading
			// is already cleared.
			if (mAdapter == null || mListView == null) {
				return;
			}

			// A failed result lets the footer retry; an empty result means no more pages, so the
			// footer is removed.
			if (games == null || mAdapter == null
					|| games.size() == 0) {
				if(footerView != null && isNetException)
				{
					footerView.loadFailHideView();
				}
				else if(footerView != null)
				{
					footerView.lastPageRemoveView();
				}
			} else {
				// On refresh the old pages are dropped first, so the list equals the fresh first
				// page.
				if (isRefresh) {
					mGames.clear();
				}
							
				mGames.addAll(games);
				mAdapter.setOpenServerGames(mGames);
				mAdapter.notifyDataSetChanged();
				
				// A page shorter than RECORD_PER_PAGE is taken as the last one, and the footer is
				// removed unless an error was flagged.
				if (footerView != null && games.size() < GameModel.RECORD_PER_PAGE) {
					if (!isNetException) {
						footerView.lastPageRemoveView();
					}else {
						footerView.loadFailHideView();
					}
				} else if (footerView != null) {
					footerView.restoreState();
				}
				
				if (offset == 0) {//仅仅缓存第一页的信息
					// Built from this page alone, not from mGames, under the key that onStart
					// reads.
					CachedList<OpenServerGame> cachedList = new CachedList<OpenServerGame>(OPENSERVERGAME);
					cachedList.addAll(games);
					cachedList.save(Hiledou.getInstance_2().getModelCache());
				}
			}
			
			// Hides the no-network view so it does not overlap the empty state when nothing could
			// be shown.
			if (mAdapter != null && mAdapter.getCount() == 0) {
				showEmpty(contentView, true);
				if (noNetView != null) {
					noNetView.setVisibility(View.GONE);
				}
			} 
			if(mListView != null)
			{
				mListView.onRefreshComplete();
			}
			
			DissmissLoadingView();
		}
		@Override
		protected void onCancelled() {
			if(mListView != null)
			{
				mListView.onRefreshComplete();
			}
			DissmissLoadingView();
		}
		@Override
		protected void onPreExecute() {			
			// The spinner appears only when the list is empty, so paging does not cover rows
			// already on screen.
			if(mAdapter.getCount() == 0)
			{
				ShowLoadingView();
			}
			super.onPreExecute();
		}
	}
	
	@Override
	public void reloadData() {
		if(task!=null&&!task.isCancelled())
			task.cancel(true);
		task = new TaskUpdate();
		task.execute();
		ShowLoadingView();
		super.reloadData();
	}

	@Override
	public String getFragmentName() {
		return "网游列表";
	}
	
}
