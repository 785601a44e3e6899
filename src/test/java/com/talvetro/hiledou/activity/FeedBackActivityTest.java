package com.talvetro.hiledou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvetro.hiledou.Accounts;
import com.talvetro.hiledou.HomeMenu;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.Screens;
import stubserver.ServerStore;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest {

	@Test
	public void menuFeedbackReachesTheServer() throws Exception {
		Activity screen = HomeMenu.open(R.id.feedback);
		assertTrue(screen instanceof FeedBackActivity);
		String content = "J11 下载总是卡在99% " + System.nanoTime();
		fill(screen, 3, content, "j11@example.com");
		screen.findViewById(R.id.btn_send).performClick();
		Screens.idle(1500);
		assertEquals("反馈成功,感谢您的建议!", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		List<JSONObject> sent = reports(content);
		assertEquals(1, sent.size());
		assertEquals("3", sent.get(0).get("type"));
		assertEquals("j11@example.com", sent.get(0).get("email"));
	}

	@Test
	public void emptyOrTooLongIsNotSent() throws Exception {
		Activity screen = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		EditText content = (EditText) screen.findViewById(R.id.et_fbcontent);
		content.setText("   ");
		screen.findViewById(R.id.btn_send).performClick();
		assertEquals("意见内容不可为空白!", ShadowToast.getTextOfLatestToast());
		assertTrue(content.hasFocus());

		String tooLong = new String(new char[141]).replace('\0', '长');
		fill(screen, 0, tooLong, "");
		screen.findViewById(R.id.btn_send).performClick();
		assertEquals(screen.getString(R.string.error_content_too_long), ShadowToast.getTextOfLatestToast());
		fill(screen, 0, "J11 好", tooLong);
		ShadowToast.reset();
		screen.findViewById(R.id.btn_send).performClick();
		assertEquals(screen.getString(R.string.error_content_too_long), ShadowToast.getTextOfLatestToast());
		// nothing went out: the button is disabled only while a report is being sent
		assertTrue(screen.findViewById(R.id.btn_send).isEnabled());
	}

	@Test
	public void failedSendOffersToSendAgain() throws Exception {
		Activity screen = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		String content = "J11 重试 " + System.nanoTime();
		fill(screen, 5, content, "");
		String server = System.getProperty("hiledou.server");
		Dialog dialog;
		try {
			System.setProperty("hiledou.server", "http://127.0.0.1:1/");
			screen.findViewById(R.id.btn_send).performClick();
			assertFalse(screen.findViewById(R.id.btn_send).isEnabled());
			Screens.idle(1500);
			dialog = ShadowDialog.getLatestDialog();
		} finally {
			System.setProperty("hiledou.server", server);
		}
		assertTrue(dialog.isShowing());
		assertEquals("发送失败,请重试!", ((TextView) dialog.findViewById(R.id.content)).getText().toString());
		assertEquals("重新发送", ((Button) dialog.findViewById(R.id.ok)).getText().toString());
		assertTrue(screen.findViewById(R.id.btn_send).isEnabled());
		assertFalse(screen.isFinishing());

		dialog.findViewById(R.id.ok).performClick();
		Screens.idle(1500);
		assertTrue(screen.isFinishing());
		assertEquals(1, reports(content).size());
		assertEquals("5", reports(content).get(0).get("type"));
	}

	@Test
	public void accountSettingsRowOpensFeedback() throws Exception {
		assertEquals("demo", Accounts.signIn("demo", "demo123").name);
		Activity settings = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
		assertTrue(settings.findViewById(R.id.feedback).isShown());
		Screens.idle(750);
		settings.findViewById(R.id.feedback).performClick();
		assertEquals(FeedBackActivity.class.getName(),
				Shadows.shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	private static void fill(Activity screen, int type, String content, String contact) {
		((Spinner) screen.findViewById(R.id.spinner)).setSelection(type);
		((EditText) screen.findViewById(R.id.et_fbcontent)).setText(content);
		((EditText) screen.findViewById(R.id.et_contact_info)).setText(contact);
		Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static List<JSONObject> reports(String content) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject r : ServerStore.table("reports")) {
			if (content.equals(r.get("content"))) {
				found.add(r);
			}
		}
		return found;
	}
}
