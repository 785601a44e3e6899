/*
 * Shows the splash screen and opens HomeActivity only after four startup conditions hold: the
 * installed-games cache is built, the download model reports itself initialised, the game-package
 * refresh finishes or its 15-second timeout fires, and the 1.5-second minimum display time passes.
 * Each worker thread or handler message sets its own flag and then calls the synchronized start(),
 * so whichever finishes last triggers the launch, and mStarted makes sure it happens once. While
 * waiting, the handler animates five loading dots, the last cached splash image is shown, and the
 * server is asked which image to show next time.
 */
package com.talvetro.hiledou.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.talvetro.hiledou.R;
import com.talvetro.hiledou.beans.GamePKGS;
import com.talvetro.hiledou.beans.GamePartLink;
import com.talvetro.hiledou.exceptions.UpdateFailedException;
import com.talvetro.hiledou.http.RequestExecutor;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.models.DownloadModel;
import com.talvetro.hiledou.models.GameModel;
import com.talvetro.hiledou.models.LiaobaModel;
import com.talvetro.hiledou.models.LocalAppModel;
import com.talvetro.hiledou.provider.Tables;
import com.talvetro.hiledou.utils.SettingUtils;
import com.talvetro.hiledou.utils.StringUtil;
import com.talvetro.hiledou.widgetprovider.BoxWidgetActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class SplashActivity extends Activity {
	public final static int MSG_START = 0;
	public final static int UPDATE_GAME = 1;
	private static final int LOADING = 2;
	private boolean mLocalAppInit, mDownInit, mGameDBInit, mMinInit;
	private boolean mStarted;

	private final int TIME_OUT = 1500;

	/**
	 * True only when all four readiness flags are set and the home screen has not been launched
	 * yet; start() relies on this to launch exactly once.
	 */
	private boolean isInit() {
		return mLocalAppInit && mDownInit && mGameDBInit && mMinInit && !mStarted;
	}

	/**
	 * Runs on the main thread. MSG_START and UPDATE_GAME are timeouts that mark their step ready
	 * even if nothing else has.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_START:
				mMinInit = true;
				start();
				break;
			case UPDATE_GAME:
				mGameDBInit = true;
				start();
				break;
			case LOADING:
				// Moves the highlighted dot one place along 1→2→3→4→5→1 by swapping dot01/dot02
				// images, then re-posts itself every 250 ms until onDestroy clears the queue.
				if (currentLoadPos == 1) {
					loading1.setImageResource(R.drawable.dot02);
					loading2.setImageResource(R.drawable.dot01);
					currentLoadPos = 2;
				} else if (currentLoadPos == 2) {
					loading2.setImageResource(R.drawable.dot02);
					loading3.setImageResource(R.drawable.dot01);
					currentLoadPos = 3;
				} else if (currentLoadPos == 3) {
					loading3.setImageResource(R.drawable.dot02);
					loading4.setImageResource(R.drawable.dot01);
					currentLoadPos = 4;
				} else if (currentLoadPos == 4) {
					loading4.setImageResource(R.drawable.dot02);
					loading5.setImageResource(R.drawable.dot01);
					currentLoadPos = 5;
				} else if (currentLoadPos == 5) {
					loading5.setImageResource(R.drawable.dot02);
					loading1.setImageResource(R.drawable.dot01);
					currentLoadPos = 1;
				}
				mHandler.sendEmptyMessageDelayed(LOADING, 250);
				break;
			}
		}
	};
	private ImageView loading1, loading2, loading3, loading4, loading5;
	public int currentLoadPos = 1;
	public ImageView splash_bg, default_logo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		default_logo = (ImageView) findViewById(R.id.defaultBg);
		splash_bg = (ImageView) findViewById(R.id.splash_bg);
		setSplashBg();
		// getAvailableCacheSpace returns kilobytes, so 2048 means 2 MB. If the cache path's parent
		// is missing it returns 1024, which also ends the activity here.
		if (getAvailableCacheSpace(this) < 2048) {
			Toast.makeText(this, R.string.noSpaceError, Toast.LENGTH_SHORT).show();
			finish();
		} else {

			// Builds the installed-games cache off the main thread; start() is synchronized, so
			// calling it from this thread is serialised with the others.
			new Thread() {
				@Override
				public void run() {
					LocalAppModel.getAllInstalledGamesCache(getApplicationContext());
					mLocalAppInit = true;
					SplashActivity.this.start();
				}
			}.start();

			new Thread(new Runnable() {
				@Override
				public void run() {
					// Polls every 500 ms until the download model is ready; interruptions are
					// ignored and polling simply continues.
					while (DownloadModel.getInstance().isInited() == false) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
					}
					mDownInit = true;
					start();
				}
			}).start();

			new TaskUpdate().execute();
			this.loading1 = (ImageView) this.findViewById(R.id.loading1);
			this.loading2 = (ImageView) this.findViewById(R.id.loading2);
			this.loading3 = (ImageView) this.findViewById(R.id.loading3);
			this.loading4 = (ImageView) this.findViewById(R.id.loading4);
			this.loading5 = (ImageView) this.findViewById(R.id.loading5);
			// Starts the dot animation at once and schedules the 1.5-second minimum-display
			// message.
			mHandler.sendEmptyMessage(LOADING);
			mHandler.sendEmptyMessageDelayed(MSG_START, TIME_OUT);

			updateGamePkg();
			// The "shortcut" preference makes the launcher shortcut request a one-time step per
			// install.
			if (!DGCInternal.getInstance().getSharedPreferences().getBoolean("shortcut", false)) {
				addShortcut(this);
				DGCInternal.getInstance().getEditor().putBoolean("shortcut", true).commit();
			}
			new Thread() {
				@Override
				public void run() {
					RequestExecutor.postPackageNameCountData(SplashActivity.this);
				}
			}.start();
		}
	}

	/**
	 * Synchronized because the flags are set from several threads and the UI handler; without it
	 * two callers could both see isInit() true and open HomeActivity twice.
	 */
	private synchronized void start() {
		if (isInit()) {
			mStarted = true;
			Intent intent = new Intent(this, HomeActivity.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Clears the pending LOADING, MSG_START and UPDATE_GAME messages so the dot loop stops and
		// no start() runs after the activity is gone.
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}

	/**
	 * Decides the splash image from the "splash" preferences, then asks the server for the next
	 * one. State 0, or state 1 with no current_url, shows the default logo on white. Otherwise the
	 * image cached for per_url is decoded; if it is not cached, a load is started for a later
	 * launch and the default logo is shown now.
	 */
	private void setSplashBg() {
		final SettingUtils settingUtils = new SettingUtils(SplashActivity.this, "splash", 0);
		final long timestamp = settingUtils.getLong("timestamp", 0);
		final String current_url = settingUtils.getString("current_url", "");
		final String per_url = settingUtils.getString("per_url", "");
		final long state = settingUtils.getLong("state", 0);
		Bitmap bitmap = null;
		if (state == 0) {// 用默认闪屏
			default_logo.setVisibility(View.VISIBLE);
			splash_bg.setBackgroundColor(Color.parseColor("#FFFFFF"));
		} else {
			default_logo.setVisibility(View.GONE);
			if (current_url.equals("") && state == 1) {
				default_logo.setVisibility(View.VISIBLE);
				splash_bg.setBackgroundColor(Color.parseColor("#FFFFFF"));
			} else {
				// 先获取上一次的闪屏图片，请求新的，异步加载
				File cacheFile = Picasso.Instance().getFromDiscCache(per_url);
				if (cacheFile != null && cacheFile.exists()) {
					try {
						bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
					} catch (Exception ignore) {
					}
				} else {
					Picasso.Instance().load(per_url);
				}
				if (bitmap != null) {
					splash_bg.setImageBitmap(bitmap);
				} else {
					default_logo.setVisibility(View.VISIBLE);
					splash_bg.setBackgroundColor(Color.parseColor("#FFFFFF"));
				}
			}
		}
		// The saved timestamp goes into the request path, so after a failed download (timestamp
		// reset to 0) the next request sends 0.
		StringBuilder url = new StringBuilder(String.valueOf(DGCInternal.getInstance().getHiledouServer())).append("systems/start/").append(timestamp);
		RequestExecutor.makeRequestInBackgroundGet(url.toString(), null, RequestExecutor.FLAG_DEFAULT, new com.talvetro.hiledou.utils.Callback() {
			@Override
			public void onFail(com.talvetro.hiledou.utils.Callback.ErrorMsg errorMsg) {
			}

			@Override
			public void onSuccess(String object) {
				JSONObject jobj = (JSONObject) JSONValue.parse(object);
				JSONObject jsonBody = (JSONObject) jobj.get("result");
				final long ts = (Long) jsonBody.get("timestamp");
				final String url = (String) jsonBody.get("image_url");
				final long state = (Long) jsonBody.get("state");
				// A non-empty url with state 1 is downloaded now but only shown on the next
				// launch. On success both current_url and per_url become the new url. On error
				// current_url is cleared so the next launch uses the default, per_url keeps the
				// url, and the timestamp is reset.
				if (!url.equals("") && state == 1) {
					Picasso.Instance().load(url).fetch(new Target() {
						@Override
						public void onSuccess(Bitmap bitmap) {
							// 下载已经成功，下一次则用新的图片
							if (bitmap != null) {
								settingUtils.putLong("timestamp", ts);
								settingUtils.putLong("state", state);
								settingUtils.putString("current_url", url);// 下次使用的图片
								settingUtils.putString("per_url", url);// 下次需要更新的图片
								settingUtils.commitOperate();
							}

						}

						@Override
						public void onProgress(int progress) {
						}

						@Override
						public void onError() {
							// 下载失败，下次使用默认闪屏
							settingUtils.putString("current_url", "");
							settingUtils.putString("per_url", url);// 下次需要更新的图片
							settingUtils.putLong("timestamp", 0L);
							settingUtils.commitOperate();
						}
					});
				} else if (url.equals("") && state == 0) {// url为空，state为0，不需要缓存图片，下次用默认闪屏
					settingUtils.putLong("timestamp", ts);
					settingUtils.putLong("state", 0L);
					settingUtils.putString("current_url", "");
					settingUtils.putString("per_url", "");
					settingUtils.commitOperate();
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * Looks in the launcher's favorites provider for a row titled with the trimmed app name; any
	 * match counts as installed.
	 */
	public static boolean hasShortcut(Context context) {
		boolean isInstallShortcut = false;
		final ContentResolver cr = context.getContentResolver();
		final String AUTHORITY = "com.android.launcher.settings";
		final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/favorites?notify=true");
		Cursor c = cr.query(CONTENT_URI, new String[] { "title", "iconResource" }, "title=?", new String[] { context.getString(R.string.app_name).trim() }, null);

		if (c != null && c.getCount() > 0) {
			isInstallShortcut = true;
		}
		return isInstallShortcut;
	}

	/**
	 * Broadcasts a launcher install request named with R.string.my_game that opens
	 * BoxWidgetActivity in a new task. The "duplicate" extra is false.
	 */
	public static void addShortcut(Context context) {
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.my_game));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.drawable.widge_logo));
		shortcut.putExtra("duplicate", false);
		Intent localIntent = new Intent();
		localIntent.setAction(Intent.ACTION_MAIN);
		localIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		localIntent.setComponent(new ComponentName(context.getPackageName(), BoxWidgetActivity.class.getName()));
		localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, localIntent);
		context.sendBroadcast(shortcut);
	}

	// 删除程序_装的快捷方式
	public static void delShortcut(Context context) {
		Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
		// 快捷方式的标题
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
		ComponentName comp = new ComponentName(context, BoxWidgetActivity.class);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_MAIN).setComponent(comp));
		context.sendBroadcast(shortcut);
	}

	/**
	 * Posts UPDATE_GAME after 15 s as a fallback, so startup is not held up longer than that by a
	 * slow refresh. The thread below also sets the flag when it finishes, whether or not it
	 * succeeded.
	 */
	private void updateGamePkg() {
		mHandler.sendEmptyMessageDelayed(UPDATE_GAME, 15000);
		new Thread() {
			@Override
			public void run() {
				// 首先判断是否需要更新数据
				String time = DGCInternal.getInstance().getSharedPreferences().getString(OLDTIME, "");
				boolean isRequest = false;
				if (!time.equals("")) {
					long oldTime = Long.parseLong(time);
					long currentTime = System.currentTimeMillis();
					// Refreshes at most once per 24 hours (86,400,000 ms). For example, oldTime
					// 1,000 and current time 86,401,001 give a difference of 86,400,001, which
					// triggers a request. An empty OLDTIME always requests.
					if ((currentTime - oldTime) > 24 * 60 * 60 * 1000) {
						isRequest = true;
					}
				} else {
					isRequest = true;
				}
				if (isRequest) {
					String ts = DGCInternal.getInstance().getSharedPreferences().getString(TS, "");
					// On the first refresh the server is sent "0" as the last-known timestamp.
					if (ts.equals("")) {
						ts = "0";
					}
					try {
						GamePKGS gamePKGs = GameModel.verifyAllAppPkgs(getApplicationContext(), ts);
						if (gamePKGs != null) {
							if (gamePKGs.games != null && gamePKGs.games.size() != 0) {
								// Packages in games are inserted with is_game "1", packages in
								// no_games with "0", and black_list entries update existing rows
								// to "0". Entries that are null or have an empty bundle_id are
								// skipped.
								for (GamePKGS.GamePKG gamePKG : gamePKGs.games) {
									if (gamePKG != null && !StringUtil.isEmpty(gamePKG.bundle_id)) {
										ContentValues values = new ContentValues();
										values.put("bundle_id", gamePKG.bundle_id);
										values.put("is_game", "1");
										getContentResolver().insert(Tables.PKGTable.CONTENT_URI, values);
									}
								}
							}

							if (gamePKGs.no_games != null && gamePKGs.no_games.size() != 0) {
								for (GamePKGS.GamePKG gamePKG : gamePKGs.no_games) {
									if (gamePKG != null && !StringUtil.isEmpty(gamePKG.bundle_id)) {
										ContentValues values = new ContentValues();
										values.put("bundle_id", gamePKG.bundle_id);
										values.put("is_game", "0");
										getContentResolver().insert(Tables.PKGTable.CONTENT_URI, values);
									}
								}
							}

							if (gamePKGs.black_list != null && gamePKGs.black_list.size() != 0) {
								for (GamePKGS.GamePKG gamePKG : gamePKGs.black_list) {
									if (gamePKG != null && !StringUtil.isEmpty(gamePKG.bundle_id)) {
										ContentValues values = new ContentValues();
										values.put("is_game", "0");
										getContentResolver().update(Tables.PKGTable.CONTENT_URI, values, "bundle_id=?", new String[] { gamePKG.bundle_id });
									}
								}
							}
							// OLDTIME and TS are saved only after a non-null response, so a failed
							// request is retried on the next launch.
							SharedPreferences.Editor editor = DGCInternal.getInstance().getEditor();
							editor.putString(OLDTIME, System.currentTimeMillis() + "");
							editor.putString(TS, gamePKGs.timestamp + "");
							editor.commit();
							LocalAppModel.refreshAllInstalledGamesCache(getApplicationContext());
						}
					} catch (UpdateFailedException e) {

					} catch (Exception e) {
						/** 未知异常，这里应该没有事情要做 */
					}
				}
				mGameDBInit = true;
				SplashActivity.this.start();
			}
		}.start();
	}

	public static String TIMESTAMP = "timestamp";
	public static String OLDTIME = "oldTime";
	public static String TS = "ts";

	/**
	 * Uses the same 24-hour OLDTIME check as updateGamePkg, on OLDTIME as it was before that
	 * thread rewrites it. On UpdateFailedException, links stays null and null is passed on.
	 */
	private class TaskUpdate extends AsyncTask<View, Void, Void> {
		private HashMap<String, GamePartLink> links;
		private final String time = DGCInternal.getInstance().getSharedPreferences().getString(OLDTIME, "");

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(View... arg0) {
			try {
				// 首先判断是否需要更新数据
				boolean isRequest = false;
				if (!time.equals("")) {
					long oldTime = Long.parseLong(time);
					long currentTime = System.currentTimeMillis();
					if ((currentTime - oldTime) > 24 * 60 * 60 * 1000) {
						isRequest = true;
					}
				} else {
					isRequest = true;
				}
				if (isRequest) {
					// A stale or missing OLDTIME fetches the part links from the network;
					// otherwise they are read from the local cache.
					this.links = LiaobaModel.getAllLiaobaPart(SplashActivity.this);
				} else {
					this.links = LiaobaModel.loadLiaobaPartCache();
				}
			} catch (UpdateFailedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread after doInBackground, publishing the links map to the shared
			// DGCInternal instance.
			DGCInternal.getInstance().setGamePartLink(links);
		}
	}

	// /data/data/包名/cache/
	private long getAvailableCacheSpace(Context context) {
		long availableSize = 1024;/** 按KB算 */
		long unit = 1024;
		long blockSize = 0;
		long blockCount = 0;
		File cacheDir = context.getCacheDir();
		if (isPathUnavailable(cacheDir.getParent()))
			return availableSize;
		StatFs stat = new StatFs(cacheDir.getParent());
		blockSize = stat.getBlockSize();
		blockCount = stat.getAvailableBlocks();
		// The result is in KB. For example, 500 free blocks of 4096 bytes give 500 × (4096/1024) =
		// 2000 KB, which is below the 2048 threshold in onCreate.
		availableSize = blockCount * (blockSize / unit);
		return availableSize;
	}

	private boolean isPathUnavailable(String path) {
		if (TextUtils.isEmpty(path) || !new File(path).exists())
			return true;
		return false;
	}

}
