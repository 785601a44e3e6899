package com.talvetro.hiledou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.Screens;
import com.talvetro.hiledou.beans.CustomPlugin;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.db.DataBase;
import com.talvetro.hiledou.models.GameModel;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import stubserver.ServerStore;

@RunWith(RobolectricTestRunner.class)
public class PluginActivityTest {

	private static View row(ListView list, String name) {
		for (int n = 0; n < list.getChildCount(); n++) {
			TextView t = (TextView) list.getChildAt(n).findViewById(R.id.name);
			if (t != null && t.getText().toString().equals(name)) {
				return list.getChildAt(n);
			}
		}
		throw new AssertionError("no row " + name);
	}

	private static String button(ListView list, String name) {
		return ((TextView) row(list, name).findViewById(R.id.submit)).getText().toString();
	}

	private static List<String> packs() {
		List<String> names = new ArrayList<String>();
		for (CustomPlugin p : DataBase.getInstance().getTablePlugin().getAll()) {
			names.add(p.name + ":" + p.urls.size());
		}
		return names;
	}

	private static List<String> tabs(Activity a) {
		RadioGroup tabs = (RadioGroup) a.findViewById(R.id.tab_layout);
		List<String> names = new ArrayList<String>();
		for (int n = 0; n < tabs.getChildCount(); n++) {
			if (tabs.getChildAt(n) instanceof TextView) {
				names.add(((TextView) tabs.getChildAt(n)).getText().toString());
			}
		}
		return names;
	}

	@Test
	public void packsFromTheCommentPanelDownloadedAndDeleted() throws Throwable {
		Game game = GameModel.getGameProfile(RuntimeEnvironment.getApplication(), 21);
		Intent comments = new Intent(RuntimeEnvironment.getApplication(), GameCommentActivity.class)
				.putExtra(GameCommentActivity.TAG, "GAME").putExtra("GAME", (java.io.Serializable) game);
		Activity c = Robolectric.buildActivity(GameCommentActivity.class, comments).setup().get();
		Screens.idle(500);
		List<String> before = tabs(c);
		assertEquals("[表情, 颜文字]", before.subList(0, 2).toString());

		// the panel's "+" tab
		RadioGroup tabRow = (RadioGroup) c.findViewById(R.id.tab_layout);
		tabRow.getChildAt(tabRow.getChildCount() - 1).performClick();
		ShadowActivity.IntentForResult started = Shadows.shadowOf(c).getNextStartedActivityForResult();
		assertEquals(PluginActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(8, started.requestCode);

		Activity a = Robolectric.buildActivity(PluginActivity.class, started.intent).setup().get();
		Screens.idle(1000);
		assertEquals("自定义表情", WebViewActivityTest.title(a));
		ListView list = ((PullToRefreshListView) a.findViewById(R.id.pullToRefreshListview)).getRefreshableView();
		String fresh = packs().contains("萌宠表情:8") ? "三国表情" : "萌宠表情";
		int files = fresh.equals("萌宠表情") ? 8 : 6;
		assertEquals("下载", button(list, fresh));
		assertEquals("下载", button(list, "乐逗表情"));
		// a pack the server no longer has stays undownloaded
		JSONObject gone = ServerStore.find("packets", 1);
		gone.put("id", 101);
		row(list, "乐逗表情").findViewById(R.id.submit).performClick();
		Screens.idle(1000);
		gone.put("id", 1);
		assertEquals("下载", button(list, "乐逗表情"));
		assertEquals(View.GONE, a.findViewById(R.id.loading_process).getVisibility());

		row(list, fresh).findViewById(R.id.submit).performClick();
		Screens.idle(1000);
		assertEquals("删除", button(list, fresh));
		assertTrue(packs().contains(fresh + ":" + files));

		// back in the comment panel, the pack has its tab
		a.finish();
		Shadows.shadowOf(c).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		Screens.idle(300);
		assertTrue(tabs(c).toString(), tabs(c).contains(fresh));

		// the list shows it downloaded when opened again; delete removes it
		Activity again = Robolectric.buildActivity(PluginActivity.class, started.intent).setup().get();
		Screens.idle(1000);
		list = ((PullToRefreshListView) again.findViewById(R.id.pullToRefreshListview)).getRefreshableView();
		assertEquals("删除", button(list, fresh));
		row(list, fresh).findViewById(R.id.submit).performClick();
		assertEquals("下载", button(list, fresh));
		assertTrue(!packs().contains(fresh + ":" + files));
	}

	@Test
	public void offlineShowsTheNoNetworkViewUntilARetryOnline() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		Activity a = Robolectric.buildActivity(PluginActivity.class).setup().get();
		Screens.idle(1000);
		View noNet = a.findViewById(R.id.no_network_view);
		PullToRefreshListView ptr = (PullToRefreshListView) a.findViewById(R.id.pullToRefreshListview);
		assertEquals(View.VISIBLE, noNet.getVisibility());
		assertEquals(View.GONE, ptr.getVisibility());
		a.findViewById(R.id.network_refresh).performClick();
		Screens.idle(500);
		assertEquals(View.VISIBLE, noNet.getVisibility());

		Shadows.shadowOf(cm).setActiveNetworkInfo(online);
		a.findViewById(R.id.network_refresh).performClick();
		Screens.idle(1000);
		assertEquals(View.GONE, noNet.getVisibility());
		assertEquals(View.VISIBLE, ptr.getVisibility());
		row(ptr.getRefreshableView(), "三国表情");
	}
}
