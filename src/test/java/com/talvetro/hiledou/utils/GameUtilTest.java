package com.talvetro.hiledou.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameUtilTest {

	@Test
	public void gameStatusFollowsTheInstalledVersion() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.t2installed";
		installed.versionCode = 10;
		shadowOf(activity.getPackageManager()).installPackage(installed);

		assertEquals(GameUtil.GAME_STATUS_DOWNLOAD, GameUtil.CheckGameSatus(activity, "com.example.t2absent", 10));
		assertEquals(GameUtil.GAME_STATUS_UPDATE, GameUtil.CheckGameSatus(activity, "com.example.t2installed", 11));
		assertEquals(GameUtil.GAME_STATUS_START, GameUtil.CheckGameSatus(activity, "com.example.t2installed", 10));
		assertEquals(GameUtil.GAME_STATUS_START, GameUtil.CheckGameSatus(activity, "com.example.t2installed", 9));
	}

	@Test
	public void startGamePrefersTheGameWorldEntry() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		ComponentName launcher = new ComponentName("com.example.t2plain", "com.example.t2plain.Main");
		activity(pm, launcher, Intent.CATEGORY_LAUNCHER);
		ComponentName gameworldLauncher = new ComponentName("com.example.t2world", "com.example.t2world.Main");
		ComponentName gameworld = new ComponentName("com.example.t2world", "com.example.t2world.World");
		activity(pm, gameworldLauncher, Intent.CATEGORY_LAUNCHER);
		activity(pm, gameworld, GameUtil.CATEGORY_LENOVO);

		GameUtil.startGame(app, "com.example.t2plain");
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(launcher, started.getComponent());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		GameUtil.startGame(app, "com.example.t2world");
		started = shadowOf(app).getNextStartedActivity();
		assertEquals(gameworld, started.getComponent());
		assertEquals(Intent.ACTION_VIEW, started.getAction());

		GameUtil.startGame(app, "com.example.t2absent");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("该游戏不存在，请重新下载", ShadowToast.getTextOfLatestToast());
	}

	private static void activity(ShadowPackageManager pm, ComponentName name, String category) {
		pm.addActivityIfNotPresent(name);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(category);
		pm.addIntentFilterForActivity(name, filter);
	}
}
