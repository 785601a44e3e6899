package com.talvetro.hiledou;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.talvetro.hiledou.activity.GameInfoActivity;
import com.talvetro.hiledou.models.LocalAppModel;
import com.talvetro.hiledou.receive.BootReceiver;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Games on the test device: installed and removed as the system would, with PACKAGE_ADDED/REMOVED
 * handed to the app's receiver (Robolectric delivers no manifest receiver that filters on a data
 * scheme) and to the receivers registered at run time.
 */
public final class Games {

	/** Loads the installed-games cache as SplashActivity does at start-up (the cache is static). */
	public static void start() {
		LocalAppModel.refreshAllInstalledGamesCache(RuntimeEnvironment.getApplication());
	}

	/** Installs pkg (a launcher activity, a signature) and tells the app. */
	public static void install(String pkg, int versionCode, String label) {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.versionCode = versionCode;
		pi.versionName = "v" + versionCode;
		pi.signatures = new Signature[] { new Signature("3082") };
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.sourceDir = app.getPackageCodePath();
		pi.applicationInfo.nonLocalizedLabel = label;
		ShadowPackageManager pm = Shadows.shadowOf(app.getPackageManager());
		pm.installPackage(pi);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		try {
			pm.addIntentFilterForActivity(main, launcher);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		tell(Intent.ACTION_PACKAGE_ADDED, pkg);
	}

	public static void remove(String pkg) {
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(pkg);
		tell(Intent.ACTION_PACKAGE_REMOVED, pkg);
	}

	private static void tell(String action, String pkg) {
		Intent intent = new Intent(action, Uri.parse("package:" + pkg));
		new BootReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
	}

	/** Opens a game's page as a list tap does (GAME_ID) and lets it load. */
	public static Activity page(long gameId) throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameInfoActivity.class);
		intent.putExtra(GameInfoActivity.GAME_ID, gameId);
		Activity a = Robolectric.buildActivity(GameInfoActivity.class, intent).setup().get();
		Screens.idle(2000);
		return a;
	}

	/** Runs the main looper until the condition holds (or the time is up); returns the condition. */
	public static boolean await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Screens.idle(100);
		}
		return condition.getAsBoolean();
	}

	/** The first visible view of the type in the tree, or null. */
	@SuppressWarnings("unchecked")
	public static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v) && v.isShown()) {
			return (T) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}
}
