/*
 * Lets a user ask for a password-reset link by entering their registered email, then swaps the
 * input panel for a confirmation panel. The button click checks the text, sends it to
 * UserModel.sendVerify and calls showOk only when the callback succeeds. Pressing Enter in the
 * field triggers the same click, and the field `account` carries the entered address from the
 * click handler into the confirmation text.
 */
package com.talvetro.hiledou.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetro.hiledou.BaseActivity;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.models.UserModel;
import com.talvetro.hiledou.utils.Callback;
import com.talvetro.hiledou.utils.Utils;
import com.talvetro.hiledou.widgets.Header;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 找回密码 输入邮箱验证
 */
public class FindPasswordActivity extends BaseActivity {

	private View ll_input;
	private View ll_ok;
	private EditText et_input;
	private TextView tvMail;
	private TextView tvPhone;
	private Button btn;
	/**
	 * Time in milliseconds of the last key event seen by the input field; starts at 0, so the
	 * first key event is always handled.
	 */
	private long time = 0;

	String account;
	String stype;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.findpassword_input);

		mLoadingView = findViewById(R.id.loading_process);
		Header header = (Header) findViewById(R.id.header);
		header.setTitle(R.string.f_password_title);

		ll_input = findViewById(R.id.ll_input);
		ll_ok = findViewById(R.id.ll_success);
		tvMail = (TextView) findViewById(R.id.tv_mail);
		tvPhone = (TextView) findViewById(R.id.tv_phone);
		btn = (Button) findViewById(R.id.btn_ok);
		et_input = (EditText) findViewById(R.id.et_input);

		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Trimmed, so an input of only spaces counts as empty and gets the "enter your
				// email" prompt.
				account = et_input.getText().toString().trim();

				if ("".equals(account)) {
					Toast.makeText(FindPasswordActivity.this, "请输入您注册的邮箱",
							Toast.LENGTH_SHORT).show();
				} else {
					Pattern p = Pattern
							.compile("^[\\w-]+(\\.[\\w-]+)*@[\\w-]+(\\.[\\w-]+)+$");
					Matcher m = p.matcher(account);
					if (m.find()) {
						stype = "email"; // 默认邮箱注册
						Utils.hideInputMethod(FindPasswordActivity.this,
								et_input);
						ShowLoadingView();
						UserModel.sendVerify(stype, account, new Callback() {
							@Override
							public void onSuccess(final String data) {
								// The loading view is dismissed in both branches, so a failure
								// leaves the input panel usable for another try.
								DissmissLoadingView();
								showOk();
							}

							@Override
							public void onFail(ErrorMsg error) {
								DissmissLoadingView();
								Toast.makeText(FindPasswordActivity.this,
										"" + error.msg, Toast.LENGTH_SHORT)
										.show();
							}
						});
					} else {
						Toast.makeText(FindPasswordActivity.this, "请您输入正确的注册邮箱",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		et_input.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View arg0, int keyCode, KeyEvent arg2) {
				// onKey receives both the down and up events of one press. Any event within 1000
				// ms of the previous one only updates `time` and is passed on. For example, Enter
				// down at t=5000 clicks, and its up at t=5080 is ignored, so one press sends at
				// most one request.
				long t = System.currentTimeMillis();
				if (Math.abs(time - t) < 1000) {
					time = t;
					return false;
				}
				time = t;

				if (KeyEvent.KEYCODE_ENTER == keyCode) {
					btn.performClick();
				}

				// Returning false lets the EditText still handle every key itself.
				return false;
			}
		});
	}

	/**
	 * Runs only after a successful send. It hides the form, shows the stored address and wires the
	 * support phone and close buttons, which exist only on the success panel.
	 */
	private void showOk() {
		ll_input.setVisibility(View.GONE);
		ll_ok.setVisibility(View.VISIBLE);

		tvMail.setText("我们已将重置密码链接发送到" + account + ",请注意查收。");

		tvPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Uri uri = Uri.parse("tel:"
						+ getString(R.string.kefu_phone));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

}
