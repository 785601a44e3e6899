package com.talvetro.hiledou.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.talvetro.hiledou.Accounts;
import com.talvetro.hiledou.Screens;
import stubserver.ServerStore;
import com.talvetro.hiledou.activity.GameInfoActivity;
import com.talvetro.hiledou.activity.HomeActivity;
import com.talvetro.hiledou.internal.DGCInternal;

import java.time.Duration;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SkynetServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final String tag = " " + System.nanoTime();

	@Test
	public void homeStartsServiceWhichShowsEachKindAndTapsRunThem() throws Exception {
		JSONObject browse = push("0", "BROWSER", "浏览", "{\"url\":\"http://news.example/j11\"}");
		push("0", "DOWNLOAD", "下载", "download://21");
		push("0", "START_APP", "启动", "{\"pkg\":\"com.talvetro.hiledou\"}");
		push("0", "PAGE", "页面", "gameinfo://3");
		JSONObject again = push("0", "PAGE", "同一页面", "gameinfo://3");
		push("0", "PAGE", "坏动作", "nosuch://3");
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		Intent started = startedService();
		home.pause().stop().destroy();
		assertNotNull(started);
		run(started);

		assertNull(shown("坏动作"));
		assertEquals("http://news.example/j11", tap("浏览").getDataString());
		Intent download = tap("下载");
		assertEquals(HomeActivity.class.getName(), download.getComponent().getClassName());
		assertEquals("GAMEBOX", download.getStringExtra("TAB"));
		assertEquals("21", download.getStringExtra("gameID"));
		Intent launch = tap("启动");
		assertEquals(Intent.ACTION_MAIN, launch.getAction());
		assertEquals("com.talvetro.hiledou", launch.getComponent().getPackageName());
		Intent game = tap("同一页面");
		assertEquals(GameInfoActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(3L, game.getLongExtra("GAME_ID", 0));
		Screens.idle(1500);
		String track = ServerStore.table("log_track").toString();
		assertTrue(track.contains("gcj1:push_type=BROWSER,push_id=" + browse.get("id") + ","));
		assertTrue(track.contains("gcj2:push_id=" + again.get("id") + ","));
	}

	@Test
	public void pollsAgainAtTheIntervalForNewMessagesOnly() throws Exception {
		push("0", "PAGE", "第一条", "gameinfo://3");
		run(new Intent(app, SkynetService.class));
		assertNotNull(shown("第一条"));
		push("0", "PAGE", "第二条", "gameinfo://4", "created", String.valueOf(System.currentTimeMillis() / 1000 + 2));
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59));
		Screens.idle(1000);
		assertNull(shown("第二条"));
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		Screens.idle(1000);
		assertNotNull(shown("第二条"));
		assertEquals(1, count("第一条"));
	}

	@Test
	public void remindersComeAfterSevenDaysOnly() throws Exception {
		push("1", "PAGE", "回来看看", "home://");
		push("2", "PAGE", "新上架", "game://NEWEST");
		long now = System.currentTimeMillis();
		DGCInternal.getInstance().updateOnlineTime(now - 6 * 86400000L);
		DGCInternal.getInstance().updateDownloadTime(now - 6 * 86400000L);
		run(new Intent(app, SkynetService.class)).onDestroy();
		assertNull(shown("回来看看"));
		assertNull(shown("新上架"));

		DGCInternal.getInstance().updateOnlineTime(now - 8 * 86400000L);
		DGCInternal.getInstance().updateDownloadTime(now - 8 * 86400000L);
		run(new Intent(app, SkynetService.class));
		assertNotNull(shown("回来看看"));
		assertNotNull(shown("新上架"));
		assertTrue(DGCInternal.getInstance().getOfflineTime() >= now);
		assertTrue(DGCInternal.getInstance().getLastDownloadTime() >= now);
	}

	@Test
	public void loginTellsTheServiceWhoToPushFor() throws Exception {
		push("0", "PAGE", "给demo", "gameinfo://3", "pid", "10001");
		push("0", "PAGE", "给alice", "gameinfo://3", "pid", "10002");
		String uid = Accounts.signIn("demo", "demo123").uid;
		Intent started = startedService();
		assertEquals("updateUser", started.getStringExtra("action"));
		assertEquals(uid, started.getStringExtra("id"));
		run(started);
		assertNotNull(shown("给demo"));
		assertNull(shown("给alice"));
	}

	@Test
	public void bootSetsAnAlarmThatStartsTheService() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		ShadowAlarmManager.ScheduledAlarm alarm = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		assertEquals(2 * 60 * 1000L, alarm.triggerAtTime - SystemClock.elapsedRealtime());
		Intent service = Shadows.shadowOf(alarm.operation).getSavedIntent();
		assertTrue(Shadows.shadowOf(alarm.operation).isServiceIntent());
		assertEquals(SkynetService.class.getName(), service.getComponent().getClassName());
	}

	@Test
	public void crashesArePassedOnToTheCrashReporter() throws Exception {
		Thread.UncaughtExceptionHandler acra = Thread.getDefaultUncaughtExceptionHandler();
		final Throwable[] passedOn = new Throwable[1];
		// stands in for ACRA's handler here, which would end the process (and the test run) after its report
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				passedOn[0] = e;
			}
		});
		try {
			Robolectric.buildService(SkynetService.class).create();
			Thread worker = new Thread(new Runnable() {
				@Override
				public void run() {
					throw new IllegalStateException("J11 worker crash");
				}
			});
			worker.start();
			worker.join();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(acra);
		}
		assertNotNull(passedOn[0]);
		assertEquals("J11 worker crash", passedOn[0].getMessage());
	}

	/** A message of kind 0 (plain), 1 (login reminder) or 2 (download reminder) on the server. */
	private JSONObject push(String kind, String event, String title, String context, String... more) throws Exception {
		String[] kv = { "kind", kind, "event", event, "title", title + tag, "desc", "J11", "context", context };
		String[] all = new String[kv.length + more.length];
		System.arraycopy(kv, 0, all, 0, kv.length);
		System.arraycopy(more, 0, all, kv.length, more.length);
		return ServerStore.add("pushes", all);
	}

	/** The service as Android runs it after startService; its first request goes out 5 s after it is created. */
	private SkynetService run(Intent intent) throws InterruptedException {
		SkynetService service = Robolectric.buildService(SkynetService.class, intent).create().startCommand(0, 1).get();
		Screens.idle(6500);
		return service;
	}

	private Intent startedService() {
		for (Intent i; (i = Shadows.shadowOf(app).getNextStartedService()) != null;) {
			if (i.getComponent().getClassName().equals(SkynetService.class.getName())) {
				return i;
			}
		}
		return null;
	}

	private Notification shown(String title) {
		for (Notification n : Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications()) {
			if ((title + tag).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
				return n;
			}
		}
		return null;
	}

	private int count(String title) {
		int count = 0;
		for (Notification n : Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications()) {
			count += (title + tag).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))) ? 1 : 0;
		}
		return count;
	}

	private Intent tap(String title) throws Exception {
		shown(title).contentIntent.send();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return Shadows.shadowOf(app).getNextStartedActivity();
	}
}
