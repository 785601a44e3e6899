/*
 * Runs two repeating background timers once init is called. Every five minutes, one timer decides
 * whether to ask the server for a newer version of this app and for updates to installed games. It
 * makes that choice from a network-change flag or a randomly chosen hour, posts notifications, and
 * records "done" flags in shared preferences. Every five seconds, the other timer reads the
 * foreground task's package, counts launches of non-system apps, and marks installed games as
 * played. When auto speed-up is on, it also clears memory and briefly overlays the amount freed.
 * The single instance comes from getInstance, and the flags are cleared just after midnight so the
 * checks can run again each day.
 */
package com.talvetro.hiledou.managers;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.format.Formatter;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.talvetro.hiledou.LibApplication;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.activity.HomeActivity;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.beans.GameLocal;
import com.talvetro.hiledou.db.DataBase;
import com.talvetro.hiledou.db.PackageNameCountTable;
import com.talvetro.hiledou.db.RecentlyLaunchedGameTable;
import com.talvetro.hiledou.http.RequestExecutor;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.models.LocalAppModel;
import com.talvetro.hiledou.utils.Callback;
import com.talvetro.hiledou.utils.Callback.ErrorMsg;
import com.talvetro.hiledou.utils.Console;
import com.talvetro.hiledou.utils.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class UpdateManager {
	private static final String TAG = "UpdateManager";

	private Context context;
	/**
	 * Games the server reported as updatable. checkGameUpdate replaces the contents and
	 * checkOneGameUpdate appends to them. The list stays null if the constructor's package lookup
	 * fails.
	 */
	private List<Game> mUpdateGames;
	/**
	 * Installed version code of this app, compared against the server's version. It stays 0 if the
	 * lookup fails.
	 */
	private int mVersionCode = 0;
	private Timer timer = null;
	private TimerTask timerTask = null;
	private Timer searchPackagenameTimer = null;
	private TimerTask searchPackagenameTask = null;
	private int delay = 0;
	/**
	 * The first run starts at once, then repeats every 300000 ms (five minutes).
	 */
	private int duration = 1000 * 60 * 5;
	private boolean isGameCenterUpdated = false;
	private boolean isGameUpdated = false;
	private boolean isCanShowNotification = false;
	/**
	 * Package last counted by recordPackageName, so an app staying in front over many ticks is
	 * counted only once.
	 */
	private String lastPackageName = null;
	private String curPackageName = null;
	/**
	 * Hour of the daily check. -1 means no hour has been chosen yet.
	 */
	private long random = -1L;
	/**
	 * Non-null only between init and the next isNeedCheckUpdate call. That call uses it to force a
	 * check and then clears it.
	 */
	private String netType = null;
	private WindowManager wm = null;
	private WindowManager.LayoutParams wmParams = null;
	private View view;
	private MemoryClearManager memoryClearManager;
	private static final int KILL_PROCESS_COMPLETE = 1;
	/**
	 * Available memory sampled before the kill; lastMemory is sampled 500 ms after it. Their
	 * difference is what the overlay shows.
	 */
	private long preMemory;
	private long lastMemory;

	/**
	 * Foreground package for which memory was last cleared. It stops the clear from repeating
	 * while the same app stays in front.
	 */
	private String lastShowMemPackageName = null;
	private static UpdateManager updateManager = null;
	/**
	 * Notification ids 4608 and 4352. They also serve as pending-intent request codes, which keeps
	 * the two notifications' intents apart.
	 */
	private static final int GAME_UPDATE = 1024 * 4 + 512;
	private static final int GAMECENTER_UPDATE = 1024 * 4 + 256;

	/**
	 * 8192 + 512 + 16 = 8720, used as both the notification id and the request code for
	 * auto-update notices.
	 */
	public static final int GAME_AUTO_UPDATED =1024*8+512+16;

	/**
	 * Preference keys set to true after a check completes. They are reset in the midnight window.
	 */
	private static final String GAMECENTER_UPDATED = "GameCenterUpdated";
	private static final String GAME_UPDATED = "GameUpdated";

	/**
	 * If the package lookup throws, both mUpdateGames and memoryClearManager are left null.
	 */
	private UpdateManager(Context context) {
		this.context = context;
		try {
			mVersionCode = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionCode;
			mUpdateGames = new ArrayList<Game>();
			memoryClearManager = new MemoryClearManager(context);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "get cversion fail!");
			e.printStackTrace();
		}
	}

	/**
	 * Lazy and unsynchronized. The context from the first call is kept for the instance's life,
	 * and contexts passed later are ignored.
	 */
	public static UpdateManager getInstance(Context context) {
		if (UpdateManager.updateManager == null) {
			UpdateManager.updateManager = new UpdateManager(context);
		}
		return UpdateManager.updateManager;
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case KILL_PROCESS_COMPLETE:
				completeClearMemory();
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * Storing netType makes the first timer tick force a check. Calling init again cancels and
	 * replaces both timers.
	 */
	public void init(String netType) {
		this.netType = netType;
		startTimer();
		startSearchPackagenameTimer();
	}

	private void startTimer() {
		stopTimer();
		// stopTimer has just nulled timerTask, so a fresh task is always created here.
		if (timerTask == null) {
			timerTask = new TimerTask() {
				@Override
				public void run() {
					// The flags are re-read on every tick because the request callbacks set them
					// from other threads.
					isGameCenterUpdated = DGCInternal.getInstance()
							.getSharedPreferences()
							.getBoolean(GAMECENTER_UPDATED, false);
					isGameUpdated = DGCInternal.getInstance()
							.getSharedPreferences().getBoolean(GAME_UPDATED, false);
					if (isNeedCheckUpdate()) {
						if (!isGameCenterUpdated)
							checkGameCenterUpdate();
						// Game-update checks run only while DGCInternal's isCheckGameUpdate
						// returns true. The timer passes false, so a success also sets the
						// GAME_UPDATED flag.
						isCanShowNotification = DGCInternal.getInstance()
								.isCheckGameUpdate();
						if (!isGameUpdated && isCanShowNotification)
							checkGameUpdate(false);
					}
				}
			};
			timer = new Timer();
			// java.util.Timer runs the task on its own background thread, not the main thread.
			timer.schedule(timerTask, delay, duration);
		}
	}

	private void stopTimer() {
		if (timer != null) {
			// cancel stops future runs, but a run already in progress still finishes.
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask = null;
		}
	}

	private void startSearchPackagenameTimer() {
		stopSearchPackagenameTimer();
		if (searchPackagenameTask == null) {
			searchPackagenameTask = new TimerTask() {
				@Override
				public void run() {
					recordPackageName();
					recordRecentlyLaunchedGame();
					Boolean isSelectAutoSpeedUp=DGCInternal.getInstance().isAutoSpeedUp();
					if(isSelectAutoSpeedUp){
						showClearMemoryPopwindow();
					}
				}
			};
			searchPackagenameTimer = new Timer();
			// Runs with no initial delay and then every 5000 ms on the timer thread.
			searchPackagenameTimer.schedule(searchPackagenameTask, 0, 5 * 1000);
		}
	}

	private void stopSearchPackagenameTimer() {
		if (searchPackagenameTimer != null) {
			searchPackagenameTimer.cancel();
			searchPackagenameTimer = null;
		}
		if (searchPackagenameTask != null) {
			searchPackagenameTask = null;
		}
	}

	/**
	 * Three cases. If netType was set by init, it returns true when either flag is false and
	 * clears netType. Between 00:00 and 00:04 it resets both flags and the chosen hour, then
	 * returns false. Otherwise it returns true only when the current hour equals the chosen hour
	 * and the device is connected.
	 */
	private boolean isNeedCheckUpdate() {
		boolean needCheck = false;
		Time t = new Time();
		t.setToNow();
		int hour = t.hour;
		int minute = t.minute;
		isGameCenterUpdated = DGCInternal.getInstance().getSharedPreferences()
				.getBoolean(GAMECENTER_UPDATED, false);
		isGameUpdated = DGCInternal.getInstance().getSharedPreferences()
				.getBoolean(GAME_UPDATED, false);
		if (netType != null) {
			netType = null;
			if (!isGameCenterUpdated || !isGameUpdated)
				needCheck = true;
		} else {
			// A five-minute timer lands in this five-minute window about once a night, so the
			// flags reset daily.
			if (hour == 0 && minute < 5) {
				SharedPreferences.Editor editor = DGCInternal.getInstance()
						.getEditor();
				editor.putBoolean(GAMECENTER_UPDATED, false);
				editor.putBoolean(GAME_UPDATED, false);
				editor.commit();
				random = -1;
			} else {
				if (random == -1) {
					// Math.random()*17 + 6 lies in [6, 23), so rounding gives an hour from 6 to
					// 23.
					random = Math.round((Math.random() * (23 - 7 + 1)) + 6);
				}
				if (!isGameCenterUpdated || !isGameUpdated) {
					if (hour >= 6) {
						boolean bConntected = NetUtil.isConnecting(context);
						if (random == hour && bConntected) {
							needCheck = true;
						} else if (random < hour) {
							random = hour;
						}
					}
				}
			}
		}
		return needCheck;
	}

	/**
	 * GETs the server's version/check path with the channel id and this package name. It compares
	 * result.version with mVersionCode and notifies only when the server's version is higher.
	 */
	public void checkGameCenterUpdate() {
		String path = DGCInternal.getInstance().getHiledouServer()
				+ "version/check";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("channel", DGCInternal.getInstance().getChannelId());
		params.put("game_uri", context.getPackageName());
		RequestExecutor.makeRequestInBackgroundGet(path, params, RequestExecutor.FLAG_DEFAULT,
				new Callback() {
					@Override
					public void onSuccess(String object) {
						JSONObject jo = (JSONObject) ((JSONObject) JSONValue
								.parse(object.toString())).get("result");
						int version = Integer
								.parseInt(jo.get("version").toString());
						String versionName = (String) jo.get("version_name");
						int cversion = mVersionCode;
						if (version > cversion) {
							sendNotification(GAMECENTER_UPDATE, "乐逗游戏有新版本，点击查看！", 0, "最新版本号："
									+ versionName);
						}
						// The flag is set even when no newer version exists, so no further check
						// happens until the midnight reset. On failure the flag stays false, and a
						// later qualifying tick retries.
						SharedPreferences.Editor editor = DGCInternal
								.getInstance().getEditor();
						editor.putBoolean(GAMECENTER_UPDATED, true);
						editor.commit();
					}

					@Override
					public void onFail(ErrorMsg errorMsg) {
						Console.poke(errorMsg.toString());
					}

				});
	}

	/**
	 * Builds a notification that opens HomeActivity. The id chooses the TAB extra, and for
	 * GAME_UPDATE it also chooses the icon. FLAG_UPDATE_CURRENT replaces the extras of an existing
	 * pending intent that has the same request code.
	 */
	private void sendNotification(int id, String title, int count,
			String content) {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(context, HomeActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Bundle bundle = new Bundle();
		if (id == GAME_UPDATE) {
			bundle.putString("TAB", "GAMEBOX");
		} else {
			bundle.putString("update", "gameCenterUpdate");
			bundle.putString("TAB", "HOME");
		}
		notificationIntent.putExtras(bundle);
		PendingIntent contentIntent = PendingIntent.getActivity(context, id,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification noti = null;
		Bitmap largebitmap = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ic_launcher);
		if (id == GAME_UPDATE) {
			int icon = R.drawable.ledou_n_icon;
			// Counts 1 to 9 get a numbered icon, and any other count keeps the default icon.
			switch (count) {
			case 1:
				icon = R.drawable.ledou_12;
				break;
			case 2:
				icon = R.drawable.ledou_22;
				break;
			case 3:
				icon = R.drawable.ledou_32;
				break;
			case 4:
				icon = R.drawable.ledou_42;
				break;
			case 5:
				icon = R.drawable.ledou_52;
				break;
			case 6:
				icon = R.drawable.ledou_62;
				break;
			case 7:
				icon = R.drawable.ledou_72;
				break;
			case 8:
				icon = R.drawable.ledou_82;
				break;
			case 9:
				icon = R.drawable.ledou_92;
				break;
			default:
				break;
			}
			// The count is prepended to the text. For example, 3 gives "3款游戏可更新，点击查看！".
			noti = new NotificationCompat.Builder(context)
					.setContentTitle(title)
					.setContentText(String.format(count + content))
					.setTicker(count + content).setLargeIcon(largebitmap)
					.setSmallIcon(icon).setAutoCancel(true)
					.setContentIntent(contentIntent).build();
		} else {
			noti = new NotificationCompat.Builder(context)
					.setContentTitle(title).setContentText(String.format(content))
					.setTicker(title).setSmallIcon(R.drawable.ledou_little)
					.setAutoCancel(true).setLargeIcon(largebitmap)
					.setContentIntent(contentIntent).build();
		}
		mNotificationManager.notify(id, noti);
	}
	
	/**
	 * Static variant for auto-update notices. It always opens the GAMEBOX tab and always uses id
	 * GAME_AUTO_UPDATED, so a new notice replaces the previous one. Here the count only picks the
	 * icon and is not added to the text.
	 */
	public static void sendAutoUpdateNotify(Context context, String title, int count,
			String content){
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(context, HomeActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Bundle bundle = new Bundle();
			bundle.putString("TAB", "GAMEBOX");
		notificationIntent.putExtras(bundle);
		PendingIntent contentIntent = PendingIntent.getActivity(context, GAME_AUTO_UPDATED,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification noti = null;
		Bitmap largebitmap = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ic_launcher);
			int icon = R.drawable.ledou_n_icon;
			switch (count) {
			case 1:
				icon = R.drawable.ledou_12;
				break;
			case 2:
				icon = R.drawable.ledou_22;
				break;
			case 3:
				icon = R.drawable.ledou_32;
				break;
			case 4:
				icon = R.drawable.ledou_42;
				break;
			case 5:
				icon = R.drawable.ledou_52;
				break;
			case 6:
				icon = R.drawable.ledou_62;
				break;
			case 7:
				icon = R.drawable.ledou_72;
				break;
			case 8:
				icon = R.drawable.ledou_82;
				break;
			case 9:
				icon = R.drawable.ledou_92;
				break;
			default:
				break;
			}
			noti = new NotificationCompat.Builder(context)
					.setContentTitle(title)
					.setContentText(String.format(content))
					.setTicker(content).setLargeIcon(largebitmap)
					.setSmallIcon(icon).setAutoCancel(true)
					.setContentIntent(contentIntent).build();
			mNotificationManager.notify(GAME_AUTO_UPDATED, noti);
		
	}

	/**
	 * Cancels all three ids, including the one posted by the static sendAutoUpdateNotify.
	 */
	public void clearNotification() {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(GAME_UPDATE);
		mNotificationManager.cancel(GAMECENTER_UPDATE);
		mNotificationManager.cancel(GAME_AUTO_UPDATED);
	}

	/**
	 * Sends the cached list of installed games to LocalAppModel. The "result" array from the
	 * callback is rebuilt into Game objects that replace mUpdateGames.
	 */
	public void checkGameUpdate(final boolean isStarGameCenter) {
		List<GameLocal> localGames = LocalAppModel
				.getAllInstalledGamesCache(context);
		LocalAppModel.getNeedUpdateGamesInBackground(context, localGames,
				new Callback() {
					@Override
					public void onSuccess(String object) {
						JSONArray arrayJson = (JSONArray) ((JSONObject) JSONValue
								.parse(object)).get("result");
						mUpdateGames.clear();
						for (Object jobj : arrayJson) {
							Game game = new Game((JSONObject) jobj,true);
							mUpdateGames.add(game);
						}
						// An empty result sends no notification and leaves GAME_UPDATED false, so
						// the next qualifying tick asks again.
						if (mUpdateGames == null|| mUpdateGames.size()== 0 ) {
							return;
						}
						if (mUpdateGames != null) {
							int count = mUpdateGames.size();
							sendNotification(GAME_UPDATE, "乐逗游戏提醒您", count,
									"款游戏可更新，点击查看！");
							// When isStarGameCenter is true, the notification is shown but the
							// daily flag is not set, so the scheduled check still runs.
							if (!isStarGameCenter) {
								SharedPreferences.Editor editor = DGCInternal
										.getInstance().getEditor();
								editor.putBoolean(GAME_UPDATED, true);
								editor.commit();
							}
						}
					}

					@Override
					public void onFail(ErrorMsg errorMsg) {
					}
				});
	}

	/**
	 * Builds a one-entry GameLocal list holding the package's installed version code and asks
	 * LocalAppModel.getNeedUpdateGames on the calling thread. Nothing happens if the package is
	 * not installed.
	 */
	public void checkOneGameUpdate(Context appContext, String packageName) {
		PackageInfo localPinfo = null;
		try {
			localPinfo = appContext.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (localPinfo != null) {
			int versionCode = localPinfo.versionCode;
			GameLocal gameLocal = new GameLocal(localPinfo.applicationInfo);
			Game game = new Game();
			game.setPackageName(packageName);
			game.setVersionCode(versionCode);
			gameLocal.setGame(game);
			List<GameLocal> localGames = new ArrayList<GameLocal>();
			localGames.add(gameLocal);
			List<Game> updateGames = LocalAppModel.getNeedUpdateGames(
					appContext, localGames);
			this.mUpdateGames.addAll(updateGames);
			if (updateGames != null) {
				int count = updateGames.size();
				// Only exactly one result produces this named notification. It reuses GAME_UPDATE,
				// so it replaces any count notification already shown.
				if (1 == count) {
					NotificationManager mNotificationManager = (NotificationManager) appContext
							.getSystemService(Context.NOTIFICATION_SERVICE);
					Intent intent = new Intent(appContext,
							HomeActivity.class);
					intent.putExtra("TAB", "GAMEBOX");
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					PendingIntent contentIntent = PendingIntent.getActivity(
							appContext, GAME_UPDATE, intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					Notification noti = new NotificationCompat.Builder(
							appContext)
							.setContentTitle(appContext.getString(R.string.app_name))
							.setContentText(
									String.format(updateGames.get(0)
											.getName()
											+ "有更新版本"
											+ updateGames.get(0).getVersionName()
											+ ",点击立即更新！"))
							.setTicker(
									updateGames.get(0).getName()
											+ "有更新版本"
											+ updateGames.get(0).getVersionName()
											+ ",点击立即更新！")
							.setSmallIcon(R.drawable.ic_launcher)
							.setAutoCancel(true).setContentIntent(contentIntent)
							.build();
					mNotificationManager.notify(GAME_UPDATE, noti);
				}
			}
		}
	}
      /**
       * getRunningTasks(1) returns the most recent task. A SecurityException or an empty list
       * yields null. On newer platform versions this call is restricted and may see only this
       * app's own tasks.
       */
      private String getTopPackageName() {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = null;
		try {
			runningTaskInfos = am.getRunningTasks(1);
		} catch (SecurityException e) {
			Log.i(TAG, "Permission Denial");
		}
		if (runningTaskInfos != null && runningTaskInfos.size()!= 0) {
			return runningTaskInfos.get(0).topActivity.getPackageName();
		}
		return null;
	}
      /**
       * Matches on processName, not packageName. The two are equal unless the app declares a
       * different process name.
       */
      private ApplicationInfo getApplicationInfo(List<ApplicationInfo> list, String averagePackageName) {
  		if (list == null ||averagePackageName == null) {
  			return null;
  		};
  		for (ApplicationInfo appinfo : list) {
  			if (averagePackageName.equals(appinfo.processName)) {
  				return appinfo;
  			}
  		}
  		return null;
  	}
      /**
       * Fetches the foreground package again, so it may see a different app than the caller did.
       * It returns false when that package is not among the installed applications.
       */
      private boolean isSystemOrHiledouPackageName() {
  		String averagePackageName = getTopPackageName();
  		PackageManager pm = context.getPackageManager();
  		List<ApplicationInfo> allAppList = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
  		ApplicationInfo topAppInfo = getApplicationInfo(allAppList, averagePackageName);
  		if (topAppInfo != null
  				&& averagePackageName != null
  				&& ((((topAppInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) )
  					|| averagePackageName.equals("com.talvetro.hiledou"))) {
  			return true;
  		}
  		return false;
  	}
      
      /**
       * The first sighting of a package inserts a row, and later sightings store getCount + 1. For
       * example, after A is counted, a system launcher in front leaves lastPackageName as A, so
       * returning straight to A is not counted again.
       */
      private void recordPackageName() {
   		curPackageName = getTopPackageName();
   		if (curPackageName != null && !curPackageName.equalsIgnoreCase(lastPackageName) && !isSystemOrHiledouPackageName()) {
   			PackageNameCountTable p = DataBase.getInstance().getPackageNameCountTable();
   			if (!p.isExistName(curPackageName)) {
   				p.insert(curPackageName);
   			} else {
   				int count;
   				count = p.getCount(curPackageName);
   				count++;
   				p.update(curPackageName,count);
   			}
   			lastPackageName = curPackageName;
   		}
   	}
      
      /**
       * Runs on every tick while a game is in front. It marks the game played in the cached list,
       * removes it from the unplayed list, and inserts or refreshes its recently-launched row.
       */
      private void recordRecentlyLaunchedGame(){
   		curPackageName = getTopPackageName();
   		if (curPackageName != null && !isSystemOrHiledouPackageName()) {
   			List<GameLocal> localGames = LocalAppModel.getAllInstalledGamesCache(context); 
   			for (GameLocal game : localGames) {
				if (curPackageName.equalsIgnoreCase(game.getPackageName())) {
					int i = localGames.indexOf(game);
					if (i != -1) {
						localGames.get(i).setIsUnplay(false);
					}
					// Any failure in deleteUnplayGame is swallowed so the database update below
					// still runs.
					try {
						LibApplication.getInstance()
								.deleteUnplayGame(game.getPackageName());
					} catch (Throwable t) {
					}
					RecentlyLaunchedGameTable t = DataBase.getInstance().getRecentlyLaunchedGameTable();
					if (!t.isExistName(curPackageName)) {
						t.insert(curPackageName);
					} else {
						t.update(curPackageName);
					}
				}
			}
   			}
   		}
   	
      
      /**
       * Runs once per change of foreground package, and system apps are not excluded here. The
       * memory clear starts for any such app, but the overlay appears only when the app is an
       * installed game.
       */
      private void showClearMemoryPopwindow() {
   		curPackageName = getTopPackageName();
   		if (curPackageName != null && !curPackageName.equalsIgnoreCase(lastShowMemPackageName)) {
   			startClearMemory();
   			List<GameLocal> localGames = LocalAppModel.getAllInstalledGamesCache(context); 
   			if(localGames!=null){
   				for(GameLocal game : localGames){
   					if(game.getPackageName().equals(curPackageName)){
   						// show the freed memory briefly once the game is in front
   						DGCInternal.getInstance().getMainHandler().postDelayed(new Runnable() {
   							@Override
   							public void run() {
   								createFloatWindowView();
   								DGCInternal.getInstance().getMainHandler().postDelayed(new Runnable() {
   									@Override
   									public void run() {
   										if (wm != null && view != null) {
   								    		wm.removeView(view);
   								    	}
   									}
   								}, 2000);
   							}
   						}, 500);
   					}
   				}
   			}
   			lastShowMemPackageName=curPackageName;
   		}
   	}
     
      /**
       * Shows lastMemory minus preMemory as a formatted size, or "1MB" when no gain was measured.
       * The window is a TYPE_PHONE overlay at the top-left, sized to its content and not
       * focusable. The wm and view fields are kept so the delayed runnable can remove it.
       */
      private void createFloatWindowView() {
   		view = LayoutInflater.from(context).inflate(R.layout.floating_view, null);
   		TextView tips = (TextView) view.findViewById(R.id.text_view_common);
   		if(lastMemory>preMemory){
   		String availMemStr=Formatter.formatFileSize(context, (lastMemory-preMemory)).trim();
   		tips.setText(availMemStr);
   		}else{
   			String availMemStr="1MB";
   			tips.setText(availMemStr);
   		}
   		wm= (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
   		wmParams=new WindowManager.LayoutParams();
   		wmParams.type=WindowManager.LayoutParams.TYPE_PHONE;
   		wmParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;   
   		wmParams.gravity = Gravity.LEFT | Gravity.TOP;   
   		wmParams.x=0;
   		wmParams.y=0;
   		wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;   
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;   
   		  wmParams.format = 1;   
   		wm.addView(view, wmParams);
   		wm.updateViewLayout(view, wmParams);
   	}
       /**
        * Returns ActivityManager.MemoryInfo.availMem, in bytes.
        */
       private long getAvailMemory() {
   		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
   		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
   		activityManager.getMemoryInfo(mi);
           return mi.availMem;
       }
       
       /**
        * Synchronized on the instance. preMemory is sampled on the calling timer thread, and the
        * kill runs on a new thread. Then, 500 ms later, the handler message calls
        * completeClearMemory.
        */
       private synchronized void startClearMemory() {
       	preMemory=getAvailMemory();
       	new Thread(new Runnable() {
       		public void run() {
       			memoryClearManager.killBackgroundProcesses();
       			mHandler.sendEmptyMessageDelayed(KILL_PROCESS_COMPLETE, 500);
       		}
       	}).start();
       }
       
       private void completeClearMemory() {
       	lastMemory=	getAvailMemory();
       }
      
	/**
	 * Returns the live list rather than a copy, so later checks change what holders of the list
	 * see.
	 */
	public List<Game> getUpdateGames() {
		return mUpdateGames;
	}
	
}
