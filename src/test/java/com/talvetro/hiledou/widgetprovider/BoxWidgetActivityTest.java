package com.talvetro.hiledou.widgetprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.talvetro.hiledou.Games;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.Screens;
import com.talvetro.hiledou.activity.HomeActivity;
import com.talvetro.hiledou.activity.SplashActivity;
import com.talvetro.hiledou.beans.AbstractGame;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.managers.UpdateManager;
import com.talvetro.hiledou.models.DownloadModel;
import com.talvetro.hiledou.models.LocalAppModel;
import com.talvetro.hiledou.widgets.quickaction.GameUpdateTipsPopup;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The game box, started from its home-screen shortcut. */
@RunWith(RobolectricTestRunner.class)
public class BoxWidgetActivityTest {

	private static View box(Activity a) {
		DialogFragment dialog = (DialogFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("dialog");
		return dialog.getDialog().getWindow().getDecorView();
	}

	private static Activity open() throws InterruptedException {
		Activity a = Robolectric.buildActivity(BoxWidgetActivity.class).setup().get();
		Screens.idle(500);
		return a;
	}

	/** Taps the cell of a game on the first page (cell 0 is "more games"). */
	private static void tap(Activity a, String pkg, boolean longPress) {
		GridView grid = Games.find(box(a), GridView.class);
		for (int i = 1; i < grid.getCount(); i++) {
			if (pkg.equals(((AbstractGame) grid.getItemAtPosition(i)).getPackageName())) {
				View cell = grid.getChildAt(i);
				if (longPress) {
					grid.getOnItemLongClickListener().onItemLongClick(grid, cell, i, i);
				} else {
					grid.performItemClick(cell, i, i);
				}
				return;
			}
		}
		throw new AssertionError(pkg + " not in the box");
	}

	private static String launched() {
		Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return next == null ? null : next.getComponent() == null ? next.getAction() + " " + next.getData()
				: next.getComponent().flattenToShortString();
	}

	/** Tap launches; an outdated game asks first (update, or launch); long press, then tap, uninstalls. */
	@Test
	public void launchUpdateUninstall() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Games.start();
		Games.install("com.example.sanguo", 50, "三国战记");
		Games.install("com.example.doudizhu", 52, "欢乐斗地主");
		assertTrue(Games.await(() -> LocalAppModel.isGameInstalled("com.example.sanguo")
				&& LocalAppModel.isGameInstalled("com.example.doudizhu"), 5000));
		UpdateManager.getInstance(app).checkGameUpdate(true); // as HomeActivity does at start
		assertTrue(Games.await(() -> UpdateManager.getInstance(app).getUpdateGames().size() == 1, 5000));
		Shadows.shadowOf(app).clearNextStartedActivities();

		Activity a = open();
		GridView grid = Games.find(box(a), GridView.class);
		assertEquals(3, grid.getCount());
		assertEquals(a.getString(R.string.more_games), ((TextView) grid.getChildAt(0).findViewById(R.id.name)).getText().toString());

		tap(a, "com.example.doudizhu", false);
		assertEquals("com.example.doudizhu/.Main", launched());

		tap(a, "com.example.sanguo", false);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask instanceof GameUpdateTipsPopup);
		assertEquals("v50", ((TextView) ask.findViewById(R.id.currentVersion)).getText().toString());
		assertEquals("6.0.1", ((TextView) ask.findViewById(R.id.newVersion)).getText().toString());
		ask.findViewById(R.id.cancel).performClick();
		assertEquals("com.example.sanguo/.Main", launched());

		tap(a, "com.example.sanguo", false);
		ShadowDialog.getLatestDialog().findViewById(R.id.update).performClick();
		assertTrue(Games.await(() -> DownloadModel.getInstance().getState("com.example.sanguo") == 200, 5000));

		tap(a, "com.example.doudizhu", true);
		Screens.idle(100);
		assertTrue(Games.find(box(a), GridView.class).getChildAt(2).findViewById(R.id.submit).isShown());
		Shadows.shadowOf(app).clearNextStartedActivities();
		tap(a, "com.example.doudizhu", false);
		assertEquals(Intent.ACTION_DELETE + " package:com.example.doudizhu", launched());
		Games.remove("com.example.doudizhu");
		Screens.idle(300);
		assertEquals(2, Games.find(box(a), GridView.class).getCount());
	}

	/** Silent toggle, memory clean-up, "more games" (search) and "app" (the splash). */
	@Test
	public void toolbarButtons() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningAppProcessInfo idle = new ActivityManager.RunningAppProcessInfo("com.example.jetski", 4242,
				new String[] { "com.example.jetski" });
		idle.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		Shadows.shadowOf(am).setProcesses(Arrays.asList(idle));
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		Activity a = open();
		View box = box(a);
		assertTrue(((TextView) box.findViewById(R.id.usePercent)).getText().toString().endsWith("%"));

		box.findViewById(R.id.silence).performClick();
		assertEquals("游戏静音已开启！", ShadowToast.getTextOfLatestToast());
		assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		assertTrue(DGCInternal.getInstance().isStreamMute());
		box.findViewById(R.id.silence).performClick();
		assertEquals("游戏静音已关闭！", ShadowToast.getTextOfLatestToast());
		assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));

		box.findViewById(R.id.clearMemory).performClick();
		assertTrue(Games.await(() -> "com.example.jetski".equals(Shadows.shadowOf(am).getBackgroundPackage()), 3000));

		Games.find(box, GridView.class).getChildAt(0).performClick();
		Intent more = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), more.getComponent().getClassName());
		assertEquals("SEARCH", more.getStringExtra("TAB"));
		assertTrue(a.isFinishing());

		Activity b = open();
		box(b).findViewById(R.id.app).performClick();
		assertEquals(SplashActivity.class.getName(), Shadows.shadowOf(b).getNextStartedActivity().getComponent().getClassName());
		assertNull(((DialogFragment) ((FragmentActivity) b).getSupportFragmentManager().findFragmentByTag("dialog")).getDialog());
	}
}
