/*
 * Hosts the app's five main tabs as fragments switched by a RadioGroup, routes launch and new
 * intents to a tab, and runs the self-upgrade flow. Upgrade data moves from checkNewVersion to
 * compareVersion, then to one of the update popups, which queue an APK through CLDownloadManager.
 * When DownloadManager reports the download complete, finishReceiver opens the installer. During a
 * forced upgrade, forceDialog, fGame, tv1, tv2 and pb are shared between showForceDownloading, the
 * polling handler and the receiver. initUi must run before newIntent or changeTab, because both
 * use mTabs and gHeader.
 */
package com.talvetro.hiledou.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetro.hiledou.BaseActivity;
import com.talvetro.hiledou.BaseFragment;
import com.talvetro.hiledou.Hiledou;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.exceptions.UpdateFailedException;
import com.talvetro.hiledou.fragment.BoxFragment;
import com.talvetro.hiledou.fragment.GameFragment;
import com.talvetro.hiledou.fragment.GlobalHeader;
import com.talvetro.hiledou.fragment.MallFragment;
import com.talvetro.hiledou.fragment.PlazaFragment;
import com.talvetro.hiledou.fragment.RecommendationFragment;
import com.talvetro.hiledou.http.RequestExecutor;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.managers.CLDownloadManager;
import com.talvetro.hiledou.managers.DownloadService;
import com.talvetro.hiledou.managers.UpdateManager;
import com.talvetro.hiledou.models.DownloadModel;
import com.talvetro.hiledou.models.GameModel;
import com.talvetro.hiledou.models.LocalAppModel;
import com.talvetro.hiledou.models.UserModel;
import com.talvetro.hiledou.push.SkynetService;
import com.talvetro.hiledou.utils.Callback;
import com.talvetro.hiledou.utils.Console;
import com.talvetro.hiledou.utils.ContextUtil;
import com.talvetro.hiledou.utils.LinuxShell;
import com.talvetro.hiledou.utils.NetUtil;
import com.talvetro.hiledou.utils.StringUtil;
import com.talvetro.hiledou.utils.Utils;
import com.talvetro.hiledou.widgets.quickaction.DownloadTipsPopup;
import com.talvetro.lib.analysis.SkyNetAgent;

import java.io.File;
import java.net.URLDecoder;
import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Acts as its own tab listener, so every check change in mTabs, including those caused by
 * changeTab's performClick, arrives in onCheckedChanged.
 */
public class HomeActivity extends BaseActivity implements
		RadioGroup.OnCheckedChangeListener {

	/**
	 * 首页
	 */
	public static final int TAB_FIRIT = 0;

	/**
	 * 游戏
	 */
	public static final int TAB_GAME = 1;

	/**
	 * 百宝箱
	 */
	public static final int TAB_GAMEBOX = 2;

	/**
	 * 网游
	 */
	public static final int TAB_ACTIVITY = 3;

	/**
	 * 聊吧
	 */
	public static final int TAB_BBS = 4;

	/**
	 * 恢复操作，标记界面是否可以更改radio button的热点事件
	 */
	private boolean mResume = true;

	/**
	 * 标记当前Tab中选中的button
	 */
	private RadioButton mCurrentButton;

	/**
	 * 应用头部
	 */
	private GlobalHeader gHeader;

	/**
	 * 应用标签
	 */
	private RadioGroup mTabs;

	/**
	 * 更新管理
	 */
	private UpdateManager mUpdateManager = null;

	/**
	 * 当前fragment
	 */
	public BaseFragment mLastFragment;

	/**
	 * 当前选中的按钮ID
	 */
	private int mCurrentId;

	/**
	 * This field is reassigned from the receiving context on every broadcast. showForceDownloading
	 * declares a local DisplayMetrics with the same name, which hides this field inside that
	 * method.
	 */
	private DownloadManager dm;

	/**
	 * Assigned only in showForceDownloading and never reset to null. Once a forced upgrade has
	 * started, the handler and finishReceiver treat the activity as being in forced-upgrade mode.
	 */
	private Dialog forceDialog;// 强升的对话框显示进度

	/**
	 * Bound only when showForceDownloading inflates its layout. tv1 receives the percentage and
	 * tv2 receives the "downloaded KB/total KB" text from the handler.
	 */
	private TextView tv1, tv2;

	private ProgressBar pb;

	/**
	 * Always holds the CLDownloadManager singleton; several methods re-fetch it into this field
	 * before use.
	 */
	private CLDownloadManager downloadManager;

	/**
	 * The Game built for a forced upgrade. The handler uses it to look up download progress and to
	 * delete the partial APK when the network is lost.
	 */
	private Game fGame;

	private CLDownloadManager.DownloadEvent event;

	/**
	 * Reset to 0 by a delayed task 3 seconds after the first back press, so two presses must fall
	 * inside that window to exit.
	 */
	private int i = 0;// 记录用户点击了退出按钮多少次

	/**
	 * Polls forced-upgrade progress. Each message reposts message 0 after 500 ms, so the loop runs
	 * until the network drops here or finishReceiver removes message 0.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// With no network, the forced upgrade is abandoned. The progress dialog closes, the
			// partially downloaded APK is deleted, and polling stops.
			if (!NetUtil.isConnecting(HomeActivity.this)) {
				Toast.makeText(HomeActivity.this, "升级失败，请检查网络设置",
						Toast.LENGTH_SHORT).show();
				if (forceDialog != null) {
					forceDialog.dismiss();
				}
				if (fGame != null) {
					deleteOldFile(fGame);
				}
				handler.removeMessages(0);
				return true;
			} else {
				// The event is looked up again on every tick because the download may not be
				// registered yet on the first few ticks. While it is missing, both values stay at
				// -1 and the display is left unchanged.
				downloadManager = CLDownloadManager.getInstance();
				event = downloadManager.findDownloadEvent(fGame);
				int downloadkb;
				if (event == null) {
					downloadkb = -1;
				} else {
					downloadkb = event.getDownloadingKB();
				}

				int downloadAllkb;
				if (event == null) {
					downloadAllkb = -1;
				} else {
					downloadAllkb = event.getAllKB();
				}
				int progress = -1;

				// Float division keeps fractions. For example, 512 of 2048 KB gives 0.25 × 100 =
				// 25%, whereas integer division would give 0 until the download finished.
				if (downloadkb >= 0 && downloadAllkb > 0) {
					progress = (int) (((float) downloadkb / downloadAllkb) * 100);
				}

				if (progress >= 0) {
					tv1.setText(progress + "%");
					pb.setProgress(progress);
				}
				if (downloadkb >= 0 && downloadAllkb > 0) {
					tv2.setText(downloadkb + "KB/" + downloadAllkb + "KB");
				}

				// Reschedules the next poll; this self-posting is what keeps the loop alive.
				handler.sendEmptyMessageDelayed(0, 500);
			}
			return false;
		}
	});

	/**
	 * Registered in onCreate and unregistered in onDestroy. It receives every DownloadManager
	 * completion, not only downloads started by this activity.
	 */
	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
			String action = intent.getAction();
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
				// isforce is true whenever showForceDownloading has run in this activity, because
				// forceDialog is never cleared.
				boolean isforce = false;
				if (forceDialog != null) {
					isforce = true;
					forceDialog.dismiss();
					handler.removeMessages(0);
				}
				// Defaults to id 0 if the extra is missing. For an unknown id the cursor is empty,
				// so neither the installer nor dequeue runs.
				long downloadId = intent
						.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(downloadId);
				Cursor c = dm.query(query);
				if (c.moveToFirst()) {
					int columnIndex = c
							.getColumnIndex(DownloadManager.COLUMN_STATUS);
					// Only a successful download opens the installer. Failed downloads skip this
					// but are still dequeued below.
					if (DownloadManager.STATUS_SUCCESSFUL == c
							.getInt(columnIndex)) {
						String uriString = c
								.getString(c
										.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
						Console.poke(uriString);
						// Opens the downloaded file with the APK MIME type. FLAG_ACTIVITY_NEW_TASK
						// is required because the start comes from the receiver's context.
						Intent promptInstall = new Intent(Intent.ACTION_VIEW);
						promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						promptInstall
								.setDataAndType(Uri.parse(uriString),
										"application/vnd.android.package-archive");
						context.startActivity(promptInstall);
					}
					// Removes the finished download from CLDownloadManager's queue, whatever its
					// status.
					CLDownloadManager.getInstance().dequeue(downloadId);
				}
				// After a forced upgrade, the activity closes once the download ends, whether or
				// not the install prompt was shown.
				if (isforce) {
					finish();

				}

			}
		}
	};

	/**
	 * The order matters. The layout must be set before initUi, and initUi must run before
	 * newIntent, which changes tabs. The receiver is registered before any upgrade download can
	 * start.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DSTrackAPI.getInstance().initAppTrack();
		setContentView(R.layout.home);

		Intent intent = new Intent(Hiledou.getInstance_2(),
				DownloadService.class);
		startService(intent);

		registerReceiver(finishReceiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));

		requestNotifaction();
		initUi();
		checkNewVersion(false);
		Bundle bundle = this.getIntent().getExtras();
		mUpdateManager = UpdateManager.getInstance(this);
		// A TAB extra of GAMEBOX skips the game update check. So do extras that carry no TAB
		// value, because tab is null in that case. A launch with no extras always runs the check.
		if (bundle != null) {
			String tab = bundle.getString("TAB");
			if (tab != null && !tab.equals("GAMEBOX")) {
				mUpdateManager.checkGameUpdate(true);
				// SEARCH opens SearchActivity on top, while the tab is still chosen later by
				// newIntent.
				if (tab.equals("SEARCH")) {
					Intent i = new Intent(this, SearchActivity.class);
					startActivity(i);
				}
			}
		} else {
			mUpdateManager.checkGameUpdate(true);
		}

		// These steps run only on a fresh start, not when the system recreates the activity:
		// auto-registration, tab routing, the startup dialogs, the push service and the session
		// log.
		if (savedInstanceState == null) {
			DGCInternal.getInstance().getAuthentication()
					.autoResiter(this, null);
			newIntent(getIntent(), true);

			// Together the two branches mean the paused-downloads prompt appears unless the launch
			// carries a non-empty PUSHID.
			if (bundle != null
					&& StringUtil.isEmpty(bundle.getString("PUSHID"))) {
				showDownloadDialog();
			} else if (bundle == null) {
				showDownloadDialog();
			}
			showSilentInstalSettingDialog();
			// Version type 0 is the only case that starts SkynetService; the same check gates
			// requestNotifaction.
			if(DGCInternal.getInstance().getCurrentVersionType() == 0){
				SkynetService.startSelf(this);
			}

			addSessionLog();
		}

	}

	/**
	 * Shown at most once in practice. It returns if the question was already answered, silent
	 * install is already on, or Utils.isRoot() is false. Both buttons mark it answered, and the
	 * dialog cannot be cancelled, so the user must press one of them.
	 */
	private void showSilentInstalSettingDialog() {
		if (DGCInternal.getInstance().isSilentInstallSetted()
				|| DGCInternal.getInstance().isSilentInstall()
				|| !Utils.isRoot()) {
			return;
		}
		final View view = getLayoutInflater().inflate(R.layout.silent_install_dialog, null);
		final CheckBox silentInstall = (CheckBox) view
				.findViewById(R.id.silent_install);
		final CheckBox installToSdcard = (CheckBox) view
				.findViewById(R.id.install_to_sdcard);
		final Dialog dialog = new Dialog(this, R.style.transparent);
		dialog.setCancelable(false);
		dialog.setContentView(view);
		view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				DGCInternal.getInstance().setSilentInstallSetted(true);
				// Ticking the box is not enough. LinuxShell.isRoot() is checked again at click
				// time, and if it fails only a toast is shown and the setting stays off.
				if (silentInstall.isChecked()) {
					if (LinuxShell.isRoot()) {
						DGCInternal.getInstance().setSilentInstall(true);
					} else {
						Toast.makeText(HomeActivity.this, "自动安装打开失败.",
								Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		view.findViewById(R.id.cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						DGCInternal.getInstance().setSilentInstallSetted(true);
					}
				});
		// Keeps the SD-card checkbox enabled only while silent install is ticked.
		silentInstall
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						installToSdcard.setEnabled(isChecked);
					}
				});
		dialog.show();
	}

	/**
	 * The tab comes from dealTab without switching. If the intent names no tab (-1), version type
	 * 1 opens the box tab when there are queued downloads or installed games. Other types open it
	 * only on Wi-Fi with paused downloads, during creation (flag true) and without a PUSHID.
	 * Otherwise -1 is passed on and changeTab falls back to the first tab.
	 */
	private void newIntent(Intent intent, boolean flag) {
		int index = dealTab(intent, false);
		// flag 用来区别是否为创建时调用
		if (index == -1) {
			if (DGCInternal.getInstance().getCurrentVersionType() == 1) {
				if (DownloadModel.getInstance().GetDownLoadApkNum() > 0
						|| LocalAppModel.getAllInstalledGamesCache(this).size() > 0) {
					index = 2;
				}
			} else {
				if (NetUtil.isWifi(this)
						&& DownloadModel.getInstance().getPauseSize() > 0
						&& flag
						&& StringUtil
								.isEmpty(intent.getStringExtra("PUSHID")))
					index = 2;
			}
		}

		changeTab(index);
		// Looks up the fragment registered under this fixed tag. If it is a BoxFragment and
		// dealTab stored a package name, that page is opened and the name is cleared so it is used
		// only once.
		Fragment fagment_2 = getSupportFragmentManager()
				.findFragmentByTag("2131100018");
		if (fagment_2 != null && fagment_2 instanceof BoxFragment) {
			if (null != mServicePackageName) {
				((BoxFragment) fagment_2).changePage(mServicePackageName);
				mServicePackageName = null;
			}
		}
	}

	/**
	 * Must run after setContentView and before any tab change, since changeTab and
	 * onCheckedChanged use mTabs and gHeader directly.
	 */
	private void initUi() {
		mTabs = (RadioGroup) findViewById(R.id.tab);
		mTabs.setOnCheckedChangeListener(this);
		gHeader = (GlobalHeader) findViewById(R.id.global_header);
	}

	public RadioGroup getTab() {
		return mTabs;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the checked radio id under "level".
		outState.putInt("level", mTabs.getCheckedRadioButtonId());
	}

	/**
	 * Intents can arrive while the activity is paused, when mResume is false. It is set to true
	 * first so the tab change in newIntent is not reverted by onCheckedChanged.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		mResume = true;
		Bundle bundle = intent.getExtras();
		if (intent != null && bundle != null) {
			String tabName = bundle.getString("TAB");
			String updateName = bundle.getString("update");
			String dialog = bundle.getString("from");
			// Coming from the download-complete notification clears the model's list of completed
			// downloads.
			if (dialog != null && dialog.equals("notification_complete")) {
				// 如果消息是点击通知过来的
				DownloadModel.getInstance().clearComplete();
			}
			// The game-center update request reruns the silent version check; the GAMEBOX tab only
			// records an analytics event here.
			if (tabName != null && tabName.equals("HOME")
					&& updateName != null
					&& updateName.equals("gameCenterUpdate")) {
				checkNewVersion(false);
				DSTrackAPI.getInstance().trackEvent("q1");
			} else if (tabName != null && tabName.equals("GAMEBOX")) {
				DSTrackAPI.getInstance().trackEvent("p4");
			}
		}
		newIntent(intent, false);
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		// While paused, any check change is undone by re-checking the id saved in onPause.
		if (!mResume) {
			radioGroup.check(mCurrentId);
			return;
		}
		// Restores the previous button's unselected text colour before highlighting the new one,
		// so only one tab is highlighted.
		if (mCurrentButton != null)
			mCurrentButton.setTextColor(0xff838384);
		mCurrentButton = (RadioButton) mTabs.findViewById(checkedId);
		mCurrentButton.setTextColor(0xfffafcff);
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		// Each tab's fragment is tagged with its radio id as a string. A fragment created earlier
		// is found here and reattached instead of being rebuilt.
		BaseFragment currentFragment = (BaseFragment) getSupportFragmentManager()
				.findFragmentByTag(checkedId + "");
		boolean isAttach = true;
		switch (checkedId) {
		case R.id.cover:
			gHeader.setTitle("推荐");
			break;
		case R.id.game:
			gHeader.setTitle("游戏");
			break;
		case R.id.mall:
			gHeader.setTitle("网游");
			break;
		case R.id.liaoba:
			gHeader.setTitle("广场");
			break;
		case R.id.box:
			gHeader.setTitle("我的游戏");
			break;
		}
		// Nothing was found under the tag, so a new fragment is created and must be added rather
		// than attached.
		if (currentFragment == null) {
			switch (checkedId) {
			case R.id.cover:
				if (currentFragment == null) {
					currentFragment = new RecommendationFragment();
				}
				break;
			case R.id.game:
				if (currentFragment == null)
					currentFragment = new GameFragment();
				break;
			case R.id.mall:
				if (currentFragment == null)
					currentFragment = new MallFragment();
				break;
			case R.id.liaoba:
				if (currentFragment == null)
					currentFragment = new PlazaFragment();
				break;
			case R.id.box:
				if (currentFragment == null)
					currentFragment = new BoxFragment();
				break;
			}
			isAttach = false;
		}

		if (currentFragment == null) {
			Toast.makeText(this, "No tab known for tag " + checkedId,
					Toast.LENGTH_SHORT).show();
		} else {
			// Detaching the old fragment keeps it in the manager under its tag so it can be found
			// later. Reselecting the current fragment commits an empty transaction.
			if (currentFragment != mLastFragment) {
				if (null != mLastFragment) {
					ft.detach(mLastFragment);
				}
				if (!isAttach) {
					ft.add(R.id.container, currentFragment, checkedId + "");
				} else {
					ft.attach(currentFragment);
				}
				mLastFragment = currentFragment;
			}
			ft.commit();
			// Runs the transaction at once so the new fragment is attached before this method
			// returns, and mLastFragment matches what is on screen.
			getSupportFragmentManager().executePendingTransactions();
			// Records an analytics code for each tab; the codes are not in tab-index order.
			switch (checkedId) {
			case R.id.cover:
				DSTrackAPI.getInstance().trackEvent("01");
				break;
			case R.id.game:
				DSTrackAPI.getInstance().trackEvent("02");
				break;
			case R.id.mall:
				DSTrackAPI.getInstance().trackEvent("04");
				break;
			case R.id.liaoba:
				DSTrackAPI.getInstance().trackEvent("05");
				break;
			case R.id.box:
				DSTrackAPI.getInstance().trackEvent("03");
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The current fragment handles back first. If it does not consume it, back from the
		// recommendation tab starts the exit sequence, and from any other tab returns to the first
		// tab.
		if (mLastFragment.onBackPressed()) {
			return;
		} else {
			if(mLastFragment instanceof RecommendationFragment){
				onExit();
			}else{
				changeTab(TAB_FIRIT);
			}
		}
	}

	/**
	 * Two back presses within 3 seconds exit. A first press at 0 s sets i to 1 and shows the
	 * toast, and a second press at 2 s makes i 2, which finishes the activity. A press at 4 s
	 * falls after the reset and starts over at 1.
	 */
	public void onExit() {
		// 触屏两次重置才退出
		if (i == 0) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					i = 0;
				}
			}, 3000);
			DGCInternal.getInstance().makeToast("再按一次返回键退出程序");
		}

		i++;
		if (i >= 2) {
			LocalAppModel.clear();
			finish();
			return;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(finishReceiver);
		if (mUpdateManager != null) {
			mUpdateManager.clearNotification();
		}
		// Downloads keep running after the activity closes only if background downloading is
		// enabled.
		if (!DGCInternal.getInstance().isDownloadInBackground()) {
			DownloadModel.getInstance().stop();
		}
		SkyNetAgent.onEndSession(this);
		DSTrackAPI.getInstance().endAppTrack();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
				.cancel(R.string.notificaiton_complete);
	}

	/**
	 * Sends a GET to the server's version/check path with the channel and this package name. With
	 * isNeedToast true, a non-cancellable progress dialog covers the request and closes on success
	 * or failure. The flag is passed on so compareVersion can report that no update exists.
	 */
	public void checkNewVersion(final boolean isNeedToast) {
		String path = DGCInternal.getInstance().getHiledouServer() + "version/"
				+ "check";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("channel", DGCInternal.getInstance().getChannelId());
		params.put("game_uri", this.getPackageName());
		if (isNeedToast) {
			final ProgressDialog pDialog = ProgressDialog.show(this, null,
					"正在获取新版本信息,请稍候...", true, false);
			RequestExecutor.makeRequestInBackgroundGet(path, params,
					RequestExecutor.FLAG_DEFAULT, new Callback() {
						@Override
						public void onSuccess(String object) {
							compareVersion(object, true);
							pDialog.dismiss();

						}

						@Override
						public void onFail(Callback.ErrorMsg errorMsg) {
							pDialog.dismiss();
							Console.poke(errorMsg.toString());
						}

					});
		} else {
			RequestExecutor.makeRequestInBackgroundGet(path, params,
					RequestExecutor.FLAG_DEFAULT, new Callback() {
						@Override
						public void onSuccess(String object) {
							compareVersion(object, false);
						}

						@Override
						public void onFail(Callback.ErrorMsg errorMsg) {
							Console.poke(errorMsg.toString());
						}

					});
		}

	}

	/**
	 * Expects a "result" object holding version, is_force and download_url, plus optional
	 * release_note and title, which default to "". For example, server version 12 against an
	 * installed versionCode of 11 shows the forced popup if is_force is true, otherwise the normal
	 * popup. Equal versions only produce the "already latest" toast when requested.
	 */
	private void compareVersion(String object, boolean isNeedToast) {
		JSONObject jsonObject = (JSONObject) JSONValue.parse(object.toString());
		jsonObject = (JSONObject) jsonObject.get("result");
		int version = Integer.parseInt(jsonObject.get("version").toString());
		boolean isForce = Boolean.parseBoolean(jsonObject.get("is_force")
				.toString());
		String url = jsonObject.get("download_url").toString();
		String content = "";
		if (jsonObject.get("release_note") != null) {
			content = jsonObject.get("release_note").toString();
		}
		String title = "";
		if (jsonObject.get("title") != null) {
			title = jsonObject.get("title").toString();
		}
		int cversion;
		try {
			cversion = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionCode;
			if (version > cversion) {
				if (isForce) {
					showForceUpdateDialog(url, version, title, content);
				} else {
					showNormalUpdateDIalog(title, content, url, version);
				}
			} else if (isNeedToast) {
				Toast.makeText(getApplicationContext(), "当前版本已是最新版本",
						Toast.LENGTH_SHORT).show();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Console.poke(e.toString());
		}
	}

	/**
	 * An AlertDialog form of the update prompt. Confirm queues the APK download, and cancel either
	 * closes the dialog or, for a forced update, finishes the activity.
	 */
	public void showUpdateDialog(final boolean isForce, final String url,
			final int version) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.tips))
				.setMessage("发现新版本，立即升级!")
				.setPositiveButton(getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String urlString = url;
								if (url == null || url.equals(""))
									return;
								if (!urlString.startsWith("http://")
										&& !urlString.startsWith("https://")) {
									urlString = "http://" + urlString;
								}
								CLDownloadManager downloadManager = CLDownloadManager
										.getInstance();
								downloadManager.initialise(HomeActivity.this);
								Game g = new Game();
								// Id "1" and a name derived from the app name plus the version
								// identify the self-update in CLDownloadManager.
								g.setId("1");
								g.setPackageName(HomeActivity.this
										.getString(R.string.app_name)
										+ version);// 保证每次下载的文件名都是唯一的
								g.setName(HomeActivity.this
										.getString(R.string.app_name));
								g.setApk(urlString);
								downloadManager.downloadGame(g);
							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (!isForce) {
									dialog.dismiss();
								} else {
									finish();
								}

							}
						}).create();
		dialog.show();
		// Called after show, so touches outside do not dismiss the dialog once it is visible.
		dialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Shows only the forced-update view in a non-cancellable popup. Clicking the button dismisses
	 * the popup, requires an SD card, creates the public Downloads folder if needed, deletes any
	 * earlier APK of the same name, starts the download and then opens the progress dialog.
	 */
	private void showForceUpdateDialog(final String url, final int version,
			String title, String content) {
		final DownloadTipsPopup dialog = new DownloadTipsPopup(this);
		dialog.getUpdateView().setVisibility(View.GONE);
		dialog.getForceUpdateView().setVisibility(View.VISIBLE);
		dialog.getTitle().setText(title);
		dialog.getUpdate().setText("升级到新版本");
		dialog.setOnUpdateClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Without an SD card the popup is already gone and only a toast appears, so the
				// forced update is not started.
				if (!Utils.hasSDCard()) {
					Toast.makeText(HomeActivity.this, "请插入sd卡完成升级",
							Toast.LENGTH_SHORT).show();
				} else {
					String urlString = url;
					if (url == null || url.equals(""))
						return;
					if (!urlString.startsWith("http://")
							&& !urlString.startsWith("https://")) {
						urlString = "http://" + urlString;
					}
					String direct = Environment
							.getExternalStoragePublicDirectory(
									Environment.DIRECTORY_DOWNLOADS).toString();

					File file = Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
					// Creates the public Downloads directory when it is missing, since
					// deleteOldFile and the downloaded APK both use that location.
					if (file == null || !file.exists()) {
						File dir = new File(direct);
						dir.mkdirs();
					}
					downloadManager = CLDownloadManager.getInstance();
					downloadManager.initialise(HomeActivity.this);
					fGame = new Game();
					fGame.setId("1");
					fGame.setVersionCode(version);
					fGame.setPackageName(HomeActivity.this
							.getString(R.string.app_name)
							+ version);// 保证每次下载的文件名都是唯一的
					fGame.setName(HomeActivity.this.getString(R.string.app_name));
					fGame.setApk(urlString);
					// Removes an existing file with this version's name before downloading, so the
					// new download does not find the old file in its place.
					deleteOldFile(fGame);
					downloadManager.downloadGame(fGame);
					// Must follow downloadGame so the handler can find the download event for
					// fGame.
					showForceDownloading(fGame);

				}

			}
		});
		dialog.setCancelable(false);
		dialog.getTips_content().setText(Html.fromHtml(content));
		dialog.showPopupWindow();
	}

	/**
	 * Builds the forced-upgrade progress dialog, binds tv1, tv2 and pb for the handler, and starts
	 * polling after 500 ms. The dialog cannot be cancelled, so it stays until the receiver or the
	 * handler dismisses it.
	 */
	private void showForceDownloading(Game fgame) {

		View view = getLayoutInflater().inflate(R.layout.downloading_dialog,
				null);
		((TextView) view.findViewById(R.id.title)).setText("软件升级");
		tv1 = (TextView) view.findViewById(R.id.tv_progress);
		tv2 = (TextView) view.findViewById(R.id.tv_progress_kb);
		pb = (ProgressBar) view.findViewById(R.id.pb);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;

		// The dialog is 90% of the screen width; for example, a width of 1080 px gives 1080 × 9 /
		// 10 = 972 px.
		view.setMinimumWidth(screenWidth * 9 / 10);
		forceDialog = new Dialog(this, R.style.dialogStyle);
		forceDialog.setCancelable(false);
		forceDialog.setCanceledOnTouchOutside(false);
		forceDialog.setContentView(view);
		forceDialog.show();
		downloadManager = CLDownloadManager.getInstance();
		event = downloadManager.findDownloadEvent(fgame);
		handler.sendEmptyMessageDelayed(0, 500);

	}

	/**
	 * Optional-update popup. "忽略" dismisses it and records event 16. "立即更新" follows the same path
	 * as the forced update but uses a local Game and shows no progress dialog, recording event 15.
	 * Showing the popup records event 14.
	 */
	private void showNormalUpdateDIalog(String title, String content,
			final String url, final int version) {
		final DownloadTipsPopup dialog = new DownloadTipsPopup(this);
		dialog.getTitle().setText(title);
		dialog.getNo().setText("忽略");
		dialog.getYes().setText("立即更新");
		dialog.setOnNoClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				DSTrackAPI.getInstance().trackEvent("16");
			}
		});
		dialog.setOnYesClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (!Utils.hasSDCard()) {
					Toast.makeText(HomeActivity.this, "请插入sd卡完成升级",
							Toast.LENGTH_SHORT).show();
				} else {
					String urlString = url;
					if (url == null || url.equals(""))
						return;
					if (!urlString.startsWith("http://")
							&& !urlString.startsWith("https://")) {
						urlString = "http://" + urlString;
					}
					String direct = Environment
							.getExternalStoragePublicDirectory(
									Environment.DIRECTORY_DOWNLOADS).toString();

					File file = Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
					if (file == null || !file.exists()) {
						File dir = new File(direct);
						dir.mkdirs();
					}
					downloadManager = CLDownloadManager.getInstance();
					downloadManager.initialise(HomeActivity.this);
					Game g = new Game();
					g.setId("1");
					g.setPackageName(HomeActivity.this
							.getString(R.string.app_name)
							+ version);// 保证每次下载的文件名都是唯一的
					g.setName(HomeActivity.this.getString(R.string.app_name));
					g.setApk(urlString);
					deleteOldFile(g);
					downloadManager.downloadGame(g);
					DSTrackAPI.getInstance().trackEvent("15");
				}
			}
		});
		dialog.getTips_content().setText(Html.fromHtml(content));
		dialog.showPopupWindow();
		DSTrackAPI.getInstance().trackEvent("14");

	}

	/**
	 * 删除之前已经下载的同名apk
	 */
	private void deleteOldFile(Game game) {
		// Builds the file path as the Downloads directory plus the package name and ".apk". When
		// external storage is not mounted, apk stays null and nothing is deleted.
		File apk = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			apk = new File(Environment
					.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_DOWNLOADS).toString()
					+ "/" + game.getPackageName() + ".apk");
		}
		if (apk != null && apk.exists())
			apk.delete();

	}

	/**
	 * Set by dealTab for the ACTIVITIES/ACTIVITY sub tab from the "detailurl" extra, and also
	 * through setDetailUrl.
	 */
	private String detailUrl;

	public void setDetailUrl(String url) {
		detailUrl = url;
	}

	public String getDetailUrl() {
		return detailUrl;
	}

	/**
	 * 处理Intent中传入的TAB及其子TAB
	 * 
	 * @param intent
	 * @param changeTab true：执行TAB跳转操作 false：不执行TAB跳转操作
	 * @return 对应的tab序号，未识别时为-1
	 */
	private int dealTab(Intent intent, boolean changeTab) {
		// Maps the TAB extra to an index: HOME 0, GAME 1, GAMEBOX 2, ACTIVITIES 3, and photounion
		// or BBS 4. It also fills mSubTab, detailUrl, the download-game fields and
		// mServicePackageName as side effects. webview and PICFALL start another activity and
		// leave the index at -1, and an unrecognised TAB returns -1 at once.
		Bundle bundle = intent.getExtras();
		int index = -1;
		if (bundle != null) {
			String tab = intent.getExtras().getString("TAB");
			if (tab != null) {
				if (tab.equals("HOME")) {
					index = 0;
				} else if (tab.equals("GAME")) {
					index = 1;
					String subTab = intent.getExtras().getString("SUBTAB");
					// When no SUBTAB is given, mSubTab keeps whatever an earlier intent set; an
					// unrecognised SUBTAB sets it to -1.
					if (subTab != null) {
						if (subTab.equals("NEWEST")) {
							mSubTab = 1;
						} else if (subTab.equals("HOT")) {
							mSubTab = 0;
						} else if (subTab.equals("COMPILATION")) {
							mSubTab = 2;
						} else if (subTab.equals("CATEGORY")) {
							mSubTab = 3;
						} else {
							mSubTab = -1;
						}
					}
				} else if (tab.equals("GAMEBOX")) {
					index = 2;
					String gameID = intent.getExtras().getString("gameID");
					// A gameID is parsed as a long, and the profile is fetched through GameModel.
					// A non-numeric id or an UpdateFailedException is only printed, and no
					// download game is set.
					if (null != gameID) {
						try {
							Game game = GameModel.getGameProfile(this,
									Long.parseLong(gameID));
							setDownLoadGame(game);
							setShowDownLoadDialog(true);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (UpdateFailedException e) {
							e.printStackTrace();
						}
					} else {
						String apkurl = intent.getExtras().getString("apkurl");
						String icon = intent.getExtras().getString("icon");
						String name = intent.getExtras().getString("name");
						String pkg = intent.getExtras().getString("pkg");
						// Without a gameID, all four of apkurl, icon, name and pkg must be present
						// to build the Game. The showdialog extra defaults to true.
						boolean bSHowDialog = intent.getExtras().getBoolean("showdialog", true);
						if (null != apkurl && null != icon && null != name
								&& null != pkg) {
							Game game = new Game();
							game.setApk(apkurl);
							game.setIcon(icon);
							game.setName(name);
							game.setPackageName(pkg);
							
							setShowDownLoadDialog(bSHowDialog);
							setDownLoadGame(game);
						}
					}
					// Stored even when the download fields were incomplete; newIntent consumes it
					// once and then clears it.
					mServicePackageName = intent.getExtras().getString("pkg");
				} else if (tab.equals("ACTIVITIES")) {
					index = 3;
					String subTab = intent.getExtras().getString("SUBTAB");
					if (subTab != null) {
						if (subTab.equals("PROMOTION")) {
							mSubTab = 0;
						} else if (subTab.equals("GIFT")) {
							mSubTab = 1;
						} else if (subTab.equals("NEWS")) {
							mSubTab = 1;
						} else if (subTab.equals("ACTIVITY")) {
							mSubTab = 2;
							detailUrl = intent.getExtras().getString("detailurl");
						} else if (subTab.equals("3")) {
							mSubTab = 3;
						} else {
							mSubTab = -1;
						}
					}
				} else if (tab.equals("webview")) {
					// SUBTAB carries a URL-encoded address, which is decoded and opened in
					// WebViewActivity. The index stays -1, so no tab is selected here.
					String subTab = intent.getExtras().getString("SUBTAB");
					if (subTab != null) {
						Intent i = new Intent(getApplicationContext(),
								WebViewActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.putExtra("WEB_TYPE", "OTHER");
						i.putExtra("url", URLDecoder.decode(subTab));
						startActivity(i);
					}

				} else if (tab.equals("photounion") || tab.equals("BBS")) {
					String subTab = intent.getExtras().getString("SUBTAB");
					// PICFALL opens PhotoUnionActivity with index left at -1; any other SUBTAB,
					// including none, selects tab 4.
					if("PICFALL".equals(subTab)){
						Intent i = new Intent(getApplicationContext(),
								PhotoUnionActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
					}else{
						index = 4;
					}

				} else {
					return index;
				}
				// With changeTab true, even an index of -1 reaches changeTab and selects the first
				// tab through its default case. newIntent passes false.
				if (changeTab) {
					changeTab(index);
				}
			}
		}
		return index;
	}

	/**
	 * 活动页面的url
	 */
	private String mActivityUrl = null;

	public String getActivityUrl() {
		return mActivityUrl;
	}

	public void setActivityUrl(String url) {
		mActivityUrl = url;
	}

	/**
	 * -1 means no sub tab was requested; GAME uses 0 to 3 and ACTIVITIES uses 0 to 3.
	 */
	private int mSubTab = -1;

	/**
	 * 默认打开的子TAB，如最新、热门、专题等
	 */
	public int getDefaultSubTab() {
		return mSubTab;
	}

	public void setDefaultSubTab(int pageId) {
		mSubTab = pageId;
	}

	/**
	 * Set by dealTab for GAMEBOX intents, together with mPushDownloadGame, and exposed through the
	 * getters below.
	 */
	private boolean mShowDownLoadDilog = false;

	private Game mPushDownloadGame = null;

	/**
	 * Package name from the GAMEBOX intent; newIntent passes it to BoxFragment and then sets it to
	 * null.
	 */
	private String mServicePackageName;

	public boolean isShowDownloadDialog() {
		return mShowDownLoadDilog;
	}

	public void setShowDownLoadDialog(boolean show) {
		mShowDownLoadDilog = show;
	}

	public Game getDownLoadGame() {
		return mPushDownloadGame;
	}

	public void setDownLoadGame(Game game) {
		mPushDownloadGame = game;
	}

	/**
	 * 跳转到
	 * 
	 * @param index
	 *            指示的tab
	 */
	public void changeTab(int index) {
		// Maps a tab index to its radio id. TAB_ACTIVITY maps to the mall button, and any unknown
		// index, including -1, maps to the first tab.
		int id;
		switch (index) {
		case TAB_FIRIT:
			id = R.id.cover;
			break;
		case TAB_GAME:
			id = R.id.game;
			break;
		case TAB_GAMEBOX:
			id = R.id.box;
			break;
		case TAB_ACTIVITY:
			id = R.id.mall;
			break;
		case TAB_BBS:
			id = R.id.liaoba;
			break;
		default:
			id = R.id.cover;
			break;
		}
		// The colours are set here as well, because clicking an already checked RadioButton does
		// not change the group's selection, so onCheckedChanged would not run.
		if (mCurrentButton != null)
			mCurrentButton.setTextColor(0xff838384);
		mCurrentButton = (RadioButton) mTabs.findViewById(id);
		mCurrentButton.setTextColor(0xfffafcff);
		// The click checks the button, and the resulting check change makes onCheckedChanged swap
		// in the matching fragment.
		mCurrentButton.performClick();
	}

	private void showDownloadDialog() {
		// Prompts only on Wi-Fi when paused downloads exist. The count is formatted into the
		// message resource.
		final int size = DownloadModel.getInstance().getPauseSize();
		if (NetUtil.isWifi(this) && size > 0) {
			String tips = getString(R.string.download_all_tips, size);
			final DownloadTipsPopup dialog = new DownloadTipsPopup(
					HomeActivity.this);
			dialog.setOnNoClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});
			dialog.setOnYesClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
                    // When the no-Wi-Fi notice setting is on, that dialog is shown instead of
                    // resuming all downloads.
                    if(DGCInternal.getInstance().isNoWIFInotify()) {
                    	Utils.showNOWIFInotifyDialog(HomeActivity.this);
                    	return;
                    }
                    DownloadModel.getInstance().startAll();
				}
			});
			dialog.getTips_content().setText(tips);
			dialog.showPopupWindow();
		}
	}

	@Override
	protected void onPause() {
		// Saves the checked id before pausing, so onCheckedChanged can restore it if the selection
		// changes while mResume is false.
		mResume = false;
		mCurrentId = mTabs.getCheckedRadioButtonId();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mResume = true;
	}

	private void addSessionLog(){
		// Posts one session record per fresh start with device, app, channel, network, screen and
		// OS details. The callback is null, so the response is ignored.
		String url = DGCInternal.getInstance().getSessionLogServer() + "gcs/"
				+ "sessionLog/add";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("di", ContextUtil.getUUID(Hiledou.getInstance_2()));
		params.put("pk", DGCInternal.getCustomerKey());
		params.put("pn", Hiledou.getInstance_2().getPackageName());
		params.put("ci", DGCInternal.getInstance().getChannelId());

		params.put("nt",
				ContextUtil.getNetworkType(Hiledou.getInstance_2()));
		params.put("dr", ContextUtil.getResolutionAsString(Hiledou
				.getInstance_2()));
		params.put("db", Build.BRAND);
		params.put("dm", Build.MODEL);
		params.put("ov", Build.VERSION.RELEASE);
		String ver = "";
		// If the version lookup throws, "av" is sent as an empty string rather than the request
		// being skipped.
		try {
			ver = getApplication().getPackageManager().getPackageInfo(
					Hiledou.getInstance_2().getPackageName(), 0).versionName;
		} catch (Exception e) {
			Console.poke(e);
		}
		params.put("av", ver);
		RequestExecutor.makeRequestInBackgroundPost(url, params,
				RequestExecutor.FLAG_DEFAULT, null);
	}
	
	public void requestNotifaction(){
		Player p = DGCInternal.getInstance().getCurrentPlayer();
		// Counts notifications since the stored time, which defaults to 0 when none is saved. A
		// missing player sends an empty uid.
		long lastTime = DGCInternal.getInstance().getSharedPreferences().getLong("notifications_lasttime", 0); 
		if (DGCInternal.getInstance().getCurrentVersionType() == 0) {
			UserModel.requestNewNotificationsCount(p == null ? "" : p.uid,
				lastTime,  new Callback() {

				@Override
				public void onSuccess(String objects) {
					// Expects the count under "result" and shows it in the header. Any parse error
					// is printed, and the header is left unchanged.
					try {
						JSONObject jsonObject = (JSONObject) JSONValue.parse(objects);
						String num = jsonObject.get("result").toString();
						gHeader.setMsg(num);	
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFail(Callback.ErrorMsg objects) {
					Console.poke(objects);
				}
			});
		}
	}

}
