package com.talvetro.hiledou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvetro.hiledou.Accounts;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.Screens;
import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.crop.BitmapUtil;
import com.talvetro.hiledou.internal.DGCInternal;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {

	private static Activity open(Player player) throws InterruptedException {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), UserActivity.class);
		if (player != null) {
			in.putExtra("player", player);
		}
		Activity a = Robolectric.buildActivity(UserActivity.class, in).setup().get();
		Screens.idle(1500);
		return a;
	}

	/** Taps the grid cell with this label; returns the screen it starts. */
	private static Intent tapCell(Activity a, String label) {
		GridView grid = (GridView) a.findViewById(R.id.gridView);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (label.equals(grid.getAdapter().getItem(i))) {
				DGCInternal.gClickTime = 0;
				grid.performItemClick(null, i, i);
				return Shadows.shadowOf(a).getNextStartedActivity();
			}
		}
		throw new AssertionError("no cell " + label);
	}

	@Test
	public void showsAnotherPlayersHomeAndFollowsThem() throws Exception {
		Player other = Accounts.signIn(Accounts.fresh("乙方", "&gender=f&province=%E6%B5%99%E6%B1%9F&city=%E6%9D%AD%E5%B7%9E"), "pw1234");
		Player me = Accounts.signIn(Accounts.fresh("甲方"), "pw1234");
		// both downloaded 森林跑酷, and it is installed here
		Accounts.post("games/download", "id=5&player_id=" + other.uid);
		Accounts.post("games/download", "id=5&player_id=" + me.uid);
		PackageInfo pkg = new PackageInfo();
		pkg.packageName = "com.example.forestrun";
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pkg);

		Activity a = open(other);
		assertEquals("乙方", ((TextView) a.findViewById(R.id.name)).getText().toString());
		assertEquals("浙江杭州", ((TextView) a.findViewById(R.id.location)).getText().toString());
		assertEquals(R.drawable.icon_girl,
				Shadows.shadowOf(((ImageView) a.findViewById(R.id.gender)).getDrawable()).getCreatedFromResId());
		LinearLayout games = (LinearLayout) a.findViewById(R.id.games_view);
		assertEquals(4, games.getChildCount());
		assertEquals("森林跑酷", ((TextView) games.getChildAt(0).findViewById(R.id.name)).getText().toString());

		Accounts.tap(a.findViewById(R.id.attention));
		Screens.idle(1500);
		assertEquals("关注成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, Shadows.shadowOf(a).getResultCode());
		assertTrue(Accounts.get("friendships/fans?player_id=" + other.uid).contains("\"uid\":" + me.uid));
		Accounts.tap(a.findViewById(R.id.attention));
		Screens.idle(1500);
		assertEquals("已取消关注", ShadowToast.getTextOfLatestToast());
		assertFalse(Accounts.get("friendships/fans?player_id=" + other.uid).contains("\"uid\":" + me.uid));
	}

	@Test
	public void ownGridLeadsToTheAccountScreens() throws Exception {
		Player me = Accounts.signIn(Accounts.fresh("网格"), "pw1234");
		Activity a = open(null);
		assertEquals("网格", ((TextView) a.findViewById(R.id.name)).getText().toString());
		assertEquals(me.uid, tapCell(a, "消息").getStringExtra("playerId"));
		Intent follows = tapCell(a, "关注");
		assertEquals(UserFriendActivity.class.getName(), follows.getComponent().getClassName());
		assertEquals("attention", follows.getStringExtra("flag"));
		assertEquals(null, tapCell(a, "粉丝").getStringExtra("flag"));
		assertEquals("我的评论", tapCell(a, "评论").getStringExtra("title"));
		assertEquals(UserSettingActivity.class.getName(), tapCell(a, "帐户设置").getComponent().getClassName());
		Intent wall = tapCell(a, "动态");
		assertEquals(WeiboListActivity.class.getName(), wall.getComponent().getClassName());
		assertEquals(me.uid, ((Player) wall.getSerializableExtra("player")).uid);
		assertEquals(null, tapCell(a, "联系客服"));
		Dialog contact = ShadowDialog.getLatestDialog();
		Accounts.tap(contact.findViewById(R.id.call_layout));
		assertEquals("tel:" + a.getString(R.string.kefu_phone), Shadows.shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void signedOutTapsAskToSignIn() throws Exception {
		Player other = Accounts.signIn(Accounts.fresh("访客看"), "pw1234");
		Accounts.signOut();
		Activity a = open(other);
		assertEquals("访客看", ((TextView) a.findViewById(R.id.name)).getText().toString());
		Accounts.tap(a.findViewById(R.id.attention));
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("马上登录,体验完整版", ((TextView) ask.findViewById(R.id.content)).getText().toString());
		ask.findViewById(R.id.ok).performClick();
		assertEquals(UserLoginActivity.class.getName(),
				Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	/** Nobody signed in, the own page's cells about the player start nothing; the settings still open. */
	@Test
	public void signedOutOwnPageCellsStartNothing() throws Exception {
		Accounts.signOut();
		Activity a = open(null);
		for (String cell : new String[] { "消息", "关注", "粉丝", "评论", "动态" }) {
			assertEquals(cell, null, tapCell(a, cell));
		}
		assertEquals(UserSettingActivity.class.getName(), tapCell(a, "帐户设置").getComponent().getClassName());
	}

	@Test
	public void showsTheNewAvatarOnReturn() throws Exception {
		Accounts.signIn(Accounts.fresh("换头像"), "pw1234");
		Activity a = open(null);
		Accounts.tap(a.findViewById(R.id.icon));
		ShadowActivity.IntentForResult started = Shadows.shadowOf(a).getNextStartedActivityForResult();
		assertEquals(UserRegisterIconActivity.class.getName(), started.intent.getComponent().getClassName());
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "new_avatar");
		BitmapUtil.saveBitmap(png.getPath(), Bitmap.createBitmap(37, 37, Bitmap.Config.ARGB_8888), 100,
				Bitmap.CompressFormat.PNG);
		Shadows.shadowOf(a).receiveResult(started.intent, 2, new Intent().putExtra("icon_path", png.getPath()));
		Bitmap shown = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.icon)).getDrawable()).getBitmap();
		assertNotNull(shown);
		assertEquals(37, shown.getWidth());
	}
}
