package com.talvetro.hiledou.beans;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameLocalInstallingTest {

	/** The box keeps games that unzip (948) or silently install (953) out of delete mode: the two are told apart. */
	@Test
	public void installingAndUnzippingOfTheAttachedDownload() {
		ApplicationInfo ai = new ApplicationInfo();
		ai.packageName = "com.example.sanguo";
		ai.sourceDir = RuntimeEnvironment.getApplication().getPackageCodePath();
		GameLocal local = new GameLocal(ai);
		assertFalse(local.isInstall());

		Game update = new Game();
		update.setPackageName("com.example.sanguo");
		local.setGame(update);
		update.setStatus(953);
		assertTrue(local.isInstall());
		assertFalse(local.isUnzipping());
		update.setStatus(948);
		assertFalse(local.isInstall());
		assertTrue(local.isUnzipping());
	}
}
