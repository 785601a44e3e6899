package com.talvetro.hiledou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.acra.ACRA;
import org.json.simple.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.ServerStore;

@RunWith(RobolectricTestRunner.class)
public class HiledouTest {

	@Test
	public void crashIsReportedToTheServerWithItsToast() throws Exception {
		String message = "J11 crash " + System.nanoTime();
		ACRA.getErrorReporter().handleException(new IllegalStateException(message));
		JSONObject report = null;
		for (int i = 0; i < 100 && report == null; i++) {
			Screens.idle(100);
			for (JSONObject r : ServerStore.table("crashes")) {
				report = String.valueOf(r.get("STACK_TRACE")).contains(message) ? r : report;
			}
		}
		assertNotNull(report);
		assertEquals("com.talvetro.hiledou", report.get("PACKAGE_NAME"));
		assertEquals("1.0", report.get("APP_VERSION_NAME"));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.crash_toast_text),
				ShadowToast.getTextOfLatestToast());
	}
}
