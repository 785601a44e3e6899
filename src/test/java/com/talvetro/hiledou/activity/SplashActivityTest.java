package com.talvetro.hiledou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;

import com.talvetro.hiledou.Games;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.Screens;
import com.talvetro.hiledou.db.DataBase;
import com.talvetro.hiledou.db.PackageNameCountTable;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.models.LocalAppModel;
import com.talvetro.hiledou.beans.GameLocal;
import com.talvetro.hiledou.provider.Tables;
import com.talvetro.hiledou.widgetprovider.BoxWidgetActivity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	public static void install(String... packages) {
		for (String pkg : packages) {
			PackageInfo info = new PackageInfo();
			info.packageName = pkg;
			info.versionName = "1.0";
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = pkg;
			info.applicationInfo.sourceDir = "/data/app/" + pkg + ".apk";
			Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		}
	}

	/** The pkg provider's rows: bundle_id to is_game. */
	static Map<String, String> pkgRows() {
		Map<String, String> rows = new HashMap<String, String>();
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Tables.PKGTable.CONTENT_URI, null, null, null, null);
		while (c.moveToNext()) {
			rows.put(c.getString(c.getColumnIndex("bundle_id")), c.getString(c.getColumnIndex("is_game")));
		}
		c.close();
		return rows;
	}

	static Activity start() throws InterruptedException {
		return Screens.follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), 20000);
	}

	@Test
	public void firstStartClassifiesPackagesSendsCountsAndReachesHome() throws Exception {
		install("com.example.starminer", "com.example.candymatch", "com.example.adware", "org.sample.notes");
		PackageNameCountTable counts = DataBase.getInstance().getPackageNameCountTable();
		counts.deleteAll(counts.getAllData());
		counts.insert("com.example.starminer");
		counts.insert("com.example.candymatch");
		counts.update("com.example.candymatch", 3);
		long before = System.currentTimeMillis();

		Activity home = start();

		assertEquals(HomeActivity.class, home.getClass());
		// games/verify: games are is_game 1, others 0; a blacklisted package only updates an existing row
		Map<String, String> rows = pkgRows();
		assertEquals("1", rows.get("com.example.starminer"));
		assertEquals("1", rows.get("com.example.candymatch"));
		assertEquals("0", rows.get("org.sample.notes"));
		assertFalse(rows.containsKey("com.example.adware"));
		SharedPreferences prefs = DGCInternal.getInstance().getSharedPreferences();
		assertTrue(Long.parseLong(prefs.getString(SplashActivity.OLDTIME, "0")) >= before);
		assertTrue(Long.parseLong(prefs.getString(SplashActivity.TS, "0")) > 0);
		Set<String> installed = new HashSet<String>();
		for (GameLocal g : LocalAppModel.getAllInstalledGamesCache(home)) {
			installed.add(g.getPackageName());
		}
		assertEquals(new HashSet<String>(java.util.Arrays.asList("com.example.starminer", "com.example.candymatch")), installed);
		// the app_open counts reached the server (it answered "ok"), so they are gone
		// what runs beside the start's gates may end after Home opened: up to 10 s
		assertTrue(Games.await(() -> !counts.isExistName("com.example.starminer") && !counts.isExistName("com.example.candymatch"), 10000));
		// the game box shortcut, once
		List<Intent> sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent shortcut = null;
		for (Intent i : sent) {
			shortcut = "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction()) ? i : shortcut;
		}
		assertNotNull(shortcut);
		assertEquals(home.getString(R.string.my_game), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(BoxWidgetActivity.class.getName(), target.getComponent().getClassName());
		// the forum links, kept for a later start
		assertTrue(Games.await(() -> prefs.getString("liao_part", "").contains("arrUrl"), 10000));
	}

	@Test
	public void secondStartShowsTheFetchedSplashAndSkipsWhatIsFresh() throws Exception {
		install("com.example.starminer");
		start();
		SharedPreferences splash = RuntimeEnvironment.getApplication().getSharedPreferences("splash", 0);
		assertTrue(Games.await(() -> splash.getLong("state", 0) == 1, 10000));
		assertTrue(splash.getString("current_url", "").endsWith(".png"));
		int shortcuts = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
		// a package installed since is not classified again within 24 hours
		install("com.example.sudoku");

		Activity second = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ImageView bg = (ImageView) second.findViewById(R.id.splash_bg);
		assertNotNull(bg.getDrawable());
		assertEquals(View.GONE, second.findViewById(R.id.defaultBg).getVisibility());
		assertEquals(HomeActivity.class, Screens.follow(second, 20000).getClass());
		assertFalse(pkgRows().containsKey("com.example.sudoku"));
		int after = 0;
		for (Intent i : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			after += "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction()) ? 1 : 0;
		}
		assertEquals(1, after);
	}

	@Test
	public void tooLittleSpaceEndsTheStart() throws Exception {
		ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getCacheDir().getParent(), 100, 1, 1);
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertTrue(splash.isFinishing());
		assertEquals(splash.getString(R.string.noSpaceError), ShadowToast.getTextOfLatestToast());
		Screens.idle(2000);
		assertEquals(null, Shadows.shadowOf(splash).getNextStartedActivity());
	}
}
