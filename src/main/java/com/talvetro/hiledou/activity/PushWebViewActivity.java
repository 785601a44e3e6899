/*
 * Shows the web page named by the launching intent's "url" extra inside a pull-to-refresh WebView,
 * and falls back to a no-network placeholder with a retry button when offline. Commenting is a
 * round trip. The send button checks login and nickname, then fires the page's 'committhread'
 * event. The page answers through the "iDS" bridge's postComment with a JSON string, which is
 * stored in mData and posted with the typed text by sendComment. The activity shares mUrl,
 * mSubUrl, mWebView and is404 across the WebView callbacks, the refresh listener and the custom
 * back navigation.
 */
package com.talvetro.hiledou.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.talvetro.hiledou.BaseWebViewActivity;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.helpers.ActionHelper;
import com.talvetro.hiledou.http.ServerConfig;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.models.CommentModel;
import com.talvetro.hiledou.utils.Console;
import com.talvetro.hiledou.utils.FinishCallBack;
import com.talvetro.hiledou.utils.NetUtil;
import com.talvetro.hiledou.utils.StringUtil;
import com.talvetro.hiledou.utils.Utils;
import com.talvetro.hiledou.widgets.Header;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class PushWebViewActivity extends BaseWebViewActivity {

    /**
     * Raw JSON handed over by the page's postComment call; it stays null until then and is parsed
     * only inside sendComment.
     */
    private String mData;
    /**
     * Passed as the type argument when the bridge's postComment triggers sendComment.
     */
    public static final String LIAOBA = "LIAOBAO";
    private Button btnSend;
    private EditText etContent;
    private final int MIN_CONTENT_LENGTH = 10;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mall);
        // Any of these extras may be absent, leaving the field null; onBackPressed tests mSubUrl
        // and mPushMark for emptiness before relying on them.
        mUrl = getIntent().getStringExtra("url");
        mSubUrl = getIntent().getStringExtra("suburl");
        mSubTab = getIntent().getStringExtra("SUBTAB");
        mTab = getIntent().getStringExtra("TAB");
        mPushMark = getIntent().getStringExtra("PUSHID");
        mLoadingView = findViewById(R.id.loading_process);
        noNetView = findViewById(R.id.no_network_view);
        // The retry button inside the placeholder builds the page only once a connection is
        // reported; otherwise it re-shows the no-network state.
        final View reloadbuttonView = noNetView.findViewById(R.id.network_refresh);
        reloadbuttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isCanClick()) {
                    if (NetUtil.isConnecting(PushWebViewActivity.this)) {
                        noNetView.setVisibility(View.GONE);
                        initialise();
                    } else {
                        ShowNonetLoading(noNetView);
                    }
                }
            }
        });
        header = (Header) findViewById(R.id.header);
        // initialise runs only when online at creation, so the WebView and input bar exist only
        // after a connected start or a successful retry.
        if (NetUtil.isConnecting(PushWebViewActivity.this)) {
            noNetView.setVisibility(View.GONE);
            initialise();
        } else {
            noNetView.setVisibility(View.VISIBLE);

            // The offline path sets up just a blank title and a back button, because the full
            // header is configured later by initialise.
            header.setTitle("");
            header.setLeftBtn(R.drawable.btn_back_dark, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Without extras the previous URL and tab values are kept; with extras, every missing key
        // overwrites its field with null.
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            mUrl = bundle.getString("url");
            mSubUrl = bundle.getString("suburl");
            mSubTab = bundle.getString("SUBTAB");
            mTab = bundle.getString("TAB");
            mPushMark = bundle.getString("PUSHID");
            // A new URL is loaded into the existing page only if initialise has already created
            // the WebView.
            if (mUrl != null && mWebView != null) {
                mWebView.loadUrl(mUrl);
            }

        }


        super.onNewIntent(intent);
    }


    /**
     * Nothing is sent from here. The page is asked to fire 'committhread', and the page is
     * expected to answer by calling iDS.postComment. The guard keeps the script from failing when
     * the page defines no API object.
     */
    private void preSendComment()
    {
        mWebView.loadUrl("javascript:if(API){API.fireEvent('committhread');}");
    }

    private void sendComment(String id,String type,String content){
        HashMap<String,String> data = new HashMap<String,String>();
        // JSONValue.parse of a string that is not a JSON object yields null or a non-object, so
        // the payload must be an object literal for the cast to succeed.
        JSONObject jObject = (JSONObject) JSONValue.parse(mData);
        CommentModel.postComment(jObject,content,new com.talvetro.hiledou.utils.Callback() {
            @Override
            public void onSuccess(String result) {
                // Both callbacks re-enable the send button, because the click handler disabled it
                // before the round trip began.
                DGCInternal.getInstance().makeToast(R.string.public_succuss);
                etContent.setText("");
                mWebView.reload();
                btnSend.setEnabled(true);
                Utils.hideInputMethod(getApplicationContext(), etContent);
            }

            @Override
            public void onFail(com.talvetro.hiledou.utils.Callback.ErrorMsg error) {
                Console.poke(error.toString());
                DGCInternal.getInstance().makeToast(error.msg);
                btnSend.setEnabled(true);
            }
        });
    }



    private void initialise() {
        // The input bar starts hidden and is handed to the base class, which owns when it appears;
        // onBackPressed hides it again.
        mInputView = (LinearLayout) findViewById(R.id.iv_content);
        mInputView.setVisibility(View.GONE);
        setInputView(mInputView);
        btnSend = (Button) findViewById(R.id.btnSend);
        etContent = (EditText) findViewById(R.id.tvContent);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isCanClick()){
                    mPlayer = DGCInternal.getInstance().getCurrentPlayer();
                    if(mPlayer == null){
                        showLoginDialog();
                    }else if(etContent.getText().toString() != null && !"".equals(etContent.getText().toString())){
                        if(mPlayer != null){
                            // Matches "player" in any letter case followed by at least one digit.
                            // For example, "Player42" matches, while "player" and "Player4x" do
                            // not.
                            String flag = "^([Pp][Ll][Aa][Yy][Ee][Rr])[\\d]+$";
                            Pattern p = Pattern.compile(flag);
                            Matcher matcher = p.matcher(mPlayer.nick_name);
                            // When the nickname looks generated and no quick nickname is set,
                            // sending is deferred until the rename dialog finishes; the return
                            // stops the immediate send below.
                            if(matcher.find() && !DGCInternal.getInstance().isQuickNickSetted()){
                                showModifyNickName(mPlayer.nick_name, new FinishCallBack() {
                                    @Override
                                    public void onFinish() {
                                        // The button is disabled before the event fires so a
                                        // second tap cannot start another round trip while the
                                        // first is pending.
                                        btnSend.setEnabled(false);
                                        preSendComment();
                                    }

                                });
                                return;
                            }
                        }
                        btnSend.setEnabled(false);
                        preSendComment();
                    }
                    else{
                        DGCInternal.getInstance().makeToast(R.string.error_empty_input);
                    }
                }
            }
        });

        try {
            getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        header = (Header) findViewById(R.id.header);
        header.setLeftBtn(R.drawable.btn_back_dark,new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                onBackPressed();
            }

        });

        mEmptyRecord = findViewById(R.id.empty_record);
        setEmptyRecord(mEmptyRecord);
        // The share button is hidden until the page calls shareActivity, which swaps in its own
        // listener and sets shareName, the name used in the share text.
        header.setRightBtn(R.drawable.btn_share, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionHelper.share(PushWebViewActivity.this, String.format(getString(R.string.share_title), shareName), String.format(getString(R.string.share_content), shareName), null);
                mWebView.loadUrl("javascript:if(API)API.fireEvent('countshare');");
            }
        });
        header.getRightBtn().setVisibility(View.GONE);

        mPullToRefreshWebView = (PullToRefreshWebView) findViewById(R.id.pull_refresh_webview);
        mPullToRefreshWebView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {
            @Override
            public void onRefresh(PullToRefreshBase<WebView> refreshView) {
                // The page is reloaded only when online; otherwise the spinner is stopped at once.
                // Clearing is404 lets the next onPageFinished treat the load as successful.
                if (mWebView != null && NetUtil.isConnecting(PushWebViewActivity.this)) {
                    mWebView.reload();
                    is404 = false;
                } else {
                    mPullToRefreshWebView.onRefreshComplete();
                }
            }
        });
        mWebView = mPullToRefreshWebView.getRefreshableView();
        // JavaScript must stay enabled, because the javascript: URLs and the iDS bridge both
        // depend on it.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadsImagesAutomatically(DGCInternal.getInstance().isShowIconAndCapture());
        mWebView.getSettings().setDomStorageEnabled(true);

        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.getSettings().setUserAgentString(ServerConfig.getUseragent());
        mWebView.addJavascriptInterface(new NativeObject2(), "iDS");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                PushWebViewActivity.this.findViewById(R.id.loading_process).setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation is passed to Utils.loadOnPageHost together with the original
                // mUrl. Returning true stops the WebView from loading the URL itself.
                Utils.loadOnPageHost(view, mUrl, url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // is404 is set by onReceivedError, so a failed load keeps the empty-record view
                // instead of showing a blank page.
                if (!is404) { // 如果是加载的404，就没有加载成功，不要显示空白页
                    if (mEmptyRecord != null && mWebView != null) {
                        mEmptyRecord.setVisibility(View.GONE);
                        mWebView.setVisibility(View.VISIBLE);
                    }
                    is404 = false;
                    String checkurl = "javascript:" + "console.log('htmlbody://'+document.getElementsByTagName('html')[0].innerHTML);";
                    view.loadUrl(checkurl);
                }
                // The loading indicator is hidden whether or not the load failed.
                PushWebViewActivity.this.findViewById(R.id.loading_process).setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A load error swaps the WebView for the empty-record view and sets is404, which
                // later blocks the success handling in onPageFinished.
                if (mEmptyRecord != null && mWebView != null) {
                    mEmptyRecord.setVisibility(View.VISIBLE);
                    mWebView.setVisibility(View.GONE);
                }
                is404 = true;
                PushWebViewActivity.this.findViewById(R.id.loading_process).setVisibility(View.GONE);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Console.poke(consoleMessage.message());
                // Every console line goes to checkPage, including the HTML dump injected after
                // each successful load.
                checkPage(consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The pull-to-refresh spinner is ended only when progress reaches 100.
                if (newProgress == 100 && mPullToRefreshWebView != null) {
                    mPullToRefreshWebView.onRefreshComplete();
                }
                super.onProgressChanged(view, newProgress);
            }
        });

        // Visibility is reset before the first load, because a previous error may have left the
        // empty-record view showing.
        mEmptyRecord.setVisibility(View.GONE);
        mWebView.setVisibility(View.VISIBLE);
        mWebView.loadUrl(mUrl);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected boolean needListenWebDownload() {
        return true;
    }


    private String shareName;
    /**
     * Set by a load error; cleared when a pull refresh is started or inside the success path of
     * onPageFinished.
     */
    private boolean is404;
    private View noNetView;
    private PullToRefreshWebView mPullToRefreshWebView;
    String mSubTab;
    String mTab;
    String mPushMark;
    private String mSubUrl;

    private String mUrl;
    /**
     * Exposed to page scripts as "iDS". Bridge methods are called off the UI thread, so each one
     * posts its work to the main handler before touching views or fields.
     */
    private class NativeObject2 extends NativeObject {

        @JavascriptInterface
        public void postComment(final String json){
            DGCInternal.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The JSON is stored first because sendComment reads it from mData rather than
                    // from a parameter. mPlayer was set by the send button's click handler.
                    mData = json;
                    sendComment(mPlayer.uid, LIAOBA, etContent.getText().toString().trim());
                }
            });
        }


        @JavascriptInterface
        public void shareActivity(final String name, String icon) {
            DGCInternal.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The share button is wired up only when the version type is 0. shareName is
                    // read only when the button is clicked, so setting it after the listener is
                    // harmless.
                    if (DGCInternal.getInstance().getCurrentVersionType() == 0) {
                        header.setRightBtn(R.drawable.btn_share, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (isCanClick()) {
                                    ActionHelper.share(PushWebViewActivity.this, String.format(getString(R.string.share_title), shareName), String.format(getString(R.string.share_content), shareName), null);
                                    mWebView.loadUrl("javascript:if(API)API.fireEvent('countshare');");
                                    DSTrackAPI.getInstance().trackEvent("a9");
                                }
                            }
                        });
                        shareName = name;
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigation runs in order. It hides the input bar, then steps through the web
        // history (finishing once the sub URL is shown). With no history it switches once to the
        // sub URL. Otherwise it leaves, reopening HomeActivity first when the activity was
        // launched with a push id.
        if(mInputView != null){
            mInputView.setVisibility(View.GONE);
        }
        if (mWebView != null && mWebView.canGoBack()) {
            if (mWebView.getUrl().equals(mSubUrl)) {
                finish();
            } else {
                Console.poke(mWebView.getUrl());
                mWebView.goBack();
            }
        } else if (mWebView != null && !StringUtil.isEmpty(mUrl) && !StringUtil.isEmpty(mSubUrl)) {
            // mUrl becomes the sub URL, so later link routing uses it as the base. Once the sub
            // URL is current, a back press that still has history finishes the activity through
            // the equality check above.
            mUrl = mSubUrl;
            mWebView.loadUrl(mSubUrl);
        } else {
            if (!StringUtil.isEmpty(mPushMark)) {
                Intent intent = new Intent();
                intent.setClass(this, HomeActivity.class);
                if (mTab != null) {
                    intent.putExtra("TAB", mTab);
                }
                if (mSubTab != null) {
                    intent.putExtra("SUBTAB", mSubTab);
                }
                // CLEAR_TOP with SINGLE_TOP brings an existing HomeActivity forward with the TAB
                // and SUBTAB extras instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            finish();

        }
    }




}
