package com.talvetro.hiledou.db;

import static org.junit.Assert.assertEquals;

import android.content.pm.ApplicationInfo;

import com.talvetro.hiledou.beans.GameLocal;
import com.talvetro.hiledou.models.LocalAppModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecentlyLaunchedGameTableTest {

	@Test
	public void lastLaunchedGamesComeFirstInTheBox() throws Exception {
		RecentlyLaunchedGameTable t = DataBase.getInstance().getRecentlyLaunchedGameTable();
		t.deleteAll(null);
		t.insert("com.example.a");
		Thread.sleep(5);
		t.insert("com.example.b");
		Thread.sleep(5);
		t.update("com.example.a"); // launched again
		assertEquals("com.example.a", t.getAllData().get(0).get("packageName"));
		assertEquals("com.example.b", t.getAllData().get(1).get("packageName"));

		List<GameLocal> box = new ArrayList<GameLocal>(Arrays.asList(game("com.example.c"), game("com.example.B"),
				game("com.example.a"), game("com.example.d")));
		LocalAppModel.gameSortByRecentlyLaunched(box);
		assertEquals("[com.example.a, com.example.B, com.example.c, com.example.d]", box.toString());
		t.deleteAll(null);
	}

	/** An installed game whose apk is not on disk: its label is its package name. */
	private static GameLocal game(String packageName) {
		ApplicationInfo ai = new ApplicationInfo();
		ai.packageName = packageName;
		ai.sourceDir = "/nonexistent/" + packageName + ".apk";
		return new GameLocal(ai);
	}
}
