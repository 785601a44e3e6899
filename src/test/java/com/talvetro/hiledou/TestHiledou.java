package com.talvetro.hiledou;

import android.content.ComponentName;
import android.content.Intent;

import com.talvetro.hiledou.managers.DownloadService;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

import stubserver.StubServer;

/**
 * Robolectric's stand-in for the application (it takes Test + the manifest's class): starts the stand-in
 * server once per JVM, points the app's servers at it before the app reads them, gives the device free
 * storage, and lets bindService reach the real DownloadService, as Android would.
 */
public class TestHiledou extends Hiledou {

	@Override
	public void onCreate() {
		if (System.getProperty("hiledou.server") == null) {
			try {
				System.setProperty("hiledou.server", StubServer.start(0).getBaseUrl());
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		}
		// the device's storage: 200 MB free
		ShadowStatFs.registerStats(getCacheDir().getParent(), 100000, 50000, 50000);
		ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class);
		Shadows.shadowOf(this).setComponentNameAndServiceForBindService(
				new ComponentName(this, DownloadService.class), service.get().onBind(new Intent()));
		super.onCreate();
		service.create();
	}
}
