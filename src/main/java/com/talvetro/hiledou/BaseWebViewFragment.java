/*
 * Hosts a WebView page and answers calls from its JavaScript: NativeObject methods receive JSON
 * text, do native work such as reading storage, starting activities or querying game downloads,
 * and reply by loading a javascript: URL that runs API.executeCallback(result, actionId) or
 * API.fireEvent on the page. Most bridge methods post their work to the main handler from
 * DGCInternal before touching views or the WebView. The header, empty-record view, input view and
 * player are set from outside, and each UI step skips itself while its view is null. Subclasses
 * supply the fragment name through getFragmentNameEx.
 */
package com.talvetro.hiledou;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.talvetro.hiledou.activity.GameInfoActivity;
import com.talvetro.hiledou.activity.LiaobaThemeActivity;
import com.talvetro.hiledou.activity.UserActivity;
import com.talvetro.hiledou.activity.UserLoginActivity;
import com.talvetro.hiledou.activity.WebViewActivity;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.helpers.ActionHelper;
import com.talvetro.hiledou.http.ServerConfig;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.models.DownloadModel;
import com.talvetro.hiledou.utils.Callback;
import com.talvetro.hiledou.utils.Console;
import com.talvetro.hiledou.utils.GameUtil;
import com.talvetro.hiledou.utils.Utils;
import com.talvetro.hiledou.widgets.Header;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * webview 基类
 */
public abstract class BaseWebViewFragment extends BaseFragment {
	private long timeout = 30 * 1000;
	/**
	 * Package most recently passed to installGame from the page.
	 */
	public String mPakgeName = null;
	protected WebView mWebView = null;
	private Header mHeader = null;
	private View mEmptyRecord = null;

	public void setEmptyRecord(View v) {
		mEmptyRecord = v;
	}

	public void setHeader(Header h) {
		mHeader = h;
	}

	private Player mPlayer;

	public void setPlayer(Player p) {
		mPlayer = p;
	}

	private View mInputView;
	/**
	 * Last URL opened from the page through toThreadInfo or openView; both write it on the main
	 * thread just as they start the new activity.
	 */
	public String mRefreshURL = null;

	public void setInputView(View iv) {
		mInputView = iv;
	}

	/**
	 * Expects JSON like {"menus":[{"text":"A"},{"text":"B"}],"actionId":7}; each menu's text
	 * becomes a dialog item, and tapping B sends the whole object back as
	 * executeCallback({"text":"B"}, 7).
	 */
	public void showMenuDialog(String text) {
		JSONObject jobj = (JSONObject) JSONValue.parse(text);
		final JSONArray jsonArray = (JSONArray) jobj.get("menus");
		// json-simple parses whole numbers as Long, so a missing actionId fails on unboxing and a
		// fractional one fails on the cast.
		final long actionId = (Long) jobj.get("actionId");

		String[] items = new String[jsonArray.size()];
		int index = 0;
		for (Object object : jsonArray) {
			items[index] = (String) ((JSONObject) object).get("text");
			index++;
		}
		new AlertDialog.Builder(getActivity())
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Guards the index against the menu array before it is read back.
						if (which < jsonArray.size()) {
							// The whole menu object is sent as a JSON literal, not just its text,
							// so the page gets every field it put in the entry.
							String content = jsonArray.get(which).toString();
							mWebView.loadUrl("javascript:if(API){API.executeCallback("
									+ content + ", " + actionId + ")};");
						}
					}
				}).create().show();

	}

	public void checkPage(String url) {
		if (url != null) {
			if (url.startsWith("htmlbody://") && url.length() > 20) {
				// A page with an empty head and body is left as it is.
				if (url.equals("htmlbody://<head></head><body></body>")) {

				} else {
					int index = url
							.indexOf("<meta name=\"company\" content=\"example-studio\">");
					// Any other page without the company meta tag is treated as foreign: the
					// empty-record view is shown and the WebView hidden.
					if (index < 0) {
						// Posted because the view changes must happen on the main thread and this
						// method may be called from another one.
						DGCInternal.getInstance().getMainHandler()
								.post(new Runnable() {

									@Override
									public void run() {
										if (mEmptyRecord != null) {
											Console.poke("webview empty record visible");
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
		}

	}

	/**
	 * 更新回调状态
	 */
	public void UpdateState(String pkgName, int state, float progress_d,
			float progress_u) {
		// Pushes a gamestatus event; for example pkgName "a.b", state 3, progress 0.5 and 0 gives
		// API.fireEvent('gamestatus',
		// {"packageName":"a.b","state":3,"down_progress":0.5,"unzip_progress":0.0}).
		JSONObject jobj = new JSONObject();
		jobj.put("packageName", pkgName);
		jobj.put("state", state);
		jobj.put("down_progress", progress_d);
		jobj.put("unzip_progress", progress_u);
		String url = "javascript:if(API){API.fireEvent( 'gamestatus',"
				+ jobj.toJSONString() + ")};";
		Console.poke(url);
		if (mWebView != null) {
			mWebView.loadUrl(url);
		}

	}

	/**
	 * There is a interface to access native method with JavaScript.
	 */
	public class NativeObject extends ANativeObject {
		/**
		 * Bridge methods run on the WebView's JavaScript thread; this one calls the loading-view
		 * helpers directly, 1 showing the loading view and any other value hiding it.
		 */
		@JavascriptInterface
		public void showLoading(int t) {
			if (t == 1) {
				ShowLoadingView();
			} else {
				DissmissLoadingView();
			}
		}

		@JavascriptInterface
		public void getPlayerInfo(final String text) {
			// Reads the current player on the main thread and replies with its uid.
			DGCInternal.getInstance().getMainHandler().post(new Runnable() {

				@Override
				public void run() {
					JSONObject jobj = (JSONObject) JSONValue.parse(text);
					long actionId = (Long) jobj.get("actionId");
					Player player = DGCInternal.getInstance()
							.getCurrentPlayer();
					// The uid is wrapped in single quotes so it reaches the page as a string, and
					// it is an empty string when no player is signed in.
					String url = "javascript:if(API){API.executeCallback('"
							+ (player == null ? "" : player.uid) + "', "
							+ actionId + ")};";
					if (mWebView != null) {
						mWebView.loadUrl(url);
					}
				}
			});
		}
		
		@Override
		@JavascriptInterface
		public void open(final String url) {
			// Hands the action string to ActionHelper on the calling thread, without posting.
			ActionHelper.doAction(getActivity(), url);
		}

		@JavascriptInterface
		public void showInputView() {

			DGCInternal.getInstance().getMainHandler().post(new Runnable() {

				@Override
				public void run() {
					if (mInputView != null) {
						mInputView.setVisibility(View.VISIBLE);
					}
				}
			});

		}

		@JavascriptInterface
		public void setTitle(final String text) {
			DGCInternal.getInstance().getMainHandler().post(new Runnable() {

				@Override
				public void run() {
					if (mHeader != null) {
						mHeader.setTitle(text);
					}
				}
			});
		}

		@SuppressLint("NewApi")
		@JavascriptInterface
		public void setStringToClipborad(String cardno) {

			// API 11 and later use the content ClipboardManager with a plain-text clip; older
			// versions fall back to the text ClipboardManager.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity()
						.getSystemService(getActivity().CLIPBOARD_SERVICE);
				android.content.ClipData clip = android.content.ClipData
						.newPlainText("label", cardno);
				clipboard.setPrimaryClip(clip);

			} else {

				android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity()
						.getSystemService(getActivity().CLIPBOARD_SERVICE);
				clipboard.setText(cardno);

			}

		}

		@JavascriptInterface
		public void toUserHome(final String uid) {
			DGCInternal.getInstance().getMainHandler().post(new Runnable() {

				@Override
				public void run() {
					// The user page opens only when the version type is 0; any other type ignores
					// the call.
					if (DGCInternal.getInstance().getCurrentVersionType() == 0) {

						Player u = new Player();
						u.uid = uid;
						Intent intent = new Intent();
						intent.setClass(getActivity(), UserActivity.class);
						intent.putExtra("player", u);
						intent.putExtra("fromBBS", true);
						startActivity(intent);

					}

				}
			});

		}

		@JavascriptInterface
		public void toThreadInfo(final String url) {
			DGCInternal.getInstance().getMainHandler().post(new Runnable() {

				@Override
				public void run() {
					Intent intent = new Intent();
					intent.setClass(getActivity(),
							LiaobaThemeActivity.class);
					intent.putExtra("url", url);
					mRefreshURL = url;
					// Started with request code 0, so the result comes back to this fragment's
					// onActivityResult.
					startActivityForResult(intent, 0);
				}
			});
		}

		@JavascriptInterface
		public void openView(final String url) {
			
			DGCInternal.getInstance().getMainHandler().post(new Runnable() {

				@Override
				public void run() {
					Intent intent = new Intent();
					intent.setClass(getActivity(), WebViewActivity.class);
					intent.putExtra("url", url);
					intent.putExtra("WEB_TYPE", "OTHER");
					startActivity(intent); 					
					mRefreshURL =url ;
				}
			});

		}

		@Override
		@JavascriptInterface
		public Context getContext() {
			// getActivity is null while the fragment is detached, so callers can receive null.
			return getActivity();

		}

		@JavascriptInterface
		public void onLoginFail() {
			DGCInternal.getInstance().getMainHandler().post(new Runnable() {

				@Override
				public void run() {
					// Shown from the main thread because a dialog cannot be built on the bridge
					// thread.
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
		public void installGame(String packageName) {
			mPakgeName = packageName;
			// Only packages DownloadModel already tracks are acted on; an unknown package changes
			// nothing but mPakgeName.
			Game g_c = DownloadModel.getInstance().getGame(packageName);
			if (g_c != null) {
				g_c.excute(getActivity());
			}
		}

		@JavascriptInterface
		public void getGameState(final String text) {
			DGCInternal.getInstance().getMainHandler().post(new Runnable() {

				@SuppressWarnings("unchecked")
				@Override
				public void run() {
					// Expects
					// {"packages":[{"packageName":..,"versionCode":..,"apkUrl":..}],"actionId":n}
					// and replies with an array of {state, down_progress, unzip_progress} in the
					// same order as the input, with no package name, so the page matches entries
					// by position.
					JSONArray jarr = new JSONArray();
					JSONObject jobj = (JSONObject) JSONValue.parse(text);
					JSONArray jsonArray = (JSONArray) jobj.get("packages");
					long actionId = (Long) jobj.get("actionId");
					// An exception in any entry ends the loop, but the callback still runs with
					// the entries built so far.
					try {
						for (Object object : jsonArray) {
							JSONObject job = new JSONObject();

							String packagename = ((JSONObject) (object))
									.get("packageName").toString();
							int versoncode = Integer
									.parseInt(((JSONObject) object).get(
											"versionCode").toString());
							String apkUrl = ((JSONObject) object).get("apkUrl")
									.toString();
							Game g_c = DownloadModel.getInstance().getGame(
									packagename);
							// Starts from the install state of the package, which a tracked
							// download then overrides.
							int state = GameUtil.CheckGameSatus(getActivity(),
									packagename, versoncode);
							int progress_d = 0;
							int progress_u = 0;
							if (g_c != null) {

								progress_d = g_c.getPercentInt();
								progress_u = g_c.getUnzipProgress();
								int statusdownlad = g_c.getStatus();
								// map the download status to the state reported to the page
								switch (statusdownlad) {
								// -1 keeps the state from CheckGameSatus; otherwise for example
								// 192 reports 3, 948 reports 8, 953 reports 7, and any status not
								// listed reports 4.
								case -1:
									break;
								case 190:
								case 192:
									state = 3;
									break;
								case 200:
								case 949:
								case 950:
								case 952:
								case 954:
									state = 5;
									break;
								case 948:
									state = 8;
									break;
								case 953:
									state = 7;
									break;
								default:
									state = 4;
									break;
								}
							}
							job.put("state", state);
							job.put("down_progress", progress_d);
							job.put("unzip_progress", progress_u);
							jarr.add(job);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					String js = "javascript:if(API){API.executeCallback("
							+ jarr.toString() + ", " + actionId + ")};";
					Console.poke(js);
					if (mWebView != null) {
						mWebView.loadUrl(js);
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
					intent.putExtra("GAME_ID",
							Long.parseLong(gameId));
					// Sets an extra with an empty key to the value COMMENT.
					intent.putExtra("", "COMMENT");
					intent.setClass(getActivity(), GameInfoActivity.class);
					startActivity(intent);
				}
			});

		}

		@Override
		@JavascriptInterface
		public void getStorage(final String text) {
			DGCInternal.getInstance().getMainHandler().post(new Runnable() {

				@Override
				public void run() {
					// Expects {"keys":[...],"actionId":n} and replies with an array of values in
					// key order.
					JSONObject jobj = (JSONObject) JSONValue.parse(text);
					JSONArray jsonArray = (JSONArray) jobj.get("keys");
					long actionId = (Long) jobj.get("actionId");
					Object[] keys = jsonArray.toArray();
					String[] values = new String[keys.length];
					JSONArray json = new JSONArray();
					for (int i = 0; i < keys.length; i++) {
						values[i] = DGCInternal
								.getInstance()
								.getSharedPreferences()
								.getString(keys[i].toString(), null);
						json.add(values[i]);
					}

					if (mWebView != null) {
						mWebView.loadUrl("javascript:if(API){API.executeCallback("
								+ json.toJSONString() + ", " + actionId + ")};");
					}
				}
			});
		}

		@Override
		@JavascriptInterface
		public void getStorageFromSDCard(final String text) {
			DGCInternal.getInstance().getMainHandler().post(new Runnable() {

				@Override
				public void run() {
					JSONObject jobj = (JSONObject) JSONValue.parse(text);
					JSONArray jsonArray = (JSONArray) jobj.get("keys");
					long actionId = (Long) jobj.get("actionId");
					Object[] keys = jsonArray.toArray();
					String[] values = new String[keys.length];
					JSONArray json = new JSONArray();
					for (int i = 0; i < keys.length; i++) {
						// Each key names a file under the local cache path; its stored object is
						// cast to String.
						values[i] = (String) Utils.file2Object(Utils
								.getLocalCache() + keys[i].toString());
						json.add(values[i]);
					}

					if (mWebView != null) {
						mWebView.loadUrl("javascript:if(API){API.executeCallback("
								+ json.toJSONString() + ", " + actionId + ")};");
					}
				}
			});
		}

		@JavascriptInterface
		public void getSignatureOauth(String text) {
			// Parsing and the OAuth header are computed on the calling thread, and only the
			// loadUrl is posted; any exception is printed and no callback reaches the page.
			try {
				JSONObject jobj = (JSONObject) JSONValue.parse(text);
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
		public void commonMenu(final String text) {
			DGCInternal.getInstance().getMainHandler().post(new Runnable() {

				@Override
				public void run() {
					// The menu dialog must be built on the main thread, hence the post.
					showMenuDialog(text);
				}
			});
		}
	}

	// 需要Login
	public void showLoginDialog() {
		// Cannot be dismissed by touching outside; Cancel only closes it.
		new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.login))
				.setMessage(getString(R.string.require_login))
				.setPositiveButton(getString(R.string.login),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Version type 1 uses the Authentication login with empty
								// callbacks, so this fragment reacts to neither success nor
								// failure.
								if (DGCInternal.getInstance()
										.getCurrentVersionType() == 1) {
									DGCInternal.getInstance()
											.getAuthentication()
											.login(getActivity(),
													new Callback() {
														@Override
														public void onSuccess(String result) {
														}

														@Override
														public void onFail(Callback.ErrorMsg error) {

														}
													});
								} else {
									Intent intent = new Intent();
									intent.setClass(getActivity(),
											UserLoginActivity.class);
									// Request code 2 lets onActivityResult tell a login result
									// from the thread page's code 0.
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
						}).show().setCanceledOnTouchOutside(false);
	}

	public abstract String getFragmentNameEx();

	@Override
	public void reloadData() {
		super.reloadData();
	}

	@Override
	public String getFragmentName() {
		// Falls back to a single space when getFragmentNameEx returns null.
		String name = " ";
		if (getFragmentNameEx() != null) {
			name = getFragmentNameEx();
		}
		return name;
	}
}
