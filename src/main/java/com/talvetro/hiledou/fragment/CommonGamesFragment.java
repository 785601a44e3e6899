/*
 * Shows a pull-to-refresh list of games whose source is chosen by the "page_id" argument: hot,
 * new, category, game set, recommend list or ranking list. onCreateView reads that id, picks the
 * adapter mode and wires three triggers (pull-down, footer scroll, no-network retry) that cancel
 * the running TaskUpdate and start a new one. onStart fills the hot and new pages from a saved
 * cache and starts the first load. TaskUpdate fetches one batch off the main thread, then replaces
 * or extends the shared mGames list on the main thread. Download events from DownloadModel redraw
 * the matching row, and isRefresh, isLoading, currentPage and task are state shared between the
 * triggers and the task.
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
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talvetro.hiledou.BaseFragment;
import com.talvetro.hiledou.Hiledou;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.adapter.GameNewAdapter;
import com.talvetro.hiledou.beans.Category;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.beans.GameSet;
import com.talvetro.hiledou.exceptions.UpdateFailedException;
import com.talvetro.hiledou.models.DownloadModel;
import com.talvetro.hiledou.models.GameModel;
import com.talvetro.hiledou.utils.Console;
import com.talvetro.hiledou.utils.NetUtil;
import com.talvetro.hiledou.utils.StringUtil;
import com.talvetro.hiledou.widgets.FooterView;
import com.talvetro.lib.analysis.SkyNetAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 游戏中心热门游戏 最新游戏分类游戏合辑游戏 合集游戏
 */
public class CommonGamesFragment extends BaseFragment implements DownloadModel.Listener {

    /**
     * Page ids stored under "page_id"; each one selects a branch in onCreateView, onStart and
     * TaskUpdate, and BANGDANLIST reaches only the final else branch in onCreateView.
     */
    public static final String GAMECENTER_PAGE_GAME_HOT = "GAMECENTER_PAGE_GAME_HOT";
    public static final String GAMECENTER_PAGE_GAME_NEW = "GAMECENTER_PAGE_GAME_NEW";
    public static final String GAMECENTER_PAGE_GAME_CATEGORY = "GAMECENTER_PAGE_GAME_CATEGORY";
    public static final String GAMECENTER_PAGE_GAMESET = "GAMECENTER_PAGE_GAMESET";
    public static final String GAMECENTER_PAGE_GAMELIST = "GAMECENTER_PAGE_GAMELIST";
    public static final String GAMECENTER_PAGE_BANGDANLIST = "GAMECENTER_PAGE_BANGDANLIST";
    private PullToRefreshListView mListView;
    public GameNewAdapter mAdapter;
    /**
     * The one list the adapter is built on; TaskUpdate and onStart change it in place with clear
     * and addAll and then call notifyDataSetChanged, and onDestroyView keeps it, so a recreated
     * view can show the games without reading the cache.
     */
    private List<Game> mGames = new ArrayList<Game>();
    public FooterView footerView;
    /**
     * The load currently tracked; every trigger cancels it before storing a new one, and
     * onCancelled compares against it.
     */
    private TaskUpdate task;
    private int currentPage = 1;
    /**
     * Stays true until the first TaskUpdate reaches onPostExecute, so onStart still fetches once
     * even when the cache has already filled the list.
     */
    private boolean mIsFirst = true;
    private LinearLayout view;
    /**
     * Keys of the CachedList that onStart reads and TaskUpdate writes for the hot and new pages.
     */
    private static final String MODEL_HOT = "game_hot";
    private static final String MODEL_NEW = "game_new";
    private String pageId;

    /**
     * True means start over (page 1 or offset 0) and replace the list; false means load more and
     * append. The trigger sets it, and onPreExecute, doInBackground and onPostExecute read it.
     */
    private boolean isRefresh = true;
    /**
     * Set in doInBackground and cleared in onPostExecute or onCancelled; the pull-down and footer
     * triggers do nothing while it is true.
     */
    public boolean isLoading = false;
    private View contentView;
    /**
     * Only set on the category page, where the Category object takes precedence over this id when
     * fetching.
     */
    private String mCategoryID = null;
    private String categoryType;
    private Category mCategory;
    private View headerView;
    private TextView detailsTextView;
    // 无网络view
    private View noNetView;

    /**
     * Puts the page id into the arguments that onCreateView needs and logs a page-view event
     * carrying that id.
     */
    public static CommonGamesFragment newInstance(String pageId) {
    	Console.poke();
        CommonGamesFragment fragment = new CommonGamesFragment();
        Bundle args = new Bundle();
        args.putString("page_id", pageId);
        fragment.setArguments(args);
        
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("PAGE_ID", pageId);
        SkyNetAgent.logEvent("GAME_CENTER.ON_PAGE_VIEW", map);
        
        return fragment;
    }

    /**
     * Also stores "page_url", which TaskUpdate sends for the ranking page; the title is not stored
     * and no page-view event is logged.
     */
    public static CommonGamesFragment newInstance(String pageId, String title, String url) {
    	Console.poke();
        CommonGamesFragment fragment = new CommonGamesFragment();
        Bundle args = new Bundle();
        args.putString("page_id", pageId);
        args.putString("page_url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Console.poke();
    }

    /**
     * Cancels the in-flight load, unregisters from DownloadModel and drops view references; a task
     * that finishes later sees the null adapter or list in onPostExecute and returns before
     * touching views.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if ((task != null) && (!task.isCancelled())) {
            task.cancel(true);
        }

        DownloadModel.getInstance().removeDownloadListener(this);
        mListView = null;
        mAdapter = null;
        footerView = null;
        view = null;
        contentView = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Console.poke();
        // Everything else in the fragment branches on pageId, so the arguments must contain
        // "page_id" before the view is created.
        pageId = getArguments().getString("page_id");
        DownloadModel.getInstance().addDownloadListener(this);
        view = (LinearLayout) inflater.inflate(R.layout.game_list_noheader,
                container, false);

        mLoadingView = view.findViewById(R.id.loading_process);
        contentView = view.findViewById(R.id.content_layout);

        mListView = (PullToRefreshListView) view
                .findViewById(R.id.pullToRefreshListview);

        // The integer passed to GameNewAdapter differs per page: 1 hot, 0 new, 3 category, 10 game
        // set, 11 for the recommend list and any other id.
        if (pageId.equals(GAMECENTER_PAGE_GAME_HOT)) {
            mAdapter = new GameNewAdapter(getActivity(), mGames, 1);
        } else if (pageId.equals(GAMECENTER_PAGE_GAME_NEW)) {
            mAdapter = new GameNewAdapter(getActivity(), mGames, 0);
        } else if (pageId.equals(GAMECENTER_PAGE_GAME_CATEGORY)) {
            // Category data comes from the arguments; either the Category object or CATEGORY_ID
            // may be absent, and TaskUpdate tries the object first.
            mCategory = (Category) getArguments().getSerializable("Category");
            mCategoryID = getArguments().getString("CATEGORY_ID");
            categoryType = getArguments().getString("CATEGORY_TYPE");
            mAdapter = new GameNewAdapter(getActivity(), mGames,
                    3, mCategory, categoryType, mCategoryID);
        } else if (pageId.equals(GAMECENTER_PAGE_GAMESET)) {
            mAdapter = new GameNewAdapter(getActivity(), mGames, 10);
            headerView = view.findViewById(R.id.list_header);
            detailsTextView = (TextView) view.findViewById(R.id.game_set_list_header_txt);

            GameSet mGameSet = (GameSet) getArguments().getSerializable("GAMESET");
            // The game set header with its remark appears only when the device is online and the
            // remark is non-empty; otherwise it is hidden.
            if (NetUtil.isConnecting(Hiledou.getInstance_2())) {
                if (mGameSet != null && !StringUtil.isEmpty(mGameSet.getRemark())) {
                    headerView.setVisibility(View.VISIBLE);
                    detailsTextView.setText(mGameSet.getRemark());
                } else {
                    headerView.setVisibility(View.GONE);
                }
            } else {
                headerView.setVisibility(View.GONE);
            }

        } else if (pageId.equals(GAMECENTER_PAGE_GAMELIST)) {
            mAdapter = new GameNewAdapter(getActivity(), mGames, 11);
        } else {
            mAdapter = new GameNewAdapter(getActivity(), mGames, 11);
        }

        mListView.setAdapter(mAdapter);

        mListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                    @Override
                    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                        // A pull-down during a load is ignored; otherwise isRefresh makes
                        // onPreExecute reset currentPage and makes the result replace the list.
                        if (isLoading == false) {
                            isRefresh = true;
                            if ((task != null) && (!task.isCancelled()))
                                task.cancel(true);
                            task = new TaskUpdate();
                            task.execute();
                        }

                    }

                });

        footerView = new FooterView(mListView.getRefreshableView(),
                getActivity());
        footerView.setScrollStateToFooterCallBack(new FooterView.OnFooterCallBack() {
            @Override
            public void requestData() {
                // Scrolling to the footer appends: isRefresh false makes onPreExecute advance
                // currentPage and the fetch use the current list size as offset.
                if (isLoading == false) {
                    isRefresh = false;
                    if ((task != null) && (!task.isCancelled()))
                        task.cancel(true);
                    task = new TaskUpdate();
                    task.execute();
                }
            }
        });

        noNetView = view.findViewById(R.id.no_network_view);
        noNetView.findViewById(R.id.network_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retry button reloads from scratch only when online; offline it leaves the
                // no-network view up and calls ShowNonetLoading on it.
                if (NetUtil.isConnecting(Hiledou.getInstance_2())) {
                    noNetView.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    isRefresh = true;
                    if ((task != null) && (!task.isCancelled())) {
                        task.cancel(true);
                    }
                    task = new TaskUpdate();
                    task.execute();
                } else {
                    ShowNonetLoading(noNetView);
                }
            }
        });
        return view;
    }

    @Override
    public void onStart() {
    	Console.poke();
        super.onStart();

        boolean isFailed = false;

        // For hot or new with an empty list, a cache hit fills the list at once, and the refresh
        // below still runs because mIsFirst is true. A miss sets isFailed and shows either the
        // no-network view or the loading view.
        if (mGames.size() == 0
                && (pageId.equals(GAMECENTER_PAGE_GAME_HOT) || pageId
                .equals(GAMECENTER_PAGE_GAME_NEW))) {
            String modelId = MODEL_HOT;
            if (pageId.equals(GAMECENTER_PAGE_GAME_HOT)) {
                modelId = MODEL_HOT;
            } else {
                modelId = MODEL_NEW;
            }

            CachedList<Game> cachedList = getCachedList(modelId);
            if (cachedList != null) {
                mGames.clear();
                mGames.addAll(cachedList.getList());
                mAdapter.notifyDataSetChanged();
            } else {
                isFailed = true;
                if (!NetUtil.isConnecting(Hiledou.getInstance_2())) {
                    noNetView.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                } else {
                    ShowLoadingView();
                }
            }
        } else if (mAdapter != null && mAdapter.getCount() == 0
                && !pageId.equals(GAMECENTER_PAGE_GAMESET)) {
            showEmpty(contentView, true);
        }

        // A fetch starts only on the first start or after a cache miss; a later onStart after a
        // successful load fetches nothing.
        if (NetUtil.isConnecting(Hiledou.getInstance_2())) {
            // 首次或缓存缺失时刷新
            if (isFailed || mIsFirst) {
                ShowLoadingView();
                isRefresh = true;
                if ((task != null) && (!task.isCancelled()))
                    task.cancel(true);
                task = new TaskUpdate();
                task.execute();
            }
        } else if (pageId.equals(GAMECENTER_PAGE_GAMESET)) {
            ShowNonetLoading(noNetView);
        }
    }

    @Override
    public void reloadData() {
        if ((task != null) && (!task.isCancelled()))
            task.cancel(true);

        ShowLoadingView();
        task = new TaskUpdate();
        task.execute();
        super.reloadData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fetches one batch in doInBackground into games and records an UpdateFailedException in
     * isNetException for onPostExecute.
     */
    private class TaskUpdate extends AsyncTask<View, Void, Void> {
        private List<Game> games;
        private boolean isNetException = false;

        @Override
        protected Void doInBackground(View... params) {

            try {

                isLoading = true;
                showEmpty(contentView, false);
                // The chosen modelId matches the key onStart reads, so page 1 of each list is
                // cached under its own name.
                String modelId = MODEL_HOT;
                if (pageId.equals(GAMECENTER_PAGE_GAME_HOT)) {
                    games = GameModel.getHotGames(getActivity(), currentPage);
                    modelId = MODEL_HOT;
                } else if (pageId.equals(GAMECENTER_PAGE_GAME_NEW)) {
                    games = GameModel.getNewGames(getActivity(), currentPage);
                    modelId = MODEL_NEW;
                } else if (pageId.equals(GAMECENTER_PAGE_GAME_CATEGORY)) {
                    // If neither a Category nor a category id was passed, games stays null and
                    // onPostExecute treats it as an empty batch.
                    if (mCategory != null) {
                        // Category, game set and recommend pages page by offset, not currentPage:
                        // with 20 games shown, a load-more asks from offset 20, a refresh from 0.
                        // The "CATEGORY_HOT" type sorts by player_count, any other by
                        // release_date.
                        if (categoryType.equals("CATEGORY_HOT")) {
                            games = GameModel.getCategoryGamesByType(mCategory, "player_count",
                                    isRefresh ? 0 : mGames.size());
                        } else {
                            games = GameModel.getCategoryGamesByType(mCategory, "release_date",
                                    isRefresh ? 0 : mGames.size());
                        }
                    } else if (mCategoryID != null) {
                        if (categoryType.equals("CATEGORY_HOT")) {
                            games = GameModel.getCategoryGamesByType(mCategoryID, "player_count",
                                    isRefresh ? 0 : mGames.size());
                        } else {
                            games = GameModel.getCategoryGamesByType(mCategoryID, "release_date",
                                    isRefresh ? 0 : mGames.size());
                        }
                    }
                } else if (pageId.equals(GAMECENTER_PAGE_GAMESET)) {
                    GameSet mGameSet = (GameSet) getArguments().getSerializable("GAMESET");
                    if (mGameSet != null) {
                        games = GameModel.getGameSetGames(getActivity(), mGameSet, isRefresh ? 0 : mGames.size());
                    }
                } else if (pageId.equals(GAMECENTER_PAGE_GAMELIST)) {
                    // The recommend list sends the "action" argument with an offset; the ranking
                    // list sends "page_url" with currentPage.
                    String action = getArguments().getString("action");
                    games = GameModel.getRecommendGames(getActivity(), action, isRefresh ? 0 : mGames.size());
                } else if(pageId.equals(GAMECENTER_PAGE_BANGDANLIST)){
                    String action = getArguments().getString("page_url");
                    games = GameModel.getBangdanGames(getActivity(), action, currentPage);
                }

                // Only page 1 of hot or new is written, so the cache always holds the first batch
                // that onStart shows before the network answers.
                if ((pageId.equals(GAMECENTER_PAGE_GAME_HOT) || pageId.equals(GAMECENTER_PAGE_GAME_NEW))
                        && currentPage == 1) {
                    CachedList<Game> cachedList = new CachedList<Game>(modelId);
                    cachedList.addAll(games);
                    cachedList.save(Hiledou.getInstance_2().getModelCache());
                }
            } catch (UpdateFailedException e) {
                e.printStackTrace();
                isNetException = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            isLoading = false;
            // A failed load-more undoes onPreExecute's increment: currentPage goes 1 to 2, the
            // fetch fails, it returns to 1, and the next footer trigger asks for page 2 again.
            if (isNetException && !isRefresh)
                currentPage--;
            // The view was destroyed while loading; isLoading and currentPage are already updated
            // so a recreated view starts consistent.
            if (mAdapter == null || mListView == null)
                return;

            // A non-empty batch restores the footer; an empty or null batch marks the last page,
            // unless it came from an error, which shows the load-failed footer.
            if (!(games == null || mAdapter == null || games.size() == 0)) {
                if (footerView != null)
                    footerView.restoreState();
            } else {
                if (footerView != null) {
                    if (!isNetException) {
                        footerView.lastPageRemoveView();
                    } else {
                        footerView.loadFailHideView();
                    }
                }
            }
            mIsFirst = false;
            // A refresh clears and then adds; a load-more appends. An empty refresh result leaves
            // the old list on screen.
            if (!(games == null || mAdapter == null || games.size() == 0)) {
                if (isRefresh)
                    mGames.clear();
                mGames.addAll(games);
                mAdapter.notifyDataSetChanged();
            }

            if (mAdapter != null && mAdapter.getCount() == 0) {
                showEmpty(contentView, true);
            }

            if (mListView != null) {
                mListView.onRefreshComplete();
            }

            DissmissLoadingView();
        }

        @Override
        protected void onCancelled() {
        	// cancel(true) delivers onCancelled later on the main thread, by which time the
        	// trigger has usually stored a new task, so a stale task does not clear the flag the
        	// new load depends on.
        	if (task == this)
        	    isLoading = false;
        	if (mListView != null)
                mListView.onRefreshComplete();
            DissmissLoadingView();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // currentPage is 1-based and only drives the hot, new and ranking pages. A refresh resets it to
            // 1; each load-more adds one before the request, so the third scroll to the footer
            // after a refresh asks for page 4.
            if (isRefresh)
                currentPage = 1;
            else
                currentPage++;
        }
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

    /**
     * Redraws one row in place: the row view is found by its package-name tag and its holder, kept
     * under a separate tag key, takes the new game state.
     */
    private void Update(Game game) {
        // Download callbacks can arrive after the fragment is detached, when there is no row to
        // update.
        if (!isAdded()) {
            // not attached to a context.
            return;
        }
        View child = mListView.findViewWithTag(game.getPackageName());
        if (child != null) {
            GameNewAdapter.Holder holder = (GameNewAdapter.Holder) child.getTag(0xFF888888);
            holder.updateData(game);
        }
    }

    /**
     * Install and uninstall give only a package name, so the whole list is redrawn instead of one
     * row.
     */
    @Override
    public void onInstalled(String pkgName) {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSilentInstalling(Game game) {
        Update(game);
    }

    @Override
    public void onSilentInstallFailed(Game game) {
        Update(game);
    }

    @Override
    public String getGamePackageName() {
        return null;
    }

    @Override
    public void onUninstalled(String pkgName) {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only the hot, new, category and game set pages get a readable name; the recommend and
     * ranking pages return "unknow".
     */
    @Override
    public String getFragmentName() {
        String name = "unknow";
        if (pageId.equals(GAMECENTER_PAGE_GAME_HOT)) {
            name = "热门游戏";
        } else if (pageId.equals(GAMECENTER_PAGE_GAME_NEW)) {
            name = "最新游戏";
        } else if (pageId.equals(GAMECENTER_PAGE_GAME_CATEGORY)) {
            name = "游戏分类";
        } else if (pageId.equals(GAMECENTER_PAGE_GAMESET)) {
            name = "游戏合辑";
        }
        return name;
    }
}
