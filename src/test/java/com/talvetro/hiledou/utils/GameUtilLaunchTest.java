package com.talvetro.hiledou.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.talvetro.hiledou.Games;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.models.LocalAppModel;
import com.talvetro.hiledou.provider.Tables;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class GameUtilLaunchTest {

	/** Launching applies the mute setting, clears the unplayed mark and starts the game's launcher activity. */
	@Test
	public void launchWithTheMuteSetting() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Games.start();
		Games.install("com.example.gomoku", 5, "五子棋");
		assertTrue(Games.await(() -> LocalAppModel.isGameInstalled("com.example.gomoku"), 5000));
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

		DGCInternal.getInstance().setStreamMute(true);
		GameUtil.excute(app, "com.example.gomoku");
		Intent launch = Shadows.shadowOf(app).getNextStartedActivity();
		assertEquals("com.example.gomoku/.Main", launch.getComponent().flattenToShortString());
		assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		assertFalse(LocalAppModel.extractLocalInstalledGame("com.example.gomoku").isIsUnplay());
		assertEquals(0, app.getContentResolver().query(Tables.UnplayTable.CONTENT_URI, null, "bundle_id=?",
				new String[] { "com.example.gomoku" }, null).getCount());

		DGCInternal.getInstance().setStreamMute(false);
		GameUtil.excute(app, "com.example.gomoku");
		assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
	}
}
