package com.talvetro.hiledou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.talvetro.hiledou.Games;
import com.talvetro.hiledou.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ComplaintActivityTest {

	private static Activity open(String commentId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComplaintActivity.class);
		intent.putExtra("comment_id", commentId);
		intent.putExtra("comment_content", "刷屏广告");
		intent.putExtra("id_complaint", "5");
		intent.putExtra("id_name", "森林跑酷");
		intent.putExtra("from", true);
		return Robolectric.buildActivity(ComplaintActivity.class, intent).setup().get();
	}

	/** A reason is needed and the text may not pass 140 characters; a valid report reaches systems/complaint. */
	@Test
	public void reasonAndLengthChecksThenReport() throws Exception {
		Activity a = open("2");
		a.findViewById(R.id.commit).performClick();
		assertEquals("请选择举报理由!", ShadowToast.getTextOfLatestToast());

		char[] text = new char[141];
		Arrays.fill(text, '长');
		((EditText) a.findViewById(R.id.et_content)).setText(new String(text));
		a.findViewById(R.id.commit).performClick();
		assertEquals("内容不能超过140个字", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		((EditText) a.findViewById(R.id.et_content)).setText("骚扰");
		((CheckBox) a.findViewById(R.id.install_to_sdcard)).setChecked(true);
		a.findViewById(R.id.commit).performClick();
		assertTrue(Games.await(a::isFinishing, 5000));
		assertEquals("举报成功，我们会在24小时内处理，感谢您的支持!", ShadowToast.getTextOfLatestToast());
	}

	/** Without a comment to report nothing is sent. */
	@Test
	public void noCommentNoReport() {
		Activity a = open(null);
		((CheckBox) a.findViewById(R.id.silent_install)).setChecked(true);
		a.findViewById(R.id.commit).performClick();
		assertEquals("举报失败!", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}
}
