package com.talvetro.hiledou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetro.hiledou.Games;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.models.LocalAppModel;
import com.talvetro.hiledou.provider.Tables;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stubserver.ServerStore;

@RunWith(RobolectricTestRunner.class)
public class IntelligentRecmdActivityTest {

	/** The app keeps the installed games in a static cache: each test starts and ends without one. */
	@Before
	@After
	public void forgetInstalledGames() {
		LocalAppModel.clear();
	}

	private static Activity start(Byte from) {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), IntelligentRecmdActivity.class);
		if (from != null) in.putExtra(IntelligentRecmdActivity.KEY_FROM, (byte) from);
		return Robolectric.buildActivity(IntelligentRecmdActivity.class, in).setup().get();
	}

	private static List<String> names(Activity a) {
		ListView list = ((ListView) a.findViewById(android.R.id.list));
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof Game) out.add(((Game) list.getAdapter().getItem(i)).getName());
		}
		return out;
	}

	/** 三国战记, the first pick, installed here and known as a game (as the start's package check stores it). */
	private static void installSanguo() {
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.example.sanguo";
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		pi.applicationInfo.sourceDir = "/data/app/com.example.sanguo.apk";
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
		ContentValues row = new ContentValues();
		row.put("bundle_id", pi.packageName);
		row.put("is_game", "1");
		RuntimeEnvironment.getApplication().getContentResolver().insert(Tables.PKGTable.CONTENT_URI, row);
	}

	/** Editor picks (index/main, source talvetro) by default, with a game that is installed here left out. */
	@Test
	public void editorPicksLeaveOutInstalledGames() throws Exception {
		installSanguo();
		Activity a = start(null);
		assertEquals("小编推荐", ((TextView) a.findViewById(R.id.title)).getText().toString());
		assertTrue(Games.await(() -> names(a).size() == 9, 5000));
		assertEquals("龙之传说", names(a).get(0));
		assertFalse(names(a).contains("三国战记"));
	}

	/** With 22 picks, one of them installed: the first page shows 19, and load-more brings the last 2. */
	@Test
	public void aPageShortenedByAnInstalledGameStillLoadsTheNext() throws Exception {
		installSanguo();
		@SuppressWarnings("unchecked")
		List<Object> picks = (List<Object>) ServerStore.obj("recommends").get("talvetro");
		List<Object> seeded = new ArrayList<>(picks);
		try {
			for (long id = 3; picks.size() < 22; id++) {
				if (!picks.contains(id)) picks.add(id);
			}
			Activity a = start(null);
			assertTrue(Games.await(() -> names(a).size() == 19, 5000));
			Lists.toFooter((ListView) a.findViewById(android.R.id.list));
			assertTrue(Games.await(() -> names(a).size() == 21, 5000));
		} finally {
			picks.retainAll(seeded);
		}
	}

	/** "Guess you like" reads the zaiyan source; offline it shows the no-network view, whose button loads once back online. */
	@Test
	public void guessYouLikeAfterNoNetwork() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		Activity a = start(IntelligentRecmdActivity.TAG_GUESS_LIKE);
		assertEquals("猜你喜欢", ((TextView) a.findViewById(R.id.title)).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.no_network_view).getVisibility());

		Shadows.shadowOf(cm).setActiveNetworkInfo(online);
		Lists.tap(a.findViewById(R.id.network_refresh));
		assertTrue(Games.await(() -> names(a).size() == 8, 5000));
		assertEquals("星海舰队", names(a).get(0));
	}
}
