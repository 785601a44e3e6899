/*
 * Shows the game categories in a pull-to-refresh list, filled from an in-memory model cache and
 * then from the server. onStart first tries the cached list under a fixed key and starts a
 * TaskUpdate when online and either nothing was cached or this is the first load. The task fetches
 * through CategoryModel in the background, saves the result back to the cache, and on the UI
 * thread replaces the contents of mCategories, the same list object the adapter was built over.
 * Tapping a row tracks the click and opens GameCategoryActivity with the chosen Category.
 * onDestroyView cancels the task and sets the views to null, and onPostExecute checks for them
 * before touching anything.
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
import com.talvetro.hiledou.activity.GameCategoryActivity;
import com.talvetro.hiledou.adapter.CategoryAdapter;
import com.talvetro.hiledou.beans.Category;
import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.exceptions.UpdateFailedException;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.models.CategoryModel;
import com.talvetro.hiledou.models.GameTraceEventModel;
import com.talvetro.hiledou.utils.Console;
import com.talvetro.hiledou.utils.NetUtil;
import com.talvetro.lib.analysis.SkyNetAgent;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * 游戏分类页面
 *
 */
public class CategoriesFragment extends BaseFragment {

    /**
     * Key under which the category list is saved to and found in the model cache.
     */
    private static final String MODEL_CATEGORIES = "game_categories";
    private PullToRefreshListView mListView;
    /**
     * Stays true until a fetch reaches onPostExecute with views in place; while true, onStart
     * fetches even when the cache already filled the list.
     */
    private boolean mIsFirst = true;

    public CategoryAdapter mAdapter;
    /**
     * Kept across view recreation and changed only in place, so a new adapter built over it after
     * onDestroyView starts with the old categories.
     */
    private List<Category> mCategories = new LinkedList<Category>();

    private TaskUpdate task;

    private View noNetView;
    
    private LinearLayout view;

    public static CategoriesFragment newInstance() {
    	Console.poke();
    	CategoriesFragment fragment = new CategoriesFragment();
    	// Logs the page view each time a new instance is created, not each time the page becomes
    	// visible.
    	HashMap<String, String> params = new HashMap<String, String>();
    	params.put("PAGE_ID", "GAMECENTER_PAGE_GAME_CATEGORIES");
    	SkyNetAgent.logEvent("GAME_CENTER.ON_PAGE_VIEW", params);
        return fragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancels a pending fetch, and the null fields set below make a task that still reaches
        // onPostExecute return early.
        if(task != null && !task.isCancelled())
            task.cancel(true);

        mListView = null;
        mAdapter = null;
        view = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Console.poke();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Console.poke();
        view = (LinearLayout) inflater.inflate(R.layout.category_list, container, false);
        mLoadingView = view.findViewById(R.id.loading_process);
        mListView = (PullToRefreshListView) view.findViewById(R.id.pullToRefreshListview);

        // The adapter wraps mCategories directly, so clearing and refilling that list followed by
        // notifyDataSetChanged is how new data reaches the screen.
        mAdapter = new CategoryAdapter(getActivity(), mCategories);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row clicks are ignored unless isCanClick allows them.
                if (isCanClick()) {

                    Category category = (Category) parent.getItemAtPosition(position);

                    // update point
                    HashMap<String, String> param = new HashMap<String, String>();
                    param.put("cate_id", category.getId() + "");
                    DSTrackAPI.getInstance().trackEvent("51", param);

                    // The row position is recorded only when the current version type is 1.
                    if (DGCInternal.getInstance().getCurrentVersionType() == 1) {
                        GameTraceEventModel.getInstance().setPosition(position);
                    }

                    // Passes the whole Category under the key "Category" as a Serializable extra.
                    Intent intent = new Intent(getActivity(), GameCategoryActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("Category", category);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    Player player = DGCInternal.getInstance().getCurrentPlayer();
                    HashMap<String, String> params = new HashMap<String, String>();
                    // An absent player is logged with an empty user id.
                    params.put("USER_ID", player == null ? "" : player.uid);
                    params.put("CATEGORIES_NAME",category.getName());
                    SkyNetAgent.logEvent("EVENT_GAMEBOX_UNSTALL", params);
                }
            }
        });
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Offline, the pull gesture is finished at once so the refresh indicator does not
                // keep spinning.
                if (NetUtil.isConnecting(getActivity())) {

                    task = new TaskUpdate();
                    task.execute();
                } else {
                    if (mListView != null)
                        mListView.onRefreshComplete();
                }
            }
        });

        noNetView = view.findViewById(R.id.no_network_view);
        noNetView.findViewById(R.id.network_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retrying while connected hides the no-network view, shows the list again and
                // starts a fresh fetch.
                if (NetUtil.isConnecting(Hiledou.getInstance())) {
                	noNetView.setVisibility(View.GONE);
                	mListView.setVisibility(View.VISIBLE);
                	task = new TaskUpdate();
                	task.execute();
                } else
                	ShowNonetLoading(noNetView);
            }
        });
        return view;
    }

    @Override
    public void onStart() {

    	Console.poke();
        super.onStart();

        boolean flag = false;
        // The cache is consulted only when the list is empty, so a list kept from an earlier view
        // is not overwritten with older cached data.
        if (mAdapter != null && mAdapter.getCount() == 0) {

            CachedList<Category> list = CachedList.find(Hiledou.getInstance().getModelCache(),
                    MODEL_CATEGORIES, CachedList.class);
            // A cache hit fills the list at once; the fetch below still runs on the first start,
            // so the cached copy is replaced when the server answers.
            if (list != null) {
                mCategories.clear();
                mCategories.addAll(list.getList());
                mAdapter.notifyDataSetChanged();
            } else {

                // With no cache and no connection, the no-network view takes the list's place and
                // no fetch is started.
                if (!NetUtil.isConnecting(Hiledou.getInstance())) {
                	noNetView.setVisibility(View.VISIBLE);
                	mListView.setVisibility(View.GONE);
                }
                // Marks that nothing could be shown, so the check below fetches even after the
                // first load.
                flag = true;
            }
        }

        // For example, a later start with categories already on screen has flag false and mIsFirst
        // false, so nothing is fetched; an empty cache while online sets flag and fetches.
        if (NetUtil.isConnecting(Hiledou.getInstance()) && (flag || mIsFirst)) {

            if(task != null && !task.isCancelled())
                task.cancel(true);
            task = new TaskUpdate();
            task.execute();
        }
    }

    public void clearResource() {
    	
    	if(view != null) {
	        view.removeAllViews();
	        mListView.setAdapter(null);
	        mListView = null;
	        view = null;
    	}
    }
    
    @Override
    public void reloadData() {
        // Cancels any pending fetch so only the newest one updates the list.
        if(this.task != null && !task.isCancelled())
            task.cancel(true);
        task = new TaskUpdate();
        task.execute();

        super.reloadData();
    }

    @Override
    public String getFragmentName() {
        return "游戏分类";
    }

    /**
     * The View parameters are not read; the task works on the fragment's fields.
     */
    private class TaskUpdate extends AsyncTask<View, Void, Void> {
    	
        private List<Category> category;

        @Override
        protected Void doInBackground(View... params) {
            try {
            	// Hides the empty view before the request.
            	showEmpty(view, false);
            	
            	category = CategoryModel.getAllCategories(getActivity());
            	
            	// set memory cache
            	CachedList<Category> list = new CachedList<Category>(MODEL_CATEGORIES);
            	// On success the fetched list is saved under MODEL_CATEGORIES, so the next onStart
            	// with an empty adapter can show it without waiting for the network.
            	list.addAll(category);
            	list.save(Hiledou.getInstance().getModelCache());
            } catch (UpdateFailedException e) {
            	// On failure category stays null and the cache is left as it was; onPostExecute
            	// then only shows the empty view if the list has no rows.
            	e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        	
        	// Returns early when the view was destroyed, leaving mIsFirst true so the next onStart
        	// fetches again.
        	if(mAdapter == null || mListView == null)
        		return ;
        	
        	// Set before the result is checked, so a failed fetch also ends the first-load state
        	// and onStart then fetches again only when the list is empty.
        	mIsFirst = false;
        	
        	// Only a successful fetch replaces the shown categories; after a failure the previous
        	// ones stay visible.
        	if (category != null && mAdapter != null) {
                mCategories.clear();
                mCategories.addAll(category);
                mAdapter.notifyDataSetChanged();
            }
        	
        	// An empty result, or a failure with nothing shown, brings up the empty view.
        	if (mAdapter != null && mAdapter.getCount() == 0) 
        		showEmpty(view, true);
        	
            // Ends the pull-to-refresh indicator and the loading view whether the fetch succeeded
            // or not.
            if(mListView != null)
                mListView.onRefreshComplete();
            DissmissLoadingView();
        }

        @Override
        protected void onPreExecute() {
        	// The full loading view appears only when there is nothing to show; otherwise the
        	// existing rows stay visible during the fetch.
        	if(mAdapter.getCount() == 0)
        		ShowLoadingView();
            super.onPreExecute();
        }
    }

}
