/*
 * Runs the game search screen. On start it shows hot-game lists, taking cached copies first and
 * then a network refresh. As the user types, it shows keyword suggestions, or stored search
 * history when the box is empty. Submitting a keyword saves it to history and starts
 * SearchGameTask, which fetches pages as the footer asks for more. An empty result shows a
 * recommendation list filled by HotTask. The UI thread and the AsyncTasks share state through
 * fields such as isLoading, currentPage, mSearchString and hotGamesList. The activity also listens
 * to DownloadModel so that visible rows redraw when a download's state changes.
 */
package com.talvetro.hiledou.activity;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.mdroid.cache.CachedList;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshStickyListHeadersListView;
import com.talvetro.hiledou.BaseActivity;
import com.talvetro.hiledou.Hiledou;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.adapter.SearchAdapter;
import com.talvetro.hiledou.adapter.SearchHotGamesAdapter;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.db.DataBase;
import com.talvetro.hiledou.exceptions.UpdateFailedException;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.models.DownloadModel;
import com.talvetro.hiledou.models.GameModel;
import com.talvetro.hiledou.utils.NetUtil;
import com.talvetro.hiledou.utils.StringUtil;
import com.talvetro.hiledou.utils.Utils;
import com.talvetro.hiledou.widgets.FooterView;
import com.talvetro.hiledou.widgets.Header;
import com.talvetro.lib.analysis.SkyNetAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 搜索Activity
 * 默认展示热门搜索，热门搜索先取缓存数据
 */
public class SearchActivity extends BaseActivity implements DownloadModel.Listener {

    /** tag标签 */
    private static final String TAG = SearchActivity.class.getSimpleName();

    /** 热点列表缓存标识 */
    private static final String NET = "MODEL_HOTNET";
    /**
     * Cache key for the second hot list; HotGamesTask saves sublist 0 under NET and sublist 1
     * under PC, and loadHotGamesCache reads them back in that same order.
     */
    private static final String PC = "MODEL_HOTPC";
    /** 标题头部 */
    private Header mHeader;

    /** 搜索入口值，启动时给入 */
    public static final String FROM = "SEARCH_FROM";
    /**
     * Filled from the launching intent's FROM extra, so it may be null when the extra is absent;
     * it is only sent as SEARCH_FROM in the search analytics event.
     */
    private String searchFrom = "";

    /** 搜索的结果显示listview */
    private ListView mListView;
    /**
     * Built over mGames, which is later cleared or appended in place and then announced with
     * notifyDataSetChanged instead of being replaced.
     */
    private SearchAdapter mAdapter;
    /** 无搜索结果时的推荐列表适配器 */
    private SearchAdapter noResultAdapter;

    /** 热点的列表 */
    private PullToRefreshStickyListHeadersListView hotGameListView;
    /** 热点的适配器 */
    private SearchHotGamesAdapter hotGamesAdapter;
    /**
     * Outer list of hot-game groups; from cache it holds at most two sublists (NET, then PC), from
     * the network whatever GameModel returns; it is only replaced when a fetch brings at least one
     * group.
     */
    private List<List<Game>> hotGamesList = new ArrayList<>();

    /** 搜索结果列表 */
    private List<Game> mGames = new ArrayList<>();
    /** 无搜索结果的推荐游戏列表 */
    private List<Game> noResultDataList = new ArrayList<Game>();

    /**
     * Drives paging: when it asks for data and no search is running, a SearchGameTask loads the
     * next page.
     */
    public FooterView footerView;

    /**
     * Shown in place of results when a search returns nothing; it carries noSearchResultListHeader
     * and lists noResultDataList.
     */
    private ListView emptyList;
    /**
     * Scroll container toggled by createAndShowHistorySearchRecords; historySearchList inside it
     * holds the generated rows.
     */
    private View search_history_scrollview;
    private LinearLayout historySearchList;

    private ImageView btnSearch;
    private EditText editSearch;
    private View clearView;

    /**
     * Suggestions for the current text, replaced wholesale by KeyWordsTask and filtered locally by
     * the touch listener.
     */
    private List<String> tempKeywordsList = new ArrayList<String>();
    /** 当前搜索的页码 */
    private int currentPage = 1;
    /** 每页数量 */
    private int pageSize = 20;

    /** 当前搜索关键字 */
    private String mSearchString = "";

    /**
     * Header row inflated once and attached to emptyList above the recommendations.
     */
    private View noSearchResultListHeader;

    /** 搜索加载中 */
    public boolean isLoading = false;
    /** hot装载中,避免多次重复装载 */
    private boolean ishotLoading = false;
    /** 是否首次加载热点 */
    private boolean firstLoading = true;

    /** 空视图 */
    private View emptyView;
    /** 无网络显示的视图 */
    private View noNetWorkView;

    /** 热点数据拉取的task */
    private HotGamesTask hotgamesTask;

    /**
     * Wires every view and listener, then loads hot games from cache, then sets up paging and
     * search input; the listeners reference fields assigned further down, which is fine because
     * they only fire after onCreate returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with removeDownloadListener in onDestroy so download events stop reaching a
        // destroyed activity.
        DownloadModel.getInstance().addDownloadListener(this);
        setContentView(R.layout.new_search);
        searchFrom = getIntent().getStringExtra(SearchActivity.FROM);
        mLoadingView = findViewById(R.id.loading_process);
        hotGameListView = (PullToRefreshStickyListHeadersListView) findViewById(R.id.pullToRefreshListview);
        hotGameListView.setBackgroundColor(Color.parseColor("#F6F6F6"));

        // Inflated without a parent because ListView.addHeaderView takes ownership of it.
        noSearchResultListHeader = LayoutInflater.from(this).inflate(R.layout.new_search_listheader, null);

        emptyList = (ListView) findViewById(R.id.hot_list);

        // Header is added before setAdapter, which older ListView versions require for headers to
        // appear.
        emptyList.addHeaderView(noSearchResultListHeader);

        noResultAdapter = new SearchAdapter(SearchActivity.this, noResultDataList);
        // The recommendation adapter uses flag 1 while the result adapter below uses 0, so the two
        // lists can be told apart by the adapter.
        noResultAdapter.setFrom(1);
        emptyList.setAdapter(noResultAdapter);

        mListView = (ListView) findViewById(R.id.search_resultlist);
        mAdapter = new SearchAdapter(SearchActivity.this, mGames);
        mAdapter.setFrom(0);
        mListView.setAdapter(mAdapter);

        search_history_scrollview = findViewById(R.id.search_history_scrollview);
        historySearchList = (LinearLayout) findViewById(R.id.search_historylist);

        btnSearch = (ImageView) findViewById(R.id.btn_search);
        editSearch = (EditText) findViewById(R.id.editSearch);
        clearView = findViewById(R.id.iv_clear);
        editSearch.requestFocus();

        mHeader = (Header) findViewById(R.id.header);
        mHeader.setTitle(R.string.search);
        mHeader.setLeftBtn(R.drawable.btn_back_dark, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchActivity.this.onBackPressed();
            }
        });

        // The adapter gets the shared list now but is only attached to hotGameListView once there
        // is data (loadHotGamesCache or HotGamesTask.onPostExecute).
        hotGamesAdapter = new SearchHotGamesAdapter(SearchActivity.this);
        hotGamesAdapter.setGameList(hotGamesList);
        // Pull-to-refresh handler: it hides both status views, then either reports offline or
        // starts a hot-games fetch.
        hotGameListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<StickyListHeadersListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<StickyListHeadersListView> refreshView) {
                emptyView.setVisibility(View.GONE);
                noNetWorkView.setVisibility(View.GONE);
                if (!NetUtil.isConnecting(SearchActivity.this)) {
                    // The no-network view appears only when there is nothing to show; with cached
                    // lists already displayed, an offline pull just ends quietly.
                    if (hotGamesList.size() == 0) {
                        noNetWorkView.setVisibility(View.VISIBLE);
                    }
                    // Completion is posted so it runs after onRefresh returns rather than inside
                    // the library's own callback.
                    DGCInternal.getInstance().getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            hotGameListView.onRefreshComplete();
                        }
                    });
                } else {
                    // 热点拉取
                    if (!ishotLoading) {
                        // Skipped while a fetch is already running; that fetch's onPostExecute
                        // calls onRefreshComplete and ends this pull too.
                        requestHotGames();
                    }
                }
            }
        });

        // These two views must be found before loadHotGamesCache runs, since it may make
        // noNetWorkView visible.
        noNetWorkView = findViewById(R.id.no_network_view);
        emptyView = findViewById(R.id.empty_record);

        // Retry tap: when online again it reveals the hot list and refetches; otherwise it stays
        // on the no-network view.
        noNetWorkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetUtil.isConnecting(SearchActivity.this)) {
                    noNetWorkView.setVisibility(View.GONE);
                    hotGameListView.setVisibility(View.VISIBLE);
                    requestHotGames();
                } else {
                    ShowNonetLoading(noNetWorkView);
                }
            }
        });

        // 从缓存拿取热门数据
        loadHotGamesCache();

        // Each footer request runs SearchGameTask, whose onPreExecute advances currentPage, so
        // paging needs no page bookkeeping here.
        footerView = new FooterView(mListView, this);
        footerView.setScrollStateToFooterCallBack(new FooterView.OnFooterCallBack() {
            @Override
            public void requestData() {
                if (!isLoading) {
                    new SearchGameTask().execute();
                }
            }
        });

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are dropped while a search runs, so a second task cannot interleave pages
                // into mGames.
                if (!isCanClick()) {
                    return;
                }

                if (isLoading) {
                    return;
                }
                // Only an empty string is rejected; text made only of spaces passes through as the
                // keyword.
                String money = editSearch.getText().toString();
                if (money == null) {
                    DGCInternal.getInstance().makeToast(getString(R.string.search_no_keyword));
                } else if (money.length() < 1) {
                    DGCInternal.getInstance().makeToast(getString(R.string.search_no_keyword));
                } else if (!NetUtil.isConnecting(SearchActivity.this)) {
                    DGCInternal.getInstance().getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            DGCInternal.getInstance().makeToast(getString(R.string.search_no_network));
                        }
                    });
                } else {
                    DSTrackAPI.getInstance().trackEvent("82");
                    // The keyword is stored in the field because SearchGameTask and later footer
                    // pages read mSearchString, not the edit box.
                    mSearchString = money;
                    searchRequest();
                }
            }
        });

        // On touch, non-empty text filters the current suggestions by case-insensitive substring,
        // e.g. suggestions ["Alpha War", "Beta"] and text "al" leave ["Alpha War"]; empty text
        // shows stored history instead.
        editSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                String editStr = editSearch.getText().toString().trim();
                if (!"".equals(editStr)) {
                    clearView.setVisibility(View.VISIBLE);
                    List<String> tempList = new ArrayList<String>();
                    for (int i = 0; i < tempKeywordsList.size(); i++) {
                        if (tempKeywordsList.get(i).toLowerCase().contains(editStr.toLowerCase())) {
                            tempList.add(tempKeywordsList.get(i));
                        }
                    }
                    // false hides the per-row delete icons and the clear-all button, since these
                    // rows are suggestions, not history.
                    createAndShowHistorySearchRecords(tempList, false);
                } else {
                    clearView.setVisibility(View.GONE);
                    List<String> result = DataBase.getInstance().getHistorySearchRecordTable()
                            .getMaxCountHistoryRecords();
                    createAndShowHistorySearchRecords(result, true);
                }
                // Returning false leaves the touch to EditText, so focus and cursor placement
                // still work.
                return false;
            }
        });

        // Keyboard search: event is null for IME action buttons and ACTION_DOWN for a hardware
        // enter, so one press searches once; returning true consumes it.
        editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (!isCanClick()) {
                    return true;
                }

                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    // No empty-text check here, so an empty keyword reaches searchRequest;
                    // SearchGameTask then skips the network call and shows the no-result path.
                    mSearchString = editSearch.getText().toString();
                    if (!NetUtil.isConnecting(SearchActivity.this)) {
                        DGCInternal.getInstance().getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                DGCInternal.getInstance().makeToast(getString(R.string.search_no_network));
                            }
                        });
                    } else {
                        searchRequest();
                    }
                    return true;
                }
                return false;
            }
        });

        editSearch.addTextChangedListener(new TextWatcher() {
            /**
             * This method is called to notify you that, within <code>s</code>, the <code>count</code>
             * characters beginning at <code>start
             * </code> have just replaced old text that had length <code>before</code>.
             */
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Changes made while isLoading is true are ignored; a history-row click relies on
                // this, because it sets isLoading before calling setText so the refill does not
                // start a suggestion lookup.
                if (!isLoading) {
                    String key = editSearch.getText().toString().trim();
                    if ("".equals(key)) {
                        clearView.setVisibility(View.GONE);
                        List<String> result = DataBase.getInstance().getHistorySearchRecordTable()
                                .getMaxCountHistoryRecords();
                        createAndShowHistorySearchRecords(result, true);
                    } else {
                        clearView.setVisibility(View.VISIBLE);
                        // A new lookup starts for each change and earlier ones keep running;
                        // whichever finishes last decides tempKeywordsList and the rows shown.
                        new KeyWordsTask(key).execute();
                    }
                }
            }

            /**
             * This method is called to notify you that, within <code>s</code>, the <code>count</code>
             * characters beginning at <code>start</code> are about to be replaced by new text with
             * length <code>after</code>.
             */
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            /**
             * This method is called to notify you that, somewhere within <code>s</code>, the text has
             * been changed.
             */
            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        clearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Results are hidden first; setText("") then fires onTextChanged, which shows
                // stored history when no search is loading.
                showSearchResult(false);
                editSearch.setText("");
            }
        });

        // 已有搜索关键字时自动搜索
        if (mSearchString != null && !TextUtils.isEmpty(mSearchString)) {
            editSearch.setText(mSearchString);
            if (!NetUtil.isConnecting(this)) {
                DGCInternal.getInstance().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        DGCInternal.getInstance().makeToast(getString(R.string.search_no_network));
                    }
                });
            } else {
                searchRequest();
            }
        }
    }

    /**
     * Cache is read only when nothing is shown yet. If it is still empty and the device is
     * offline, the no-network view replaces the list; if online, a loading view appears. Because
     * firstLoading stays true until the first HotGamesTask finishes, an online start always
     * refetches, even after showing cached data.
     */
    private void loadHotGamesCache() {
        boolean doRequest = false;
        if (hotGamesList.size() == 0) {
            CachedList<Game> cacheListNet = CachedList.find(Hiledou.getInstance_2().getModelCache(), NET, CachedList.class);
            CachedList<Game> cacheListPc = CachedList.find(Hiledou.getInstance_2().getModelCache(), PC, CachedList.class);
            hotGamesList.clear();
            if (cacheListNet != null) {
                hotGamesList.add(cacheListNet.getList());
            }
            if (cacheListPc != null) {
                hotGamesList.add(cacheListPc.getList());
            }
            if (hotGamesList.size() == 0 && !NetUtil.isConnecting(Hiledou.getInstance_2())) {
                noNetWorkView.setVisibility(View.VISIBLE);
                hotGameListView.setVisibility(View.GONE);
            } else if (NetUtil.isConnecting(Hiledou.getInstance_2())) {
                ShowLoadingView();
            }
        }

        if (hotGamesList == null || hotGamesList.size() == 0) {
            doRequest = true;
        } else {
            // Cached data is attached right away so the screen is filled while the network copy is
            // fetched.
            hotGamesAdapter.setGameList(hotGamesList);
            hotGameListView.setAdapter(hotGamesAdapter);
            hotGamesAdapter.notifyDataSetChanged();
        }

        // Runs only when online; offline with an empty cache leaves the no-network view for the
        // user to tap.
        if (doRequest || firstLoading) {
            if (NetUtil.isConnecting(Hiledou.getInstance_2())) {
                requestHotGames();
            }
        }
    }

    private void showSearchResult(boolean isShow) {
        if (isShow) {
            mListView.setVisibility(View.VISIBLE);
        } else {
            mListView.setVisibility(View.GONE);
        }
    }

    /**
     * 生成、显示历史搜索相关数据
     */
    private void createAndShowHistorySearchRecords(List<String> historyList, boolean isShowClearAll) {
        // The panel is hidden first and only re-shown for a non-empty list; with an empty list the
        // old rows are left in historySearchList but stay hidden. Each entry adds an item row plus
        // a divider, and isShowClearAll switches between history mode (delete icons plus a
        // clear-all button) and suggestion mode.
        search_history_scrollview.setVisibility(View.GONE);
        if (historyList.size() > 0) {
            // Showing history or suggestions hides both result lists so only one panel is visible.
            mListView.setVisibility(View.GONE);
            emptyList.setVisibility(View.GONE);
            historySearchList.removeAllViews();
            search_history_scrollview.setVisibility(View.VISIBLE);
        }
        for (int i = 0; i < historyList.size(); i++) {
            View searchHistoryRecordItem = LinearLayout.inflate(this, R.layout.search_historyrecord_item, null);
            TextView tv_contennt = (TextView) searchHistoryRecordItem.findViewById(R.id.content);
            tv_contennt.setText(historyList.get(i));
            View clear_icon_view = searchHistoryRecordItem.findViewById(R.id.clear_icon);
            if (!isShowClearAll) {
                searchHistoryRecordItem.findViewById(R.id.icon).setVisibility(View.GONE);
                clear_icon_view.setVisibility(View.GONE);
            }
            // The keyword is tagged on the delete icon even when the icon is hidden, because the
            // row click reads it from there.
            clear_icon_view.setTag(historyList.get(i));
            clear_icon_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletes this keyword, then rebuilds the whole panel from the database, so
                    // the list reflects what is stored.
                    String keyword = v.getTag().toString();
                    // 1 删除数据库中该条
                    DataBase.getInstance().getHistorySearchRecordTable().deleteByKeyword(keyword);
                    // 2 刷新展示
                    List<String> result = DataBase.getInstance().getHistorySearchRecordTable()
                            .getMaxCountHistoryRecords();
                    createAndShowHistorySearchRecords(result, true);
                }
            });
            searchHistoryRecordItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DSTrackAPI.getInstance().trackEvent("q2");
                    View clearView = v.findViewById(R.id.clear_icon);
                    mSearchString = clearView.getTag().toString();
                    // Set before setText so the TextWatcher skips this change; SearchGameTask
                    // clears it in onPostExecute or onCancelled.
                    isLoading = true;
                    editSearch.setText(mSearchString);
                    searchRequest();
                }
            });
            historySearchList.addView(searchHistoryRecordItem);
            /** 控制分割线 */
            View line = new View(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Margins here and on the clear-all button are raw pixel values, not density-scaled.
            lp.leftMargin = 10;
            lp.rightMargin = 10;
            line.setLayoutParams(lp);
            line.setBackgroundResource(R.drawable.line);
            historySearchList.addView(line);
        }
        if (isShowClearAll && historyList.size() > 0) {// 清除按钮
            TextView clearAll = new TextView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(10, 16, 10, 15);
            clearAll.setLayoutParams(lp);
            clearAll.setGravity(Gravity.CENTER);
            clearAll.setText("清除搜索历史");
            clearAll.setTextSize(20);
            clearAll.setTextColor(Color.parseColor("#555555"));
            clearAll.setBackgroundResource(R.drawable.btn_clear_search_history);
            clearAll.setPadding(0, 14, 0, 14);
            clearAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears every stored keyword and empties the panel without rebuilding it.
                    DataBase.getInstance().getHistorySearchRecordTable().deleteAllRecords();
                    historySearchList.removeAllViews();
                    search_history_scrollview.setVisibility(View.GONE);
                }
            });
            historySearchList.addView(clearAll);
        }
    }

    /**
     * 热点内容拉取
     */
    private void requestHotGames() {
        // A previous fetch is cancelled before a new one starts; AsyncTask then calls onCancelled
        // instead of onPostExecute, so only the newest task updates the list.
        if (hotgamesTask != null && !hotgamesTask.isCancelled()) {
            hotgamesTask.cancel(true);
        }
        hotgamesTask = new HotGamesTask();
        hotgamesTask.execute();
    }

    /**
     * 热点列表缓存
     *
     * @param key      列表的缓存key
     * @param gameList 要缓存的游戏列表
     */
    private void saveHotGamesCache(String key, List<Game> gameList) {
        // Builds a fresh list under key and saves it to the model cache that loadHotGamesCache
        // reads with CachedList.find.
        CachedList<Game> gameCachedList = new CachedList<Game>(key);
        gameCachedList.addAll(gameList);
        gameCachedList.save(Hiledou.getInstance_2().getModelCache());
    }

    /**
     * Fetches hot lists off the UI thread, caches the first two groups, then swaps them into
     * hotGamesList on the UI thread.
     */
    private class HotGamesTask extends AsyncTask<Void, Void, String[]> {

        private List<List<Game>> fetchedList = new ArrayList<>();

        @Override
        protected String[] doInBackground(Void... params) {
            // Set on the worker thread and cleared in onPostExecute; the refresh listener reads it
            // to avoid starting a second fetch.
            ishotLoading = true;
            List<List<Game>> tempList = GameModel.getSearchHotGamesList();
            fetchedList = tempList;
            // Only indexes 0 and 1 are cached; any further groups are shown but not stored, so
            // they are missing after a cold start.
            for (int i = 0; i < tempList.size(); i++) {
                if (i == 0) {
                    saveHotGamesCache(NET, tempList.get(i));
                }
                if (i == 1) {
                    saveHotGamesCache(PC, tempList.get(i));
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            DissmissLoadingView();
            ishotLoading = false;
            firstLoading = false;
            // An empty fetch keeps what is already shown, e.g. two cached groups stay on screen
            // and emptyView stays hidden.
            if (fetchedList.size() > 0) {
                hotGamesList.clear();
                hotGamesList.addAll(fetchedList);
            }
            // The empty view shows only when neither cache nor network gave any group.
            if (hotGamesList.size() > 0) {
                showEmpty(emptyView, false);
            } else {
                showEmpty(emptyView, true);
            }
            hotGamesAdapter.setGameList(hotGamesList);
            hotGameListView.setAdapter(hotGamesAdapter);
            hotGamesAdapter.notifyDataSetChanged();
            hotGameListView.onRefreshComplete();
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Ends the pull indicator even when the task is cancelled, since onPostExecute will
            // not run.
            hotGameListView.onRefreshComplete();
        }

        @Override
        protected void onPreExecute() {
            // The loading overlay appears only when the adapter reports zero items; with cached
            // lists on screen, the refresh runs silently.
            if (hotGamesAdapter != null && hotGamesAdapter.getCount() == 0) {
                ShowLoadingView();
            }
            super.onPreExecute();
        }
    }

    /**
     * 搜索请求执行
     */
    private void searchRequest() {
        // Each new search hides the keyboard, saves the keyword to history before any result
        // arrives, hides every other panel and clears old results. currentPage is set to -1
        // because onPreExecute increments it, so the first request asks for page 0 and each footer
        // load asks for 1, 2, and so on.
        Utils.hideInputMethod(SearchActivity.this, editSearch);
        ShowLoadingView();
        DataBase.getInstance().getHistorySearchRecordTable().insertOrUpdate(mSearchString);
        search_history_scrollview.setVisibility(View.GONE);
        hotGameListView.setVisibility(View.GONE);
        emptyList.setVisibility(View.GONE);
        currentPage = -1;
        if (mGames != null && mGames.size() != 0) {
            mGames.clear();
        }
        new SearchGameTask().execute();
    }

    /**
     * Loads one page for mSearchString and appends it to mGames, handling end of results, failure
     * and empty outcomes in onPostExecute.
     */
    private class SearchGameTask extends AsyncTask<Void, Void, String[]> {
        private List<Game> games;
        private boolean isNetException = false;

        @Override
        protected String[] doInBackground(Void... params) {
            try {
                isLoading = true;
                // An empty keyword skips the request, leaving games null so onPostExecute takes
                // the no-result path.
                if (!StringUtil.isEmpty(mSearchString)) {
                    games = GameModel.searchGames(getApplicationContext(), mSearchString, currentPage);
                    // 搜索打点
                    HashMap<String, String> eventData = new HashMap<String, String>();
                    Player currentPlayer = DGCInternal.getInstance().getCurrentPlayer();
                    // An empty user id is logged when no player is signed in.
                    eventData.put("USER_ID", currentPlayer == null ? "" : currentPlayer.uid);
                    eventData.put("SEARCH_NAME", mSearchString);
                    eventData.put("SEARCH_FROM", searchFrom);
                    SkyNetAgent.logEvent("EVENT_COMMON_SEARCH_GAME", eventData);
                }
            } catch (UpdateFailedException e) {
                DissmissLoadingView();
                e.printStackTrace();
                // Marks the failure so onPostExecute can tell a failed load from a true end of
                // results.
                isNetException = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            // Cleared before the cancel check so a cancelled task never leaves searching locked.
            isLoading = false;
            if (!isCancelled()) {
                DissmissLoadingView();
                // A non-empty page is appended; fewer than pageSize items (20) marks the last
                // page, e.g. 13 results removes the footer so no further page is requested.
                if (games != null && games.size() != 0) {
                    mGames.addAll(games);
                    mAdapter.notifyDataSetChanged();
                    showSearchResult(true);
                    footerView.restoreState();
                    if (games.size() < pageSize) {
                        footerView.lastPageRemoveView();
                    }
                } else {
                    // With the network up, an empty page is either the real end (footer removed)
                    // or a failed load (footer shows its failure state).
                    if (footerView != null && NetUtil.isConnecting(SearchActivity.this)) {
                        if (!isNetException) {
                            footerView.lastPageRemoveView();
                        } else {
                            footerView.loadFailHideView();
                        }
                    }
                    // Undoes the increment made in onPreExecute after a failed load, so the next
                    // footer load asks for the same page again instead of skipping it.
                    if ((isNetException || !NetUtil.isConnecting(SearchActivity.this)) && currentPage != -1) {
                        // For example, the footer load after page 1 moves currentPage to 2 and
                        // fails, so it drops back to 1 and the next load asks for 2 again; a
                        // failed first search drops from 0 to -1 so the retry asks for page 0.
                        currentPage--;
                    }
                    // Only when nothing at all has been loaded does the recommendation list
                    // appear, and its content is then fetched by HotTask.
                    if (mGames == null || mGames.size() == 0) {
                        if (NetUtil.isConnecting(SearchActivity.this)) {
                            emptyList.setVisibility(View.VISIBLE);
                            mListView.scrollTo(0, 0);
                            new HotTask().execute();
                        } else {
                            DGCInternal.getInstance().makeToast("没有网络");
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            isLoading = false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the request always uses the advanced
            // page number.
            currentPage++;
        }
    }

    /**
     * 关键词联想搜索
     */
    private class KeyWordsTask extends AsyncTask<Void, Void, String[]> {

        /**
         * Text captured when the task was created, so later typing does not change what this task
         * looks up.
         */
        private String guessWords;

        public KeyWordsTask(String keyword) {
            guessWords = keyword;
        }

        @Override
        protected String[] doInBackground(Void... params) {
            // Replaces the shared suggestion list from the worker thread; the touch listener later
            // filters whatever is there.
            tempKeywordsList = GameModel.getGuessWords(guessWords);
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            // Suggestions are shown without delete icons; an empty result keeps the history panel
            // hidden.
            createAndShowHistorySearchRecords(tempKeywordsList, false);
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Fetches the recommendations shown under the no-result header.
     */
    private class HotTask extends AsyncTask<Void, Void, List<Game>> {

        /**
         * Starts empty so a failed fetch returns an empty list instead of null.
         */
        List<Game> tempList = new ArrayList<>();

        @Override
        protected List<Game> doInBackground(Void... params) {
            try {
                tempList = GameModel.getNoSearchResultGames();
            } catch (UpdateFailedException e) {
                e.printStackTrace();
            }
            return tempList;
        }

        @Override
        protected void onPostExecute(List<Game> result) {
            // Existing recommendations are replaced only by a non-empty result; null or empty
            // leaves them as they are.
            if (tempList != null && tempList.size() > 0) {
                noResultDataList.clear();
                noResultDataList.addAll(tempList);
                noResultAdapter.notifyDataSetChanged();
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    @Override
    protected void onDestroy() {
        // Only the hot-games task is tracked and cancelled here; search, suggestion and
        // recommendation tasks are not held in fields.
        if (hotgamesTask != null) {
            hotgamesTask.cancel(true);
        }
        DownloadModel.getInstance().removeDownloadListener(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back steps down one layer at a time, checking results, then the no-result list, then
        // history; each step hides that layer and reveals the hot list, and the activity closes
        // only when none of them is visible.
        if (mListView.getVisibility() == View.VISIBLE) {
            mListView.setVisibility(View.GONE);
            hotGameListView.setVisibility(View.VISIBLE);
        } else if (emptyList.getVisibility() == View.VISIBLE) {
            emptyList.setVisibility(View.GONE);
            hotGameListView.setVisibility(View.VISIBLE);
        } else if (search_history_scrollview.getVisibility() == View.VISIBLE) {
            search_history_scrollview.setVisibility(View.GONE);
            hotGameListView.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    private void update(Game game) {
        // Finds the row tagged with the game's package name, first in the results and then in the
        // recommendations, and redraws only that row through the ViewHolder stored under the
        // integer key passed to getTag.
        View cell = mListView.findViewWithTag(game.getPackageName());
        if (cell != null) {
            SearchAdapter.ViewHolder holder = (SearchAdapter.ViewHolder) cell
                    .getTag(-7829368);
            // Updating the holder directly redraws just this row, without rebinding the whole
            // list.
            holder.updateData(game);
        } else {
            // Recommendations are searched only when the results have no matching row, so a game
            // shown in both lists updates only its result row.
            View roomCell = emptyList.findViewWithTag(game.getPackageName());
            if (roomCell != null) {
                SearchAdapter.ViewHolder holder = (SearchAdapter.ViewHolder) roomCell
                        .getTag(-7829368);
                holder.updateData(game);
            }
        }
    }

    /**
     * Download callbacks that carry a Game all redraw the matching row through update.
     */
    @Override
    public void onStart(Game game) {
        update(game);
    }

    @Override
    public void onUpdate(Game game) {
        update(game);
    }

    @Override
    public void onStop(Game game) {
        update(game);
    }

    @Override
    public void onAdd(Game game) {
        update(game);
    }

    @Override
    public void onPending(Game game) {
        update(game);
    }

    @Override
    public String getGamePackageName() {
        return null;
    }

    /**
     * Only a package name arrives here, so the whole result adapter is refreshed; the
     * recommendation adapter is not refreshed.
     */
    @Override
    public void onInstalled(String packageName) {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onUninstalled(String packageName) {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSilentInstalling(Game game) {
        update(game);
    }

    /**
     * A failed silent install refreshes the whole result adapter rather than the single row.
     */
    @Override
    public void onSilentInstallFailed(Game game) {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }
}
