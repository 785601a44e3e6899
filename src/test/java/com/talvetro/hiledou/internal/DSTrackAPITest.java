package com.talvetro.hiledou.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talvetro.hiledou.HomeMenu;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.Screens;
import stubserver.ServerStore;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DSTrackAPITest {

	private final DSTrackAPI track = DSTrackAPI.getInstance();

	@Test
	public void homeStartMenuAndEndReachTheTracker() throws Exception {
		int before = ServerStore.table("log_track").size();
		HomeMenu.open(R.id.about);
		Screens.idle(1500);
		String sent = ServerStore.table("log_track").subList(before, ServerStore.table("log_track").size()).toString();
		assertTrue(sent.contains("\"hiledou_session:open_index="));
		assertTrue(sent.contains("\"gc25:menu_type=MENU_ABOUT,e_path="));
		assertTrue(sent.contains("\"hiledou_end:interval=15,"));
	}

	@Test
	public void eventsWithinASecondGoOutInOnePost() throws Exception {
		String a = "j11a" + System.nanoTime(), b = "j11b" + System.nanoTime();
		int before = ServerStore.table("log_track").size();
		track.trackEvent(a, Collections.singletonMap("k", "v w"));
		track.trackEvent(b);
		Screens.idle(1500);
		track.trackEvent(b);
		Screens.idle(1500);
		List<JSONObject> posts = ServerStore.table("log_track").subList(before, ServerStore.table("log_track").size());
		assertEquals(2, posts.size());
		List<?> first = (List<?>) posts.get(0).get("data");
		assertEquals(2, first.size());
		assertTrue(((String) first.get(0)).startsWith("gc" + a + ":k=v+w,e_path="));
		assertTrue(((String) first.get(1)).startsWith("gc" + b + ":e_path="));
		assertTrue(((String) first.get(1)).contains("%2Fgc" + a + ","));
		assertTrue(((String) first.get(1)).endsWith(",channel=hiledou,ver=1.0"));
		assertEquals(1, ((List<?>) posts.get(1).get("data")).size());
	}

	@Test
	public void eachOpenIsCountedTheThirdMarksAnActiveUserAndTheEndReportsIt() throws Exception {
		int before = ServerStore.table("log_track").size();
		track.initAppTrack();
		track.initAppTrack();
		track.endAppTrack();
		Screens.idle(1500);
		String sent = ServerStore.table("log_track").subList(before, ServerStore.table("log_track").size()).toString();
		Matcher session = Pattern.compile("hiledou_session:open_index=(\\d+),today_index=(\\d+),").matcher(sent);
		assertTrue(session.find());
		int open = Integer.parseInt(session.group(1)), today = Integer.parseInt(session.group(2));
		assertTrue(session.find());
		assertEquals(open + 1, Integer.parseInt(session.group(1)));
		assertEquals(today + 1, Integer.parseInt(session.group(2)));
		// the third open of a day marks an active user
		assertEquals(today == 3 || today + 1 == 3, sent.contains("hiledou_active:"));
		assertTrue(sent.contains("hiledou_end:interval=15,"));
	}
}
