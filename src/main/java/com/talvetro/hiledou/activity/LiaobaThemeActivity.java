/*
 * Shows a web page for one discussion topic inside a pull-to-refresh WebView, with a text box and
 * send button under it for posting a comment. Posting takes a round trip through the page: the
 * send button fires a 'committhread' event in the page's JavaScript, and the page's call back into
 * the iDS bridge's postComment supplies the topic JSON that sendComment posts together with the
 * typed text. The page load state, tracked by is404, decides whether the WebView or the
 * empty-record view is shown. When offline at start, only the header is set up, and the retry
 * button runs initialise once a connection exists.
 */
package com.talvetro.hiledou.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.talvetro.hiledou.BaseWebViewActivity;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.http.ServerConfig;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.models.CommentModel;
import com.talvetro.hiledou.utils.Callback;
import com.talvetro.hiledou.utils.Console;
import com.talvetro.hiledou.utils.FinishCallBack;
import com.talvetro.hiledou.utils.NetUtil;
import com.talvetro.hiledou.utils.StringUtil;
import com.talvetro.hiledou.utils.Utils;
import com.talvetro.hiledou.widgets.Header;
import com.talvetro.lib.analysis.SkyNetAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class LiaobaThemeActivity extends BaseWebViewActivity{
	private final int MIN_CONTENT_LENGTH = 10;
	public static final String LIAOBA = "LIAOBAO";
	/**
	 * Hard cap on comment length, enforced as the user types by trimming the text in the
	 * TextWatcher below.
	 */
	protected static final int MAX_LENGTH = 140;
	private Button btnSend;
	/**
	 * Raw topic JSON handed over by the page through postComment; sendComment parses it and reads
	 * its "tid", so it must be set before sendComment runs.
	 */
	private String mData;
	private EditText etContent;
	private String mUrl;
	private PullToRefreshWebView mPullToRefreshWebView;
	private View noNetView;
	private String shareName;
	/**
	 * Set by onReceivedError so that the onPageFinished that follows a failed load leaves the
	 * empty-record view showing; a pull refresh clears it before the reload.
	 */
	private boolean is404 = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mall);
		mLoadingView = findViewById(R.id.loading_process);
		mUrl = getIntent().getStringExtra("url");
		noNetView = findViewById(R.id.no_network_view);
		// The retry button only builds the page once a connection exists; otherwise it shows the
		// no-network state again.
		noNetView.findViewById(R.id.network_refresh).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (isCanClick()) {
					if (NetUtil.isConnecting(LiaobaThemeActivity.this)) {
						ShowLoadingView();
						noNetView.setVisibility(View.GONE);
						initialise();
					} else {
						ShowNonetLoading(noNetView);
					}
				}
			}
		});
		// With no connection, initialise is not called here, so btnSend, etContent and mWebView
		// stay null until a retry succeeds; only the header is set up so that back still works.
		if (NetUtil.isConnecting(LiaobaThemeActivity.this)) {
			ShowLoadingView();
			initialise();
		} else {
			noNetView.setVisibility(View.VISIBLE);
			header = (Header) findViewById(R.id.header);
			header.setTitle(getString(R.string.liaoba_part_detail));
			header.setLeftBtn(R.drawable.btn_back_dark, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
	}
	
	private void initialise() {
		findViewById(R.id.iv_content).setVisibility(View.VISIBLE);
		
		btnSend = (Button) findViewById(R.id.btnSend);
		etContent = (EditText) findViewById(R.id.tvContent);
		etContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Deleting inside onTextChanged triggers this watcher again, but the text is then
				// exactly MAX_LENGTH long, so it does not loop. For example, pasting 150
				// characters cuts the text back to 140 and shows one toast.
				if (s.length() > MAX_LENGTH) {
					((SpannableStringBuilder) s).delete(MAX_LENGTH, s.length());
					Toast.makeText(getActivity(), R.string.error_content_too_long, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		btnSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isCanClick()) {
					if(etContent.getText().toString() == null || "".equals(etContent.getText().toString())){
						DGCInternal.getInstance().makeToast(R.string.error_empty_input);
						return ;
					}
					// A logged-out user gets the login dialog, and nothing is sent.
					mPlayer=DGCInternal.getInstance().getCurrentPlayer();
					if(mPlayer==null){
						showLoginDialog();						
						return ;
					}
					// Matches default-looking nicknames such as "Player123" or "player7" (the word
					// "player" in any letter case, then one or more digits only); "Player12a" does
					// not match.
					String flag = "^([Pp][Ll][Aa][Yy][Ee][Rr])[\\d]+$";
					Pattern p = Pattern.compile(flag);
					Matcher matcher = p.matcher(mPlayer.nick_name);
					// A default nickname that has not yet been changed through the quick-nick flow
					// first opens the rename prompt, and the comment is only sent from its finish
					// callback.
					if(matcher.find() && !DGCInternal.getInstance().isQuickNickSetted()){
						showModifyNickName(mPlayer.nick_name,new FinishCallBack() {
							@Override
							public void onFinish() {
								btnSend.setEnabled(false);
								preSendComment();
							}
						});
						return;
					}
					// The button stays disabled until sendComment re-enables it on empty content,
					// success or failure, which blocks double posting while the page round trip is
					// pending.
					btnSend.setEnabled(false);
					preSendComment();
				}
			}
		});
		try {
            getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        header = (Header) findViewById(R.id.header);
        header.setLeftBtn(R.drawable.btn_back_dark, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        header.setTitle(getString(R.string.liaoba_part_detail));
        mEmptyRecord = findViewById(R.id.empty_record);
        mPullToRefreshWebView = (PullToRefreshWebView) findViewById(R.id.pull_refresh_webview);
        mPullToRefreshWebView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {
            @Override
            public void onRefresh(PullToRefreshBase<WebView> refreshView) {
                // Without a WebView or a connection the spinner is stopped at once; otherwise
                // onProgressChanged stops it when the reload reaches 100.
                if (mWebView != null && NetUtil.isConnecting(LiaobaThemeActivity.this)) {
                    mWebView.reload();
                    is404 = false;
                } else {
                    mPullToRefreshWebView.onRefreshComplete();
                }
            }
        });
        mWebView = mPullToRefreshWebView.getRefreshableView();
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadsImagesAutomatically(
                DGCInternal.getInstance().isShowIconAndCapture());
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.getSettings().setUserAgentString(ServerConfig.getUseragent());
        // The page reaches the methods of LNativeObject under the JavaScript name "iDS".
        mWebView.addJavascriptInterface(new LNativeObject(), "iDS");
        mWebView.setWebViewClient(new WebViewClient() {
            // Returning true keeps the WebView from navigating on its own; every link is handed to
            // Utils.loadOnPageHost together with the starting URL.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Utils.loadOnPageHost(view, mUrl, url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                DissmissLoadingView();
                if(!is404){
                    if (mEmptyRecord != null && mWebView != null) {
                        mEmptyRecord.setVisibility(View.GONE);
                        mWebView.setVisibility(View.VISIBLE);
                    }
                    is404 = false;
                    // dump the page html to the console so onConsoleMessage can check it
                    String checkurl = "javascript:console.log('htmlbody://'+document.getElementsByTagName('html')[0].innerHTML);";
                    // The HTML text comes back through onConsoleMessage, which passes each message
                    // to checkPage.
                    view.loadUrl(checkurl);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
                if (mEmptyRecord != null && mWebView != null) {
                    mEmptyRecord.setVisibility(View.VISIBLE);
                    mWebView.setVisibility(View.GONE);
                }                
                DissmissLoadingView();
                is404 = true;
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // 输出console到控制台
                Console.poke(consoleMessage.message());
                checkPage(consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100 && mPullToRefreshWebView != null) {
                    mPullToRefreshWebView.onRefreshComplete();
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        mEmptyRecord.setVisibility(View.GONE);
        mWebView.setVisibility(View.VISIBLE);
        mWebView.loadUrl(mUrl);
    }
	
	@Override
	public void showLoginDialog(){		
		View view = getLayoutInflater().inflate(R.layout.delete_dialog, null);
		((TextView) view.findViewById(R.id.content)).setText(R.string.require_login);
		((Button) view.findViewById(R.id.ok)).setText("登录");
		// Cancelable, so a tap outside or back dismisses it the same way as the cancel button.
		final Dialog dialog = new Dialog(this, R.style.dialogStyle);
		dialog.setCancelable(true);
		dialog.setContentView(view);
		view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent();
				// Opens login for a result with request code 2 and the TO_LIAOBA flag set to true.
				intent.putExtra("TO_LIAOBA", true);
				intent.setClass(LiaobaThemeActivity.this, UserLoginActivity.class);
				startActivityForResult(intent,2);
			}
		});
		view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	@Override
	protected boolean needListenWebDownload() {
		return true;
	}
	public void onBackPressed() {
		// Back steps through the WebView history only while the current page is not the starting
		// URL; on the starting URL it closes the activity even if history remains.
		if ((mWebView != null) && mWebView.canGoBack() &&(!mWebView.getUrl().equals(mUrl))) {
			Console.poke(mWebView.getUrl());
			mWebView.goBack();
		} else {
		    super.onBackPressed();
		}
	}
	
	private void preSendComment(){
		// Only asks the page to run its commit handler when the page defines API; if it does not,
		// nothing calls postComment and the send button stays disabled.
		mWebView.loadUrl("javascript:if(API){API.fireEvent('committhread');}");
	}
	
	private void sendComment(final String id, final String type, String content) {
		// The text is trimmed by the caller, so input of only spaces lands here and the button is
		// re-enabled.
		if (StringUtil.isEmpty(content)) {
			DGCInternal.getInstance().makeToast(R.string.error_empty_input);
			btnSend.setEnabled(true);
			return;
		}
		Player player = DGCInternal.getInstance().getCurrentPlayer();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("USER_ID", player == null ? "" : player.uid);
		params.put("PLAY_FROM", "COMMENT_FROM_GAME");
		SkyNetAgent.logEvent("EVENT_COMMON_COMMENT", params);
		// Cast without a check, so mData must parse to a JSON object holding a string "tid".
		JSONObject jObject = (JSONObject) JSONValue.parse(mData);
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("topic_id", (String) jObject.get("tid"));
		DSTrackAPI.getInstance().trackEvent("c2", param);
		CommentModel.postComment(jObject, content, new Callback() {
			@Override
			public void onSuccess(String obj) {
	         	DGCInternal.getInstance().makeToast(R.string.public_succuss);
				etContent.setText("");
				mWebView.reload();
				btnSend.setEnabled(true);
				// Result code 1 tells the calling activity that a comment was posted.
				setResult(1);
				Utils.hideInputMethod(getApplicationContext(), etContent);
			}

			@Override
			public void onFail(Callback.ErrorMsg obj) {
				Console.poke(obj.toString());
				DGCInternal.getInstance().makeToast(obj.msg);
				btnSend.setEnabled(true);
			}
		});
	}

	private class LNativeObject extends NativeObject {
		@JavascriptInterface
		public void showUserBtn() {

		}

		@JavascriptInterface
		public void postComment(final String json) {
			DGCInternal.getInstance().getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					mData = json;
					// Reads the current text on the main thread, after the page has answered, so
					// edits made during the round trip are included.
					sendComment("", LIAOBA, etContent.getText().toString().trim());
				}
			});
		}

		@JavascriptInterface
		public void shareActivity(final String name) {
			DGCInternal.getInstance().getMainHandler().post(new Runnable() {
				@Override
				public void run() {
				    // The share button is shown, and the name kept, only when the version type is
				    // 0; otherwise the call does nothing.
				    if(DGCInternal.getInstance().getCurrentVersionType() == 0){
						header.getRightBtn().setVisibility(View.VISIBLE);
						shareName = name;
					}
				}
			});
		}

		@Override
		@JavascriptInterface
		public void showFullImage(final String url) {
		    DGCInternal.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    DSTrackAPI.getInstance().trackEvent("n2");
                    // The viewer gets a one-item list that holds only the tapped image URL.
                    ArrayList<String> urls = new ArrayList<String>();
                    urls.add(url);
                    Intent intent = new Intent(getActivity(), LargePhotoViewActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putStringArrayListExtra("PHOTOURLS", urls);
                    startActivity(intent);
                }
            });
		}
	}

	
}
