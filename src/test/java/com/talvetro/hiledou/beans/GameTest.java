package com.talvetro.hiledou.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.Arrays;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

	@Test
	public void listForm() {
		Game game = new Game(json("{\"id\":\"7\",\"name\":\"地下城探险\",\"bundle_id\":\"com.example.dungeon\","
				+ "\"downloads\":[\"http://h/files/7/a.LPK\",\"http://h/files/7/b.lpk\"],\"version\":\"2.2\",\"version_code\":\"22\","
				+ "\"rating\":\"4.5\",\"tags\":[{\"tag\":\"破解\",\"type\":\"1\"},{\"tag\":\"安全\",\"type\":\"2\"}],"
				+ "\"images\":[\" http://h/s1.png \",\"http://h/s2.png\"],\"news_total\":\"3\",\"commentCount\":5,"
				+ "\"news_list\":[{\"id\":\"1\",\"game_id\":\"7\",\"service_time\":\"1500000000\",\"gift_text\":\"礼包\"}],"
				+ "\"patches\":[{\"hash_value\":\"ab12\",\"from_version_code\":\"21\",\"size\":\"1.5\",\"to_version_code\":\"22\","
				+ "\"downloads\":[\"http://h/p.patch\"]},{\"hash_value\":\"zz\"}]}"));
		// no download_url: the first of the downloads, joined with ";"
		assertEquals("http://h/files/7/a.LPK;http://h/files/7/b.lpk", game.getUrls());
		assertEquals("http://h/files/7/a.LPK", game.getDownloadUrl());
		assertTrue(game.isLpk());
		assertEquals(22, game.getVersionCode());
		assertEquals(4.5f, game.getRating(), 0);
		assertEquals("其他", game.getCategory().getName());
		assertEquals(2, game.getTags().size());
		assertEquals("安全", game.getTags().get(1).tag);
		assertEquals("2", game.getTags().get(1).type);
		assertEquals(Arrays.asList("http://h/s1.png", "http://h/s2.png"), game.getScreenshots());
		assertEquals(3, game.getInforCount());
		assertEquals(5, game.getCommentCount());
		assertEquals(1500000000L, game.getKaifuinfolist().get(0).service_time);
		// only the first patch counts
		assertEquals("ab12", game.getPatch().getPatchMD5());
		assertEquals(21, game.getPatch().getStartVersionCode());
		assertEquals(1.5, game.getPatch().getPatchSize(), 0);
		assertEquals(Arrays.asList("http://h/p.patch"), game.getPatch().getPatchDownloadUrl());

		// what a download task carries across a Parcel
		game.setFileName("/sdcard/a.lpk");
		game.setLength(1000);
		game.setCurrentLength(10);
		game.setStatus(192);
		Parcel p = Parcel.obtain();
		game.writeToParcel(p, 0);
		p.setDataPosition(0);
		Game copy = Game.CREATOR.createFromParcel(p);
		assertEquals("7:地下城探险", copy.toString());
		assertEquals(game.getUrls(), copy.getUrls());
		assertEquals("com.example.dungeon", copy.getPackageName());
		assertEquals("/sdcard/a.lpk", copy.getFileName());
		assertEquals(1000, copy.getLength());
		assertEquals(10, copy.getCurrentLength());
		assertEquals(192, copy.getStatus());
		assertEquals(22, copy.getVersionCode());
	}

	@Test
	public void profileForm() {
		// version_check's form: numbers for the codes, a download_url, a patch that can't be read
		Game game = new Game(json("{\"name\":\"星际矿工\",\"bundle_id\":\"com.example.starminer\",\"download_url\":\"http://h/m.apk\","
				+ "\"downloads\":[],\"version\":\"1.3\",\"version_code\":13,\"release_date\":1500000000,"
				+ "\"update_info\":\"修复\",\"certificate\":\"c0ffee\",\"patches\":[{\"from_version_code\":12}]}"), true);
		assertEquals(13, game.getVersionCode());
		assertEquals(1500000000L, game.getReleaseDate().longValue());
		assertEquals("http://h/m.apk", game.getDownloadUrl());
		assertFalse(game.isLpk());
		assertEquals("c0ffee", game.getCertificate());
		assertEquals(-1, game.getPatch().getStartVersionCode());
		assertNull(game.getPatch().getPatchDownloadUrl());
		game.setApk(null);
		assertEquals("", game.getDownloadUrl());
	}

	@Test
	public void downloadProgressRunsAheadThenSlows() {
		Game game = new Game();
		assertEquals(0, game.getPercentInt()); // length unknown
		game.setLength(1000);
		int[][] realToShown = {{100, 15}, {200, 30}, {210, 31}, {600, 70}, {900, 92}};
		for (int[] p : realToShown) {
			game.setCurrentLength(p[0]);
			assertEquals(p[1] + "%", game.getPercent());
		}
		game.setCurrentLength(500);
		assertEquals(216, game.getDownloadProgressByRadian());
		game.setCurrentLength(1000);
		assertEquals(100, game.getPercentInt());
		assertEquals("", game.getPercent()); // complete
		assertEquals(360, game.getDownloadProgressByRadian());
	}

	private static JSONObject json(String text) {
		return (JSONObject) JSONValue.parse(text);
	}
}
