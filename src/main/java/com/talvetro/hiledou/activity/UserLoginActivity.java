/*
 * Shows a login screen that signs in with account and password, registers in one tap, or hands off
 * to three external sign-in screens, then sends the user onward. The launching intent's boolean
 * extras TO_USER_HOME, TO_USER_SETTING, TO_USER_CENTER, TO_LIAOBA and TO_PLAZA_HOME pick the next
 * screen after success, and they are passed on to the external sign-in screens. A successful
 * password login stores the parsed Player in DGCInternal, sets result 1 and finishes. Child
 * screens started for result report back through onActivityResult, which copies their code and
 * closes this screen on 1.
 */
package com.talvetro.hiledou.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetro.hiledou.BaseActivity;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.internal.Authentication;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.widgets.Header;
import com.talvetro.lib.analysis.SkyNetAgent;

import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * 用户登录
 */
public class UserLoginActivity extends BaseActivity {
	private EditText et_name,et_pwd;
	/**
	 * Trimmed copies of the two fields, taken only when the login button is tapped.
	 */
	private String loginName, loginPwd;
	/**
	 * Keys for boolean extras of the launching intent; an absent key reads as false.
	 */
	public static final String TO_USER_HOME = "TO_USER_HOME";
	public static final String TO_USER_SETTING = "TO_USER_SETTING";
	public static final String TO_USER_CENTER = "TO_USER_CENTER";
	public static final String TO_LIAOBA = "TO_LIAOBA";
	public static final String TO_PLAZA_HOME = "TO_PLAZA_HOME";
	private CheckBox mShowPwd;
	/**
	 * Clear button for the account field, visible only while that field holds text.
	 */
	private ImageView iv_empty;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		mLoadingView = findViewById(R.id.loading_process);
		Header header = (Header) findViewById(R.id.header);
		header.setTitle(getString(R.string.login));
		header.setLeftBtn(R.drawable.btn_back_dark, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		Button btnLogin = (Button) findViewById(R.id.btnLogin);
		TextView tvForgetPwd = (TextView) findViewById(R.id.tv_forgetPwd);
		et_name = (EditText) findViewById(R.id.et_login_account);
		et_pwd = (EditText) findViewById(R.id.et_login_password);
		mShowPwd = (CheckBox) findViewById(R.id.show_pwd);
		iv_empty = (ImageView) findViewById(R.id.iv_empty_account);
		iv_empty.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				et_name.setText("");
			}
		});
		et_name.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// An empty field hides the clear button and any other text shows it, so clearing
				// the field also hides the button.
				if("".equals(et_name.getText().toString())){
					iv_empty.setVisibility(View.GONE);
				}else{
					iv_empty.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		mShowPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					// Both branches put the cursor back at the end, because the input type is
					// changed while text may already be present.
					et_pwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					et_pwd.setSelection(et_pwd.length());
				}else{
					et_pwd.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
					et_pwd.setSelection(et_pwd.length());
				}
			}
		});

		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tap is dropped when the base activity's isCanClick() returns false.
				if (!isCanClick()) {
					return;
				}
				DSTrackAPI.getInstance().trackEvent("k3");
				loginName = et_name.getText().toString()
						.trim();
				loginPwd = et_pwd.getText().toString().trim();
				// The account is checked before the password, so with both empty only the account
				// prompt appears; trimming makes whitespace-only input count as empty.
				if ("".equals(loginName)) {
					Toast.makeText(UserLoginActivity.this,
							"请输入帐号", Toast.LENGTH_SHORT)
							.show();
				} else if ("".equals(loginPwd)) {
					Toast.makeText(UserLoginActivity.this,
							"请输入密码", Toast.LENGTH_SHORT)
							.show();
				} else {
					ShowLoadingView();
					// The result is reset when the request starts, so backing out after a
					// failed attempt does not report 1 to the caller.
					setResult(RESULT_CANCELED);
					Authentication authentication = DGCInternal.getInstance().getAuthentication();
					authentication.login(loginName, loginPwd,0,true,new com.talvetro.hiledou.utils.Callback() {
						@Override
						public void onSuccess(String json) {
							DissmissLoadingView();
							// The response is expected to carry the player object under the
							// "result" key.
							JSONObject jobj = (JSONObject) JSONValue.parse(json);
							JSONObject jObject = (JSONObject) jobj.get("result");
							Player player = new Player(jObject);
							DGCInternal.getInstance().setCurrentPlayer(player);
							DGCInternal.getInstance().makeToast(R.string.login_success);
							// Result 1 is set before routing, so the caller sees success even when
							// another screen opens next.
							setResult(1);
							// The extras are tested in order: home, settings, user center, plaza.
							// Only the first true one opens a screen, and if none is true the
							// screen just finishes.
							if(getIntent().getBooleanExtra(TO_USER_HOME, false)){
								Intent intent = new Intent();
								intent.setClass(UserLoginActivity.this, UserActivity.class);
								startActivity(intent);
							}else if(getIntent().getBooleanExtra(TO_USER_SETTING, false)){
								Intent intent = new Intent();
								intent.setClass(UserLoginActivity.this, UserSettingActivity.class);
								startActivity(intent);
							}else if(getIntent().getBooleanExtra(TO_USER_CENTER, false)){
								Intent intent = new Intent();
								intent.setClass(UserLoginActivity.this, UserActivity.class);
								// TO_LIAOBA is passed on only in the user-center branch.
								if(getIntent().getBooleanExtra(TO_LIAOBA, false)){
									intent.putExtra(TO_LIAOBA, true);
								}
								startActivity(intent);
							}else if(getIntent().getBooleanExtra(TO_PLAZA_HOME, false)){
								Intent intent = new Intent();
								// These flags bring an existing HomeActivity to the front and
								// reuse it rather than stacking a new one; the "TAB" extra picks
								// its "BBS" tab.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
								intent.setClass(UserLoginActivity.this, HomeActivity.class);
								intent.putExtra("TAB", "BBS");
								startActivity(intent);
							}
							// The screen finishes on every success path. The analytics events
							// below still run because finish() only schedules the close.
							UserLoginActivity.this.finish();
							
							HashMap<String, String> params = new HashMap<String, String>();
							// The stored player's uid and the channel id from DGCInternal go into
							// two separate tracking events.
							params.put("USER_ID", player.uid);
							SkyNetAgent.logEvent("EVENT_ME_SETTING", params);
							HashMap<String, String> param = new HashMap<String, String>();
							param.put("channel", DGCInternal.getInstance().getChannelId());
							DSTrackAPI.getInstance().trackEvent("k6", param);
						}
						
						@Override
						public void onFail(ErrorMsg errorMsg) {
							DissmissLoadingView();
							DGCInternal.getInstance().makeToast(errorMsg.msg);	
						}
					});
				}

			}

		});
		tvForgetPwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserLoginActivity.this,
						FindPasswordActivity.class);
				// Request code 1. Whatever code the child returns becomes this screen's result in
				// onActivityResult.
				startActivityForResult(intent, 1);
			}
		});
		findViewById(R.id.autoRegister).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One-tap registration needs no field input. On success it routes on the home,
				// settings and user-center extras as the password login does.
				ShowLoadingView();
				Authentication authentication = DGCInternal.getInstance().getAuthentication();				
			    authentication.autoResiter(UserLoginActivity.this, new com.talvetro.hiledou.utils.Callback() {
					@Override
					public void onSuccess(String object) {
						DissmissLoadingView();
						DGCInternal.getInstance().makeToast("一键登录成功");
						setResult(1);
						if(getIntent().getBooleanExtra(TO_USER_HOME, false)){
							Intent intent = new Intent();
							intent.setClass(UserLoginActivity.this, UserActivity.class);
							startActivity(intent);
						}else if(getIntent().getBooleanExtra(TO_USER_SETTING, false)){
							Intent intent = new Intent();
							intent.setClass(UserLoginActivity.this, UserSettingActivity.class);
							startActivity(intent);
						}else if(getIntent().getBooleanExtra(TO_USER_CENTER, false)){
							Intent intent = new Intent();
							intent.setClass(UserLoginActivity.this, UserActivity.class);
							if(getIntent().getBooleanExtra(TO_LIAOBA, false)){
								intent.putExtra(TO_LIAOBA, true);
							}
							startActivity(intent);
						}
						UserLoginActivity.this.finish();
						
					}

					@Override
					public void onFail(ErrorMsg errorMsg) {
						DissmissLoadingView();
						DGCInternal.getInstance().makeToast(errorMsg.msg);
					}
				});
				
			}
		});
		
		// Each routing extra that is true here is copied to the child, so the child can route the
		// user itself. The type extra puts the child in login mode. A child result of 1 closes
		// this screen through onActivityResult.
		findViewById(R.id.sina_img).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
	        	intent.setClass(UserLoginActivity.this, AuthSinaActivity.class);
	        	if(getIntent().getBooleanExtra(UserLoginActivity.TO_USER_CENTER, false)){
	        		intent.putExtra(UserLoginActivity.TO_USER_CENTER, true);
				}
	        	if(getIntent().getBooleanExtra(UserLoginActivity.TO_LIAOBA, false)){
	        		intent.putExtra(UserLoginActivity.TO_LIAOBA, true);
				}
	        	if(getIntent().getBooleanExtra(UserLoginActivity.TO_USER_SETTING, false)){
	        		intent.putExtra(UserLoginActivity.TO_USER_SETTING, true);
				}
	        	if(getIntent().getBooleanExtra(UserLoginActivity.TO_PLAZA_HOME, false)){
	        		intent.putExtra(UserLoginActivity.TO_PLAZA_HOME, true);
				}
				
				intent.putExtra(AccountManagerActivity.TYPE, AuthSinaActivity.SINA_TYPE_LOGIN);
				startActivityForResult(intent, 1);
			}});
		
		// Same forwarding as above, but through AccountManagerActivity with its login type value.
		findViewById(R.id.renren_img).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(UserLoginActivity.this, AccountManagerActivity.class);
				if(getIntent().getBooleanExtra(UserLoginActivity.TO_USER_CENTER, false)){
					intent.putExtra(UserLoginActivity.TO_USER_CENTER, true);
				}
				if(getIntent().getBooleanExtra(UserLoginActivity.TO_LIAOBA, false)){
					intent.putExtra(UserLoginActivity.TO_LIAOBA, true);
				}
				if(getIntent().getBooleanExtra(UserLoginActivity.TO_USER_SETTING, false)){
					intent.putExtra(UserLoginActivity.TO_USER_SETTING, true);
				}
				if(getIntent().getBooleanExtra(UserLoginActivity.TO_PLAZA_HOME, false)){
					intent.putExtra(UserLoginActivity.TO_PLAZA_HOME, true);
				}
				intent.putExtra(AccountManagerActivity.TYPE, AccountManagerActivity.TYPE_LOGIN_RENREN);
				startActivityForResult(intent, 1);
			}
		});
		
		findViewById(R.id.qq_img).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(UserLoginActivity.this, AuthTencentActivity.class);
				if(getIntent().getBooleanExtra(UserLoginActivity.TO_USER_CENTER, false)){
	        		intent.putExtra(UserLoginActivity.TO_USER_CENTER, true);
				}
	        	if(getIntent().getBooleanExtra(UserLoginActivity.TO_LIAOBA, false)){
	        		intent.putExtra(UserLoginActivity.TO_LIAOBA, true);
				}
	        	if(getIntent().getBooleanExtra(UserLoginActivity.TO_USER_SETTING, false)){
	        		intent.putExtra(UserLoginActivity.TO_USER_SETTING, true);
				}
	        	if(getIntent().getBooleanExtra(UserLoginActivity.TO_PLAZA_HOME, false)){
	        		intent.putExtra(UserLoginActivity.TO_PLAZA_HOME, true);
				}
				// This child reads its mode from the literal "type" key rather than
				// AccountManagerActivity.TYPE.
				intent.putExtra("type", AuthTencentActivity.TENCET_TYPE_LOGIN);
				startActivityForResult(intent, 1);
			}
		});
		
		// Page-view and tracking events fire once per creation, before any user action.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("PAGE_ID", "GAMECENTER_PAGE_ME_LOGIN");
		SkyNetAgent.logEvent("GAME_CENTER.ON_PAGE_VIEW", params);
		
		DSTrackAPI.getInstance().trackEvent("k1");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every child result, a cancel included, becomes this screen's result. Example: a child
		// returning 1 sets result 1 and finishes this screen, while a child returning
		// RESULT_CANCELED sets that code and the screen stays open.
		setResult(resultCode);
		if(resultCode==1){
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// When opened with TO_USER_HOME, going back first brings HomeActivity to the front, then
		// the default back handling closes this screen.
		if(getIntent().getBooleanExtra(TO_USER_HOME, false)){
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.setClass(this, HomeActivity.class);
			startActivity(intent);
		}
		super.onBackPressed();
	}
}
