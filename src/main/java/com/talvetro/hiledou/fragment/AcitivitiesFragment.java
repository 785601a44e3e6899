/*
 * Paged, pull-to-refresh list of activities. Each load runs as a TaskUpdate. The trigger sets
 * offset and isRefresh first: onStart the first time, a pull, the footer reaching the end, the
 * retry button, or reloadData. The task fetches pageSize items in the background, caches a
 * refreshed first page, and on the main thread merges the items into mActivities and updates the
 * footer and empty state. onActivityCreated fills the list from that cache while the list is still
 * empty.
 */
package com.talvetro.hiledou.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.mdroid.cache.CachedList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talvetro.hiledou.BaseFragment;
import com.talvetro.hiledou.Hiledou;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.adapter.ActivitiesAdapter;
import com.talvetro.hiledou.beans.ActivitiesBean;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.models.ActivitiesModel;
import com.talvetro.hiledou.utils.NetUtil;
import com.talvetro.hiledou.widgets.FooterView;

import java.util.ArrayList;
import java.util.List;

public class AcitivitiesFragment extends BaseFragment {
	private PullToRefreshListView mListView;
	private TaskUpdate task;
	/**
	 * Handed to the adapter in onCreateView; every change to it is followed by
	 * notifyDataSetChanged.
	 */
	private List<ActivitiesBean> mActivities = new ArrayList<ActivitiesBean>();
	public ActivitiesAdapter mAdapter;
	/**
	 * Page number sent to ActivitiesModel.getActivities. It goes up by one for each footer load,
	 * goes back to 0 on refresh, and drops by one when a load fails or is cancelled.
	 */
	private int offset = 0;
	private int pageSize = 6;
	private boolean isRefresh = false;
	/**
	 * Set on the background thread and cleared in onPostExecute; pull and footer loads don't start
	 * while it is true.
	 */
	private boolean isLoading = false;
	private FooterView footerView;
	private View view;
	private View noNetView;
	private static String CACHEKEY = "AcitivitiesFragment";
	/**
	 * Makes onStart fetch on its own only once per fragment instance.
	 */
	boolean isFristIn = true;
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = (LinearLayout) inflater.inflate(R.layout.game_list_noheader, container, false);
		mLoadingView = view.findViewById(R.id.loading_process);
		mListView = (PullToRefreshListView) view
				.findViewById(R.id.pullToRefreshListview);
		mAdapter = new ActivitiesAdapter(getActivity());
		mAdapter.fillData(mActivities);
		mListView.setAdapter(mAdapter);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (NetUtil.isConnecting(getActivity())) {
					if (!isLoading) {
						isRefresh = true;
						offset = 0;
						task = new TaskUpdate();
						task.execute();
					}
				} else {
					// Even with no network, the pull indicator still has to be finished. It is
					// posted so that it runs after this callback returns.
					if(mListView != null){
						DGCInternal.getInstance().getMainHandler().post(new Runnable() {
							
							@Override
							public void run() {
								mListView.onRefreshComplete();
                            }
						});
					}
				}
			}
		});
		footerView = new FooterView(mListView.getRefreshableView(), getActivity());
		footerView
				.setScrollStateToFooterCallBack(new FooterView.OnFooterCallBack() {

					@Override
					public void requestData() {
						if (!isLoading) {
							isRefresh = false;
							offset++;
							if(task!=null && !task.isCancelled()){
								task.cancel(true);
							}
							task = new TaskUpdate();
							task.execute();
						}
					}

				});
		noNetView = view
				.findViewById(R.id.no_network_view);
		noNetView.findViewById(R.id.network_refresh).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (NetUtil.isConnecting(Hiledou.getInstance())) {
							noNetView.setVisibility(View.GONE);
							mListView.setVisibility(View.VISIBLE);
							isRefresh = true;
							offset = 0;
							task = new TaskUpdate();
							task.execute();
						} else {
							// The no-network placeholder shows only when there is nothing, not
							// even cached data, to display.
							if (mActivities.size() == 0) {
								ShowNonetLoading(noNetView);
							}
						}
					}
				});
		return view;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    CachedList<ActivitiesBean> cache = (CachedList<ActivitiesBean>) CachedList.find(Hiledou.getInstance().getModelCache(), CACHEKEY, CachedList.class);
        // Shows cached items only when nothing is in the list yet, so the cache never mixes with
        // fresh data.
        if(cache != null && mActivities.size() == 0){
            mActivities.addAll(cache.getList());
            mAdapter.notifyDataSetChanged();
        }
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    if (NetUtil.isConnecting(Hiledou.getInstance()) && isFristIn) {
	        isFristIn = false;
	        isRefresh = true;
            offset = 0;
            task = new TaskUpdate();
            task.execute();
        } else {
            // Reached on any later start, or when there is no network; the placeholder appears
            // only if the list is empty.
            if (mActivities.size() == 0) {
                ShowNonetLoading(noNetView);
            }
        }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(mAdapter != null){
        	mAdapter.notifyDataSetChanged();
        }
	}
	
	@Override
    public void reloadData() {
	    // Stops any fetch still running and loads page 0 again.
	    if(task!=null && !task.isCancelled()){
            task.cancel(true);
        }
        isRefresh = true;
        offset = 0;
        task = new TaskUpdate();
        task.execute();
        super.reloadData();
    }
	
	private class TaskUpdate extends AsyncTask<View, Void, Void> {
	    private List<ActivitiesBean> tempActivities;
	    private boolean isNetException = false;
		@Override
		protected Void doInBackground(View... params) {
		    isLoading = true;
			try {
			    tempActivities = ActivitiesModel.getActivities(offset, pageSize);
			} catch (Exception e) {
			    // On failure the page goes back by one but not below 0, so offset 3 becomes 2 and
			    // the next footer load asks for page 3 again.
			    offset = offset == 0 ? 0 : offset - 1;
                isNetException = true;
			}
            // Only a non-empty first page from a refresh is saved under CACHEKEY, which
            // onActivityCreated reads.
            if (isRefresh && tempActivities != null && tempActivities.size() > 0) {
                CachedList<ActivitiesBean> cache = new CachedList<ActivitiesBean>(CACHEKEY);
                cache.addAll(tempActivities);
                cache.save(Hiledou.getInstance().getModelCache());
            }
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			isLoading = false;
			if (mAdapter == null || mListView == null) {
				return;
			}
			// A short page counts as the last page; for example, 4 items when pageSize is 6. A
			// fetch that threw shows the load-failed footer instead.
			if (tempActivities == null || mAdapter == null|| tempActivities.size() == 0 || tempActivities.size() < pageSize) {
				if(!isNetException){
				    footerView.lastPageRemoveView();
				}else{
				    footerView.loadFailHideView();
				}
			} else {
				if(footerView!=null){
					footerView.restoreState();
				}
			}
			if (tempActivities != null && mAdapter != null) {
                // Old items are dropped only when the refresh brought new ones, so a failed or
                // empty refresh keeps what was shown.
                if (isRefresh && tempActivities.size() > 0) {
                    mActivities.clear();
                }
				mActivities.addAll(tempActivities);
				mAdapter.notifyDataSetChanged();
			}
			// With nothing to show, the empty view takes the place of the no-network view.
			if (mAdapter != null && mAdapter.getCount() == 0) {
				showEmpty(view,true);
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
		protected void onPreExecute() {
			showEmpty(view, false);
			// The full loading view shows only for an empty list; otherwise the pull or footer
			// indicator shows progress.
			if (mAdapter.getCount() == 0) {
				ShowLoadingView();
			}
			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			// A cancelled load rolls the page back in the same way as a failed one.
			offset = offset == 0 ? 0 : offset - 1;
			super.onCancelled();
		}
	}

    @Override
    public String getFragmentName() {
        return AcitivitiesFragment.class.toString();
    }
}
