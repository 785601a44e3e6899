/*
 * Shows one screen for binding or logging into an external account, configured by the string extra
 * stored under TYPE. onCreate reads that extra, and initView uses it to choose the header title,
 * field hints, icon, button text and click listener. Each bind or login listener trims the account
 * and password fields and rejects empty input with a toast. Otherwise it shows the loading view
 * and calls SnsModel or Authentication. Bind paths finish with result code 1 and their TYPE; login
 * paths first fetch SNS data for the current player, may start a follow-up activity chosen by
 * boolean extras, and then finish with result code 1.
 */
package com.talvetro.hiledou.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.talvetro.hiledou.BaseActivity;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.beans.Sns;
import com.talvetro.hiledou.internal.Authentication;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.models.SnsModel;
import com.talvetro.hiledou.models.UserModel;
import com.talvetro.hiledou.utils.Callback;
import com.talvetro.hiledou.utils.StringUtil;
import com.talvetro.hiledou.widgets.Header;
import com.squareup.picasso.Listener;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

/**
 * 绑定/登陆
 */
public class AccountManagerActivity extends BaseActivity {

    /**
     * View references are assigned in initView, which also attaches the listeners that read them,
     * so they are set before any click can reach a listener.
     */
    private ImageView iv;
    private EditText et_account;
    private EditText et_password;
    private Button btn_ok;

    /**
     * Key for the intent extra holding one of the TYPE_* values, used both in the launching intent
     * and in the result intent of the bind paths.
     */
    public static String TYPE = "type";

    /**
     * Compared with equals in initView. A type that matches no branch leaves the layout's default
     * text and sets no listener on btn_ok.
     */
    public static String TYPE_BIND_SINA = "1";
    public static String TYPE_BIND_RENREN = "2";
    public static String TYPE_LOGIN_SINA = "3";
    public static String TYPE_LOGIN_RENREN = "4";
    public static String TYPE_LOGIN_LEDOU = "5";
    public static String TYPE_BIND_TENCENT = "6";
    /**
     * Trimmed input from the most recent click of any listener; every click overwrites both
     * values.
     */
    String name, pwd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bind_account);
        // mLoadingView is inherited from BaseActivity and is set before initView attaches
        // listeners that show and dismiss loading.
        mLoadingView = findViewById(R.id.loading_process);

        // Null when the launching intent has no such extra; the constant.equals(type) checks in
        // initView then all fail without throwing.
        String type = getIntent().getStringExtra(TYPE);
        initView(type);
    }


    /**
     * Configures the shared layout for one mode, then wires the password visibility toggle, which
     * is independent of the mode.
     */
    private void initView(String type) {

        Header header = (Header) findViewById(R.id.header);
        header.setLeftBtn(R.drawable.btn_back_dark, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        iv = (ImageView) findViewById(R.id.iv_type);
        et_account = (EditText) findViewById(R.id.et_sns_account);
        et_password = (EditText) findViewById(R.id.et_sns_pwd);
        btn_ok = (Button) findViewById(R.id.btn_ok);
        // Every branch sets the same five things (title, both hints, icon, button text) and
        // differs only in resources and the listener, so a new mode needs all five.
        if (TYPE_BIND_SINA.equals(type)) {
            header.setTitle(R.string.sina_bind);
            et_account.setHint(R.string.sina_account_hint);
            et_password.setHint(R.string.sina_pawssrord_hint);
            iv.setImageResource(R.drawable.me_sina_icon);
            btn_ok.setText(R.string.bind);
            btn_ok.setOnClickListener(sinaBind);
        } else if (TYPE_BIND_RENREN.equals(type)) {
            iv.setImageResource(R.drawable.me_renren_icon);
            header.setTitle(R.string.renren_bind);
            et_account.setHint(R.string.renren_account_hint);
            et_password.setHint(R.string.renren_pawssrord_hint);
            btn_ok.setText(R.string.bind);
            btn_ok.setOnClickListener(renrenBind);
        } else if (TYPE_LOGIN_SINA.equals(type)) {
            iv.setImageResource(R.drawable.me_sina_icon);
            header.setTitle(R.string.sina_account_login);
            et_account.setHint(R.string.sina_account_hint);
            et_password.setHint(R.string.sina_pawssrord_hint);
            btn_ok.setText(R.string.login);
            btn_ok.setOnClickListener(sinaLogin);
        } else if (TYPE_LOGIN_RENREN.equals(type)) {
            iv.setImageResource(R.drawable.me_renren_icon);
            header.setTitle(R.string.renren_account_login);
            et_account.setHint(R.string.renren_account_hint);
            et_password.setHint(R.string.renren_pawssrord_hint);
            btn_ok.setText(R.string.login);
            btn_ok.setOnClickListener(renrenLogin);
        } else if (TYPE_LOGIN_LEDOU.equals(type)) {
            iv.setImageResource(R.drawable.me_ledou_icon);
            header.setTitle(R.string.ledou_login);
            et_account.setHint(R.string.ledou_account_hint);
            et_password.setHint(R.string.ledou_pawssrord_hint);
            btn_ok.setText(R.string.login);
            btn_ok.setOnClickListener(ledouLogin);
        }


        // The show_pwd view is cast to CheckBox, so it must be a CheckBox in the layout. The
        // checked state is read after the click has toggled it.
        findViewById(R.id.show_pwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = ((CheckBox) v).isChecked();
                if (isChecked) {
                    et_password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    // Moves the cursor back to the end of the text after the input type changes,
                    // so typing continues from the end.
                    et_password.setSelection(et_password.length());
                } else {
                    et_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    et_password.setSelection(et_password.length());
                }
            }
        });
    }

    /**
     * Binds the entered credentials to the current player's uid with the "sina" value, reporting
     * success through the activity result.
     */
    View.OnClickListener sinaBind = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            name = et_account.getText().toString().trim();
            pwd = et_password.getText().toString().trim();
            // Empty checks run on trimmed text, so an input of only spaces counts as empty and no
            // request is sent.
            if ("".equals(name)) {
                Toast.makeText(AccountManagerActivity.this, "请输入帐号", Toast.LENGTH_SHORT).show();
            } else if ("".equals(pwd)) {
                Toast.makeText(AccountManagerActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
            } else {
                ShowLoadingView();
                // The player's uid identifies which local account receives the binding.
                Player player = DGCInternal.getInstance().getCurrentPlayer();
                SnsModel.snsBind(player.uid, name, pwd, "sina", new SnsModel.SnsCallBack() {
                    @Override
                    public void onSuccess(Object object) {
                        DissmissLoadingView();
                        Toast.makeText(AccountManagerActivity.this, "绑定成功", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.putExtra(TYPE, TYPE_BIND_SINA);
                        // Result code 1 plus the TYPE extra lets the caller tell which bind
                        // finished; on failure no result is set and the screen stays open.
                        setResult(1, intent);
                        finish();
                    }

                    @Override
                    public void onFail(Callback.ErrorMsg errorMsg) {
                        DissmissLoadingView();
                        // Concatenating with "" means a null msg displays as the text "null"
                        // rather than throwing.
                        Toast.makeText(AccountManagerActivity.this, "" + errorMsg.msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    };

    /**
     * Same flow as sinaBind but sends "renren" and returns TYPE_BIND_RENREN.
     */
    View.OnClickListener renrenBind = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            name = et_account.getText().toString().trim();
            pwd = et_password.getText().toString().trim();
            if ("".equals(name)) {
                Toast.makeText(AccountManagerActivity.this, "请输入帐号", Toast.LENGTH_SHORT).show();
            } else if ("".equals(pwd)) {
                Toast.makeText(AccountManagerActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
            } else {
                ShowLoadingView();
                Player player = DGCInternal.getInstance().getCurrentPlayer();
                SnsModel.snsBind(player.uid, name, pwd, "renren", new SnsModel.SnsCallBack() {
                    @Override
                    public void onSuccess(Object object) {
                        DissmissLoadingView();
                        Toast.makeText(AccountManagerActivity.this, "绑定成功", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.putExtra(TYPE, TYPE_BIND_RENREN);
                        setResult(1, intent);
                        finish();
                    }

                    @Override
                    public void onFail(Callback.ErrorMsg errorMsg) {
                        DissmissLoadingView();
                        Toast.makeText(AccountManagerActivity.this, "" + errorMsg.msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    };

    /**
     * Logs in through Authentication.snsLogin with 10 as the third argument, then loads SNS data
     * for the now current player and routes onward.
     */
    View.OnClickListener sinaLogin = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            name = et_account.getText().toString().trim();
            pwd = et_password.getText().toString().trim();
            if ("".equals(name)) {
                Toast.makeText(AccountManagerActivity.this, "请输入帐号", Toast.LENGTH_SHORT).show();
            } else if ("".equals(pwd)) {
                Toast.makeText(AccountManagerActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
            } else {
                Authentication auth = DGCInternal.getInstance().getAuthentication();
                ShowLoadingView();
                // Blocks repeat taps while the request is pending; both onSuccess and onFail make
                // the button clickable again.
                btn_ok.setClickable(false);
                // Sends the raw field text, not the trimmed name and pwd, so surrounding spaces
                // that passed validation still reach the login call.
                auth.snsLogin(et_account.getText().toString(), et_password.getText().toString(), 10, true, new Callback() {
                    @Override
                    public void onSuccess(String object) {
                        DissmissLoadingView();
                        btn_ok.setClickable(true);
                        Toast.makeText(AccountManagerActivity.this, "登录成功!", Toast.LENGTH_SHORT).show();
                        // Runs before snsShow, and the current player is fetched after login
                        // succeeds, so the uid used is the one for the new session.
                        Sns.getInstance().InitSns(null);

                        Player player = DGCInternal.getInstance().getCurrentPlayer();
                        SnsModel.snsShow(player.uid, new SnsModel.SnsCallBack() {
                            @Override
                            public void onSuccess(Object object) {
                                // A null result, or a call to the empty onFail, leaves the
                                // activity open with the loading view already dismissed and no
                                // result set.
                                if (object != null) {
                                    // Only the first true flag is followed, in this order:
                                    // TO_USER_CENTER, then TO_USER_SETTING, then TO_PLAZA_HOME.
                                    // For example, if both TO_USER_CENTER and TO_PLAZA_HOME are
                                    // true, only UserActivity starts. With no flag, the screen
                                    // just finishes.
                                    if (getIntent().getBooleanExtra("TO_USER_CENTER", false)) {
                                        Intent intent = new Intent();
                                        intent.setClass(AccountManagerActivity.this, UserActivity.class);
                                        // TO_LIAOBA is forwarded only together with
                                        // TO_USER_CENTER; on the other routes it is dropped.
                                        if (getIntent().getBooleanExtra("TO_LIAOBA", false)) {
                                            intent.putExtra("TO_LIAOBA", true);
                                        }
                                        startActivity(intent);
                                    } else if (getIntent().getBooleanExtra("TO_USER_SETTING", false)) {
                                        Intent intent = new Intent();
                                        intent.setClass(AccountManagerActivity.this, UserSettingActivity.class);
                                        startActivity(intent);
                                    } else if (getIntent().getBooleanExtra("TO_PLAZA_HOME", false)) {
                                            Intent intent = new Intent();
                                            // CLEAR_TOP with SINGLE_TOP brings an existing
                                            // HomeActivity to the front, clearing the activities
                                            // above it, and delivers the TAB extra to that
                                            // instance instead of creating a new one.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                            intent.setClass(AccountManagerActivity.this, HomeActivity.class);
                                            intent.putExtra("TAB", "BBS");
                                            startActivity(intent);
                                    }
                                    // Set after startActivity so the caller still receives code 1
                                    // when this screen finishes; unlike the bind paths, no intent
                                    // data is attached.
                                    setResult(1);
                                    finish();
                                }
                            }

                            @Override
                            public void onFail(Callback.ErrorMsg errorMsg) {

                            }
                        });

                    }

                    @Override
                    public void onFail(final Callback.ErrorMsg errorMsg) {
                        btn_ok.setClickable(true);
                        DissmissLoadingView();
                        // Posts the toast through the main handler, so it is shown on the main
                        // looper's thread whatever thread delivers onFail.
                        DGCInternal.getInstance().getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // Code 400 maps to a fixed wrong-credentials message; any other
                                // code shows the server's msg text.
                                if (errorMsg.error_code == 400) {
                                    Toast.makeText(AccountManagerActivity.this, "用户名或密码不正确", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(AccountManagerActivity.this, "" + errorMsg.msg, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                    }
                });
            }
        }
    };

    /**
     * Same login flow as sinaLogin with 11 as the third snsLogin argument. It also copies the
     * renren profile into the local player and uploads it. This path never changes btn_ok's
     * clickable state.
     */
    View.OnClickListener renrenLogin = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            name = et_account.getText().toString().trim();
            pwd = et_password.getText().toString().trim();
            if ("".equals(name)) {
                Toast.makeText(AccountManagerActivity.this, "请输入帐号", Toast.LENGTH_SHORT).show();
            } else if ("".equals(pwd)) {
                Toast.makeText(AccountManagerActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
            } else {
                Authentication auth = DGCInternal.getInstance().getAuthentication();
                ShowLoadingView();
                auth.snsLogin(et_account.getText().toString(), et_password.getText().toString(), 11, true, new Callback() {
                    @Override
                    public void onSuccess(String object) {
                        DissmissLoadingView();
                        Toast.makeText(AccountManagerActivity.this, "登录成功!", Toast.LENGTH_SHORT).show();
                        Sns.getInstance().InitSns(null);

                        final Player player = DGCInternal.getInstance().getCurrentPlayer();
                        SnsModel.snsShow(player.uid, new SnsModel.SnsCallBack() {
                            @Override
                            public void onSuccess(Object object) {
                                if (object != null) {
                                    // Read after snsShow succeeds, so the renren fields reflect
                                    // what was loaded for this player.
                                    final Sns.Renren renren = Sns.getInstance().getRenren();
                                    // The avatar is downloaded and uploaded only when a URL is
                                    // present. The nick name and gender below are copied to the
                                    // local player either way.
                                    if (!StringUtil.isEmpty(renren.avatar_url)) {
                                        // Loads into a throwaway ImageView so the download
                                        // completes and lands in Picasso's disk cache. onSuccess
                                        // then reads that cached file's path and sends it with
                                        // nick_name and gender to requestModifyInfo, passing null
                                        // as the last argument.
                                        Picasso.Instance().load(renren.avatar_url).listener(new Listener() {
                                            @Override
                                            public void onSuccess(ImageView imageView, Bitmap loadedBitmap) {
                                                String avatarFilePath = Picasso.Instance().getFromDiscCache(renren.avatar_url).getAbsolutePath();
                                                HashMap<String, String> params = new HashMap<String, String>();
                                                params.put("nick_name", renren.sns_name);
                                                params.put("gender", renren.gender);
                                                UserModel.requestModifyInfo(params, avatarFilePath, null);
                                            }

                                            @Override
                                            public void onError(ImageView imageView) {

                                            }

                                            @Override
                                            public void onProgress(ImageView imageView, int percent) {

                                            }
                                        }).into(new ImageView(AccountManagerActivity.this));
                                    }

                                    // Updates the in-memory player at once, without waiting for
                                    // the avatar download or the profile upload to finish.
                                    player.nick_name = renren.sns_name;
                                    player.gender = renren.gender;
                                    player.avatar_url = renren.avatar_url;

                                    if (getIntent().getBooleanExtra("TO_USER_CENTER", false)) {
                                        Intent intent = new Intent();
                                        intent.setClass(AccountManagerActivity.this, UserActivity.class);
                                        if (getIntent().getBooleanExtra("TO_LIAOBA", false)) {
                                            intent.putExtra("TO_LIAOBA", true);
                                        }
                                        startActivity(intent);
                                    } else if (getIntent().getBooleanExtra("TO_USER_SETTING", false)) {
                                        Intent intent = new Intent();
                                        intent.setClass(AccountManagerActivity.this, UserSettingActivity.class);
                                        startActivity(intent);
                                    } else if (getIntent().getBooleanExtra("TO_PLAZA_HOME", false)) {
                                        Intent intent = new Intent();
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        intent.setClass(AccountManagerActivity.this, HomeActivity.class);
                                        intent.putExtra("TAB", "BBS");
                                        startActivity(intent);
                                    }
                                    setResult(1);
                                    finish();
                                }
                            }

                            @Override
                            public void onFail(Callback.ErrorMsg errorMsg) {

                            }
                        });

                    }

                    @Override
                    public void onFail(final Callback.ErrorMsg errorMsg) {
                        DissmissLoadingView();
                        DGCInternal.getInstance().getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (errorMsg.error_code == 400) {
                                    Toast.makeText(AccountManagerActivity.this, "用户名或密码不正确", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(AccountManagerActivity.this, "" + errorMsg.msg, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                    }
                });
            }
        }
    };

    View.OnClickListener ledouLogin = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };


}
