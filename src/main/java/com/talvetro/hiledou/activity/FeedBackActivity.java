/*
 * Sends user feedback made up of a category chosen in a spinner, a required message and an
 * optional contact field. send checks both texts, disables the button and posts the report.
 * Success finishes the screen. Failure re-enables the button and offers a retry dialog that calls
 * send again, unless the activity has already been destroyed.
 */
package com.talvetro.hiledou.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetro.hiledou.BaseActivity;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.models.ReportModel;
import com.talvetro.hiledou.utils.Callback;
import com.talvetro.hiledou.utils.Utils;
import com.talvetro.hiledou.widgets.Header;

public class FeedBackActivity extends BaseActivity {
	public EditText et_fbcontent, et_contact_info;
	public Button btn_send;

	public Spinner spinner;
	/**
	 * The selected index in this array is what is sent as the category, through currentPostion.
	 */
	String[] spinnerItems = { "默认", "安装升级", "游戏下载", "系统崩溃", "功能优化", "其他", };
	/**
	 * Starts at 0, the first item, until the spinner reports a selection.
	 */
	public int currentPostion = 0;
	/**
	 * Set in onDestroy so a late failure callback neither touches the button nor shows a dialog on
	 * a destroyed activity.
	 */
	private boolean bDestory =false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_layout);
		spinner = (Spinner) findViewById(R.id.spinner);

		Header header = (Header) findViewById(R.id.header);
		header.setLeftBtn(R.drawable.btn_back_dark, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		header.setTitle("反馈与建议");

		// 建立Adapter并且绑定数据源
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, spinnerItems);
		// 绑定 Adapter到控件
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(mOnItemSelectedListener);
		spinner.setVisibility(View.VISIBLE);

		btn_send = (Button) findViewById(R.id.btn_send);
		et_contact_info = (EditText) findViewById(R.id.et_contact_info);
		et_fbcontent = (EditText) findViewById(R.id.et_fbcontent);

		btn_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				send();
			}
		});
	}

	private AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			currentPostion = position;
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	};

	@Override
	protected void onDestroy() {
		bDestory = true;
		super.onDestroy();
	}
	private final void send(){
		// For an empty message, the field is focused and the keyboard opened so the user can start
		// typing at once.
		if (et_fbcontent.getText().toString().trim().equals("")) {
			et_fbcontent.requestFocus();
			Utils.showInputMethod(this, et_fbcontent);
			Toast.makeText(this, "意见内容不可为空白!", Toast.LENGTH_LONG).show();
			return;
		}
		// Both fields are capped at 140 trimmed characters; the contact field may be empty.
		if(et_fbcontent.getText().toString().trim().length()>140) {
	        Toast.makeText(FeedBackActivity.this,
	          R.string.error_content_too_long, Toast.LENGTH_SHORT).show();
	        return;
	       }
		if(et_contact_info.getText().toString().trim().length()>140) {
	        Toast.makeText(FeedBackActivity.this,
	          R.string.error_content_too_long, Toast.LENGTH_SHORT).show();
	        return;
	       }
		String playerId = "";
		if (DGCInternal.getInstance().getCurrentPlayer() != null) {
			playerId = DGCInternal.getInstance().getCurrentPlayer().uid;
		}
		// Disabled before the request so repeated taps can't send duplicates; only the failure
		// path turns it back on.
		btn_send.setEnabled(false);
		ReportModel.report(currentPostion, playerId, et_contact_info.getText()
				.toString().trim(), et_fbcontent.getText().toString().trim(),
				new Callback() {
					@Override
					public void onSuccess(String object) {
						Toast.makeText(FeedBackActivity.this, "反馈成功,感谢您的建议!",
								Toast.LENGTH_LONG).show();
						FeedBackActivity.this.finish();
					}

					@Override
					public void onFail(final ErrorMsg msg) {
						// Only the failure path checks bDestory; success finishes the activity
						// directly.
						if(!bDestory)
						{
							btn_send.setEnabled(true);
							final View dialog2 = getLayoutInflater().inflate(
					                R.layout.delete_dialog, null);
					            ((TextView) dialog2.findViewById(R.id.content))
					                    .setText("发送失败,请重试!");
					            ((Button) dialog2.findViewById(R.id.ok))
					                    .setText("重新发送");

					            // The retry button dismisses the dialog and calls send again,
					            // which re-checks the current text before sending.
					            final Dialog dialog = new Dialog(FeedBackActivity.this,
					                    R.style.dialogStyle);
					            dialog.setCancelable(true);
					            dialog.setContentView(dialog2);
					            dialog2.findViewById(R.id.ok).setOnClickListener(
					                    new View.OnClickListener() {
					                        @Override
					                        public void onClick(View v) {
					                            dialog.dismiss();
					                            send();
					                        }
					                    });
					            dialog2.findViewById(R.id.cancel).setOnClickListener(
					                    new View.OnClickListener() {
					                        @Override
					                        public void onClick(View v) {
					                            dialog.dismiss();
					                        }
					                    });
					            dialog.show();
						}
					}
				});
	}
}
