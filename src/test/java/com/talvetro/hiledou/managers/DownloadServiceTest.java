package com.talvetro.hiledou.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvetro.hiledou.Games;
import com.talvetro.hiledou.Screens;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.Login;
import com.talvetro.hiledou.lib.R;
import com.talvetro.hiledou.models.DownloadModel;
import com.talvetro.hiledou.models.GameModel;
import com.talvetro.hiledou.utils.Callback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** Downloads run for real against the stand-in server, which sends 雪山滑板 (com.example.snowboard) slowly. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

	private static final String SLOW = "com.example.snowboard";

	/** Taps "下载" on the game page and accepts the no-WiFi question. */
	private static void download(Activity page) throws InterruptedException {
		page.findViewById(R.id.tv_download).performClick();
		Dialog noWifi = ShadowDialog.getLatestDialog();
		noWifi.findViewById(com.talvetro.hiledou.R.id.yes).performClick();
		Screens.idle(100);
	}

	private static String text(Activity page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private static int state(String pkg) {
		return DownloadModel.getInstance().getState(pkg);
	}

	private static List<String> notifications() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		List<String> out = new ArrayList<String>();
		for (Notification n : Shadows.shadowOf(nm).getAllNotifications()) {
			out.add(n.extras.getCharSequence(Notification.EXTRA_TEXT)
					+ ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0 ? " (ongoing)" : ""));
		}
		return out;
	}

	/** The services a restart of the app would start: a new DownloadService reading the download provider. */
	private static List<Game> afterRestart() throws Exception {
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		return IDownloadService.Stub.asInterface(service.onBind(new Intent())).getGames();
	}

	/** With one download at a time the second waits; pause keeps the bytes, resume ends the file. */
	@Test
	public void progressLimitPauseResume() throws Exception {
		DownloadModel.getInstance().setDownloadCount(1);
		Activity slow = Games.page(16);
		Activity other = Games.page(20);
		download(slow);
		download(other);
		assertTrue(Games.await(() -> state(SLOW) == 192 && text(slow, R.id.tv_progress).contains("/"), 5000));
		assertEquals("等待中", text(other, R.id.tv_progress));
		assertEquals(190, state("com.example.gomoku"));
		assertTrue(notifications().contains("1个下载中,点击查看 (ongoing)"));
		assertTrue(Games.await(() -> ((ProgressBar) slow.findViewById(R.id.pb_download)).getProgress() > 0, 3000));

		slow.findViewById(R.id.btn_pause).performClick();
		assertTrue(Games.await(() -> state(SLOW) == 193, 3000));
		Game paused = DownloadModel.getInstance().getGame(SLOW);
		assertTrue(paused.getCurrentLength() > 0 && paused.getCurrentLength() < paused.getLength());
		assertEquals("", text(slow, R.id.tv_speed));
		assertTrue("the waiting one runs", Games.await(() -> state("com.example.gomoku") == 200, 5000));
		assertEquals("安装", text(other, R.id.tv_download));

		slow.findViewById(R.id.btn_pause).performClick(); // continue: asks about WiFi again
		ShadowDialog.getLatestDialog().findViewById(com.talvetro.hiledou.R.id.yes).performClick();
		assertTrue(Games.await(() -> state(SLOW) == 200, 8000));
		Game done = DownloadModel.getInstance().getGame(SLOW);
		assertEquals(done.getLength(), new File(done.getFileName()).length());
		assertEquals("安装", text(slow, R.id.tv_download));
		assertTrue(notifications().contains("2个下载完成,点击查看"));
	}

	/** Downloads are kept in the download provider: a restart finds a running one paused; delete drops it. */
	@Test
	public void keptAcrossRestartUntilDeleted() throws Exception {
		Activity slow = Games.page(16);
		download(slow);
		assertTrue(Games.await(() -> state(SLOW) == 192 && DownloadModel.getInstance().getGame(SLOW).getCurrentLength() > 0, 5000));

		List<Game> restored = afterRestart();
		assertEquals(1, restored.size());
		assertEquals(SLOW, restored.get(0).getPackageName());
		assertEquals(193, restored.get(0).getStatus());
		assertTrue(restored.get(0).getCurrentLength() > 0);

		File file = new File(DownloadModel.getInstance().getGame(SLOW).getFileName());
		assertTrue(file.isFile());
		slow.findViewById(R.id.btn_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(com.talvetro.hiledou.R.id.yes).performClick();
		assertTrue(Games.await(() -> state(SLOW) == -1, 3000));
		assertEquals("下载", text(slow, R.id.tv_download));
		assertFalse(file.exists());
		assertTrue(afterRestart().isEmpty());
	}

	/**
	 * An LPK is unzipped when done: its data to /sdcard/<directory>, its APK handed to the system installer,
	 * also with silent install set on a device without root. The server counts the download for the player.
	 */
	@Test
	public void lpkUnzipsThenInstalls() throws Throwable {
		DGCInternal.getInstance().setSilentInstall(true);
		DGCInternal.getInstance().setCurrentPlayer(null);
		Login.getInstance().login("bob", "bob123", Login.LOGIN_TYPE_LEDOU, true, new Callback() {
			public void onSuccess(String object) {
			}

			public void onFail(ErrorMsg msg) {
			}
		});
		assertTrue(Games.await(() -> DGCInternal.getInstance().getCurrentPlayer() != null, 10000));
		Activity lpk = Games.page(9);
		download(lpk);
		assertTrue(Games.await(() -> state("com.example.dragonlegend") == 949, 8000));
		assertEquals("安装", text(lpk, R.id.tv_download));
		assertTrue(new File(Environment.getExternalStorageDirectory(),
				"Android/obb/com.example.dragonlegend/main.35.com.example.dragonlegend.obb").length() > 0);
		Intent installer = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertTrue(installer.getData().getPath().endsWith("/com.example.dragonlegend.apk"));
		assertTrue(new File(installer.getData().getPath()).isFile());

		List<Game> played = GameModel.getTaPlayedGames(lpk, DGCInternal.getInstance().getCurrentPlayer().uid, 1);
		assertEquals("9", played.get(0).getId());

		// downloaded again while another download holds the only place: it can be paused and deleted again
		DownloadModel.getInstance().delete(DownloadModel.getInstance().getGame("com.example.dragonlegend"), true);
		assertTrue(Games.await(() -> state("com.example.dragonlegend") == -1, 3000));
		DownloadModel.getInstance().setDownloadCount(1);
		download(Games.page(16));
		download(lpk);
		assertTrue(Games.await(() -> state("com.example.dragonlegend") == 190, 5000));
		assertTrue(lpk.findViewById(R.id.btn_pause).isEnabled());
		assertTrue(lpk.findViewById(R.id.btn_delete).isEnabled());
		DownloadModel.getInstance().delete(DownloadModel.getInstance().getGame(SLOW), true);
	}
}
