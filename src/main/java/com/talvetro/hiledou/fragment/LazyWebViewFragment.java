/*
 * Hosts a pull-to-refresh WebView that is set up when the view is created but loads its URL only
 * when load() is called. onCreate reads the URL and page tag from the arguments, so the caller
 * must supply an arguments bundle containing "url". The WebViewClient tracks load errors through
 * the inherited is404 flag and toggles between the page and the empty view. After each page
 * finishes, it injects a script that logs the page HTML to the console, and the WebChromeClient
 * forwards every console message to checkPage. Pull to refresh reloads only when the network is
 * connected, and the spinner stops once progress reaches 100.
 */
package com.talvetro.hiledou.fragment;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.http.ServerConfig;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.utils.Console;
import com.talvetro.hiledou.utils.NetUtil;
import com.talvetro.hiledou.utils.Utils;

public class LazyWebViewFragment extends WebViewFragment {
    public static WebViewFragment newInstance() {
        WebViewFragment fragment = newInstance_2();
        return fragment;
    }

    public static LazyWebViewFragment newInstance_2() {
        Console.poke();
        LazyWebViewFragment fragment = new LazyWebViewFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here; neither factory method sets arguments, so the
        // caller has to.
        mUrl = getArguments().getString("url");
        pageType = getArguments().getString("page_tag");
        // A missing page_tag falls back to "other".
        if (pageType == null) {
            pageType = "other";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Console.poke();
        viewContent = inflater.inflate(R.layout.mall, container, false);
        mLoadingView = viewContent.findViewById(R.id.loading_process);
        viewContent.findViewById(R.id.header).setVisibility(View.GONE);

        try {
            getActivity().getPackageManager().getPackageInfo(this.getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        setEmptyRecord(viewContent);
        mPullToRefreshWebView = (PullToRefreshWebView) viewContent.findViewById(R.id.pull_refresh_webview);
        mPullToRefreshWebView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {

            @Override
            public void onRefresh(PullToRefreshBase<WebView> refreshView) {
                // Without a WebView or a connection, the refresh is completed immediately so the
                // spinner does not stay running.
                if (mWebView != null && NetUtil.isConnecting(getActivity())) {
                    mWebView.reload();
                    // Clears the error flag so that the next onPageFinished shows the page again.
                    is404 = false;
                } else {
                    mPullToRefreshWebView.onRefreshComplete();
                }
            }
        });

        mWebView = mPullToRefreshWebView.getRefreshableView();
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Image loading follows the DGCInternal setting instead of the WebView default.
        mWebView.getSettings().setLoadsImagesAutomatically(DGCInternal.getInstance().isShowIconAndCapture());
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.getSettings().setUserAgentString(ServerConfig.getUseragent());
        // Exposes an LNativeObject to page scripts under the global name "iDS".
        mWebView.addJavascriptInterface(new LNativeObject(), "iDS");
        mWebView.setWebViewClient(new WebViewClient() {
            // Every navigation is handed to Utils.loadOnPageHost together with the fragment's
            // original mUrl. Returning true stops the WebView from loading the URL itself.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Utils.loadOnPageHost(view, mUrl, url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    // is404 is set by onReceivedError; when it is set, the WebView stays hidden
                    // and the empty view set there remains.
                    if (!is404) {
                        if (mWebView != null) {
                            showEmpty(viewContent, false);
                            mWebView.setVisibility(View.VISIBLE);
                        }
                        is404 = false;
                    } else {
                        mWebView.setVisibility(View.GONE);
                    }
                    String checkurl = "javascript:console.log('htmlbody://'+document.getElementsByTagName('html')[0].innerHTML);";
                    view.loadUrl(checkurl);
                    DissmissLoadingView();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                if (mWebView != null) {
                    showEmpty(viewContent, true);
                    mWebView.setVisibility(View.GONE);
                }
                // Because onPageFinished still fires after an error, this flag is what stops it
                // from making the WebView visible again.
                is404 = true;
                DissmissLoadingView();
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Returning true marks every console message as handled after it is logged and
                // passed to checkPage.
                Console.poke(consoleMessage.message());
                checkPage(consoleMessage.message());
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100) {
                    if (mPullToRefreshWebView != null)
                        mPullToRefreshWebView.onRefreshComplete();
                }
                super.onProgressChanged(view, newProgress);
            }
        });

        // The page starts visible with the loading indicator shown; the loading view is dismissed
        // by onPageFinished or onReceivedError.
        showEmpty(viewContent, false);
        mWebView.setVisibility(View.VISIBLE);
        ShowLoadingView();

        return viewContent;
    }

    /**
     * This is the only place in this class that loads mUrl; until it is called, the WebView stays
     * blank behind the loading view.
     */
    public void load() {
        if (mWebView != null)
            mWebView.loadUrl(mUrl);
    }

}
