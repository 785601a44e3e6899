/*
 * Shows a two-column, pull-to-refresh grid of image bricks from LiaobaModel, paged by a 1-based
 * page counter at 20 items per page. onCreate seeds the list from the cached first page, and
 * onActivityCreated wires the adapter, the pull and footer callbacks, then loads page 1 if online
 * or shows the empty view. In TaskUpdate, onPreExecute picks the page, doInBackground fetches
 * offset (page-1)*20 and caches a refreshed page, and onPostExecute replaces or appends the
 * adapter data and updates the footer. isNeedLoadMore stops footer loads after an empty page until
 * a pull or reload resets it.
 */
package com.talvetro.hiledou.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.mdroid.cache.CachedList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshMultiListView;
import com.huewu.pla.lib.MultiColumnListView;
import com.talvetro.hiledou.BaseFragment;
import com.talvetro.hiledou.Hiledou;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.adapter.PhotoUnionAdapter;
import com.talvetro.hiledou.beans.Brick;
import com.talvetro.hiledou.exceptions.UpdateFailedException;
import com.talvetro.hiledou.models.LiaobaModel;
import com.talvetro.hiledou.utils.Console;
import com.talvetro.hiledou.utils.NetUtil;
import com.talvetro.hiledou.widgets.FooterViewForMListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 美图联盟
 * 
 */
public class PhotoUnionFragment extends BaseFragment {

	private final int COLOMN_COUNT = 2;

	public static final String TAG = "PhotoUnionFragment";

	private View mView;

	private TaskUpdate task;

	private View emptyView;

	private static final String MODEL_CLIPS = "photo_union_bricks";

	private PullToRefreshMultiListView mMultiListView;

	private PhotoUnionAdapter mAdapter;

	/**
	 * Filled from the cache in onCreate before the adapter exists, then given to the adapter in
	 * onActivityCreated.
	 */
	private List<Brick> mBriks = new ArrayList<Brick>();

	/**
	 * Set only in onPreExecute. Example: page 3 maps to offset 40.
	 */
	private int currentPage;
	private boolean isRefresh = true;

	public boolean isLoading = false;

	/**
	 * Cleared when a page comes back empty without error; only refresh and reload set it again.
	 */
	public boolean isNeedLoadMore = true;

	public FooterViewForMListView footerView;

	public static PhotoUnionFragment newInstance() {
		Console.poke();
		PhotoUnionFragment fragment = new PhotoUnionFragment();
		return fragment;
	}

	@Override
	public void reloadData() {
		// A reload during a load is ignored; otherwise it restarts from page 1 and re-enables
		// paging.
		if (!isLoading) {
			this.ShowLoadingView();
			isRefresh = true;
			isNeedLoadMore = true;
			if (task != null && !task.isCancelled()) {
				task.cancel(true);
			}
			task = new TaskUpdate();
			task.execute();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final CachedList<Brick> cachedList = getCachedList(MODEL_CLIPS);
		if (cachedList != null) {
			mBriks.addAll(cachedList.getList());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.photo_union_fragment, null);
		mMultiListView = (PullToRefreshMultiListView) mView
				.findViewById(R.id.pullToRefreshMultiListView);
		mLoadingView = mView.findViewById(R.id.loading_process);
		emptyView = mView.findViewById(R.id.empty_record);

		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mAdapter = new PhotoUnionAdapter(getActivity());
		mAdapter.setData(mBriks);
		mMultiListView.getRefreshableView().setColumnCount(COLOMN_COUNT);
		mMultiListView.setAdapter(mAdapter);
		mMultiListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<MultiColumnListView>() {

			@Override
			public void onRefresh(
					PullToRefreshBase<MultiColumnListView> refreshView) {
				if (!isLoading) {
					isRefresh = true;
					isNeedLoadMore = true;
					if (task != null && !task.isCancelled()) {
						task.cancel(true);
					}
					task = new TaskUpdate();
					task.execute();
				}
			}
		});

		footerView = new FooterViewForMListView(
				mMultiListView.getRefreshableView(), getActivity());
		footerView
				.setScrollStateToFooterCallBack(new FooterViewForMListView.OnFooterCallBack() {

					@Override
					public void requestData() {
						// Both checks stop duplicate page requests while a load runs and after the
						// last page.
						if (!isLoading && isNeedLoadMore) {
							isRefresh = false;
							task = new TaskUpdate();
							task.execute();
						}

					}
				});

		// The spinner is shown first; the offline branch dismisses it at once and shows the empty
		// view only if the cache gave nothing.
		this.ShowLoadingView();
		// 加载数据
		if (NetUtil.isConnecting(Hiledou.getInstance_2())) {
			isRefresh = true;
			if (task != null && !task.isCancelled()) {
				task.cancel(true);
			}
			task = new TaskUpdate();
			task.execute();
		} else {
			if (mBriks == null || mBriks.size() == 0) {
				showEmpty(emptyView, true);
			}
			this.DissmissLoadingView();
		}

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling keeps a running task from touching the views nulled below.
		if (task != null && !task.isCancelled())
			task.cancel(true);
		task = null;
		mView = null;
		mMultiListView = null;
		footerView = null;
		mAdapter = null;
	}

	private class TaskUpdate extends AsyncTask<Void, Void, Void> {

		List<Brick> briks = new ArrayList<Brick>();

		boolean isNetException = false;

		@Override
		protected Void doInBackground(Void... params) {

			try {
				briks = LiaobaModel
						.getMeitulianmengWallPics((currentPage - 1) * 20);
				// Only refreshed pages overwrite the cache, so it always holds the newest first
				// page that was fetched.
				if (isRefresh) {
					CachedList<Brick> cacheList = new CachedList<Brick>();
					cacheList.setSerializableId(MODEL_CLIPS);
					cacheList.addAll(briks);
					cacheList.save(Hiledou.getInstance_2().getModelCache());
				}
			} catch (UpdateFailedException e) {
				e.printStackTrace();
				isNetException = true;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			DissmissLoadingView();
			if (briks.size() > 0) {
				// A refresh replaces the grid with the new page; a footer load appends it.
				if (isRefresh) {
					mAdapter.setData(briks);
				} else {
					mAdapter.addData(briks);
				}
				mAdapter.notifyDataSetChanged();
				if (footerView != null) {
					footerView.restoreState();
				}
			} else {
				// An empty page with no error means the end; after an error a footer load steps
				// the page back. Example: page 3 fails, currentPage goes back to 2, and the next
				// footer load asks for 3 again.
				if (!isNetException) {
					footerView.lastPageRemoveView();
					isNeedLoadMore = false;
				} else {
					if (!isRefresh) {
						currentPage--;
					}
					footerView.loadFailHideView();
				}
			}

			if (mAdapter.getCount() == 0) {
				showEmpty(mView, true);
			} else {
				showEmpty(mView, false);
			}
			if (mMultiListView != null) {
				mMultiListView.onRefreshComplete();
			}
			// Clearing isRefresh here makes the next footer load append unless a pull sets it
			// again.
			isLoading = false;
			isRefresh = false;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground, so the page number is fixed before the
			// fetch builds its offset.
			if (isRefresh) {
				currentPage = 1;
			} else {
				currentPage++;
			}
			isLoading = true;
		}
	}

	@Override
	public String getFragmentName() {
		return "美图联盟";
	}

}
