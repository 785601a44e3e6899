package com.talvetro.hiledou.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DSTrackAPITest {

	private static final Pattern SESSION = Pattern.compile("^hiledou_session:open_index=(\\d+),today_index=(\\d+),");

	@Test
	public void eachOpenIsCountedAndTheThirdOfADayMarksAnActiveUser() {
		int[] before = null;
		for (int i = 0; i < 3; i++) {
			ShadowLog.clear();
			DSTrackAPI.getInstance().initAppTrack();
			int[] now = null;
			boolean active = false;
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("System.track")) {
				Matcher m = SESSION.matcher(item.msg);
				if (m.find()) {
					now = new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
				}
				active |= item.msg.startsWith("hiledou_active:");
			}
			assertNotNull(now);
			if (before != null) {
				assertEquals(before[0] + 1, now[0]);
				assertEquals(before[1] + 1, now[1]);
			}
			assertEquals(before != null && now[1] == 3, active);
			before = now;
		}
	}
}
