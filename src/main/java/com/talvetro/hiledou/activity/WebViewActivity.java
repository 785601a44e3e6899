/*
 * Shows a web page inside a pull-to-refresh WebView and connects the page to native features
 * through a JavaScript bridge. onCreate chooses the page address from the WEB_TYPE extra and picks
 * the header title. It then either calls initialise or shows a no-network view whose refresh
 * button retries. initialise sets up the header, the WebView, its clients and the bridge object,
 * and finally loads either mUrl or a forum page built from fid. The WebView clients and ReloadData
 * share the is404 flag, which decides whether a finished load shows the page or the empty-record
 * view. Bridge methods run off the main thread, so every view change they make is posted to the
 * main handler.
 */
package com.talvetro.hiledou.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.talvetro.hiledou.BaseWebViewActivity;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.beans.ActivityCard;
import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.helpers.ActionHelper;
import com.talvetro.hiledou.helpers.action.CardBoxAction;
import com.talvetro.hiledou.http.ServerConfig;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.utils.Console;
import com.talvetro.hiledou.utils.NetUtil;
import com.talvetro.hiledou.utils.StringUtil;
import com.talvetro.hiledou.utils.Utils;
import com.talvetro.hiledou.widgets.Header;
import com.talvetro.lib.analysis.SkyNetAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class WebViewActivity extends BaseWebViewActivity {
    /**
     * Intent extra key. LIAOBA, COMMENT, DAILY_RECOMMAND and KAIFU_INFO select behaviour in
     * onCreate and initialise; any other non-empty value takes the address from the "url" extra.
     */
    public static final String WEB_TYPE = "WEB_TYPE";
    public static final String BAR_FROM_TAG = "BAR_FROM";
    /**
     * Value of the BAR_FROM extra; logged in onCreate only when it is non-empty.
     */
    public String bar_from;
    public static final String LIAOBA = "LIAOBA";
    public static final String COMMENT = "COMMENT";
    public static final String DAILY_RECOMMAND = "DAILY_RECOMMAND";
    public static final String KAIFU_INFO = "KAIFU_INFO";
    public static final String OTHER = "OTHER";
    private String webType;
    private String playerId;
    /**
     * Page address loaded by initialise and onNewIntent, and also passed to Utils.loadOnPageHost
     * as the reference address for every link the page follows.
     */
    private String mUrl;
    /**
     * Tip view that fetchCardNum fades in and then out again.
     */
    private View activity_box_tip;
   
    
    private PullToRefreshWebView mPullToRefreshWebView;
    private boolean mPushActivityDetail = false;
    /**
     * Fixed forum index page used when WEB_TYPE is LIAOBA.
     */
    private final String liaobaIndex = DGCInternal.getBBSUrl()
            + "forum.php?sky=indexarea&mobile=yes&tpl_code=1";

    /**
     * Ends with "authorid=", so onCreate appends playerId; for playerId "123" the address ends in
     * "authorid=123".
     */
    private String commentList = DGCInternal.getBBSUrl()
            + "forum.php?sky=myviewarea&mod=viewthread&mobile=yes&tpl_code=1&authorid=";

    /**
     * Ends with "fid=", and initialise appends the fid field before loading it.
     */
    private String liaobaModel = DGCInternal.getBBSUrl()
            + "forum.php?mod=forumdisplay&sky=hotareadetails&mobile=yes&tpl_code=1&fid=";

    /**
     * Promotion home page on the hiledou server, used when WEB_TYPE is DAILY_RECOMMAND.
     */
    private String DAILY_RECOMMAND_URL = DGCInternal.getInstance().getHiledouServer() + "promotes/home";
    private String mTitle;
    /**
     * Filled from page JSON by showDailyShare and read when the share button is tapped.
     */
    private String mShareTitle;
    private String mShareContent;
    /**
     * Forum id from the "cover_liaobar_url" extra; when it is non-empty and not "-1", initialise
     * loads liaobaModel plus this id instead of mUrl.
     */
    private String fid;

    /**
     * 显示空记录标识
     */
    private View mEmptyRecord;

    /**
     * Set by onReceivedError so that the onPageFinished call for a failed load leaves the empty
     * view in place; pull-to-refresh and ReloadData clear it before reloading.
     */
    private boolean is404;
    private View noNetView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mall);
        mLoadingView = this.findViewById(R.id.loading_process);
        playerId = getIntent().getStringExtra("playerId");
        webType = getIntent().getStringExtra(WEB_TYPE);
        activity_box_tip=findViewById(R.id.activity_box_tip);
        fid = getIntent().getStringExtra("cover_liaobar_url");

        mTitle = getIntent().getStringExtra("title");
        mPushActivityDetail = getIntent().getBooleanExtra("GAME_DETAIL",
                false);

        // COMMENT 为我评论列表

        webType = getIntent().getStringExtra(WEB_TYPE);
        // Fixed types map to built-in addresses and raise their tracking events; any other
        // non-empty type reads the address from the "url" extra.
        if (!StringUtil.isEmpty(webType)) {
            if (LIAOBA.equals(webType)) {
                mUrl = liaobaIndex;
            } else if (COMMENT.equals(webType)) {
                mUrl = commentList + playerId;
                DSTrackAPI.getInstance().trackEvent("g1");
            } else if (DAILY_RECOMMAND.equals(webType)) {
                mUrl = DAILY_RECOMMAND_URL;
                mTitle = "今日今选";
                DSTrackAPI.getInstance().trackEvent("o7");
            } else {
                mUrl = getIntent().getStringExtra("url");
            }
        }

        // Runs after the type switch and looks at the address itself. An address containing
        // "promotes/view" gets the daily-recommend title, while "activity/detail" or the
        // KAIFU_INFO type gets the activity-hall title. Both clear the base-class flag
        // mIsNeedSetHeadTitle.
        if (mUrl.contains("promotes/view")) {
            mTitle = "今日今选";
            mIsNeedSetHeadTitle = false;
        } else if (mUrl.contains("activity/detail") || KAIFU_INFO.equals(webType)) {
            mTitle = "活动大厅";
            mIsNeedSetHeadTitle = false;
        }

        noNetView = findViewById(R.id.no_network_view);
        noNetView.findViewById(R.id.network_refresh).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // isCanClick is a base-class guard; when it refuses, the tap is ignored.
                        if(!isCanClick()){
                            return;
                        }
                        // Loading starts only after the device is connected again; otherwise the
                        // base class shows its no-network state again.
                        if (NetUtil.isConnecting(WebViewActivity.this)) {
                            noNetView.setVisibility(View.GONE);
                            ShowLoadingView();
                            initialise();
                        } else {
                            ShowNonetLoading(noNetView);
                        }
                    }
                });

        // On the offline path the header title is still set so the screen is labelled. initialise,
        // which adds the back button and loads the page, waits until a retry finds a connection.
        if (NetUtil.isConnecting(WebViewActivity.this)) {
            ShowLoadingView();
            initialise();
        } else {

            noNetView.setVisibility(View.VISIBLE);

            header = (Header) findViewById(R.id.header);
            if (!StringUtil.isEmpty(mTitle)) {
                header.setTitle(mTitle);
            } else {
                header.setTitle("");
            }
        }
        bar_from = getIntent().getStringExtra(BAR_FROM_TAG);
        if (!StringUtil.isEmpty(bar_from)) {
            // Logs EVENT_BAR with the current user's uid, or an empty string when no player is
            // signed in, together with the source tag.
            Player me = DGCInternal.getInstance().getCurrentPlayer();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("USER_ID", me == null ? "" : me.uid);
            params.put(BAR_FROM_TAG, bar_from);
            SkyNetAgent.logEvent("EVENT_BAR", params);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Reuses the existing WebView: it replaces fid, url and title, then loads the new url
        // without running initialise again, so the header title is not refreshed here. If the
        // WebView does not exist yet, only the fields change, and initialise later loads them.
        if (intent.getExtras() != null) {
            fid = intent.getStringExtra("cover_liaobar_url");
            mUrl = intent.getStringExtra("url");
            mTitle = intent.getStringExtra("title");
            mPushActivityDetail = getIntent().getBooleanExtra("GAME_DETAIL", false);
            if(mWebView != null){
                mWebView.loadUrl(mUrl);
            }
        }
        super.onNewIntent(intent);
    }

    private void initialise() {
        try {
            this.getPackageManager().getPackageInfo(
                    this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The header is looked up again because the online path of onCreate never assigns it.
        header = (Header) findViewById(R.id.header);
        header.setLeftBtn(R.drawable.btn_back_dark, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        if (!StringUtil.isEmpty(mTitle)) {
            header.setTitle(mTitle);
        } else {
            header.setTitle("");
        }
        
        // Registers the empty-record view with the base class; showEmpty then switches it on and
        // off.
        mEmptyRecord = findViewById(R.id.empty_layout);
        setEmptyRecord(mEmptyRecord);
        
        mPullToRefreshWebView = (PullToRefreshWebView) findViewById(R.id.pull_refresh_webview);
        mPullToRefreshWebView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {
                    @Override
                    public void onRefresh(PullToRefreshBase<WebView> refreshView) {
                        // Reloads only when online. Clearing is404 lets the next onPageFinished
                        // show the page again; when offline the refresh ends at once so the
                        // spinner does not keep turning.
                        if (mWebView != null
                                && NetUtil.isConnecting(WebViewActivity.this)) {
                            mWebView.reload();
                            is404=false;
                        } else {
                            mPullToRefreshWebView.onRefreshComplete();
                        }
                    }
                });
        
        mWebView = mPullToRefreshWebView.getRefreshableView();
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Images load on their own only when isShowIconAndCapture is true.
        mWebView.getSettings().setLoadsImagesAutomatically(
                DGCInternal.getInstance().isShowIconAndCapture());
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.requestFocusFromTouch();
        mWebView.requestFocus();
        mWebView.getSettings().setUserAgentString(ServerConfig.getUseragent());
        // Both bridge objects use the name "iDS", so page scripts call the same name. Comment
        // lists get the clear-messages bridge and all other pages get the general one.
        if (COMMENT.equals(webType)) {
            mWebView.addJavascriptInterface(new LNativeObject2(), "iDS");
        } else {
            mWebView.addJavascriptInterface(new LNativeObject(), "iDS");
        }
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Utils.loadOnPageHost(view, mUrl, url);
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                
                // A load that did not fail hides the empty view and shows the page; a failed load
                // keeps the empty view shown by onReceivedError.
                if(!is404){
                    if(mEmptyRecord != null && mWebView != null){
                        showEmpty(mEmptyRecord, false);
                        mWebView.setVisibility(View.VISIBLE);
                    }else{
                        mWebView.setVisibility(View.GONE);
                    }
                    is404 = false;
                }
                String checkurl = "javascript:console.log('htmlbody://'+document.getElementsByTagName('html')[0].innerHTML);";
                view.loadUrl(checkurl);
                DissmissLoadingView();
                super.onPageFinished(view, url);
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            	// Swaps the page for the empty view and sets is404, so the onPageFinished that
            	// follows the error does not undo the swap.
            	if(mEmptyRecord != null && mWebView != null){
                    showEmpty(mEmptyRecord, true);
                    mWebView.setVisibility(View.GONE);
                }
                is404 = true;
                DissmissLoadingView();
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        // 设置console回调函数
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Console.poke(consoleMessage.message());
                checkPage(consoleMessage.message());
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // A full load ends the pull-to-refresh animation, covering reloads that
                // pull-to-refresh started.
                if (newProgress == 100 && mPullToRefreshWebView != null) {
                    mPullToRefreshWebView.onRefreshComplete();
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        
        //屏蔽掉空记录标识
        showEmpty(mEmptyRecord, false);
        mWebView.setVisibility(View.VISIBLE);
        // Example: with fid "12" the forum list address ending "fid=12" is loaded; with no fid, or
        // "-1", mUrl is loaded.
        if (StringUtil.isEmpty(fid) || fid.equals("-1")) {
            mWebView.loadUrl(mUrl);
        } else {
            liaobaModel += fid;
            mWebView.loadUrl(liaobaModel);
        }

    }

    /**
     * Bridge for every page except comment lists. Methods are called on the WebView's bridge
     * thread, so each one posts its UI work to the main handler.
     */
    private class LNativeObject extends NativeObject {
        @JavascriptInterface
        public void showLotteryGameList() {
            DGCInternal.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    Intent lotteryIntent = new Intent(
                            getApplicationContext(),
                            LotteryGameActivity.class);
                    // The intent is built from the application context, which is why NEW_TASK is
                    // needed; CLEAR_TOP reuses an existing LotteryGameActivity. mRefreshURL is a
                    // base-class field, set before the screen opens.
                    lotteryIntent
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_NEW_TASK);
                    mRefreshURL = "downloadgamelist";
                    startActivity(lotteryIntent);
                }
            });
        }

        @JavascriptInterface
        public void showDailyShare(String  shareContent) {
            JSONObject jsonObject=(JSONObject) JSONValue.parse(shareContent);
            mShareTitle=(String) jsonObject.get("title");
            mShareContent=(String) jsonObject.get("content");
            if (mShareTitle == null || mShareContent == null) {
                return;
            }
            DGCInternal.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    header.setRightBtn(R.drawable.btn_share,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ActionHelper.share(WebViewActivity.this,
                                            mShareTitle, mShareContent, null);
                                }
                            });

                }
            });
        }

        @JavascriptInterface
        public void getSDCardState( final String json) {
            DGCInternal.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObject=(JSONObject) JSONValue.parse(json);
                     long actionId=(Long) jsonObject.get("actionId");
                     
                     String url = "javascript:if(API){API.executeCallback("
                                + Utils.isSDcardAvalible() + ", " + actionId
                                + ")};";
                        
                        if (mWebView != null) {
                            mWebView.loadUrl(url);
                        }
                }
            });
        }

        @JavascriptInterface
        public void showCardBox() {
            if (!Utils.isSDcardAvalible()) {
                return;
            }
            ArrayList<ActivityCard> activityCards = (ArrayList<ActivityCard>) Utils
                    .file2Object(Utils.getLocalCache() + "activity_card");
            if (activityCards == null || activityCards.size() == 0) {
                DGCInternal.getInstance().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        header.setRightBtn(R.drawable.btn_card_box_selector,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        new CardBoxAction(getActivity(), "",
                                                false).doAction();
                                        finish();
                                    }

                                });
                    }
                });
            } else {
                DGCInternal.getInstance().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        header.setRightBtn(R.drawable.btn_card_box_selector2,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        new CardBoxAction(getActivity(), "",
                                                false).doAction();
                                        finish();
                                    }
                                });
                    }
                });
            }

        }

        /**
         * Saves the card on the bridge thread before posting. The tip then fades in over 500 ms,
         * waits 2000 ms and fades out over 1000 ms. fillAfter keeps it transparent even though its
         * visibility stays VISIBLE. The header button switches to the icon for a box with cards.
         */
        @Override
        @JavascriptInterface
        public void fetchCardNum(String gameJson) {
            saveToCardBox(gameJson);
            DGCInternal.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    activity_box_tip.setVisibility(View.VISIBLE);
                    AlphaAnimation animation = new AlphaAnimation(0f, 1f);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                        
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                        
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            DGCInternal.getInstance().getMainHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    AlphaAnimation animation=new AlphaAnimation(1f, 0f);
                                    animation.setDuration(1000);
                                    animation.setFillAfter(true);
                                    activity_box_tip.startAnimation(animation);
                                    
                                }
                                
                            }, 2000);
                        }
                    });
                    animation.setDuration(500);
                    activity_box_tip.startAnimation(animation);
                    header.setRightBtn(R.drawable.btn_card_box_selector2,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    new CardBoxAction(getActivity(), "",
                                            false).doAction();
                                    finish();
                                }
                            });
                }
            });
        }
    }

    /**
     * Bridge for the comment list. It only installs a clear-all button, whose confirmation calls
     * the page's Page.clearReplys function.
     */
    private class LNativeObject2 extends NativeObject {
        @JavascriptInterface
        public void setRightBtn(String name, String url) {
            DGCInternal.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    header.setRightBtn(R.drawable.btn_clear_message_selector,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    new AlertDialog.Builder(
                                            WebViewActivity.this)
                                            .setMessage("确定删除全部吗?")
                                            .setPositiveButton(
                                                    "确定",
                                                    new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int which) {
                                                            if (mWebView != null) {
                                                                mWebView.loadUrl(
                                                                        "javascript:Page.clearReplys();");
                                                            }
                                                        }
                                                    })
                                            .setNegativeButton(
                                                    "取消",
                                                    new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int which) {
                                                            dialog.dismiss();
                                                        }
                                                    }).show()
                                            .setCancelable(false);

                                }
                            });
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected boolean needListenWebDownload() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Steps back through the WebView history, logging the current address first, and leaves
        // the screen only when there is no history left.
        if (mWebView != null && mWebView.canGoBack()) {
            Console.poke(mWebView.getUrl());
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void ReloadData() {
        // Clears is404 before reloading so the finished page is shown rather than the empty view;
        // the loading view appears and the empty view hides while the reload runs.
        is404 = false;
        mWebView.reload();
        ShowLoadingView();
        showEmpty(mEmptyRecord, false);
        super.ReloadData();
    }

}
