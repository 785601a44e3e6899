/*
 * Shared base for the app's activities: its lifecycle callbacks feed page-trace events and
 * online-time stamps to singletons, and its helpers drive a subclass-supplied loading view, an
 * empty-state panel, and the login, exit and nickname dialogs. The view changes from the helpers
 * are posted to the handler from DGCInternal.getMainHandler(), so they run on that handler's
 * thread in post order. Click debouncing uses a timestamp shared with BaseFragment through
 * DGCInternal.gClickTime. Several branches depend on getCurrentVersionType() returning 1: that
 * value switches page tracking on and picks getAuthentication() login over UserLoginActivity.
 */
package com.talvetro.hiledou;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.talvetro.hiledou.activity.HomeActivity;
import com.talvetro.hiledou.activity.UserLoginActivity;
import com.talvetro.hiledou.activity.UserSettingActivity;
import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.models.DownloadModel;
import com.talvetro.hiledou.models.GameTraceEventModel;
import com.talvetro.hiledou.models.LocalAppModel;
import com.talvetro.hiledou.models.UserModel;
import com.talvetro.hiledou.utils.Console;
import com.talvetro.hiledou.utils.FinishCallBack;
import com.talvetro.hiledou.utils.StringUtil;

import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class BaseActivity extends FragmentActivity {
	/**
	 * Loading overlay set by subclasses, which must contain a TextView with id message; while it
	 * is null the show and dismiss helpers and the back-press check skip it.
	 */
	public View mLoadingView;
	/**
	 * Held in a field so the exit dialog's negative button can dismiss the dialog it belongs to;
	 * each showExitDialog call replaces it.
	 */
	Dialog closeDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The trace model is initialised with this activity before super.onCreate runs.
		GameTraceEventModel.getInstance().init(this);
		super.onCreate(savedInstanceState);
	}

	protected void onResume() {
		// HomeActivity is left out of resume tracking, and onPause applies the same exclusion so
		// the resume and pause calls stay paired.
		if (!(this instanceof HomeActivity)) {
			GameTraceEventModel.getInstance().trackResume(this);
		}
		// Online time is stamped with wall-clock time on every resume and again on destroy.
		DGCInternal.getInstance().updateOnlineTime(System.currentTimeMillis());
		super.onResume();

	};

	@Override
	protected void onPause() {
		if (!(this instanceof HomeActivity)) {
			GameTraceEventModel.getInstance().trackPause(this);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		DGCInternal.getInstance().updateOnlineTime(System.currentTimeMillis());
		super.onDestroy();
	}

	/**
	 * Returns the name it used. A null name becomes "unknow" whatever the version type, but the
	 * trace event and log line are emitted only when getCurrentVersionType() is 1. onPageOut
	 * mirrors this with the pause event.
	 */
	public String onPageIn(String name) {
		String FragmentName = name;
		if (FragmentName == null) {
			FragmentName = "unknow";
		}
		if (DGCInternal.getInstance().getCurrentVersionType() == 1) {
			GameTraceEventModel.getInstance().trackPageResume(FragmentName);
			Console.poke("onPageIn:" + FragmentName);
		}
		return FragmentName;
	}

	public String onPageOut(String name) {
		String FragmentName = name;
		if (FragmentName == null) {
			FragmentName = "unknow";
		}
		if (DGCInternal.getInstance().getCurrentVersionType() == 1) {
			GameTraceEventModel.getInstance().trackPagePause(FragmentName);
			Console.poke("onPageOut:" + FragmentName);
		}
		return FragmentName;
	}

	public void ShowLoadingView() {
		if (mLoadingView != null) {
			// The activity token removes only this activity's tokened callbacks on the shared
			// main handler. A later call also cancels any delayed dismiss still queued by
			// ShowNonetLoading.
			DGCInternal.getInstance().getMainHandler().removeCallbacksAndMessages(this);
			// Posted rather than applied directly, so the text and visibility change on the
			// handler's thread after any earlier posted runnables.
			DGCInternal.getInstance().getMainHandler().post(new Runnable() {

				@Override
				public void run() {
					((TextView) mLoadingView.findViewById(R.id.message)).setText("加载中…");
					mLoadingView.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	public void DissmissLoadingView() {
		if (mLoadingView != null) {
			// Untokened post, so the removeCallbacksAndMessages(this) in ShowLoadingView does not
			// cancel a dismiss that is already queued.
			DGCInternal.getInstance().getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					mLoadingView.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * Debounce shared by every BaseActivity and BaseFragment through the static
	 * DGCInternal.gClickTime, and a rejected click does not move the stamp. With a stamp at 1000
	 * ms, a click at 1500 returns false (500 < 700), and one at 1800 returns true and restamps to
	 * 1800.
	 */
	public boolean isCanClick() {
		boolean bFlag = true;
		if ((System.currentTimeMillis() - DGCInternal.gClickTime) < 700L) {
			bFlag = false;
		} else {
			DGCInternal.gClickTime = System.currentTimeMillis();
		}
		return bFlag;
	}

	/**
	 * Shows the loading view, then the no-network view one second later. The hide runnable is
	 * queued before the synchronous VISIBLE call, so when called on the handler's thread the view
	 * is shown, hidden when the queue reaches that runnable, and shown again with loading
	 * dismissed at uptime + 1000 ms.
	 */
	public void ShowNonetLoading(final View noNetView) {
		ShowLoadingView();
		DGCInternal.getInstance().getMainHandler().post(new Runnable() {

			@Override
			public void run() {
				noNetView.setVisibility(View.GONE);
			}
		});
		noNetView.setVisibility(View.VISIBLE);
		// Posted with this activity as token, so a later ShowLoadingView removes this pending
		// step; postAtTime takes an uptimeMillis time base.
		DGCInternal.getInstance().getMainHandler().postAtTime(new Runnable() {

			@Override
			public void run() {
				DissmissLoadingView();
				noNetView.setVisibility(View.VISIBLE);
			}
		}, this, SystemClock.uptimeMillis() + 1000);
	}

	/**
	 * A null view is ignored. The refresh button is wired only when showing, and that step expects
	 * no_data_refresh to exist whenever empty_record does.
	 */
	public void showEmpty(final View view, final boolean isVisible) {
		DGCInternal.getInstance().getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				if (view != null) {
					if (isVisible) {
						if (view.findViewById(R.id.empty_record) != null) {
							view.findViewById(R.id.empty_record).setVisibility(View.VISIBLE);
							view.findViewById(R.id.no_data_refresh).setOnClickListener(mReloadClickListener);
						}
					} else {
						if (view.findViewById(R.id.empty_record) != null) {
							view.findViewById(R.id.empty_record).setVisibility(View.GONE);
						}
					}
				}
			}
		});
	}

	View.OnClickListener mReloadClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			ReloadData();
		}
	};

	/**
	 * Empty hook run by the empty panel's refresh button; subclasses override it to refetch.
	 */
	public void ReloadData() {
	}

	public void showLoginDialog() {
		AlertDialog dialog = new AlertDialog.Builder(BaseActivity.this).setTitle(
				getString(R.string.login)).setMessage(getString(R.string.require_login)).setPositiveButton(
				getString(R.string.login),
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(android.content.DialogInterface dialog, int which) {
						// With version type 1, login goes through DGCInternal's authentication
						// with no-op callbacks. Otherwise UserLoginActivity is started for a
						// result with request code 2. The dialog is dismissed in both cases.
						if (DGCInternal.getInstance().getCurrentVersionType() == 1) {
							DGCInternal.getInstance().getAuthentication()
									.login(BaseActivity.this, new com.talvetro.hiledou.utils.Callback() {

										@Override
										public void onSuccess(String object) {

										}

										@Override
										public void onFail(
												com.talvetro.hiledou.utils.Callback.ErrorMsg errorMsg) {
										}
									});
						} else {
							Intent intent = new Intent();
							intent.setClass(BaseActivity.this, UserLoginActivity.class);
							startActivityForResult(intent, 2);
						}

						dialog.dismiss();
					}
				}).setNegativeButton(getString(R.string.cancel),
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(android.content.DialogInterface dialog, int which) {

					}
				}).show();
		// Set after show(), so a tap outside does not close the dialog.
		dialog.setCanceledOnTouchOutside(false);

	}

	/**
	 * Clears the local app model before finishing, the same pair of steps the exit dialog's
	 * confirm button runs.
	 */
	public void exit() {
		LocalAppModel.clear();
		finish();
	}

	public void showExitDialog() {
		String message;
		// A positive count of running downloads selects the message that warns downloads are in
		// progress.
		int size = DownloadModel.getInstance().getRunSize();
		if (size > 0) {
			message = "正在下载中,是否退出?";
		} else {
			message = "是否退出?";
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
		builder.setTitle("提示");
		builder.setMessage(message);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				LocalAppModel.clear();
				BaseActivity.this.finish();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				closeDialog.dismiss();
			}
		});
		closeDialog = builder.create();
		closeDialog.setCanceledOnTouchOutside(false);
		closeDialog.show();
	}

	@Override
	public void onBackPressed() {
		// Back first closes a visible loading view and stops there. Otherwise an activity opened
		// with a PUSHID extra goes to HomeActivity instead of the default back, passing the id on
		// and reusing an existing instance through CLEAR_TOP and SINGLE_TOP. Only the default path
		// pops the trace stack, and only when the version type is 1.
		if ((mLoadingView != null) && (mLoadingView.getVisibility() != View.GONE)) {
			mLoadingView.setVisibility(View.GONE);
		} else {
			String pushID = getIntent().getStringExtra("PUSHID");
			if (pushID != null) {
				Intent intent = new Intent();
				intent.putExtra("PUSHID", pushID);
				intent.setClass(this, HomeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			} else {
				if (DGCInternal.getInstance().getCurrentVersionType() == 1) {
					GameTraceEventModel.getInstance().pop();
				}
				super.onBackPressed();
			}
		}
	}

	
	
	/**
	 * Does nothing without a current player. Every submit marks the quick nickname as set, even
	 * when nothing changes. An empty entry just finishes. A name that fails verifyName leaves the
	 * dialog open with no message. A valid name is sent, and on success the "result" object
	 * becomes the current player before cb runs and the dialog closes. On failure only a toast
	 * shows and the dialog stays open.
	 */
	public void showModifyNickName(final String nickName, final FinishCallBack cb) {
		if (DGCInternal.getInstance().getCurrentPlayer() != null) {
			View contentView = this.getLayoutInflater().inflate(R.layout.quick_setnickname, null);
			final EditText etName = (EditText) contentView.findViewById(R.id.et_nickname);
			etName.setHint(nickName);
			final Dialog nickNameDialog = new Dialog(this, R.style.dialogStyle);// 使用dialogStyle
			contentView.findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DGCInternal.getInstance().setQuickNickSetted(true);
					String newname = etName.getText().toString().trim();
					if (StringUtil.isEmpty(newname)) {
						cb.onFinish();
						nickNameDialog.dismiss();
					} else if (UserSettingActivity.verifyName(newname)) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("nick_name", newname);
						UserModel.requestModifyInfo(map, null, new com.talvetro.hiledou.utils.Callback() {

							@Override
							public void onSuccess(String obj) {
								JSONObject jObject = (JSONObject) ((JSONObject) JSONValue.parse(obj))
										.get("result");
								Player mPlayer = new Player(jObject);
								DGCInternal.getInstance().setCurrentPlayer(mPlayer);
								DGCInternal.getInstance().makeToast("昵称修改成功");
								cb.onFinish();
								nickNameDialog.dismiss();
							}

							@Override
							public void onFail(com.talvetro.hiledou.utils.Callback.ErrorMsg obj) {
								DGCInternal.getInstance().makeToast(obj.msg);
							}
						});
					}
				}
			});
			nickNameDialog.setTitle("昵称设置");
			nickNameDialog.setContentView(contentView);
			WindowManager.LayoutParams lp;
			lp = nickNameDialog.getWindow().getAttributes();
			DisplayMetrics dm = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(dm);
			// Dialog width is 90% of the screen width in integer pixels: 1080 px gives 972.
			lp.width = dm.widthPixels * 9 / 10;
			nickNameDialog.getWindow().setAttributes(lp);
			nickNameDialog.show();
		}
	}

	public interface OnBackPressedLintener {
		public void onBackPressed();
	}
}
