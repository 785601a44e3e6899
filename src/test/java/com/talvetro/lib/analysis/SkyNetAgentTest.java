package com.talvetro.lib.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talvetro.hiledou.HomeMenu;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.Screens;
import stubserver.ServerStore;
import com.talvetro.hiledou.push.SkynetService;

import java.util.Collections;
import java.util.List;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SkyNetAgentTest {

	@Test
	public void pageViewsGoOutWhenHomeEnds() throws Exception {
		// the push service Home starts is what points the events at the server
		Robolectric.buildService(SkynetService.class).create();
		int before = ServerStore.table("log_analysis").size();
		HomeMenu.open(R.id.about);
		Screens.idle(1000);
		List<JSONObject> posts = ServerStore.table("log_analysis").subList(before, ServerStore.table("log_analysis").size());
		assertEquals(1, posts.size());
		String batch = posts.get(0).toString();
		assertTrue(batch.contains("\"event\":\"GAME_CENTER.ON_PAGE_VIEW\",\"params\":{\"PAGE_ID\":\"GAMECENTER_PAGE_ABOUT\"}"));
		assertTrue(batch.contains("\"event\":\"SESSION_END\""));
	}

	@Test
	public void twentyEventsMakeABatch() throws Exception {
		Robolectric.buildService(SkynetService.class).create();
		SkyNetAgent.onEndSession(RuntimeEnvironment.getApplication());
		Screens.idle(500);
		String id = "J11_" + System.nanoTime();
		int before = ServerStore.table("log_analysis").size();
		for (int i = 0; i < 19; i++) {
			SkyNetAgent.logEvent(id, Collections.singletonMap("n", "" + i));
		}
		Screens.idle(500);
		assertEquals(before, ServerStore.table("log_analysis").size());
		SkyNetAgent.logEvent(id, Collections.singletonMap("n", "19"));
		Screens.idle(500);
		List<JSONObject> posts = ServerStore.table("log_analysis").subList(before, ServerStore.table("log_analysis").size());
		assertEquals(1, posts.size());
		assertEquals(20, ((List<?>) posts.get(0).get("data")).size());
		assertTrue(posts.get(0).toString().contains("\"params\":{\"n\":\"19\"}"));
	}
}
