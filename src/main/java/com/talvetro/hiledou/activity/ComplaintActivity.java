/*
 * Collects a report about a comment: the checked boxes and an optional free-text note are joined
 * into one reason string and sent with the comment and reporter ids. Intent extras supply the
 * target. The "from" flag picks the report kind sent ("0" when true, "1" when false), and when
 * false it also fires a tracking event. A successful send closes the screen; no reason chosen, a
 * missing comment_id or text over 140 characters only shows a toast.
 */
package com.talvetro.hiledou.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.talvetro.hiledou.BaseActivity;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.models.ComplainModel;
import com.talvetro.hiledou.utils.Callback;
import com.talvetro.hiledou.widgets.Header;

import java.util.HashMap;

public class ComplaintActivity extends BaseActivity {
	/**
	 * These equal the literals sent as the kind: from=true sends "0" (TYPE_GAME) and from=false
	 * sends "1" (TYPE_BBS).
	 */
	public static final String TYPE_GAME = "0";
	public static final String TYPE_BBS = "1";

	public String id_complaint = "";
	public String comment_id = "";
	public String comment_content = "";
	public String id_name = "";
	/**
	 * Defaults to true when the "from" extra is absent.
	 */
	public boolean from = true;
	public Button commit;
	public EditText et_content;

	public CheckBox checkBox1, checkBox2, checkBox3, checkBox4, checkBox5,
			checkBox6;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.complaint);
		Header header = (Header) findViewById(R.id.header);
		header.setTitle("举报");
		header.setLeftBtn(R.drawable.btn_back_dark, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		Intent intent = getIntent();
		comment_id = intent.getStringExtra("comment_id");
		id_complaint = intent.getStringExtra("id_complaint");
		comment_content = intent.getStringExtra("comment_content");
		id_name = intent.getStringExtra("id_name");
		from = intent.getBooleanExtra("from", true);
		if (!from) {
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("topic_id", id_complaint + "");
			DSTrackAPI.getInstance().trackEvent("o6", param);
		}

		commit = (Button) findViewById(R.id.commit);
		et_content = (EditText) findViewById(R.id.et_content);
		checkBox1 = (CheckBox) findViewById(R.id.silent_install);
		checkBox2 = (CheckBox) findViewById(R.id.install_to_sdcard);
		checkBox3 = (CheckBox) findViewById(R.id.checkBox3);
		checkBox4 = (CheckBox) findViewById(R.id.checkBox4);
		checkBox5 = (CheckBox) findViewById(R.id.checkBox5);
		checkBox6 = (CheckBox) findViewById(R.id.checkBox6);
		commit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each checked box appends its label plus a comma, in box order, and the trimmed
				// text follows with no separator. For example, boxes 2 and 5 plus the text "spam"
				// give "L2,L5,spam", where L2 and L5 are the labels. With boxes only, a trailing
				// comma remains.
				if (check()) {
					String reason = "";
					if (checkBox1.isChecked()) {
						reason = new StringBuilder(reason)
								.append(checkBox1.getText().toString())
								.append(",").toString();
					}
					if (checkBox2.isChecked()) {
						reason = new StringBuilder(reason)
								.append(checkBox2.getText().toString())
								.append(",").toString();
					}
					if (checkBox3.isChecked()) {
						reason = new StringBuilder(reason)
								.append(checkBox3.getText().toString())
								.append(",").toString();
					}
					if (checkBox4.isChecked()) {
						reason = new StringBuilder(reason)
								.append(checkBox4.getText().toString())
								.append(",").toString();
					}
					if (checkBox5.isChecked()) {
						reason = new StringBuilder(reason)
								.append(checkBox5.getText().toString())
								.append(",").toString();
					}
					if (checkBox6.isChecked()) {
						reason = new StringBuilder(reason)
								.append(checkBox6.getText().toString())
								.append(",").toString();
					}
					if (!et_content.getText().toString().trim().equals("")) {
						// The 140-character limit applies to the trimmed text; above it the click
						// ends here and no request is sent.
						if(et_content.getText().toString().trim().length()>140) {
					        Toast.makeText(ComplaintActivity.this,
					          R.string.error_content_too_long, Toast.LENGTH_SHORT).show();
					        return;
					       }
						reason = new StringBuilder(reason).append(
								et_content.getText().toString().trim())
								.toString();
					}

					// The reporter id stays empty when no player is signed in, and the report is
					// still sent.
					String playerId = "";
					if (DGCInternal.getInstance().getCurrentPlayer() != null) {
						playerId = DGCInternal.getInstance()
								.getCurrentPlayer().uid;
					}

					// A report needs a non-empty comment_id; without one, only a failure toast is
					// shown and the screen stays open.
					if (comment_id != null && !comment_id.equals(""))
						ComplainModel.complain(comment_id, comment_content,
								playerId, id_complaint, from ? "0" : "1",
								reason, id_name, new Callback() {
									@Override
									public void onSuccess(String object) {
										Toast.makeText(
												ComplaintActivity.this,
												"举报成功，我们会在24小时内处理，感谢您的支持!",
												Toast.LENGTH_LONG).show();
										ComplaintActivity.this.finish();
									}

									// Failure leaves the screen open with its inputs, so the user
									// can submit again.
									@Override
									public void onFail(ErrorMsg msg) {
										Toast.makeText(
												ComplaintActivity.this,
												"发送失败!",
												Toast.LENGTH_LONG).show();
									}
								});
					else {
						Toast.makeText(ComplaintActivity.this, "举报失败!",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(ComplaintActivity.this, "请选择举报理由!",
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Returns true when at least one box is checked or the trimmed text is non-empty. These are
	 * the same conditions under which the reason string above ends up non-empty.
	 */
	public boolean check() {
		if (checkBox1.isChecked()) {
			return true;
		} else if (checkBox2.isChecked()) {
			return true;
		} else if (checkBox3.isChecked()) {
			return true;
		} else if (checkBox4.isChecked()) {
			return true;
		} else if (checkBox5.isChecked()) {
			return true;
		} else if (checkBox6.isChecked()) {
			return true;
		} else if (!et_content.getText().toString().trim().equals("")) {
			return true;
		}
		return false;
	}
}
