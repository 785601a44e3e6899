package com.talvetro.hiledou.fragment;

import static com.talvetro.hiledou.fragment.RecommendationFragmentTest.names;
import static com.talvetro.hiledou.fragment.RecommendationFragmentTest.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetro.hiledou.Accounts;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.Screens;
import com.talvetro.hiledou.activity.GameInfoActivity;
import com.talvetro.hiledou.activity.HomeActivity;
import com.talvetro.hiledou.activity.WebViewActivity;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.widgets.ViewPagerGallery;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.ServerStore;

@RunWith(RobolectricTestRunner.class)
public class MallFragmentTest {

	static HomeActivity mall() throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("TAB", "ACTIVITIES");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
		Screens.idle(2500);
		return home;
	}

	static Fragment page(HomeActivity home, int index) throws InterruptedException {
		MallFragment m = (MallFragment) home.mLastFragment;
		ViewPager pager = (ViewPager) m.getView().findViewById(R.id.viewpager);
		pager.setCurrentItem(index);
		Screens.idle(1500);
		return m.getChildFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + index);
	}

	/** The row of a list that shows the text (built by the list's adapter, as it is drawn). */
	static View row(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (v != null && contains(v, text)) {
				return v;
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	static boolean contains(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (contains(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	static ListView list(Fragment f) {
		return (ListView) f.getView().findViewById(android.R.id.list);
	}

	@Test
	public void onlineGamesWithAdsAndOpenServers() throws Exception {
		HomeActivity home = mall();
		OnlineGameFragment online = (OnlineGameFragment) page(home, 0);
		JSONArray ads = result("coverflows/net_game");
		ViewPagerGallery gallery = (ViewPagerGallery) online.getView().findViewById(R.id.gallery);
		assertEquals(ads.size(), gallery.getAdapter().getCount());
		assertTrue(gallery.getChildCount() > 0);
		List<String> shown = new ArrayList<String>();
		ListView games = list(online);
		for (int i = games.getHeaderViewsCount(); i < games.getCount() - games.getFooterViewsCount(); i++) {
			shown.add(((Game) games.getItemAtPosition(i)).getName());
		}
		assertEquals(names(result("games/net_game?limit=20&offset=0")), shown);
		gallery.performItemClick(gallery.getSelectedView(), 0, 0);
		Intent ad = Shadows.shadowOf(home).getNextStartedActivity();
		assertEquals("gameinfo://" + ad.getLongExtra("GAME_ID", 0), ((JSONObject) ads.get(0)).get("action"));
		// a refresh lays the ads out again with the server's new images
		View shownAd = gallery.getSelectedView();
		JSONObject changed = ServerStore.find("ads", 1);
		changed.put("color", "20a060");
		online.madeAdTask(); // what a pull runs for the ads
		Screens.idle(1000);
		changed.put("color", "3070d0");
		assertTrue(gallery.getSelectedView() != shownAd);

		Fragment open = page(home, 1);
		JSONObject servers = (JSONObject) ((JSONObject) JSONValue.parse(Accounts.get("news/service?offset=0&limit=20&t="))).get("result");
		JSONObject withGift = null, plain = null;
		for (Object o : (JSONArray) servers.get("list")) {
			JSONObject s = (JSONObject) o;
			if ("0".equals(s.get("activity_id"))) {
				plain = plain == null ? s : plain;
			} else {
				withGift = withGift == null ? s : withGift;
			}
		}
		Accounts.tap(row(list(open), (String) withGift.get("remark")).findViewById(R.id.re_item));
		Intent gift = Shadows.shadowOf(home).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), gift.getComponent().getClassName());
		assertTrue(gift.getStringExtra("url").endsWith("activity/detail207?id=" + withGift.get("activity_id")));
		Accounts.tap(row(list(open), (String) plain.get("remark")).findViewById(R.id.re_item));
		Intent game = Shadows.shadowOf(home).getNextStartedActivity();
		assertEquals(GameInfoActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(((JSONObject) plain.get("game")).get("name"), ((Game) game.getSerializableExtra("GAME")).getName());
	}

	@Test
	public void claimedCardsAreKeptInTheCardBox() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		HomeActivity home = mall();
		Fragment activities = page(home, 2);
		for (String title : new String[] { "三国战记新服礼包", "龙之传说新手礼包" }) {
			View claim = row(list(activities), title).findViewById(R.id.activityGet);
			Accounts.tap(claim);
			Screens.idle(1000);
			assertEquals("恭喜~领取成功!请到存号箱中查看。", ShadowToast.getTextOfLatestToast());
			// drawn again, the row shows the card as claimed
			TextView again = (TextView) row(list(activities), title).findViewById(R.id.activityGet);
			assertEquals("已领取", again.getText().toString());
			assertFalse(again.isEnabled());
		}
		// an exhausted activity cannot be claimed
		TextView none = (TextView) row(list(activities), "森林跑酷周末活动").findViewById(R.id.activityGet);
		assertEquals("已领完", none.getText().toString());
		assertFalse(none.isEnabled());

		Fragment box = page(home, 3);
		ListView cards = (ListView) box.getView().findViewById(R.id.pullToRefreshListView);
		assertEquals(2, cards.getAdapter().getCount());
		View dragon = row(cards, "龙之传说");
		String number = ((TextView) dragon.findViewById(R.id.content)).getText().toString();
		assertTrue(number.startsWith("HD002"));
		assertNotNull(row(cards, "三国战记"));

		// copy: the number goes to the clipboard and the game is offered
		Accounts.tap(dragon.findViewById(R.id.copy_button));
		ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(number, clipboard.getText().toString());
		Dialog offer = ShadowDialog.getLatestDialog();
		assertEquals("卡号已复制，立即下载游戏？", ((TextView) offer.findViewById(R.id.content)).getText().toString());
		Accounts.tap(offer.findViewById(R.id.cancel));

		// delete, confirmed: gone, also when the box is read again
		Accounts.tap(dragon.findViewById(R.id.delete));
		Accounts.tap(ShadowDialog.getLatestDialog().findViewById(R.id.ok));
		((CardBoxFragment) box).loadCardBox();
		assertEquals(1, cards.getAdapter().getCount());
		assertNotNull(row(cards, "三国战记"));
	}

	@Test
	public void aClaimTheServerRefusesShowsItsToast() throws Exception {
		HomeActivity home = mall();
		Fragment activities = page(home, 2);
		View claim = row(list(activities), "欢乐斗地主欢乐豆礼包").findViewById(R.id.activityGet);
		for (int i = 0; i < 3; i++) {
			Accounts.get("cards?activity_id=4");
		}
		Accounts.tap(claim);
		Screens.idle(1000);
		assertEquals("领取失败！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutExternalStorageAClaimedCardIsNotKept() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		HomeActivity home = mall();
		Fragment activities = page(home, 2);
		Accounts.tap(row(list(activities), "王者征途公测礼包").findViewById(R.id.activityGet));
		Screens.idle(1000);
		assertEquals("领取失败,请检查SDCARD状态.", ShadowToast.getTextOfLatestToast());
		Fragment box = page(home, 3);
		assertEquals(0, ((ListView) box.getView().findViewById(R.id.pullToRefreshListView)).getAdapter().getCount());
	}
}
