/*
 * Runs the game download service: it keeps a pool of download tasks, drives a DownloadManager, and
 * reports progress to bound clients through an AIDL binder and to the user through two
 * notifications. mPoolPackage and mPoolId index the same Game objects by package name and by
 * download id, and update() maps each DownloadInfo back to its Game through the id map. Download
 * callbacks and install events are posted to mHandler, which updates the pool, writes the
 * database, broadcasts to clients and refreshes notifications on one thread. When a download stops
 * with status 200 the file is installed, after BSpatch merging or unpacking by UnzipTask where
 * that applies.
 */
package com.talvetro.hiledou.managers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.StatFs;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.talvetro.hiledou.Hiledou;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.activity.HomeActivity;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.beans.GameLocal;
import com.talvetro.hiledou.bspatch.BSpatch;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.models.GameModel;
import com.talvetro.hiledou.models.LocalAppModel;
import com.talvetro.hiledou.models.LotteryModel;
import com.talvetro.hiledou.provider.DBUtil;
import com.talvetro.hiledou.provider.LotteryDao;
import com.talvetro.hiledou.provider.Tables;
import com.talvetro.hiledou.utils.Callback;
import com.talvetro.hiledou.utils.ContextUtil;
import com.talvetro.hiledou.utils.StringUtil;
import com.talvetro.hiledou.utils.Utils;
import com.mdroid.download.DownloadInfo;
import com.mdroid.download.DownloadListener;
import com.mdroid.download.DownloadManager;
import com.mdroid.download.Helpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipException;

import org.apache.commons.io.FileUtils;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class DownloadService extends Service implements DownloadListener {

	/**
	 * Download directory on external storage. It is the hint in every DownloadInfo, the place
	 * where mergerPatchFile writes merged APKs, and it is created by startTask after a download
	 * starts.
	 */
	private static final String PATH = Environment.getExternalStorageDirectory() + "/.talvetro/downloads/";

	public static final String LPK_MIME_TYPE = "application/lpk";
	public static final String MANIFEST = "manifest";

	/**
	 * Relative to external storage. Unpacked APKs go into a subfolder named by the hashCode of the
	 * package file name, and deleteTask computes the same folder from the game's file name to
	 * remove it.
	 */
	public static String APK_PATH = ".talvetro/temp";

	private DownloadManager mDownloadManager;
	private UpdateManager mUpdateManager;

	/**
	 * Both maps are filled from DBUtil in onCreate and by startTask, and the ON_STOP 198 case
	 * removes from both, so they are kept in step.
	 */
	private Map<String, Game> mPoolPackage;
	private Map<Long, Game> mPoolId;
	/**
	 * Created lazily by the SILENT_INSTALLING case. Its size sets installing, so repeated reports
	 * for one package count once.
	 */
	private Map<String, Game> silentInstallMaps;

	private Notification mRunningNotification;
	private Notification mCompleteNotificaiton;

	/**
	 * Set first in onDestroy; after that sendNotification only cancels, so messages still queued
	 * on the handler cannot repost notifications.
	 */
	private boolean mIsDestory;

	/**
	 * Message codes for mHandler. ON_ADD, ON_PENDING, ON_UPDATE_UNZIP and the silent-install codes
	 * carry a Game, the download codes carry a DownloadInfo, and UNINSTALLED/INSTALLED carry a
	 * package name.
	 */
	private static final int ON_ADD = 1;
	private static final int ON_PENDING = 2;
	private static final int ON_EXCUTE = 3;
	private static final int ON_START = 4;
	private static final int ON_UPDATE = 5;
	private static final int ON_STOP = 6;
	private static final int UNINSTALLED = 7;
	private static final int INSTALLED = 8;
	private static final int ON_UPDATE_UNZIP = 9;
	private static final int SILENT_INSTALLING = 10;
	private static final int SILENT_INSTALL_FAILED = 11;

	/**
	 * Every broadcast below walks the list from the last index down between beginBroadcast and
	 * finishBroadcast, and swallows RemoteException so one dead client does not stop the others
	 * from being told.
	 */
	private RemoteCallbackList<IDownloadCallback> mCallbacks = new RemoteCallbackList<IDownloadCallback>();

	/**
	 * Binder handed to bound clients. Task methods delegate to the service's synchronized methods,
	 * and the query methods read the pool directly.
	 */
	private IDownloadService.Stub mBinder = new IDownloadService.Stub() {

		@Override
		public void registerCallback(IDownloadCallback cb) throws RemoteException {
			mCallbacks.register(cb);
		}

		@Override
		public void unregisterCallback(IDownloadCallback cb) throws RemoteException {
			mCallbacks.unregister(cb);
		}

		@Override
		public boolean containsTask(long id) throws RemoteException {
			return mDownloadManager.contains(id);
		}

		@Override
		public int startTask(Game game) throws RemoteException{
			return DownloadService.this.startTask(game);
		}

		@Override
		public void stopTask(Game game) throws RemoteException {
			DownloadService.this.stopTask(game);
		}

		@Override
		public void deleteTask(Game game, boolean deleteFile) throws RemoteException {
			DownloadService.this.deleteTask(game, deleteFile);
		}

		@Override
		public List<Game> getGames() throws RemoteException {

			// Copies the values into a new list so the caller never iterates the live map view.
			return new ArrayList<Game>(mPoolPackage.values());
		}

		@Override
		public int getState(String packageName) throws RemoteException {

			// -1 means the package is not in the pool.
			int status = -1;
			Game game = mPoolPackage.get(packageName);
			if (game != null) {
				status = game.getStatus();
			}
			return status;

		}

		@Override
		public Game getGame(String packagename) throws RemoteException {

			return mPoolPackage.get(packagename);
		}

		@Override
		public int getPauseSize() throws RemoteException {
			int size = 0;
			for (Game game : mPoolPackage.values()) {
				int status = game.getStatus();
				if (status == 200) {
					continue;
				} else if (status == 192) {
					continue;
				} else if (status == 190) {
					continue;
				} else if (status >= 948) {
					continue;
				} else {
					size ++;
				}
			}
			return size;
		}

		@Override
		public int getRunSize() throws RemoteException {
			return DownloadService.this.getRunSize();
		}

		@Override
		public void startAll() throws RemoteException {
			for (Game game : mPoolPackage.values()) {
				int status = game.getStatus();
				if (status == 200) {
					continue;
				}
				if (status == 192) {
					continue;
				}

				if (status == 190) {
					continue;
				}
				if (status >= 948) {
					continue;
				}
				startTask(game);
			}
		}

		@Override
		public void installed(String packageName) throws RemoteException {
			DownloadService.this.installed(packageName);
		}

		@Override
		public void uninstalled(String packageName) throws RemoteException {
			DownloadService.this.uninstalled(packageName);
		}

		@Override
		public void unzip(Game game) throws RemoteException {
			DownloadService.this.unzip(game);
		}

		@Override
		public void setDownloadCount(int count) throws RemoteException {
			mDownloadManager.setCount(count);
		}

		@Override
		public void stop() throws RemoteException {
			mDownloadManager.stop();
		}

		@Override
		public void silentInstalling(String packagename, String name) throws RemoteException {
			DownloadService.this.silentInstalling(packagename, name);
		}

		@Override
		public void silentInstallFailed(String packagename, String name, String errMessage, String file)
				throws RemoteException {
			DownloadService.this.silentInstallFailed(packagename, name, errMessage, file);
		}

		@Override
		public void clearComplete() throws RemoteException {
			DownloadService.this.clearComplete();
		};

	};

	/**
	 * Created without a Looper, so it runs on the thread that builds the service, which for an
	 * Android Service is the main thread; this is why the cases below can show toasts and touch
	 * the pool without extra locking.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(final Message msg) {
			switch (msg.what) {
				case ON_ADD: {
					int i = mCallbacks.beginBroadcast();
					while (i > 0) {
						i--;
						try {
							mCallbacks.getBroadcastItem(i).onAdd((Game) msg.obj);
						} catch (RemoteException e) {
						}
					}
					mCallbacks.finishBroadcast();
					break;
				}

				case ON_PENDING: {
					int i = mCallbacks.beginBroadcast();
					while (i > 0) {
						i--;
						try {
							mCallbacks.getBroadcastItem(i).onPending((Game) msg.obj);
						} catch (RemoteException e) {
						}
					}
					mCallbacks.finishBroadcast();
					break;
				}
				case ON_EXCUTE: {
					// ON_EXCUTE and ON_START are handled the same way. An id not in mPoolId makes
					// update return null and the message is dropped.
					Game game = update((DownloadInfo) msg.obj);
					if (game != null) {
						DBUtil.update(game);
						int i = mCallbacks.beginBroadcast();
						while (i > 0) {
							i--;
							try {
								mCallbacks.getBroadcastItem(i).onStart(game);
							} catch (RemoteException e) {
							}
						}
						mCallbacks.finishBroadcast();
						sendNotification(game);
					}
					break;
				}
				case ON_START: {
					Game game = update((DownloadInfo) msg.obj);
					if (game != null) {
						DBUtil.update(game);
						int i = mCallbacks.beginBroadcast();
						while (i > 0) {
							i--;
							try {
								mCallbacks.getBroadcastItem(i).onStart(game);
							} catch (RemoteException e) {
							}
						}
						mCallbacks.finishBroadcast();
						sendNotification(game);
					}
					break;
				}
				case ON_UPDATE: {
					// Progress ticks persist and broadcast but leave the notification alone; the
					// running notification only counts statuses, and those do not change here.
					Game game = update((DownloadInfo) msg.obj);
					if (game != null) {
						DBUtil.update(game);
						int i = mCallbacks.beginBroadcast();
						while (i > 0) {
							i--;
							try {
								mCallbacks.getBroadcastItem(i).onUpdate(game);
							} catch (RemoteException e) {
							}
						}
						mCallbacks.finishBroadcast();
					}
					break;
				}
				case ON_STOP: {
					DownloadInfo info = (DownloadInfo) msg.obj;
					Game game = update(info);
					if (game != null) {
						// The v2 event is tracked only when the stop carries a reason; it reports
						// both speeds and "status:reason".
						if(info.mReason != null){
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("gameId", game.getId());
							map.put("createSpeed", info.mSpeed+"");
							map.put("averageSpeed", info.mAverageSpeed+"");
							map.put("reason", info.mStatus+":"+info.mReason);
							DSTrackAPI.getInstance().trackEvent("v2",map);
						}
						// The final status decides the cleanup. 200 checks the lottery entry,
						// tracks and installs; 198, which deleteTask builds for tasks the manager
						// does not hold, removes the game from the database and both maps; any
						// other status is persisted and shown as a toast.
						switch (((DownloadInfo) msg.obj).mStatus) {
							case 200: {
								// 下载成功时, 检测用户有没有参加彩票活动.
								LotteryDao lotteryDao = new LotteryDao(Hiledou.getInstance_2());
								String pkgName = game.getPackageName();
								// The entry is keyed by package name and deleted before the chance
								// is reported, so one download reports it only once.
								Cursor entryCursor = lotteryDao.query("pkg_name=?", new String[] { pkgName });
								if (entryCursor.getCount() > 0) {
									// 删除.
									lotteryDao.delete("pkg_name=?", new String[] { pkgName });
									String UDID = ContextUtil.getUUID(Hiledou.getInstance_2());
									// 修改剩余抽奖次数
									LotteryModel.setLotteryChance(UDID,new com.talvetro.hiledou.utils.Callback() {
										@Override
										public void onSuccess(String object) {
											if (DGCInternal.ENVIRONMENT != 2) {
												System.out.println("download success and object= " + object);
											}
										}

										@Override
										public void onFail(com.talvetro.hiledou.utils.Callback.ErrorMsg msg) {
											if (DGCInternal.ENVIRONMENT != 2) {
												System.out.println("download failed and msg= " + msg.msg);
											}
										}
									});
								}
								HashMap<String, String> params = new HashMap<String, String>();
								params.put("package", game == null ? "" : game.getPackageName());
								DSTrackAPI.getInstance().trackEvent("07", params);
								DBUtil.update(game);
								// Installs right away only when the setting allows. LPK packages
								// go to unzip(), whose UnzipTask installs the APK it extracts;
								// patch downloads are merged with the installed APK first;
								// otherwise the downloaded file is installed as is.
								if (DGCInternal.getInstance().isInstallDirectly()) {
									if (game.getMimeType().equals(LPK_MIME_TYPE)) {
										unzip(game);
									} else {
										if(game.canUpdateWithPatch(DownloadService.this)){
											String apk = mergerPatchFile(game);
											// mergerPatchFile signals failure with an empty
											// string, so this check is what detects a failed
											// merge.
											if(apk == null || "".equals(apk)){
												Toast.makeText(DownloadService.this, R.string.patch_fail, Toast.LENGTH_SHORT).show();
											}else {
												Game.install(DownloadService.this, apk, game.getName(),game.getPackageName(),"application/vnd.android.package-archive");
											}
										}else {
											Game.install(DownloadService.this, game.getFileName(),game.getName(), game.getPackageName(), "application/vnd.android.package-archive");
										}
									}
								}
							}
								break;
							case 198:
								DBUtil.delete(game);
								mPoolPackage.remove(game.getPackageName());
								mPoolId.remove(game.getDownloadId());
								break;
							default:
								DBUtil.update(game);
								// Picks the toast by status: 498/499 get the SD card tip, 190 and
								// 193 get none, 195 gets the network tip, and anything else gets
								// the default failure text.
								switch (((DownloadInfo) msg.obj).mStatus) {
									case 498:
									case 499:
										Toast.makeText(DownloadService.this, R.string.download_failed_sdcard_tips,
												Toast.LENGTH_SHORT).show();
										break;
									case 190:
									case 193:
										break;
									case 195:
										Toast.makeText(DownloadService.this, R.string.download_failed_network_tips,
												Toast.LENGTH_SHORT).show();
										break;
									default:
										Toast.makeText(DownloadService.this, R.string.download_failed_default,
												Toast.LENGTH_SHORT).show();
								}
								break;
						}
						// Clients hear onStop for every outcome, including 198, where the game has
						// already left the pool by the time they get it.
						int i = mCallbacks.beginBroadcast();
						while (i > 0) {
							i--;
							try {
								mCallbacks.getBroadcastItem(i).onStop(game);
							} catch (RemoteException e) {
							}
						}
						mCallbacks.finishBroadcast();
						sendNotification(game);
					}
					break;
				}
				case UNINSTALLED: {
					// Drops the package from the installed-games cache and tracks event 10 only
					// when it was found there. The break right after remove keeps the iterator
					// from being used after the list changed.
					List<GameLocal> localmap = LocalAppModel.getAllInstalledGamesCache();// 更新缓存
					if (localmap != null) {
						Iterator<GameLocal> it = localmap.iterator();
						while (it.hasNext()) {
							GameLocal tem = (GameLocal) it.next();
							if (tem.getPackageName().equals(msg.obj)) {
								HashMap<String, String> params = new HashMap<String, String>();
								params.put("package", (String) msg.obj);
								DSTrackAPI.getInstance().trackEvent("10", params);
								localmap.remove(tem);
								break;
							}
						}
					}

					// The PKGTable row is deleted whether or not the cache held the package.
					getContentResolver().delete(Tables.PKGTable.CONTENT_URI, "bundle_id=?", new String[] { (String) msg.obj });

					int i = mCallbacks.beginBroadcast();
					while (i > 0) {
						i--;
						try {
							mCallbacks.getBroadcastItem(i).onUninstalled((String) msg.obj);
						} catch (RemoteException e) {
						}
					}
					mCallbacks.finishBroadcast();
					break;
				}
				case INSTALLED: {
					// A freshly installed package that was downloaded here is removed with its
					// file. For a task the manager no longer holds, deleteTask posts a 198 stop
					// that later takes it out of the pool.
					Game game = mPoolPackage.get((String) msg.obj);
					if (game != null) {
						deleteTask(game, true);
					}
					List<GameLocal> localmap = LocalAppModel.getAllInstalledGamesCache();// 更新缓存
					if (localmap != null) {
						HashMap<String, String> params = new HashMap<String, String>();
						// The package field is empty when the installed app was not in the
						// download pool.
						params.put("package", game == null ? "" : game.getPackageName());
						DSTrackAPI.getInstance().trackEvent("08", params);
						PackageManager pm = Hiledou.getInstance_2().getPackageManager();
						try {
							ApplicationInfo appInfo = pm.getApplicationInfo((String) msg.obj,
									PackageManager.GET_META_DATA);
							GameLocal gameLocal = new GameLocal(appInfo);
							gameLocal.setIsUnplay(true);

							localmap.add(gameLocal);

						} catch (PackageManager.NameNotFoundException e) {
						}
					}
					int i = mCallbacks.beginBroadcast();
					while (i > 0) {
						i--;
						try {
							mCallbacks.getBroadcastItem(i).onInstalled((String) msg.obj);
						} catch (RemoteException e) {
						}
					}
					mCallbacks.finishBroadcast();
					// Status 947 is set after deleteTask queued its stop, so the notification
					// built below still sees 947 and shows the installed ticker. Only games
					// tracked in silentInstallMaps move one unit from installing to installed.
					if (game != null) {
						game.setStatus(947);
						if (silentInstallMaps != null) {
							if (silentInstallMaps.containsKey(game.getPackageName())) {
								silentInstallMaps.remove(game.getPackageName());
								installing--;
								installed++;
							}
						}

						sendNotification(game);
					}
					break;
				}
				case ON_UPDATE_UNZIP:
					// UnzipTask posts this for each throttled progress step and once at the end.
					// 951 is shown as a space error and then rewritten to 950, so clients only
					// ever see 950 for a failure.
					Game game = (Game) msg.obj;

					if (game.getStatus() == 950) {
						Toast.makeText(DownloadService.this, "解压失败!" + "请点击安装重试.", Toast.LENGTH_SHORT).show();
					} else if (game.getStatus() == 951) {
						Toast.makeText(DownloadService.this, "SD卡空间不足,解压失败!", Toast.LENGTH_SHORT).show();
						game.setStatus(950);
					}

					int i = mCallbacks.beginBroadcast();
					while (i > 0) {
						i--;
						try {
							mCallbacks.getBroadcastItem(i).onUpdate(game);
						} catch (RemoteException e) {
						}
					}
					// Only onPostExecute sets 949 to 952, so unzipping is decremented once the run
					// ends; progress messages carry 948 and leave it alone.
					if (game.getStatus() == 952 || game.getStatus() == 950
							|| game.getStatus() == 951 || game.getStatus() == 949) {
						unzipping--;
					}
					mCallbacks.finishBroadcast();
					sendNotification(game);
					break;
				case SILENT_INSTALLING: {
					game = (Game) msg.obj;

					i = mCallbacks.beginBroadcast();
					while (i > 0) {
						i--;
						try {
							mCallbacks.getBroadcastItem(i).onSilentInstalling(game);
						} catch (RemoteException e) {
						}
					}
					// installing follows the map size, so a second report for the same package
					// does not raise it.
					if (silentInstallMaps == null) {
						silentInstallMaps = new HashMap<String, Game>();
					}
					silentInstallMaps.put(game.getPackageName(), game);
					installing = silentInstallMaps.size();
					mCallbacks.finishBroadcast();
					sendNotification(game);
					break;
				}
				case SILENT_INSTALL_FAILED: {
					// 安装失败
					game = (Game) msg.obj;
					// silentInstallFailed always attaches a Bundle, so the fixed message applies
					// only to messages built elsewhere. The file is handed to Helpers.openFile
					// with the APK MIME type.
					Bundle b = msg.getData();
					Game temgame = game;
					String errMessage = "安装失败,请重试.";
					String file = null;
					if (b != null) {
						errMessage = b.getString("error_message");
						file = b.getString("file");
						Helpers.openFile(DownloadService.this, file,
								"application/vnd.android.package-archive");
					}

					Toast.makeText(DownloadService.this, errMessage, Toast.LENGTH_SHORT).show();

					i = mCallbacks.beginBroadcast();
					while (i > 0) {
						i--;
						try {
							mCallbacks.getBroadcastItem(i).onSilentInstallFailed(temgame);
						} catch (RemoteException e) {
						}
					}
					mCallbacks.finishBroadcast();
					// A failed silent install leaves installing and is counted in installed, just
					// as a successful one is.
					if (silentInstallMaps != null) {
						if (silentInstallMaps.containsKey(temgame.getPackageName())) {
							silentInstallMaps.remove(temgame.getPackageName());
							installing--;
							installed++;
						}
					}

					sendNotification(temgame);
					break;
				}
				default:
					super.handleMessage(msg);
					break;
			}
		};

	};

	/**
	 * Counters kept apart from pool statuses: installing mirrors silentInstallMaps, unzipping
	 * rises in unzip() and falls at the end of an unzip, and installed grows until clearComplete
	 * resets it.
	 */
	private int installing = 0;
	private int unzipping = 0;
	private int installed = 0;

	@Override
	public void onCreate() {
		// The listener is set before any task can start, and the pools are loaded from the
		// database so binder queries after a restart see earlier tasks.
		super.onCreate();

		mDownloadManager = new DownloadManager(this, DGCInternal.getInstance().getDownloadCount());
		mDownloadManager.setDownloadLinstener(this);

		mUpdateManager = UpdateManager.getInstance(this);

		mPoolPackage = new HashMap<String, Game>();
		mPoolId = new HashMap<Long, Game>();
		DBUtil.getGames(mPoolPackage, mPoolId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Passes the optional net_type extra to UpdateManager.init; a null intent passes null.
		if (mUpdateManager != null) {
			String netType = null;
			if (intent != null) {
				netType = intent.getStringExtra("net_type");
			}
			mUpdateManager.init(netType);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The flag is set before anything else, so handler messages handled after this point
		// cancel notifications instead of posting them. Both notifications use their string
		// resource ids as notification ids.
		mIsDestory = true;
		super.onDestroy();
		mCallbacks.kill();
		mDownloadManager.stop();

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(R.string.notificaiton_running);
		mNotificationManager.cancel(R.string.notificaiton_complete);
	}

	public int getRunSize() {
		int size = 0;
		for (Game game : mPoolPackage.values()) {
			// Status 192 is what the running count and the "downloading" line of the notification
			// use.
			if (game.getStatus() == 192) {
				size++;
			}
		}
		return size;
	}

	public int getCompleteSize() {
		int size = 0;
		for (Game game : mPoolPackage.values()) {
			int status = game.getStatus();
			// Counts 200 and 949 to 954, but not 948 or 947; installed games reach the complete
			// notification through the installed counter instead.
			if (status == 200 || status == 954 || status == 953
					|| status == 952 || status == 950
					|| status == 951 || status == 949) {
				size++;
			}
		}
		return size;
	}

	public int getPendingSize() {
		int size = 0;
		for (Game game : mPoolPackage.values()) {
			// startTask sets 190 before it hands a task to the manager, so this counts tasks
			// queued but not yet reported as running.
			if (game.getStatus() == 190) {
				size++;
			}
		}
		return size;
	}

	/**
	 * Returns 2 when the manager already holds the task, 1 when there are no URLs or the download
	 * directory cannot be created, and 0 otherwise. A game new to the pool has its download fields
	 * reset, is inserted into the database and both maps, gets a PKGTable row if missing, and is
	 * announced with ON_ADD.
	 */
	private synchronized int startTask(Game game) {
		DGCInternal.getInstance().updateDownloadTime(System.currentTimeMillis());
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("package", game == null ? "" : game.getPackageName());
		DSTrackAPI.getInstance().trackEvent("06", params);
		File file = new File(PATH);
		int status = 0;
		// A pooled game is reused, so a paused task resumes with its stored id, file name and
		// current length.
		Game item = mPoolPackage.get(game.getPackageName());// 也许被暂停了
		if (item == null) {
			item = game;

			item.setDownloadId(0);
			item.setCurrentLength(0);
			item.setFileName(null);
			item.setMimeType(null);
			item.setLastModify(System.currentTimeMillis());

			GameModel.addDownloadStatistics(game.getId());

			DBUtil.insert(game);
			mPoolPackage.put(game.getPackageName(), game);
			mPoolId.put(game.getDownloadId(), game);

			Cursor c = getContentResolver().query(Tables.PKGTable.CONTENT_URI, null, "bundle_id=?",
					new String[] { game.getPackageName() }, null);
			if (c != null && c.getCount() == 0) {// 插入到PKGTable中
				try {
					ContentValues values = new ContentValues();
					values.put("bundle_id", game.getPackageName());
					values.put("is_game", "1");
					getContentResolver().insert(Tables.PKGTable.CONTENT_URI, values);
				} catch (Exception e) {
				}
			}
			c.close();

			onAdd(item);
		}

		if (mDownloadManager.contains(item.getDownloadId())) {
			status = 2;
		} else {

			item.setStatus(190);
			// URLs missing on the pooled game are copied from the incoming one; if neither has
			// any, the method returns 1 with the status already set to 190 and nothing started.
			if (item.getUrlList() == null) {
				if (StringUtil.isEmpty(game.getUrls())) {
					return 1;
				} else {
					item.setUrls(game.getUrls());
				}
			}

			DownloadInfo info = new DownloadInfo();
			info.mId = item.getDownloadId();
			info.mHint = PATH;
			info.mFileName = item.getFileName();
			info.mTotalBytes = item.getLength();
			info.mCurrentBytes = item.getCurrentLength();
			info.mDestination = 4;
			// LPK games are forced to the LPK MIME type, so their 200 stop routes to unzip().
			info.mMimeType = item.isLpk() ? LPK_MIME_TYPE : item.getMimeType();

			// Patch downloads fetch only the patch URL; the downloaded file is later merged by
			// mergerPatchFile.
			if (game.canUpdateWithPatch(this)) {
				info.mUris = item.getPatch().getPatchDownloadUrl();
			} else {
				info.mUris = item.getUrlList();
			}
			mDownloadManager.start(info);
			onPending(item);

			// The directory is checked only after the start call, and a failure shows only in the
			// return value.
			if (!file.exists() && !file.mkdirs()) {
				status = 1;
			}
		}

		return status;
	}

	private synchronized void stopTask(Game game) {
		// Looks the game up by package name, so the caller's copy need not carry the current
		// download id.
		Game item = mPoolPackage.get(game.getPackageName());
		if (item != null)
			mDownloadManager.stop(item.getDownloadId());
	}

	/**
	 * A task the manager holds is deleted there and its unpacked APK folder is removed. Otherwise
	 * the downloaded file may be removed and a 198 stop is built and passed to onStop, so the
	 * ON_STOP case removes the game from the database and both pools on the handler thread. The
	 * fields come from the passed game, so its download id must match the pooled one for update()
	 * to find it.
	 */
	private synchronized void deleteTask(Game game, boolean deleteFile) {
		Game item = mPoolPackage.get(game.getPackageName());// 也许被暂停了
		if (item != null) {
			if (mDownloadManager.contains(item.getDownloadId())) {
				mDownloadManager.delete(item.getDownloadId());
				String name = game.getFileName();
				File f;
				if (name != null) {
					// Same folder that UnzipTask extracts the APK into, built from the file name's
					// hashCode.
					f = new File(Environment.getExternalStorageDirectory(), APK_PATH + "/" + name.hashCode());
					if (f.exists() && DGCInternal.getInstance().isDeletePackage()) {

						FileUtils.deleteQuietly(f);

					}
				}

			} else {
				if (deleteFile && !TextUtils.isEmpty(item.getFileName()) && DGCInternal.getInstance().isDeletePackage()) {
					new File(item.getFileName()).delete();
				}
				DownloadInfo info = new DownloadInfo();
				info.mId = game.getDownloadId();

				info.mUris = game.getUrlList();

				info.mHint = PATH;
				info.mFileName = game.getFileName();
				info.mTotalBytes = game.getLength();
				info.mCurrentBytes = game.getCurrentLength();
				info.mDestination = 4;
				info.mMimeType = game.getMimeType();
				info.mStatus = 198;

				onStop(info);
			}
		}
	}

	private void unzip(Game game) {
		Game item = mPoolPackage.get(game.getPackageName());// 也许被暂停了
		// Zip control 1 marks an unzip in progress, so a second request is ignored; UnzipTask
		// keeps extracting only while it stays 1.
		if (item != null && item.getZipControl() != 1) {
			item.setStatus(948);
			item.setZipControl(1);
			unzipping++;
			UnzipTask task = new UnzipTask(item);
			task.start();
		}
	}

	private Game update(DownloadInfo info) {
		// Copies the manager's view of the task onto the pooled Game; a null return tells the
		// handler cases to ignore the message.
		Game game = mPoolId.get(info.mId);
		if (game != null) {
			game.setStatus(info.mStatus);
			game.setCurrentLength(info.mCurrentBytes);
			game.setSpeed(info.mSpeed);
			game.setLength(info.mTotalBytes);
			game.setFileName(info.mFileName);
			game.setMimeType(info.mMimeType);
		}
		return game;
	}

	private synchronized void onAdd(Game game) {
		// The on* methods only post to mHandler; all real processing happens in handleMessage.
		Message message = mHandler.obtainMessage(ON_ADD, game);
		mHandler.sendMessage(message);
	}

	protected synchronized void onPending(Game game) {
		Message message = mHandler.obtainMessage(ON_PENDING, game);
		mHandler.sendMessage(message);
	}

	@Override
	public synchronized void onExcute(DownloadInfo info) {
		Message message = mHandler.obtainMessage(ON_EXCUTE, info);
		mHandler.sendMessage(message);
	}

	@Override
	public synchronized void onStart(DownloadInfo info) {
		Message message = mHandler.obtainMessage(ON_START, info);
		mHandler.sendMessage(message);
	}

	@Override
	public synchronized void onUpdate(DownloadInfo info) {
		Message message = mHandler.obtainMessage(ON_UPDATE, info);
		mHandler.sendMessage(message);
	}

	private synchronized void onUpdate(Game game) {
		// Overload used by UnzipTask from its worker thread; it carries the Game rather than a
		// DownloadInfo.
		Message message = mHandler.obtainMessage(ON_UPDATE_UNZIP, game);
		mHandler.sendMessage(message);
	}

	@Override
	public synchronized void onStop(DownloadInfo info) {
		Message message = mHandler.obtainMessage(ON_STOP, info);
		mHandler.sendMessage(message);
		// Stamps the download time at stop, as startTask does at start.
		DGCInternal.getInstance().updateDownloadTime(System.currentTimeMillis());
	}

	public synchronized void uninstalled(String packageName) {
		Message message = mHandler.obtainMessage(UNINSTALLED, packageName);
		mHandler.sendMessage(message);
	}

	public synchronized void installed(String packageName) {
		Message message = mHandler.obtainMessage(INSTALLED, packageName);
		mHandler.sendMessage(message);
	}

	protected void silentInstalling(String packagename, String iconfile) {
		// Unknown packages are ignored. Status 953 is set on the caller's thread before the
		// message is handled.
		Game game = mPoolPackage.get(packagename);
		if (game != null) {
			game.setStatus(953);
			Message message = mHandler.obtainMessage(SILENT_INSTALLING, game);
			mHandler.sendMessage(message);
		}
	}

	protected void silentInstallFailed(String packagename, String iconfile, String errMessage, String file) {
		Game game = mPoolPackage.get(packagename);
		if (game != null) {
			// Status 954 is set at once; the message and the file path travel in the Bundle read
			// by the SILENT_INSTALL_FAILED case.
			game.setStatus(954);
			Message message = mHandler.obtainMessage(SILENT_INSTALL_FAILED, game);

			Bundle b = new Bundle();
			b.putString("error_message", errMessage);
			b.putString("file", file);
			message.setData(b);

			mHandler.sendMessage(message);
		}
	}

	protected void clearComplete() {
		// Only the installed counter is reset; the downloaded count comes from pool statuses and
		// is not affected.
		installed = 0;
	}

	/**
	 * Applies the downloaded patch to the installed app's publicSourceDir and writes PATH +
	 * "<package>_patch.apk". It returns that path when applyPatch returns 0, and "" when the app
	 * is not installed or the patch returns anything else.
	 */
	private final String mergerPatchFile(Game patch) {
		if (patch == null) {
			return "";
		}
		String patchApk = PATH + patch.getPackageName() + "_patch.apk";
		PackageManager pm = this.getPackageManager();
		ApplicationInfo ai;
		try {
			ai = pm.getApplicationInfo(patch.getPackageName(), 0);
			int result = BSpatch.applyPatch(ai.publicSourceDir, patchApk, patch.getFileName());
			if (result == 0) {
				return patchApk;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return "";
	}

	/**
	 * 发送通知.
	 * 
	 * @param game
	 */
	private void sendNotification(Game game) {
		// Maintains two notifications keyed by string resource ids: an ongoing running one and a
		// dismissible complete one. Each is cancelled when its total is zero.
		if (game != null) {
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (mIsDestory) {
				mNotificationManager.cancel(R.string.notificaiton_running);
				mNotificationManager.cancel(R.string.notificaiton_complete);
				return;
			}
			int downloading = getRunSize();
			int pending = getPendingSize();

			String gamePackageName = game.getPackageName();// 当前的这个游戏
			// Example: 2 downloading and 1 pending give total 3 and result 2, so no tip is added
			// and the text reads "2个下载中,1个等待中".
			int total = downloading + pending + installing + unzipping;
			if (total > 0) {
				int result = 0;
				if (downloading > 0)
					result++;
				if (pending > 0)
					result++;
				if (installing > 0)
					result++;
				if (unzipping > 0)
					result++;
				String tips;
				if (result > 1) {
					tips = "";
				} else {
					tips = ",点击查看";
				}
				// Opens the GAMEBOX tab of HomeActivity focused on this game. FLAG_UPDATE_CURRENT
				// lets the latest package replace the extras of the earlier PendingIntent.
				Intent notificationIntent = new Intent(this, HomeActivity.class);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				Bundle mg = new Bundle();
				mg.putString("TAB", "GAMEBOX");
				mg.putString("pkg", gamePackageName);
				notificationIntent.putExtras(mg);
				PendingIntent contentIntent = PendingIntent.getActivity(this, R.string.notificaiton_running,
						notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				String title = getString(R.string.notificaiton_running, total);
				StringBuilder sb = new StringBuilder();
				if (downloading > 0) {
					sb.append(String.format("%s个下载中", downloading));
				}
				if (pending > 0) {
					sb.append(String.format(sb.length() > 0 ? ",%s个等待中" : "%s个等待中", pending));
				}
				if (installing > 0) {
					sb.append(String.format(sb.length() > 0 ? ",%s个安装中" : "%s个安装中", installing));
				}
				if (unzipping > 0) {
					sb.append(String.format(sb.length() > 0 ? ",%s个解压中" : "%s个解压中", unzipping));
				}
				sb.append(tips);
				String temp = null;
				// The ticker names only the current game, and only for 190, 192, 953 and 948; any
				// other status leaves it null.
				switch (game.getStatus()) {
					case 190:
						temp = game.getName() + "等待中";
						break;
					case 192:
						temp = game.getName() + "下载中";
						break;

					case 953:
						temp = game.getName() + "安装中";
						break;
					case 948:
						temp = game.getName() + "解压中";
						break;
					default:
						break;
				}

				// Built once with the builder, then updated in place with a fresh time, so the
				// same notification id stays in the shade.
				if (mRunningNotification == null) {
					mRunningNotification = new NotificationCompat.Builder(this)
							.setContentTitle(title)
							.setContentText(sb)
							.setSmallIcon(R.drawable.ledou_download)
							.setAutoCancel(false)
							.setContentIntent(contentIntent)
							.setOngoing(true)
							.build();
				} else {
					mRunningNotification.when = System.currentTimeMillis();
					mRunningNotification.setLatestEventInfo(this, title, sb, contentIntent);
				}
				mRunningNotification.tickerText = temp;

				mNotificationManager.notify(R.string.notificaiton_running, mRunningNotification);
			} else {
				mNotificationManager.cancel(R.string.notificaiton_running);
			}

			int downloaded = getCompleteSize();

			// Example: 3 pool games with complete statuses and installed = 2 give a title count of
			// 5 and the text "3个下载完成,2个已安装".
			int complete = downloaded + installed;

			if (complete > 0) {
				int result = 0;
				if (downloaded > 0)
					result++;
				if (installed > 0)
					result++;
				String tips;
				if (result > 1) {
					tips = "";
				} else {
					tips = ",点击查看";
				}
				Intent notificationIntent = new Intent(this, HomeActivity.class);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				Bundle mg = new Bundle();
				mg.putString("TAB", "GAMEBOX");
				mg.putString("pkg", gamePackageName);
				mg.putString("from", "notification_complete");
				notificationIntent.putExtras(mg);
				// A request code different from the running one keeps the two PendingIntents
				// apart, so their extras, including "from", do not overwrite each other.
				PendingIntent contentIntent = PendingIntent.getActivity(this, R.string.notificaiton_complete,
						notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				String title = getString(R.string.notificaiton_complete, complete);
				StringBuilder sb = new StringBuilder();
				if (downloaded > 0) {
					sb.append(String.format("%s个下载完成", downloaded));
				}
				if (installed > 0) {
					sb.append(String.format(sb.length() > 0 ? ",%s个已安装" : "%s个已安装", installed));
				}
				sb.append(tips);
				String temp = null;
				switch (game.getStatus()) {
					case 200:
						temp = game.getName() + "下载完成";
						break;
					case 947:
						temp = game.getName() + "已安装";
						break;

					default:
						break;
				}

				if (mCompleteNotificaiton == null) {
					mCompleteNotificaiton = new NotificationCompat.Builder(this)
							.setContentTitle(title)
							.setContentText(sb)
							.setSmallIcon(R.drawable.ledou_finish)
							.setAutoCancel(false)
							.setContentIntent(contentIntent)
							.setOngoing(false)
							.setAutoCancel(true)
							.build();
				} else {
					mCompleteNotificaiton.when = System.currentTimeMillis();
					mCompleteNotificaiton.setLatestEventInfo(this, title, sb, contentIntent);
				}
				mCompleteNotificaiton.tickerText = temp;
				mNotificationManager.notify(R.string.notificaiton_complete, mCompleteNotificaiton);
			} else {
				mNotificationManager.cancel(R.string.notificaiton_complete);
			}
		}
	}

	/**
	 * Worker thread that unpacks an LPK package. getInfo reads the manifest and the total size,
	 * the free-space check may end the run early, the data entries go to the manifest directory
	 * and the APK entry to APK_PATH, and onPostExecute sets the final status and installs.
	 * Progress reaches the handler only through onUpdate(Game).
	 */
	private class UnzipTask extends Thread {
		private static final int NOT_ENOUGH_SPACE = 951;
		/**
		 * 951 is used when free space is short; every other failure reports 950.
		 */
		private int mErrorCode = 950;

		private Game mGame;
		private Info mInfo;

		/**
		 * Sums of uncompressed entry sizes in bytes. mCurrentSize keeps growing across both unZip
		 * calls, and mCurrentTime holds the last update time for throttling.
		 */
		private long mCurrentSize;
		private long mToalSize;
		private long mCurrentTime;

		public UnzipTask(Game game) {
			mGame = game;
		}

		@Override
		public void run() {

			boolean result = true;

			mInfo = getInfo(mGame);

			// An unreadable archive, a missing manifest or an empty archive ends the run with 950.
			if (mInfo == null || mToalSize == 0) {
				onPostExecute(false);
				return;
			}

			// This first update normally passes the throttle because mCurrentTime starts at 0, so
			// clients see the total before extraction starts.
			onProgressUpdate(false);

			File sdcard = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(sdcard.getPath());
			long blockSize = sf.getBlockSize();
			long availCount = sf.getAvailableBlocks();
			// Free bytes are block size times available blocks. Example: 4096 × 1000 = 4,096,000 <
			// 5,000,000 total, so the run ends with 951.
			if (blockSize * availCount < mToalSize) {
				mErrorCode = NOT_ENOUGH_SPACE;
				onPostExecute(false);
				return;
			}

			boolean r1 = false, r2 = false;

			// Zip control is checked before each step, so once it leaves 1 the remaining steps are
			// skipped and onPostExecute reports 952.
			if (mGame.getZipControl() == 1) {
				File file = new File(sdcard, mInfo.directory);
				r1 = unZip(mInfo.srcFile, file.getAbsolutePath(), mInfo.data);
			}

			if (mGame.getZipControl() == 1) {
				// The APK goes into APK_PATH/<hashCode of the source path>, which is where
				// onPostExecute installs from and deleteTask removes.
				r2 = unZip(mInfo.srcFile, new File(sdcard, APK_PATH + "/" + mInfo.srcFile.hashCode())
						.getAbsolutePath(),  mInfo.apk_name);
			}

			onPostExecute(r1 && r2 && result);

		}

		private void onProgressUpdate(boolean isFinish) {

			long currentTime = SystemClock.uptimeMillis();

			// Updates are throttled to one every 500 ms unless isFinish forces the last one.
			boolean isInterval = (currentTime - mCurrentTime) >= 500;

			if (isInterval || isFinish) {
				mCurrentTime = currentTime;
				mGame.setUnzipCurrentSize(mCurrentSize);
				mGame.setUnzipTotalSize(mToalSize);
				// Percent is current / (total / 100). Example: total 2,000,000 and current 500,000
				// give 500,000 / 20,000 = 25.
				mGame.setUnzipProgress(mToalSize == 0 ? 100 : (int) (mCurrentSize / (mToalSize / 100)));

				onUpdate(mGame);
			}
		}

		/**
		 * With zip control still 1, success sets 949 and installs the extracted APK, and failure
		 * sets mErrorCode; if control was cleared, the status is 952. Control is reset to 0 so
		 * unzip() accepts the game again, and the forced update delivers the final status to the
		 * handler.
		 */
		private void onPostExecute(boolean result) {

			int status = 0;
			if (mGame.getZipControl() == 1) {
				if (result) {
					status = 949;
					// 安装
					File sdcard = Environment.getExternalStorageDirectory();
					File file = new File(sdcard, APK_PATH + "/" + mInfo.srcFile.hashCode() + "/" + mInfo.apk_name);
					Game.install(DownloadService.this, file.getAbsolutePath(), mGame.getName(),
							mGame.getPackageName(), "application/vnd.android.package-archive");

				} else {
					status = mErrorCode;
				}
			} else {
				status = 952;
			}

			mGame.setZipControl(0);

			mGame.setStatus(status);

			onProgressUpdate(true);
		}

		/**
		 * Extracts every entry when filterName is null, otherwise only the entry named filterName
		 * or entries under filterName/. Example: "data" matches "data/a.bin" but not
		 * "database/a.bin". Any IOException returns false.
		 */
		private boolean unZip(String src, String target, String filterName) {

			int readNum;
			boolean flag = false;
			byte[] buffer = new byte[8192];
			try {
				ZipFile zipFile = new ZipFile(new File(src));
				// The trailing separator keeps a sibling such as "target2" from passing the prefix
				// test below.
				String targetPath = new File(target).getCanonicalPath() + File.separator;
				Enumeration entries=  zipFile.getEntries();
				while (entries.hasMoreElements() && mGame.getZipControl() == 1) {
					ZipEntry zipEntry = (ZipEntry) entries.nextElement();
					
					if (filterName == null || zipEntry.getName().matches("^" + filterName + "($|/.*)")) {
						
						File loadFile = new File(target, zipEntry.getName());
						// Entries whose canonical path resolves outside the target, such as
						// "../x", abort the whole extraction with false.
						if (!loadFile.getCanonicalPath().startsWith(targetPath)) {
							throw new IOException("Entry is outside of the target directory: " + zipEntry.getName());
						}
						if(zipEntry.isDirectory()){
							loadFile.mkdirs();
						}else{
							if(!loadFile.getParentFile().exists()){
								loadFile.getParentFile().mkdirs();
							}
							OutputStream out = new FileOutputStream(loadFile);
							InputStream inStream = zipFile.getInputStream(zipEntry);
							while ((readNum = inStream.read(buffer)) > 0 && mGame.getZipControl() == 1) {
								out.write(buffer, 0, readNum);
								// Progress counts bytes written, so the bar spans both the data
								// entries and the APK.
								mCurrentSize += readNum;
								onProgressUpdate(false);
							}
							out.close();
						}
					}
				}
				flag = true;
			} catch (IOException e) {
			}
			return flag;
		}

		/**
		 * Holds the LPK path plus the manifest's apk_name, data and directory values that pick
		 * which entries unZip extracts and where.
		 */
		private class Info {
			String srcFile;
			String directory;
			String data;
			String apk_name;

			public Info(String src) {
				srcFile = src;
			}
		}

		private Info getInfo(Game game) {

			// Sums all entry sizes into mToalSize, then parses the "manifest" entry as JSON. The
			// manifest's size counts as already processed. Zip, I/O and parse errors, or a missing
			// manifest entry, give null.
			String name = game.getFileName();

			ZipFile zipFile = null;
			Reader reader = null;
			try {
				zipFile = new ZipFile(name);
				Enumeration<?> enumeration = zipFile.getEntries();
				while (enumeration.hasMoreElements()) {
					ZipEntry entry = (ZipEntry) enumeration.nextElement();
					mToalSize += entry.getSize();
				}

				ZipEntry zipEntry = zipFile.getEntry(MANIFEST);
				JSONParser parser = new JSONParser();
				reader = new InputStreamReader(zipFile.getInputStream(zipEntry));
				JSONObject obj = (JSONObject) parser.parse(reader);

				Info info = new Info(name);
				info.apk_name = (String) obj.get("apk_name");
				info.data = (String) obj.get("data");
				info.directory = (String) obj.get("directory");

				mCurrentSize += zipEntry.getSize();

				return info;
			} catch (ZipException e) {
			} catch (IOException e) {
			} catch (ParseException e) {
			} catch (NullPointerException e) {
			} finally {
				if (zipFile != null) {
					try {
						zipFile.close();
					} catch (IOException ignore) {
					}
				}
				Utils.closeSilently(reader);
			}

			return null;
		}
	}

}
