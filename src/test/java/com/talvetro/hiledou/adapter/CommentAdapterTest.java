package com.talvetro.hiledou.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talvetro.hiledou.R;
import com.talvetro.hiledou.activity.ComplaintActivity;
import com.talvetro.hiledou.beans.Comment;
import com.talvetro.hiledou.beans.Game;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class CommentAdapterTest {

	private static Comment comment(String id, String text) {
		Comment c = new Comment();
		c.id = id;
		c.comment = text;
		c.nickname = "玩家" + id;
		c.created = String.valueOf(System.currentTimeMillis() / 1000);
		return c;
	}

	/** A row the list recycles for another comment reports that comment, not the first one it showed. */
	@Test
	public void recycledRowReportsItsCurrentComment() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<Comment> comments = new ArrayList<Comment>();
		comments.add(comment("7", "第一条"));
		comments.add(comment("8", "第二条"));
		Game game = new Game();
		game.setId("5");
		game.setName("森林跑酷");
		CommentAdapter adapter = new CommentAdapter(activity, comments, game);
		FrameLayout parent = new FrameLayout(activity);

		View row = adapter.getView(0, null, parent);
		row = adapter.getView(1, row, parent);
		assertEquals("第二条", ((TextView) row.findViewById(R.id.tv_content)).getText().toString());
		row.findViewById(R.id.btn_report).performClick();

		Intent report = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(ComplaintActivity.class.getName(), report.getComponent().getClassName());
		assertEquals("8", report.getStringExtra("comment_id"));
		assertEquals("第二条", report.getStringExtra("comment_content"));
		assertEquals("5", report.getStringExtra("id_complaint"));
		assertEquals("森林跑酷", report.getStringExtra("id_name"));
	}
}
