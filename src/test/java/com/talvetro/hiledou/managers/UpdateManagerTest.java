package com.talvetro.hiledou.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;

import com.talvetro.hiledou.Games;
import com.talvetro.hiledou.activity.SplashActivity;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.db.DataBase;
import com.talvetro.hiledou.models.DownloadModel;
import com.talvetro.hiledou.models.LocalAppModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stubserver.ServerStore;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

	private static List<String> notifications() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		List<String> out = new ArrayList<String>();
		for (Notification n : Shadows.shadowOf(nm).getAllNotifications()) {
			out.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		}
		return out;
	}

	/** An old version installed is told at once; the start-up check (games/version_check) counts the outdated games. */
	@Test
	public void outdatedGamesAreNotified() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Games.start();
		Games.install("com.example.sanguo", 50, "三国战记");
		assertTrue(Games.await(() -> notifications().contains("三国战记有更新版本6.0.1,点击立即更新！"), 5000));
		Games.install("com.example.kingroad", 30, "王者征途");
		Games.install("com.example.doudizhu", 52, "欢乐斗地主");
		assertTrue(Games.await(() -> LocalAppModel.isGameInstalled("com.example.kingroad")
				&& LocalAppModel.isGameInstalled("com.example.doudizhu"), 5000));

		UpdateManager manager = UpdateManager.getInstance(app);
		manager.checkGameUpdate(true);
		assertTrue(Games.await(() -> notifications().contains("2款游戏可更新，点击查看！"), 5000));
		List<String> updates = new ArrayList<String>();
		for (Game game : manager.getUpdateGames()) {
			updates.add(game.getPackageName() + " " + game.getVersionCode());
		}
		assertEquals(Arrays.asList("com.example.sanguo 61", "com.example.kingroad 33"), updates);
	}

	/** The update's download is counted on the server (games/download with the game's id). */
	@Test
	public void anUpdatesDownloadIsCounted() throws Exception {
		Games.start();
		Games.install("com.example.kingroad", 30, "王者征途");
		assertTrue(Games.await(() -> LocalAppModel.isGameInstalled("com.example.kingroad"), 5000));
		UpdateManager manager = UpdateManager.getInstance(RuntimeEnvironment.getApplication());
		manager.checkGameUpdate(false);
		assertTrue(Games.await(() -> manager.getUpdateGames().size() == 1, 5000));
		long before = downloads("22");
		DownloadModel.getInstance().start(manager.getUpdateGames().get(0));
		assertTrue(Games.await(() -> downloads("22") == before + 1, 5000));
	}

	private static long downloads(String gameId) {
		return Long.parseLong(String.valueOf(ServerStore.find("games", gameId).get("player_count")));
	}

	/** The game in front is sampled into t_packageName and the recent games; start-up uploads the counts. */
	@Test
	public void usageIsSampledAndUploaded() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Games.start();
		Games.install("com.example.xiangqi", 21, "中国象棋");
		assertTrue(Games.await(() -> LocalAppModel.isGameInstalled("com.example.xiangqi"), 5000));
		ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
		front.topActivity = new ComponentName("com.example.xiangqi", "com.example.xiangqi.Main");
		Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(front));

		UpdateManager.getInstance(app).init(null);
		HashMap<String, String> counted = new HashMap<String, String>();
		counted.put("name", "com.example.xiangqi");
		counted.put("count", "1");
		assertTrue(Games.await(() -> DataBase.getInstance().getPackageNameCountTable().getAllData().contains(counted), 3000));
		HashMap<String, String> recent = new HashMap<String, String>();
		recent.put("packageName", "com.example.xiangqi");
		assertTrue(Games.await(() -> DataBase.getInstance().getRecentlyLaunchedGameTable().getAllData().contains(recent), 3000));
		assertTrue("played now", Games.await(() -> !LocalAppModel.extractLocalInstalledGame("com.example.xiangqi").isIsUnplay(), 3000));

		Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(new ArrayList<ActivityManager.RunningTaskInfo>());
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertTrue("sent and cleared", Games.await(() -> !DataBase.getInstance().getPackageNameCountTable().getAllData().contains(counted), 5000));
	}
}
