/*
 * Hosts a pull-to-refresh WebView that loads the page URL from the fragment arguments and routes
 * every in-page link through Utils.loadOnPageHost. It switches between the web content and the
 * empty view as loads succeed or fail. The is404 flag, set by onReceivedError, is read by
 * onPageFinished and reload to decide visibility, so an error survives the finish callback that
 * follows it. Page script reaches native code through the LNativeObject bridge, whose calls are
 * posted to the main handler. openView stores the opened URL in mRefreshURL, and the next onResume
 * sends it back to the page as a 'pageback' event.
 */
package com.talvetro.hiledou.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.talvetro.hiledou.BaseWebViewFragment;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.activity.WebViewActivity;
import com.talvetro.hiledou.http.ServerConfig;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.utils.Console;
import com.talvetro.hiledou.utils.NetUtil;
import com.talvetro.hiledou.utils.Utils;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class WebViewFragment extends BaseWebViewFragment {

	/**
	 * First page loaded, and the host reference passed with every later navigation to
	 * Utils.loadOnPageHost.
	 */
	protected String mUrl;
	public static WebViewFragment newInstance() {
		Console.poke();
		WebViewFragment fragment = new WebViewFragment();
		return fragment;
	}

	protected PullToRefreshWebView mPullToRefreshWebView;

	/**
	 * Set by onReceivedError and cleared by a successful finish, a pull refresh or reload();
	 * decides whether onPageFinished shows or hides the WebView.
	 */
	protected boolean is404;
	/**
	 * One of the PAGE_* tags, or "other" when the argument is absent; picks the label in
	 * getFragmentNameEx and whether openView starts for a result.
	 */
	protected String pageType;
	public static final String PAGE_TAG = "page_tag";
	public static final String PAGE_OPEN_SERVER = "page_opensever";
	public static final String PAGE_LIAOBA = "page_liaoba";
	public static final String PAGE_ACTIVITY = "page_activity";
	protected View viewContent;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are read here, so the fragment must be given a bundle with "url" (and
		// optionally PAGE_TAG) before it is attached.
		mUrl = getArguments().getString("url");
		pageType = getArguments().getString(PAGE_TAG);
		// The default keeps the later compareTo and equals calls on pageType from ever seeing
		// null.
		if (pageType == null) {
			pageType = "other";
		}
	}

	@SuppressLint("SetJavaScriptEnabled") @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Console.poke();
		viewContent = inflater.inflate(R.layout.mall, container, false);
		mLoadingView = viewContent.findViewById(R.id.loading_process);
		viewContent.findViewById(R.id.header).setVisibility(View.GONE);
		
		try {
			getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// Initialize the no_record view
		setEmptyRecord(viewContent);

		mPullToRefreshWebView = (PullToRefreshWebView) viewContent.findViewById(R.id.pull_refresh_webview);
		// Reloads only when a WebView exists and the network is up; otherwise the spinner is
		// closed at once. Clearing is404 lets the next finish show the page again.
		mPullToRefreshWebView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {

			@Override
			public void onRefresh(PullToRefreshBase<WebView> refreshView) {
				if (null != mWebView && NetUtil.isConnecting(getActivity())) {
					mWebView.reload();
					is404 = false;
				} else {
					mPullToRefreshWebView.onRefreshComplete();
				}
			}
		});

		mWebView = mPullToRefreshWebView.getRefreshableView();
		
		// accept JavaScript
		mWebView.getSettings().setJavaScriptEnabled(true);
		
		// Read once at view creation, so a later change to the DGCInternal setting reaches this
		// WebView only when the view is rebuilt.
		mWebView.getSettings().setLoadsImagesAutomatically(DGCInternal.getInstance().isShowIconAndCapture());

		mWebView.getSettings().setDomStorageEnabled(true);
		
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		mWebView.getSettings().setUserAgentString(ServerConfig.getUseragent());
		
		// set WebView interface
		mWebView.addJavascriptInterface(new LNativeObject(), "iDS");

		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true means the WebView never follows the link itself;
				// Utils.loadOnPageHost decides what to load from the original mUrl and the
				// requested url.
				Utils.loadOnPageHost(view, mUrl, url);
				return true;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				try {
					// onPageFinished also fires after a failed load, so the is404 check keeps the
					// error view instead of showing a blank WebView.
					if (!is404) {
						if (null != mWebView) {
							showEmpty(viewContent, false);
							mWebView.setVisibility(View.VISIBLE);
						}
						is404 = false;
					} else {
						mWebView.setVisibility(View.GONE);
					}
					
					// Dump the page HTML to the console so that checkPage can inspect it
					String checkurl = "javascript:console.log('htmlbody://'+document.getElementsByTagName('html')[0].innerHTML);";
					// The HTML does not come back as a return value; the logged line arrives later
					// in onConsoleMessage, which passes it to checkPage.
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
				
				// is404 is set here, before the finish callback that follows, so that callback
				// keeps the WebView hidden.
				if (null != mWebView) {
					showEmpty(viewContent, true);
					mWebView.setVisibility(View.GONE);
				}
				is404 = true;
				
				DissmissLoadingView();
				super.onReceivedError(view,errorCode, description, failingUrl);
			}
		});
		

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				Console.poke(consoleMessage.message());

				checkPage(consoleMessage.message());

				return true;
			};
			
			@Override
			public void onProgressChanged(WebView view, int newProgress) {

				// The pull-to-refresh spinner is closed only once progress reaches 100.
				if(newProgress == 100) {
					if (null != mPullToRefreshWebView) {
						mPullToRefreshWebView.onRefreshComplete();
					}	
				}

				super.onProgressChanged(view, newProgress);
			}

		});
		// The WebView starts visible with the loading view on top until onPageFinished or
		// onReceivedError dismisses it.
		showEmpty(viewContent, false);
		mWebView.setVisibility(View.VISIBLE);
		mWebView.loadUrl(mUrl);
		
		ShowLoadingView();
		return viewContent;
	}

	/**
	 * Keeps the visibility of the last error state during the reload, then clears the flag so the
	 * coming finish shows the page unless a new error arrives.
	 */
	public void reload() {
		if ( null != mWebView) {
			if (is404) {
				mWebView.setVisibility(View.GONE);
			} else {
				mWebView.setVisibility(View.VISIBLE);
			}
			is404 = false;
			mWebView.reload();
			
			ShowLoadingView();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		Refresh();
	}
	/**
	 * mRefreshURL is used once: set by openView, sent as a pageback event on the next resume, then
	 * cleared so later resumes don't repeat it.
	 */
	public void Refresh() {
		if (mRefreshURL != null) {
			backRefresh(mRefreshURL);
			mRefreshURL = null;
		}
	}
	
	public void backRefresh(String url) {
		// The event reaches the page only if it defines a global API object; otherwise the script
		// does nothing.
		String refreshUrl = "javascript:if(API){API.fireEvent( 'pageback', '"+ url + "')};";
		Console.poke(refreshUrl);
		if(null != mWebView)
			mWebView.loadUrl(refreshUrl);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Callbacks and bridge calls check mWebView for null, so clearing it here makes them skip
		// their work after destroy.
		mWebView = null;
		viewContent = null;
	}
	@Override
	public void reloadData() {
		reload();
		showEmpty(viewContent, false);
		super.reloadData();
	}
	
	@Override
	public String getFragmentNameEx() {
		// Three known page types map to fixed labels; any other tag, including the "other"
		// default, is returned unchanged.
		if(pageType.compareTo(PAGE_ACTIVITY) == 0) {
			return "网游活动";
		} else if(pageType.compareTo(PAGE_LIAOBA) == 0) {
			return "Tab聊吧";
		} else if(pageType.compareTo(PAGE_OPEN_SERVER) == 0) {
			return "网游资讯";
		} else {
			return pageType;
		}	
	}
	
	/**
	 * Bridge methods are called on a WebView background thread, so each one posts its view or
	 * fragment work to the DGCInternal main handler.
	 */
	protected class LNativeObject extends NativeObject {
		
		@JavascriptInterface
		public void getSDCardState(final String json) {
			DGCInternal.getInstance().getMainHandler().post(new Runnable() {
				
				@Override
				public void run() {
					// json-simple parses whole numbers as Long, which is why actionId is cast to
					// Long.
					final JSONObject jsonObject = (JSONObject) JSONValue.parse(json);
					final long actionId  = (Long) jsonObject.get("actionId");
					
					final boolean isAvali = Utils.isSDcardAvalible();
					// Answers through API.executeCallback(available, actionId), e.g.
					// executeCallback(true, 7) for actionId 7 with a card present.
					String url = "javascript:if(API){API.executeCallback(" + isAvali + ", " + actionId + ")};";
					
					if (null != mWebView) {
						mWebView.loadUrl(url);
					}
				}
			});
		}
		@JavascriptInterface
		@Override
		public void fetchCardNum(final String gameJson) {
			// saveToCardBox runs on the bridge thread; only the button highlight or the toast
			// waits for the main handler.
			saveToCardBox(gameJson);
			DGCInternal.getInstance().getMainHandler().post(new Runnable() {
				@Override
				public void run() {

					if (Utils.isSDcardAvalible()) {
						// The MallFragment is found by the tag String.valueOf(R.id.mall); if it is
						// absent, no highlight is shown.
						MallFragment mallFragment = (MallFragment) getActivity().getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.mall));
						if (null != mallFragment) {
							mallFragment.setRightBtnLight();
						}	
					}  else {
						DGCInternal.getInstance().makeToast("领取失败，请插入SDCARD");
					}

				}
			});
		}
		
		@JavascriptInterface
		@Override
		public void openView(final String url) {
			DGCInternal.getInstance().getMainHandler().post(new Runnable() {
				
				@Override
				public void run() {
					Intent intent = new Intent();
					intent.setClass(getActivity(), WebViewActivity.class);
					intent.putExtra("url", url);
					intent.putExtra("WEB_TYPE", "OTHER");
					// Stored before launch so that, when this fragment resumes after the new
					// activity closes, Refresh sends pageback with this url.
					mRefreshURL = url;
					// Only open-server and activity pages start with request code 0; other pages
					// use a plain start.
					if(pageType.equals(PAGE_OPEN_SERVER) || pageType.equals(PAGE_ACTIVITY)) {
						startActivityForResult(intent, 0);
					} else {
						startActivity(intent);
					}

				}
			});
		}
	}
}
