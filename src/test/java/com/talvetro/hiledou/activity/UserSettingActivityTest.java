package com.talvetro.hiledou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talvetro.hiledou.Accounts;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.Screens;
import com.talvetro.hiledou.beans.Sns;
import com.talvetro.hiledou.internal.DGCInternal;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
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
public class UserSettingActivityTest {

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The player's profile as the server keeps it. */
	private static JSONObject profile(String uid) throws Exception {
		JSONObject home = (JSONObject) JSONValue.parse(Accounts.get("player/home?id=" + uid));
		return (JSONObject) ((JSONObject) home.get("result")).get("player");
	}

	/** Opens a row's edit dialog; returns it. */
	private static Dialog edit(Activity a, int row) {
		Accounts.tap(a.findViewById(row));
		return ShadowDialog.getLatestDialog();
	}

	private static void save(Dialog d) throws InterruptedException {
		Accounts.tap(d.findViewById(R.id.save_button));
		Screens.idle(1000);
	}

	/** Taps row i of a list whose rows handle their own clicks. */
	private static void tapRow(ListView list, int i) {
		list.getAdapter().getView(i, null, list).performClick();
	}

	@Test
	public void editsEachProfileField() throws Exception {
		String uid = Accounts.signIn(Accounts.fresh("设置者", "&birthday=1990-5-20"), "pw1234").uid;
		Activity a = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
		assertEquals("设置者", text(a, R.id.nick_name));
		assertEquals("男", text(a, R.id.user_gender));

		Dialog d = edit(a, R.id.nick_name_layout);
		((EditText) d.findViewById(R.id.nickName)).setText("1号玩家");
		save(d);
		assertEquals(a.getString(R.string.error_nickname_not_match), ShadowToast.getTextOfLatestToast());
		assertEquals("设置者", profile(uid).get("nick_name"));
		d = edit(a, R.id.nick_name_layout);
		((EditText) d.findViewById(R.id.nickName)).setText("玩家一号");
		save(d);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals("玩家一号", text(a, R.id.nick_name));
		assertEquals("玩家一号", profile(uid).get("nick_name"));
		assertEquals("玩家一号", DGCInternal.getInstance().getCurrentPlayer().nick_name);

		d = edit(a, R.id.gender_layout);
		((RadioButton) d.findViewById(R.id.woman)).setChecked(true);
		save(d);
		assertEquals("女", text(a, R.id.user_gender));
		assertEquals("f", profile(uid).get("gender"));

		d = edit(a, R.id.birthday_layout);
		DatePicker picker = (DatePicker) d.findViewById(R.id.datePicker);
		assertEquals(1990, picker.getYear());
		picker.updateDate(2001, 2, 5);
		save(d);
		assertEquals("2001-3-5", text(a, R.id.user_birthday));
		assertEquals("2001-3-5", profile(uid).get("birthday"));

		d = edit(a, R.id.email_layout);
		((EditText) d.findViewById(R.id.email_pre)).setText("wanjia1");
		d.findViewById(R.id.email_end).performClick();
		ListView domains = (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView();
		domains.getAdapter().getView(1, null, domains).findViewById(R.id.tv_name).performClick();
		assertEquals("163.com", ((TextView) d.findViewById(R.id.email_end)).getText().toString());
		save(d);
		assertEquals("wanjia1@163.com", text(a, R.id.user_email));
		assertEquals("wanjia1@163.com", profile(uid).get("email"));

		Accounts.tap(a.findViewById(R.id.location_layout));
		ShadowActivity.IntentForResult started = Shadows.shadowOf(a).getNextStartedActivityForResult();
		Activity city = Robolectric.buildActivity(CitySelectActivity.class, started.intent).setup().get();
		ListView list = (ListView) city.findViewById(R.id.city_list);
		tapRow(list, 11);
		tapRow(list, 1);
		assertTrue(city.isFinishing());
		Shadows.shadowOf(a).receiveResult(started.intent, Shadows.shadowOf(city).getResultCode(),
				Shadows.shadowOf(city).getResultIntent());
		Screens.idle(1500);
		assertEquals("浙江 - 宁波", text(a, R.id.location));
		assertEquals("浙江", profile(uid).get("province"));
		assertEquals("宁波", profile(uid).get("city"));
	}

	@Test
	public void nicknamesFollowTheRules() {
		assertTrue(UserSettingActivity.verifyName("ab12"));
		assertTrue(UserSettingActivity.verifyName("小明"));
		assertFalse(UserSettingActivity.verifyName("abc"));
		assertFalse(UserSettingActivity.verifyName("1abc"));
		assertFalse(UserSettingActivity.verifyName("abc_"));
		assertFalse(UserSettingActivity.verifyName("一二三四五六七八九"));
		assertTrue(UserSettingActivity.verifyName("一二三四五六七八"));
	}

	@Test
	public void showsOnlyTheSignedInPlayersSnsAccounts() throws Exception {
		// a binding left from the player before
		Sns.getInstance().setRenren(new Sns.Renren((JSONObject) JSONValue.parse("{\"sns_name\":\"别人的人人\"}")));
		Accounts.signIn("alice", "alice123");
		Activity a = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
		Screens.idle(1500);
		assertEquals("", text(a, R.id.tv_renren));
		assertEquals("绑定", text(a, R.id.bind_renren));
		assertEquals("爱丽丝的微博", text(a, R.id.tv_sina));
		assertEquals("解绑", text(a, R.id.bind_sina));
	}

	@Test
	public void signingOutGoesThroughTheLogin() throws Exception {
		Accounts.signIn(Accounts.fresh("换号"), "pw1234");
		Activity a = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
		Accounts.tap(a.findViewById(R.id.logout_button));
		Intent login = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(UserLoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra(UserLoginActivity.TO_PLAZA_HOME, false));

		Accounts.signOut();
		a = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
		a.findViewById(R.id.rl_nouser_icon).performClick();
		login = Shadows.shadowOf(a).getNextStartedActivity();
		assertTrue(login.getBooleanExtra(UserLoginActivity.TO_USER_SETTING, false));
		assertTrue(a.isFinishing());
	}
}
