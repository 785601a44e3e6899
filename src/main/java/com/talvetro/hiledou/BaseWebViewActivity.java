/*
 * Hosts a web page in a WebView and links it to native screens, downloads, storage and dialogs.
 * The inner NativeObject is the script bridge: the page calls its methods, most of them post work
 * to the DGCInternal main handler, and results go back by loading a "javascript:" URL that calls
 * API.executeCallback with the actionId the page sent, so the page can match each reply to its
 * request. Download progress reaches the page as 'gamestatus' events from mDownladListener through
 * UpdateState, and that listener is registered in onStart and removed in onDestroy only when
 * needListenWebDownload returns true. URLs opened through toThreadInfo or openView are kept in
 * mRefreshURL and sent back as a 'pageback' event when the activity restarts. The views are
 * assigned from outside this class, and most callbacks do nothing while they are still null.
 */
package com.talvetro.hiledou;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.talvetro.hiledou.activity.ComplaintActivity;
import com.talvetro.hiledou.activity.GameInfoActivity;
import com.talvetro.hiledou.activity.LargePhotoViewActivity;
import com.talvetro.hiledou.activity.LiaobaThemeActivity;
import com.talvetro.hiledou.activity.UserActivity;
import com.talvetro.hiledou.activity.UserLoginActivity;
import com.talvetro.hiledou.activity.WebViewActivity;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.helpers.ActionHelper;
import com.talvetro.hiledou.http.ServerConfig;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.models.DownloadModel;
import com.talvetro.hiledou.models.LocalAppModel;
import com.talvetro.hiledou.utils.Callback;
import com.talvetro.hiledou.utils.Console;
import com.talvetro.hiledou.utils.GameUtil;
import com.talvetro.hiledou.utils.Utils;
import com.talvetro.hiledou.widgets.Header;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

@SuppressLint({"NewApi", "NewApi", "NewApi", "NewApi"})
public class BaseWebViewActivity extends BaseActivity {
	// Set by installGame and returned by the listener's getGamePackageName, so DownloadModel can
	// ask which package this page last asked to install.
	public String mPakgeName = null;
	protected WebView mWebView = null;
	protected Header header = null;
	protected View mEmptyRecord = null;
	// Recorded by toThreadInfo and openView. onRestart sends it to the page as a 'pageback' event
	// and then clears it, so each opened page triggers at most one refresh.
	public String mRefreshURL = null;
	// When false, setTitle calls from the page are ignored and the header keeps its own title.
	public boolean mIsNeedSetHeadTitle = true;
	private static boolean bShowNetWorkDialog = false;
	// Static, so it is shared by every instance. Of the code here, only the exit dialog's confirm
	// button writes it, setting it back to true.
	private static boolean bIsFirstShow = true;
	protected Player mPlayer;

	// Stays hidden until the page calls showInputView.
	protected LinearLayout mInputView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void setEmptyRecord(View mrecord) {
		this.mEmptyRecord = mrecord;
	}

	public void setPlayer(Player player) {
		mPlayer = player;
	}

	public void setInputView(LinearLayout inputView) {
		this.mInputView = inputView;
	}

	// WebView runs @JavascriptInterface methods on its own background thread, not the UI thread.
	// That is why the methods that touch views, dialogs or activities post a Runnable to the
	// DGCInternal main handler before doing so.
	public class NativeObject extends ANativeObject {
		@JavascriptInterface
		public void showLoading(int isShow) {
			// Only 1 shows the loading view; 0 or any other value hides it.
			if (isShow == 1) {
				ShowLoadingView();
			} else {
				DissmissLoadingView();
			}
		}

		@JavascriptInterface
		public void finish() {
			BaseWebViewActivity.this.finish();
		}

		@JavascriptInterface
		public void showReport(String args) {
			// Expects a JSON object with string fields pid, pcontent, tid and tcontent, which are
			// passed on under different extra names. A missing key gives a null extra. If the text
			// is not JSON, json-simple's parse returns null and the get call throws.
			JSONObject jObject = (JSONObject) JSONValue.parse(args);
			String comment_id = (String) jObject.get("pid");
			String comment_content = (String) jObject.get("pcontent");
			String id_complaint = (String) jObject.get("tid");
			String id_name = (String) jObject.get("tcontent");
			Intent intent = new Intent(BaseWebViewActivity.this,
					ComplaintActivity.class);
			intent.putExtra("comment_id", comment_id);
			intent.putExtra("comment_content", comment_content);
			intent.putExtra("id_complaint", id_complaint);
			intent.putExtra("id_name", id_name);
			intent.putExtra("from", false);
			startActivity(intent);
		}

		@JavascriptInterface
		public void getPlayerInfo(final String args) {
			DGCInternal.getInstance().getMainHandler().post(new Runnable() {

				@Override
				public void run() {

					JSONObject jObject = (JSONObject) JSONValue.parse(args);
					// json-simple parses whole numbers as Long, so an actionId such as 7 casts
					// correctly, while 7.5 parses as Double and the cast throws.
					long actionId = (Long) jObject.get("actionId");
					Player me = DGCInternal.getInstance().getCurrentPlayer();
					// The uid is wrapped in single quotes. Example: uid "42" with actionId 7 loads
					// javascript:if(API){API.executeCallback('42', 7)};, and with no current
					// player the first argument is ''.
					String callBackUrl = "javascript:if(API){API.executeCallback('"
							+ (me == null ? "" : me.uid)
							+ "', "
							+ actionId
							+ ")};";
					if (mWebView != null) {
						mWebView.loadUrl(callBackUrl);
					}
				}
			});
		}

		@JavascriptInterface
		public void showFullImage(final String url) {
			DGCInternal.getInstance().getMainHandler().post(new Runnable() {

				@Override
				public void run() {
					final int dgcInt = DGCInternal.getInstance()
							.getCurrentVersionType();
					// Only version type 0 tracks the event and opens the viewer; every other type
					// ignores the request.
					switch (dgcInt) {
					case 0:
						DSTrackAPI.getInstance().trackEvent("n2");

						// LargePhotoViewActivity takes a list under PHOTOURLS, so the single URL
						// is wrapped in a one-element list.
						ArrayList<String> urls = new ArrayList<String>();
						urls.add(url);
						Intent it = new Intent(getActivity(),
								LargePhotoViewActivity.class);
						it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						it.putStringArrayListExtra("PHOTOURLS", urls);
						startActivity(it);
						break;
					default:
						break;
					}
				}
			});
		}

		@Override
		@JavascriptInterface
		public void open(String url) {
			// Runs directly on the bridge thread with no post; ActionHelper receives the raw
			// string and decides what to do with it.
			ActionHelper.doAction(getActivity(), url);
		}

		@JavascriptInterface
		public void showInputView() {
			DGCInternal.getInstance().getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					if (mInputView != null) {
						mInputView.setVisibility(LinearLayout.VISIBLE);
					}
				}
			});
		}

		@JavascriptInterface
		public void setTitle(final String title) {
			// The flag is read on the bridge thread before posting, so a change made later does
			// not cancel a title update already posted.
			if (mIsNeedSetHeadTitle) {
				DGCInternal.getInstance().getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						if (header != null) {
							header.setTitle(title);
						}
					}
				});
			}
		}

		@JavascriptInterface
		public void setStringToClipborad(String cardno) {
			// android.content.ClipboardManager with ClipData exists from API 11. Older devices use
			// the text-only android.text.ClipboardManager.
			if (Build.VERSION.SDK_INT >= 11) {
				android.content.ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("label", cardno);
				clipboard.setPrimaryClip(clip);
			} else {
				android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(cardno);
			}
		}

		@JavascriptInterface
		public void toUserHome(final String uid) {

			DGCInternal.getInstance().getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					final int dgcInt = DGCInternal.getInstance()
							.getCurrentVersionType();
					// As with showFullImage, only version type 0 acts. The Player passed to
					// UserActivity has only its uid set.
					switch (dgcInt) {
					case 0:
						Player player = new Player();
						player.uid = uid;
						Intent intent = new Intent();
						intent.setClass(getActivity(), UserActivity.class);
						intent.putExtra("player", player);
						intent.putExtra("fromBBS", true);
						startActivity(intent);
						break;
					default:
						break;
					}
				}
			});

		}

		@JavascriptInterface
		public void toThreadInfo(final String url) {

			DGCInternal.getInstance().getMainHandler().post(new Runnable() {
				@Override
				public void run() {

					// Started for a result with request code 0. Setting mRefreshURL means that
					// when this activity comes back, onRestart fires 'pageback' with this same
					// URL.
					Intent intent = new Intent();
					intent.setClass(BaseWebViewActivity.this,
							LiaobaThemeActivity.class);
					intent.putExtra("url", url);
					mRefreshURL = url;
					startActivityForResult(intent, 0);
				}
			});
		}

		@JavascriptInterface
		public void openView(final String url) {

			DGCInternal.getInstance().getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					// Opens another WebViewActivity of type "OTHER". The URL is also kept for the
					// 'pageback' event, even though this activity is not started for a result.
					Intent intent = new Intent();
					intent.setClass(BaseWebViewActivity.this,
							WebViewActivity.class);
					intent.putExtra("url", url);
					intent.putExtra("WEB_TYPE", "OTHER");
					mRefreshURL = url;
					startActivity(intent);
				}
			});
		}

		@JavascriptInterface
		public void onLoginFail() {

			DGCInternal.getInstance().getMainHandler().post(new Runnable() {

				@Override
				public void run() {

					showLoginDialog();
				}
			});
		}

		@Override
		@JavascriptInterface
		public void startGame(final String PackageName) {

			DGCInternal.getInstance().getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					GameUtil.startGame(getActivity(), PackageName);
				}
			});
		}

		@Override
		@JavascriptInterface
		public void installGame(final String packageName) {

			// Stored before the lookup, so getGamePackageName reports this package even if
			// DownloadModel holds no game for it.
			mPakgeName = packageName;
			Game g = DownloadModel.getInstance().getGame(packageName);
			if (g != null) {
				// Runs on the bridge thread, not posted to the main handler.
				g.excute(BaseWebViewActivity.this);
			}
		}

		/**
		 * Expects {"packages":[{"packageName","versionCode","apkUrl"},...],"actionId":n}. The
		 * reply array has one entry per package, in the same order, until an entry fails.
		 */
		@JavascriptInterface
		public void getGameState(final String args) {
			DGCInternal.getInstance().getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					JSONArray resultsJsonArray = new JSONArray();
					JSONObject jValues = (JSONObject) JSONValue.parse(args);
					JSONArray pksArray = (JSONArray) jValues.get("packages");
					long actionId = (Long) jValues.get("actionId");
					JSONObject re;
					try {
						for (Object item : pksArray) {
							re = new JSONObject();
							String pkgName = ((JSONObject) item)
									.get("packageName").toString();
							String versionCodeString = ((JSONObject) item)
									.get("versionCode").toString();
							// versionCode may come as a JSON number or a numeric string, because
							// it is converted with toString before parseInt. A non-numeric value
							// throws inside the try, which ends the loop; entries already built
							// are still sent.
							int versionCode = Integer.parseInt(versionCodeString);
							// A missing apkUrl key makes toString throw, which ends the loop in
							// the same way as any other bad entry.
							String apkUrl = ((JSONObject) item).get("apkUrl")
									.toString();
							Game g = DownloadModel.getInstance().getGame(
									pkgName);
							// Starts from the installed-app check. A game tracked by DownloadModel
							// then overrides it with a state taken from its download status.
							int status = GameUtil.CheckGameSatus(
									getActivity(), pkgName, versionCode);
							int downPer = 0;
							// 解压缩
							int unzipper = 0;
							if (g != null) {
								downPer = g.getPercentInt();
								unzipper = g.getUnzipProgress();
								// Mapping: -1 keeps the checked state; 190 and 192 give 3; 200,
								// 949, 950, 952 and 954 give 5; 948 gives 8; 953 gives 7; anything
								// else, such as 193, gives 4.
								switch (g.getStatus()) {
								case -1:
									break;
								case 190:
								case 192:
									status = 3;
									break;
								case 200:
								case 949:
								case 950:
								case 952:
								case 954:
									status = 5;
									break;
								case 948:
									status = 8;
									break;
								case 953:
									status = 7;
									break;
								default:
									status = 4;
									break;
								}
							}
							re.put("state", status);
							re.put("down_progress", downPer);
							re.put("unzip_progress", unzipper);
							resultsJsonArray.add(re);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					// The array is inserted as a JS literal, not a string, for example
					// executeCallback([{"state":3,"down_progress":40,"unzip_progress":0}], 5).
					String callBackUrl = "javascript:if(API){API.executeCallback("
							+ resultsJsonArray.toString()
							+ ", "
							+ actionId
							+ ")};";
					Console.poke(callBackUrl);
					if (mWebView != null) {
						mWebView.loadUrl(callBackUrl);
					}
				}
			});
		}

		@JavascriptInterface
		public void toGameInfo(final String gameId) {
			DGCInternal.getInstance().getMainHandler().post(new Runnable() {

				@Override
				public void run() {
					Intent intent = new Intent();
					// gameId must be a decimal integer string, or Long.parseLong throws inside the
					// posted Runnable.
					intent.putExtra("GAME_ID",
							Long.parseLong(gameId));
					intent.putExtra("", "COMMENT");
					intent.putExtra("SUBTAB", "COMMENT");
					intent.setClass(BaseWebViewActivity.this,
							GameInfoActivity.class);
					startActivity(intent);
				}
			});
		}

		@Override
		@JavascriptInterface
		public void getStorage(final String keyStr) {
			DGCInternal.getInstance().getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					// Reads each key from shared preferences. A missing key yields null, which
					// json-simple writes as null, so the reply stays aligned with the keys; for
					// example, keys ["a","b"] with only "a" stored as "x" give ["x",null].
					JSONObject jValues = (JSONObject) JSONValue.parse(keyStr);
					JSONArray keys = (JSONArray) jValues.get("keys");
					long actionId = (Long) jValues.get("actionId");
					Object[] kLsit = keys.toArray();
					String[] vLsit = new String[kLsit.length];
					JSONArray jsonarray = new JSONArray();
					for (int i = 0; i < kLsit.length; i++) {
						vLsit[i] = DGCInternal
								.getInstance()
								.getSharedPreferences()
								.getString(kLsit[i].toString(),
										null);
						jsonarray.add(vLsit[i]);
					}
					if (mWebView != null) {
						mWebView.loadUrl("javascript:if(API){API.executeCallback("
								+ jsonarray.toJSONString()
								+ ", "
								+ actionId
								+ ")};");
					}
				}
			});
		}

		@Override
		@JavascriptInterface
		public void getStorageFromSDCard(final String keyStr) {
			DGCInternal.getInstance().getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					// Each key is appended to the local cache path. Paths that isInLocalCache
					// rejects, for example a key like "../x", report null in place of reading the
					// file, which keeps the reply aligned with the keys.
					JSONObject jValues = (JSONObject) JSONValue.parse(keyStr);
					JSONArray keys = (JSONArray) jValues.get("keys");
					long actionId = (Long) jValues.get("actionId");
					Object[] kLsit = keys.toArray();
					String[] vLsit = new String[kLsit.length];
					JSONArray jsonarray = new JSONArray();
					for (int i = 0; i < kLsit.length; i++) {
						String cachePath = Utils.getLocalCache()
								+ kLsit[i].toString();
						vLsit[i] = isInLocalCache(cachePath) ? (String) Utils
								.file2Object(cachePath) : null;
						jsonarray.add(vLsit[i]);
					}
					if (mWebView != null) {
						mWebView.loadUrl("javascript:if(API){API.executeCallback("
								+ jsonarray.toJSONString()
								+ ", "
								+ actionId
								+ ")};");
					}
				}
			});
		}

		@JavascriptInterface
		public void getSignatureOauth(final String request) {
			try {
				JSONObject jobj = (JSONObject) JSONValue.parse(request);
				long actionId = (Long) jobj.get("actionId");
				String methord = (String) jobj.get("method");
				String url = (String) jobj.get("url");
				String head = ServerConfig.getOAuthHeader(methord, url);
				final String callBackUrl = "javascript:if(API){API.executeCallback('"
						+ head + "', " + actionId + ")};";
				DGCInternal.getInstance().getMainHandler()
						.post(new Runnable() {
							@Override
							public void run() {
								if (mWebView != null) {
									mWebView.loadUrl(callBackUrl);
								}
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@JavascriptInterface
		public void commonMenu(final String menu) {
			DGCInternal.getInstance().getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					showMenuDialog(menu);
				}
			});
		}

		@Override
		@JavascriptInterface
		public Context getContext() {
			return getActivity();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		System.gc();
	}

	// Default is false. A subclass that overrides this must return the same value in onStart and
	// onDestroy, or the listener is added without being removed, or the reverse.
	protected boolean needListenWebDownload() {
		return false;
	}

	// Takes the base directory as "." for an empty cache path, the cache path itself when it ends
	// with a separator, and otherwise its parent. Both paths are made canonical so ".." and links
	// are resolved. Example: base "/sd/app/cache/" and path "/sd/app/cache/../x" resolve to
	// "/sd/app/x", which fails the prefix test.
	private static boolean isInLocalCache(String path) {
		try {
			String cache = String.valueOf(Utils.getLocalCache());
			File baseDir = (cache.length() == 0 || cache.endsWith("/") || cache
					.endsWith(File.separator)) ? new File(
					cache.length() == 0 ? "." : cache) : new File(cache)
					.getAbsoluteFile().getParentFile();
			if (baseDir == null) {
				return false;
			}
			String base = baseDir.getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The trailing separator stops a sibling such as "/sd/app/cache2/f" from matching base
			// "/sd/app/cache".
			String prefix = base.endsWith(File.separator) ? base : base
					+ File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	// Reached on the main thread through commonMenu. Each menu object's "text" becomes a list
	// item. Choosing an item sends that whole menu object's JSON back unquoted, for example
	// executeCallback({"text":"Share","id":2}, 9).
	public void showMenuDialog(String args) {
		JSONObject jObject = (JSONObject) JSONValue.parse(args);
		final JSONArray menusArray = (JSONArray) jObject.get("menus");
		final long actionId = (Long) jObject.get("actionId");
		String[] temMenus = new String[menusArray.size()];
		int index = 0;
		for (Object item : menusArray) {
			JSONObject temObject = (JSONObject) item;
			String temMenu = (String) temObject.get("text");
			temMenus[index++] = temMenu;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(temMenus, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Checks that the chosen position is still within the parsed menu array before
				// reading it.
				if (which < menusArray.size()) {
					String temMenu = menusArray.get(which).toString();
					mWebView.loadUrl("javascript:if(API){API.executeCallback("
							+ temMenu + ", " + actionId + ")};");
				}
			}
		});
		Dialog q = builder.create();
		q.show();
	}

	public void checkPage(String content) {
		if (content != null && content.startsWith("htmlbody://")
				&& content.length() > 20) {
			int index = content
					.indexOf("<meta name=\"company\" content=\"talvetro\">");
			if (index < 0) {
				DGCInternal.getInstance().getMainHandler()
						.post(new Runnable() {
							@Override
							public void run() {
								if (mEmptyRecord != null) {
									showEmpty(mEmptyRecord, true);
								}
								if (mWebView != null) {
									mWebView.setVisibility(View.GONE);
								}
							}
						});
			}
		}
	}

	// Pushes one package's state to the page as a 'gamestatus' event. Example: ("p", 3, 40, 0)
	// fires an object with packageName "p", state 3, down_progress 40 and unzip_progress 0.
	public void UpdateState(String packageName, int state, int percentInt,
			int unzipProgress) {
		JSONObject object = new JSONObject();
		object.put("packageName", packageName);
		object.put("state", Integer.valueOf(state));
		object.put("down_progress", Integer.valueOf(percentInt));
		object.put("unzip_progress", Integer.valueOf(unzipProgress));
		String url = "javascript:if(API){API.fireEvent( 'gamestatus',"
				+ object.toJSONString() + ")};";
		Console.poke(url);
		if (mWebView != null) {
			mWebView.loadUrl(url);
		}
	}

	public void backRefresh(String url) {
		// The URL is wrapped in single quotes and passed as the event argument.
		url = "javascript:if(API){API.fireEvent( 'pageback', '" + url
				+ "')};";
		Console.poke(url);
		if (mWebView != null) {
			mWebView.loadUrl(url);
		}
	}

	// Turns download events into page states: start, update and pending give 3; installed gives 2;
	// uninstalled gives 0; silent installing gives 7; a failed silent install gives 5.
	DownloadModel.Listener mDownladListener = new DownloadModel.Listener() {

		@Override
		public void onStart(final Game g) {

			UpdateState(g.getPackageName(), 3, g.getPercentInt(),
					g.getUnzipProgress());
		}

		@Override
		public void onUpdate(final Game g) {

			UpdateState(g.getPackageName(), 3, g.getPercentInt(),
					g.getUnzipProgress());
		}

		@Override
		public void onStop(final Game g) {

			// Status 200 gives 5, 193 gives 4, and 198 runs a fresh installed-app check. Any other
			// stop status gives 6.
			if (g.getStatus() == 200) {
				UpdateState(g.getPackageName(), 5, g.getPercentInt(),
						g.getUnzipProgress());
			} else if (g.getStatus() == 193) {
				UpdateState(g.getPackageName(), 4, g.getPercentInt(),
						g.getUnzipProgress());
			} else if (g.getStatus() == 198) {
				UpdateState(
						g.getPackageName(),
						GameUtil.CheckGameSatus(getActivity(),
								g.getPackageName(), g.getVersionCode()),
						g.getPercentInt(), g.getUnzipProgress());
			} else {
				UpdateState(g.getPackageName(), 6, g.getPercentInt(),
						g.getUnzipProgress());
			}
		}



		@Override
		public void onAdd(Game g) {

		}

		@Override
		public String getGamePackageName() {
			return mPakgeName;
		}

		@Override
		public void onPending(Game g) {
			UpdateState(g.getPackageName(), 3, g.getPercentInt(),
					g.getUnzipProgress());
		}

		@Override
		public void onInstalled(String packageName) {
			UpdateState(packageName, 2, 0, 0);
		}

		@Override
		public void onUninstalled(String packageName) {
			UpdateState(packageName, 0, 0, 0);
		}

		@Override
		public void onSilentInstalling(Game g) {
			UpdateState(g.getPackageName(), 7, g.getPercentInt(),
					g.getUnzipProgress());
		}

		@Override
		public void onSilentInstallFailed(Game g) {
			UpdateState(g.getPackageName(), 5, g.getPercentInt(),
					g.getUnzipProgress());
		}
	};

	public BaseActivity getActivity() {
		return BaseWebViewActivity.this;
	}

	// Kept in a field so the cancel button can dismiss it. Each call to showExitDialog replaces
	// it.
	Dialog closeDialog = null;

	@Override
	public void showExitDialog() {
		int downloads = 0;
		downloads = DownloadModel.getInstance().getRunSize();
		String msg = "";
		// A different message is shown while DownloadModel reports running downloads.
		if (downloads > 0) {
			msg = "正在下载中,是否退出?";
		} else {
			msg = "是否退出?";
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(
				this);
		builder.setTitle("提示");
		builder.setMessage(msg);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				// On confirm, bIsFirstShow is reset and LocalAppModel is cleared before the
				// activity finishes.
				bIsFirstShow = true;
				LocalAppModel.clear();
				finish();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				closeDialog.dismiss();
			}
		});
		closeDialog = builder.create();
		closeDialog.setCanceledOnTouchOutside(false);
		closeDialog.show();
	}

	// With version type 1, login goes through DGCInternal's authentication with callbacks that do
	// nothing. Otherwise UserLoginActivity opens with request code 2, and the extra named by key
	// is set to true. The dialog is dismissed in both cases, and tapping outside it does not close
	// it.
	public void showLoginDialog(final String key) {

		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.login))
				.setMessage(getString(R.string.require_login))
				.setPositiveButton(getString(R.string.login),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (DGCInternal.getInstance()
										.getCurrentVersionType() == 1) {
									DGCInternal.getInstance()
											.getAuthentication()
											.login(getActivity(),
													new Callback() {

														@Override
														public void onSuccess(
																String uid) {

														}

														@Override
														public void onFail(
																Callback.ErrorMsg errorMsg) {

														}
													});
								} else {
									Intent intent = new Intent();
									intent.setClass(getActivity(),
											UserLoginActivity.class);
									intent.putExtra(key, true);
									startActivityForResult(intent, 2);
								}

								dialog.dismiss();
							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show()
				.setCanceledOnTouchOutside(false);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onStart() {
		// Registered before super.onStart, and removed in onDestroy under the same condition.
		if (needListenWebDownload() == true) {
			DownloadModel.getInstance().addDownloadListener(mDownladListener);
		}
		super.onStart();
	}

	@Override
	protected void onRestart() {
		// Sent before super.onRestart, then cleared so later restarts do not repeat the event.
		if (mRefreshURL != null) {
			backRefresh(mRefreshURL);
			mRefreshURL = null;
		}
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		if (needListenWebDownload() == true) {
			DownloadModel.getInstance().removeDownloadListener(
					mDownladListener);
		}
		super.onDestroy();
	}

	@Override
	public boolean isCanClick() {
		// DGCInternal.gClickTime is static, so this 700 ms guard is shared across screens. Only
		// accepted clicks update it: with a click accepted at t=1000, one at t=1500 is rejected
		// and one at t=1700 is accepted.
		if (System.currentTimeMillis() - DGCInternal.gClickTime < 700) {
			return false;
		}
		DGCInternal.gClickTime = System.currentTimeMillis();
		return true;
	}

	@Override
	public void ReloadData() {
		super.ReloadData();
	}
}
