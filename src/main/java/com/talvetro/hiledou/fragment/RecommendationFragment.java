/*
 * Shows the recommendation tab: an auto-advancing banner gallery above a pull-to-refresh list of
 * recommended games, with three shortcut buttons to game sets. Banner clips and the first page of
 * games are restored from the model cache in onCreate, shown at once, and replaced when TaskUpdate
 * finishes a network fetch. TaskUpdate also saves its results back to that cache. Scrolling to the
 * footer runs GameListTaskUpdate, which appends further pages using the adapter's count as the
 * offset. mHandler drives the banner every DELAY ms until a touch pauses it. Download callbacks
 * refresh only the visible row for the game concerned.
 */
package com.talvetro.hiledou.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.mdroid.cache.CachedList;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talvetro.hiledou.BaseFragment;
import com.talvetro.hiledou.Hiledou;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.adapter.CoverflowAdapter;
import com.talvetro.hiledou.adapter.GameNewAdapter;
import com.talvetro.hiledou.beans.CoverflowClip;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.beans.GameSet;
import com.talvetro.hiledou.exceptions.UpdateFailedException;
import com.talvetro.hiledou.helpers.ActionHelper;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.models.DownloadModel;
import com.talvetro.hiledou.models.GameModel;
import com.talvetro.hiledou.models.IntelligentRecmdModel;
import com.talvetro.hiledou.utils.Console;
import com.talvetro.hiledou.utils.NetUtil;
import com.talvetro.hiledou.widgets.FooterView;
import com.talvetro.hiledou.widgets.ViewPagerGallery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Registered as a download listener from onCreateView until onDestroyView, so download progress
 * can redraw list rows while the view exists.
 */
public class RecommendationFragment extends BaseFragment implements DownloadModel.Listener {

    /**
     * Delay in milliseconds between automatic banner moves, and before resuming after a touch is
     * released.
     */
    private static final int DELAY = 5000;
    /**
     * Cache keys shared by the save helpers and by onCreate, so a later instance can read what a
     * fetch stored.
     */
    private static final String CACHE_ID_RECMD_PIC = "recmd_pics";
    private static final String CACHE_ID_GAME_LIST = "game_list";

    private PullToRefreshListView ptrlView;
    private View contentArea;
    private View noNetView;
    public FooterView footerView;
    private ViewPagerGallery mCoverFlow;
    private LinearLayout ll_screenPointer;
    private View mNecessaryView, mLikeView, mBreakView;

    /**
     * One dot per banner clip, rebuilt by createShotsPointer; it stays empty when there is one
     * clip or none.
     */
    private List<ImageView> pointers = new ArrayList<ImageView>();
    /**
     * These lists outlive the views and are the backing data of both adapters, so they are changed
     * in place and never reassigned.
     */
    public List<CoverflowClip> mCoverflowList = new ArrayList<CoverflowClip>();
    private List<Game> mGameList = new ArrayList<Game>();

    //专属的适配器
    private CoverflowAdapter coverflowAdapter;
    public GameNewAdapter mGameListAdapter;

    //分页参数
    private GameListTaskUpdate mGameListTaskUpdate = null;
    // 第一次加载标志量
    private boolean firstLoading = true;

    /**
     * True while a next-page fetch runs, so the footer callback cannot start a second one.
     */
    private boolean isLoading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lists live on the fragment instance, so the cache is read only when they are still
        // empty, which keeps data already held in memory.
        if (mCoverflowList.size() == 0) {
            CachedList<CoverflowClip> recmdPics = (CachedList<CoverflowClip>) getCachedList(CACHE_ID_RECMD_PIC);
            if (recmdPics != null) {
                mCoverflowList.clear();
                mCoverflowList.addAll(recmdPics.getList());
            }
        }

        if (mGameList.size() == 0) {
            CachedList<Game> mGameList2 = (CachedList<Game>) getCachedList(CACHE_ID_GAME_LIST);
            if (null != mGameList2) {
                mGameList.clear();
                mGameList.addAll(mGameList2.getList());
            }
        }

        // Records that the tab was opened, using a fixed event id.
        DSTrackAPI.getInstance().trackEvent("20");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.layout_recommendation, container, false);
        initView(mainView);
        noNetView = mainView.findViewById(R.id.no_network_view);
        // The retry button on the offline view swaps back to the content and starts a full
        // refresh, or shows the offline loading state again while there is still no connection.
        noNetView.findViewById(R.id.network_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isCanClick()) {
                    if (NetUtil.isConnecting(getActivity())) {
                        contentArea.setVisibility(View.VISIBLE);
                        noNetView.setVisibility(View.GONE);
                        new TaskUpdate().execute();
                    } else {
                        ShowNonetLoading(noNetView);
                    }
                }
            }
        });

        // The offline view replaces the content only when there is no network and nothing cached
        // to show.
        if (!NetUtil.isConnecting(getActivity())
                && mGameList.size() == 0
                && mCoverflowList.size() == 0) {
            contentArea.setVisibility(View.GONE);
            noNetView.setVisibility(View.VISIBLE);
        }

        // If either list is empty a refresh is forced; otherwise the cached data is shown straight
        // away.
        boolean needRefresh = false;
        if (mCoverflowList == null || mCoverflowList.size() == 0) {
            needRefresh = true;
        } else {
            coverflowAdapter.notifyDataSetChanged();
            if (mCoverFlow.cposition == 0) {
                // Starts the gallery far from both ends of its int range so it can move either way
                // for a long time. With 4 clips: 1073741823 minus (1073741823 % 4 = 3) gives
                // 1073741820, and the stored position 1073741819 maps to clip index 3.
                int position = Integer.MAX_VALUE / 2;
                position -= position % mCoverflowList.size();
                mCoverFlow.cposition = position - 1;
            }
            mCoverFlow.setSelection(mCoverFlow.cposition);
            // Starts the auto-advance loop that mHandler keeps going by itself.
            mHandler.sendEmptyMessageDelayed(0, DELAY);
        }

        if (mGameList == null || mGameList.size() == 0) {
            needRefresh = true;
        } else {
            mGameListAdapter.notifyDataSetChanged();
        }

        // firstLoading makes the first view creation fetch fresh data even when the cache filled
        // both lists.
        if ((needRefresh || firstLoading) && NetUtil.isConnecting(getActivity())) {
            refreshData();
        }
        // Paired with the removal in onDestroyView.
        DownloadModel.getInstance().addDownloadListener(this);
        return mainView;
    }

    /**
     * Builds the list with the banner gallery, dot strip and three shortcut buttons as a header.
     * It wires both adapters to the shared lists and sets the footer to request further pages.
     */
    private final void initView(View view) {
        contentArea = view.findViewById(R.id.area_content);
        ptrlView = (PullToRefreshListView) view.findViewById(R.id.ptrs_view_of_recmd);
        this.mLoadingView = view.findViewById(R.id.loading_process);
        //设置刷新的监听
        ptrlView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshData();
            }
        });
        // 设置头部视图的内容
        final View recommandHeaderView = LayoutInflater.from(getActivity())
                .inflate(R.layout.recommand_headerview, null);
        mCoverFlow = (ViewPagerGallery) recommandHeaderView.findViewById(R.id.coverflow);
        mCoverFlow.setSoundEffectsEnabled(false);
        mCoverFlow.setOnTouchListener(onTouchListener);
        coverflowAdapter = new CoverflowAdapter(
                getActivity(), mCoverflowList, CoverflowAdapter.COVERFLOW_TYPE_LANDSCAPE);
        mCoverFlow.setAdapter(coverflowAdapter);
        mCoverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                checkPointer(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        ListView listView = ptrlView.getRefreshableView();
        ll_screenPointer = (LinearLayout) recommandHeaderView.findViewById(R.id.shots_pointer);
        createShotsPointer();
        listView.addHeaderView(recommandHeaderView, null, false);

        // Both adapters hold the fragment's own lists, so later clear/addAll plus
        // notifyDataSetChanged is enough to redraw them.
        mGameListAdapter = new GameNewAdapter(getActivity(), mGameList, 11);
        ptrlView.setAdapter(mGameListAdapter);

        mNecessaryView = recommandHeaderView.findViewById(R.id.necessaries_view);
        mLikeView = recommandHeaderView.findViewById(R.id.like_view);
        mBreakView = recommandHeaderView.findViewById(R.id.break_view);

        mNecessaryView.setOnClickListener(mOnClickListener);
        mLikeView.setOnClickListener(mOnClickListener);
        mBreakView.setOnClickListener(mOnClickListener);

        mCoverFlow.setOnItemClickListener(onItemClickListener);

        //初始化FooterView
        footerView = new FooterView(ptrlView.getRefreshableView(), getActivity());
        //加载更多的代码也写到这里来了
        footerView.setScrollStateToFooterCallBack(new FooterView.OnFooterCallBack() {

            @Override
            public void requestData() {
                //开始访问网络
                if (!isLoading) {
                    // Any earlier page request still pending is cancelled before a new one starts,
                    // so only one is ever left to append results.
                    if (mGameListTaskUpdate != null && !mGameListTaskUpdate.isCancelled()) {
                        mGameListTaskUpdate.cancel(true);
                    }
                    mGameListTaskUpdate = new GameListTaskUpdate();
                    mGameListTaskUpdate.execute();
                }
            }
        });
        setPointerHide();
    }

    private void setPointerHide() {
        ll_screenPointer.setVisibility(View.GONE);
    }

    /**
     * Clears view references so tasks finishing later see a null ptrlView and skip UI work. It
     * also cancels both fetch tasks and stops download callbacks to the destroyed rows.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentArea = null;
        ptrlView = null;
        noNetView = null;
        footerView = null;

        mCoverFlow = null;
        ll_screenPointer = null;
        mNecessaryView = null;
        mLikeView = null;
        mBreakView = null;

        coverflowAdapter = null;
        mGameListAdapter = null;
        if (updateTask != null && !updateTask.isCancelled()) {
            updateTask.cancel(true);
        }
        if (mGameListTaskUpdate != null && !mGameListTaskUpdate.isCancelled()) {
            mGameListTaskUpdate.cancel(true);
        }
        DownloadModel.getInstance().removeDownloadListener(this);
    }

    private TaskUpdate updateTask;

    @Override
    public String getFragmentName() {
        return "Tab首页";
    }

    @Override
    public void reloadData() {
        refreshData();
    }

    /**
     * Replaces any running full refresh with a new one. When detached or offline, it only ends the
     * pull-to-refresh indicator, posted to a handler so it runs on a later pass of the message
     * loop.
     */
    private final void refreshData() {
        FragmentActivity activity = this.getActivity();
        if (activity != null && NetUtil.isConnecting(activity)) {
            if (NetUtil.isConnecting(activity)) {
                if (updateTask != null && !updateTask.isCancelled()) {
                    updateTask.cancel(true);
                }
                updateTask = new TaskUpdate();
                updateTask.execute();
            }
        } else {
            (mHandler != null ? mHandler : new Handler()).post(new Runnable() {
                @Override
                public void run() {
                    if (ptrlView != null) {
                        ptrlView.onRefreshComplete();
                    }
                }
            });
        }

    }

    /**
     * Creates one dot per clip, but only when there are at least two clips; with one clip or none
     * the strip is hidden instead.
     */
    private void createShotsPointer() {
        if (mCoverflowList.size() > 1) {
            ll_screenPointer.removeAllViews();
            pointers.clear();
            for (int i = 0; i < mCoverflowList.size(); i++) {
                ImageView pointer = new ImageView(getActivity());
                pointer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                pointer.setScaleType(ImageView.ScaleType.CENTER);
                ll_screenPointer.addView(pointer);
                pointers.add(pointer);
            }
        } else {
            ll_screenPointer.setVisibility(View.GONE);
        }

    }

    /**
     * Maps the gallery's unbounded position to a clip index by modulo. For example, position
     * 1073741819 with 4 clips gives index 3. Every dot is reset, then that one is marked selected.
     * The size check covers the case with no dots.
     */
    private void checkPointer(int i) {
        i = i % mCoverflowList.size();
        for (int num = 0; num < pointers.size(); num++) {
            pointers.get(num).setImageResource(R.drawable.dot_normal);
        }
        if (pointers.size() > 0) {
            pointers.get(i).setImageResource(R.drawable.dot_selected);
        }
    }

    /**
     * Each message moves the gallery one step and schedules the next after DELAY. It counts
     * cposition up until Integer.MAX_VALUE, and after that down until 1, where it turns up again.
     * The scroll and key calls use the direction flag. Pending messages are removed first so only
     * one tick stays queued; a null gallery stops the loop.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Console.poke("recommand ad handler");
            if (mCoverFlow != null) {
                if (mCoverFlow.increase) {
                    if (mCoverFlow.cposition < Integer.MAX_VALUE) {
                        mCoverFlow.cposition++;
                    } else {
                        mCoverFlow.increase = false;
                    }
                } else {
                    if (mCoverFlow.cposition <= 1) {
                        mCoverFlow.increase = true;
                    } else {
                        mCoverFlow.cposition--;
                    }
                }

                if (mCoverFlow.increase) {
                    mCoverFlow.onScroll(null, null, 15, 0);
                    mCoverFlow.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
                } else {
                    mCoverFlow.onScroll(null, null, -15, 0);
                    mCoverFlow.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
                }
                mHandler.removeCallbacksAndMessages(null);
                mHandler.sendEmptyMessageDelayed(0, DELAY);
            }
        }
    };

    /**
     * Full refresh: fetches banner clips and the first page of the recommended game set in the
     * background, caches each successful result, then replaces the shown lists.
     */
    private class TaskUpdate extends AsyncTask<Void, Void, Void> {

        private List<CoverflowClip> coverflowList = new ArrayList<CoverflowClip>();
        private List<Game> gameList = new ArrayList<Game>();

        @Override
        protected Void doInBackground(Void... params) {
            // The two fetches have separate try blocks, so a failed banner fetch still lets the
            // game list load, and the reverse.
            Activity ac = getActivity();
            if (ac != null) {
                showEmpty(contentArea, false);
                try {
                    coverflowList = IntelligentRecmdModel.getAllClips();
                    saveCoverflow2Cache(coverflowList);
                } catch (UpdateFailedException e) {
                    e.printStackTrace();
                }

                try {
                    GameSet gSet = new GameSet();
                    //推荐 id
                    if (DGCInternal.ENVIRONMENT == 2) {
                        gSet.setId(145L);
                    } else {
                        gSet.setId(43L);
                    }
                    // Offset 0 asks for the first page, which is why the shown game list is
                    // replaced rather than appended.
                    gameList = GameModel.getGameSetGames(getActivity(), gSet, 0);
                    saveGameList2Cache(gameList);
                } catch (UpdateFailedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // The full-screen loader appears only when something is missing, so a pull-to-refresh
            // over existing content keeps that content visible.
            if (mCoverflowList.size() == 0 || mGameList.size() == 0) {
                ShowLoadingView();
            }
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(Void result) {
            DissmissLoadingView();
            // A null ptrlView means the view was destroyed while fetching, so nothing is touched.
            if (ptrlView != null) {
                firstLoading = false;
                DissmissLoadingView();

                // Lists are replaced only by non-empty results, so a failed or empty fetch keeps
                // the cached content on screen.
                if (coverflowList != null && coverflowList.size() != 0) {
                    mCoverflowList.clear();
                    mCoverflowList.addAll(coverflowList);
                    coverflowAdapter.notifyDataSetChanged();
                    // Same centring as in onCreateView. It runs only while cposition is still 0,
                    // so a gallery that already has a position keeps it.
                    if (mCoverFlow.cposition == 0) {
                        int position = Integer.MAX_VALUE / 2;
                        position -= position % coverflowList.size();
                        mCoverFlow.cposition = position - 1;
                    }
                    mCoverFlow.setSelection(mCoverFlow.cposition);
                    mCoverFlow.setVisibility(View.VISIBLE);
                    mHandler.sendEmptyMessageDelayed(0, DELAY);

                    createShotsPointer();

                    // Marks the first dot after the dots are rebuilt for the new clip count.
                    checkPointer(0);
                }

                if (gameList != null && gameList.size() != 0) {
                    mGameList.clear();
                    mGameList.addAll(gameList);
                    mGameListAdapter.notifyDataSetChanged();
                }
                // The empty state is used only when both the banner and the list have nothing.
                if (mCoverflowList.size() == 0 && mGameList.size() == 0) {
                    showEmpty(contentArea, true);
                } else {
                    showEmpty(contentArea, false);
                }

                if (ptrlView != null) {
                    ptrlView.onRefreshComplete();
                }

            }
        }
    }

    /**
     * Stores clips under the key onCreate reads. It is called from the background thread right
     * after a successful fetch.
     */
    private final void saveCoverflow2Cache(List<CoverflowClip> rpics) {
        CachedList<CoverflowClip> cl = new CachedList<CoverflowClip>();
        cl.setSerializableId(CACHE_ID_RECMD_PIC);
        cl.addAll(rpics);
        cl.save(Hiledou.getInstance_2().getModelCache());
    }

    /**
     * Same as the banner save, but sets the key through the constructor.
     */
    private final void saveGameList2Cache(List<Game> games) {
        CachedList<Game> cl = new CachedList<Game>(CACHE_ID_GAME_LIST);
        cl.addAll(games);
        cl.save(Hiledou.getInstance_2().getModelCache());
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String gamesetId = "0";
            // 必玩
            switch (v.getId()) {
                case R.id.necessaries_view:
                    if (DGCInternal.ENVIRONMENT == 2) {
                        gamesetId = "109";
                    } else {
                        gamesetId = "44";
                    }
                    break;
                case R.id.like_view:
                    if (DGCInternal.ENVIRONMENT == 2) {
                        gamesetId = "144";
                    } else {
                        gamesetId = "42";
                    }
                    break;
                case R.id.break_view:
                    if (DGCInternal.ENVIRONMENT == 2) {
                        gamesetId = "143";
                    } else {
                        gamesetId = "41";
                    }
                    break;
                default:
                    break;
            }
            String action = "gameset://" + gamesetId;
            ActionHelper.doAction(getActivity(), action);
            HashMap<String, String> trackArgs = new HashMap<String, String>();
            trackArgs.put("channel", DGCInternal.getInstance().getChannelId());
            trackArgs.put("gameset_id", gamesetId);
            DSTrackAPI.getInstance().trackEvent("v3", trackArgs);
        }
    };

    /**
     * Loads the next page of the recommended set and appends it. isNetException tells the footer
     * whether an empty result means the last page or a failure.
     */
    private class GameListTaskUpdate extends AsyncTask<Void, Void, Void> {

        private List<Game> gameList = new ArrayList<Game>();
        private boolean isNetException = false;

        @Override
        protected Void doInBackground(Void... params) {
            // Set here, and cleared in onPostExecute or onCancelled, so the footer can request
            // again once this run ends either way.
            isLoading = true;
            isNetException = false;
            Activity ac = getActivity();
            if (ac != null) {
                try {
                    GameSet gSet = new GameSet();
                    if (DGCInternal.ENVIRONMENT == 2) {
                        gSet.setId(145L);
                    } else {
                        gSet.setId(43L);
                    }
                    // The offset is the number of games already in the adapter. With 20 shown, the
                    // request starts at 20 and the new page follows the existing rows.
                    gameList = GameModel.getGameSetGames(getActivity(), gSet, mGameListAdapter.getCount());
                } catch (UpdateFailedException e) {
                    e.printStackTrace();
                    isNetException = true;
                }
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            isLoading = false;
        }

        @Override
        protected void onPostExecute(Void result) {
            isLoading = false;

            // Empty without an error marks the last page; empty after an exception shows the
            // load-failed footer; any games restore the footer for further loading.
            if (gameList == null || gameList.size() == 0) {
                if (footerView != null) {
                    if (!isNetException) {
                        footerView.lastPageRemoveView();
                    } else {
                        footerView.loadFailHideView();
                    }
                }
            } else {
                if (footerView != null) {
                    footerView.restoreState();
                }

            }
            if (gameList != null && gameList.size() != 0) {
                mGameList.addAll(gameList);
                mGameListAdapter.notifyDataSetChanged();
            }

            if (ptrlView != null) {
                ptrlView.onRefreshComplete();
            }
        }
    }

    /**
     * Pauses auto-advance while a finger is down and re-arms it on release. It returns false so
     * the gallery still gets the touch for its own scrolling.
     */
    private final View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mHandler.removeCallbacksAndMessages(null);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                mHandler.sendEmptyMessageDelayed(0, DELAY);
            }
            return false;
        }
    };

    /**
     * Runs the action carried by the tapped clip and tracks it with the channel and clip id.
     */
    public AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            CoverflowClip coverflowClip = (CoverflowClip) parent.getItemAtPosition(position);
            String action = coverflowClip.getAction();
            ActionHelper.doAction(getActivity(), action);
            HashMap<String, String> trackArgs = new HashMap<String, String>();
            trackArgs.put("channel", DGCInternal.getInstance().getChannelId());
            trackArgs.put("cf2_id", String.valueOf(coverflowClip.getId()));
            DSTrackAPI.getInstance().trackEvent("t3", trackArgs);
        }
    };

    /**
     * Every download state change below is forwarded to Update, which redraws the matching row.
     */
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
        // Returns null instead of naming one package.
        return null;
    }

    @Override
    public void onInstalled(String pkgName) {

    }

    @Override
    public void onUninstalled(String pkgName) {

    }

    @Override
    public void onSilentInstalling(Game game) {
        Update(game);
    }

    @Override
    public void onSilentInstallFailed(Game game) {
        Update(game);
    }

    /**
     * Only visible rows are updated. A row is found by its tag equal to the game's package name,
     * and its holder is stored under a fixed integer key. A game without a visible row is skipped,
     * and the adapter shows the new state when the row is next bound.
     */
    private void Update(Game game) {
        if (isAdded()) {
            View v = ptrlView.findViewWithTag(game.getPackageName());
            if (v != null) {
                GameNewAdapter.Holder holder = (GameNewAdapter.Holder) v.getTag(-7829368);
                holder.updateData(game);
            }
        }
    }
}
