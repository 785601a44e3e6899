/*
 * Runs Sina Weibo single sign-on and then either logs the user in or binds Weibo to the current
 * account, chosen by the "type" intent extra. onCreate starts SsoHandler.authorize, and
 * onActivityResult passes the returned result back to the handler so that AuthDialogListener
 * receives the token. On login, the token goes to SnsLogin; the Sina profile is then fetched and
 * copied to the current player and the server, and the activity may open another screen based on
 * the intent flags. Both success paths set result code 1 before finishing, and the loading view is
 * shown from the moment the token arrives until a callback answers.
 */
package com.talvetro.hiledou.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Toast;

import com.talvetro.hiledou.BaseActivity;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.beans.Sns;
import com.talvetro.hiledou.beans.Sns.Sina;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.Login;
import com.talvetro.hiledou.internal.SnsLogin;
import com.talvetro.hiledou.models.SnsModel;
import com.talvetro.hiledou.models.SnsModel.SnsCallBack;
import com.talvetro.hiledou.models.UserModel;
import com.talvetro.hiledou.utils.Callback;
import com.talvetro.hiledou.utils.Callback.ErrorMsg;
import com.talvetro.hiledou.utils.Console;
import com.talvetro.hiledou.utils.StringUtil;
import com.talvetro.hiledou.utils.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.sso.SsoHandler;

import java.io.File;
import java.util.HashMap;

public class AuthSinaActivity extends BaseActivity {

    private static final String TAG = "AuthSianActivity";
    /**
     * The "type" extra is compared against SINA_TYPE_LOGIN; any other value takes the bind path.
     */
    public static int SINA_TYPE_LOGIN = 0;
    public static int SINA_TYPE_BIND = 1;

    private static final String APP_KEY = "YOUR_SINA_APP_KEY";
    private static String REDIRECT_URL = "http://in1.feed.example/sina_sns_callback";
    /**
     * Static and rebuilt on every login attempt, holding the token and expiry as a query string.
     */
    private static String loginUrl = "";
    private Weibo mWeibo;

    private int mType = 0;

    SsoHandler mSsoHandler;// sso登录实例

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sns_auth_url);
        mLoadingView = findViewById(R.id.loading_process);

        // Requires the launching intent to carry extras. A missing "type" key reads as 0, which
        // selects login.
        mType = this.getIntent().getExtras().getInt("type");
        Console.poke("type" + mType);

        mWeibo = Weibo.getInstance(APP_KEY, REDIRECT_URL);
        // The handler is bound to this activity so that the Weibo app's reply arrives through
        // onActivityResult.
        mSsoHandler = new SsoHandler(this, mWeibo);
        mSsoHandler.authorize(new AuthDialogListener());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mSsoHandler != null) {
            // The handler must see the result so that it can call AuthDialogListener. A cancelled
            // result then closes this screen.
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        if (resultCode == RESULT_CANCELED) {
            finish();
        }
    }

    class AuthDialogListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {
            String token = values.getString("access_token");
            String expires_in = values.getString("expires_in");
            // Missing values become empty strings so the query string never contains "null". For
            // example, token "abc" and expiry "3600" give "access_token=abc&expires_in=3600".
            token = token != null ? token : "";
            expires_in = expires_in != null ? expires_in : "";
            ShowLoadingView();
            // The Login instance returned for 10 is cast to SnsLogin, which provides sinaLogin.
            SnsLogin login = (SnsLogin) Login.getInstance(10);
            if (mType == SINA_TYPE_LOGIN) {
                loginUrl = "access_token=" + token + "&expires_in=" + expires_in;
                login.sinaLogin(loginUrl, token, getApplicationContext(), new Callback() {
                    @Override
                    public void onSuccess(String object) {
                        // Sns is reinitialised before the player is read, and snsShow for the
                        // player's uid supplies the Sina profile used below.
                        Sns.getInstance().InitSns(null);
                        final Player player = DGCInternal.getInstance().getCurrentPlayer();
                        SnsModel.snsShow(player.uid, new SnsCallBack() {

                            @Override
                            public void onSuccess(Object object) {
                                DissmissLoadingView();

                                // Only a non-null result continues. For null, the loading view is
                                // hidden, but there is no toast and the activity stays open.
                                if (object != null) {
                                    final Sina sina = Sns.getInstance().getSina();
                                    if (!StringUtil.isEmpty(sina.avatar_url)) {
                                        // The avatar is fetched only when the Sina profile has a
                                        // URL. The profile update is sent only from the fetch's
                                        // success callback.
                                        Picasso.Instance().load(sina.avatar_url).fetch(new Target() {

                                            @Override
                                            public void onProgress(int progress) {

                                            }

                                            @Override
                                            public void onError() {

                                            }

                                            @Override
                                            public void onSuccess(Bitmap source) {
                                                // picPath stays empty unless the avatar was found in
                                                // Picasso's disk cache, in which case the cached
                                                // file's absolute path is sent.
                                                String picPath = "";
                                                if (Utils.existCache(sina.avatar_url)) {
                                                    File cacheFile = Picasso.Instance().getFromDiscCache(sina.avatar_url);
                                                    if (cacheFile != null) {
                                                        picPath = cacheFile.getAbsolutePath();
                                                    }
                                                }
                                                HashMap<String, String> userMap = new HashMap<String, String>();
                                                userMap.put("nick_name", sina.sns_name);
                                                userMap.put("gender", sina.gender);
                                                // Nickname, gender and the local avatar path go to
                                                // the server with no callback, so the outcome is
                                                // ignored.
                                                UserModel.requestModifyInfo(userMap, picPath, null);
                                            }
                                        });
                                    }
                                    // The in-memory player is updated at once, without waiting for
                                    // the asynchronous avatar fetch or profile upload.
                                    player.nick_name = sina.sns_name;
                                    player.gender = sina.gender;
                                    player.avatar_url = sina.avatar_url;
                                    Intent intent = new Intent();
                                    // TO_USER_CENTER takes precedence and passes TO_LIAOBA
                                    // through; otherwise TO_USER_SETTING is checked, then
                                    // TO_PLAZA_HOME. If none of these is set, no activity is
                                    // started.
                                    if (getIntent().getBooleanExtra("TO_USER_CENTER", false)) {
                                        intent.setClass(AuthSinaActivity.this, UserActivity.class);
                                        if (getIntent().getBooleanExtra("TO_LIAOBA", false)) {
                                            intent.putExtra("TO_LIAOBA", true);
                                        }
                                        startActivity(intent);
                                    } else {
                                        if (getIntent().getBooleanExtra("TO_USER_SETTING", false)) {
                                            intent.setClass(AuthSinaActivity.this, UserSettingActivity.class);
                                            startActivity(intent);
                                        } else if (getIntent().getBooleanExtra("TO_PLAZA_HOME", false)) {
                                            // Clear-top with single-top brings an existing
                                            // HomeActivity forward on the "BBS" tab instead of
                                            // stacking a new one.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                            intent.setClass(AuthSinaActivity.this, HomeActivity.class);
                                            intent.putExtra("TAB", "BBS");
                                            startActivity(intent);
                                        }
                                    }
                                    // Result code 1 tells the caller that the login succeeded.
                                    setResult(1);
                                    Toast.makeText(AuthSinaActivity.this, "登录成功", 0).show();
                                    finish();
                                }

                            }

                            @Override
                            public void onFail(ErrorMsg errorMsg) {
                                Toast.makeText(AuthSinaActivity.this, "登录失败", 0).show();
                                DissmissLoadingView();
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onFail(ErrorMsg errorMsg) {
                        finish();
                        Toast.makeText(AuthSinaActivity.this, errorMsg.msg, 0).show();
                        DissmissLoadingView();
                    }

                });
            } else {
                // Binding sends the raw token and expiry for the current player's uid rather than
                // the login query string.
                SnsModel.snsBindSina(DGCInternal.getInstance().getCurrentPlayer().uid, token, expires_in, new SnsCallBack() {

                    @Override
                    public void onSuccess(Object object) {
                        DissmissLoadingView();

                        Intent intent = new Intent();
                        Bundle b = new Bundle();
                        // The extras tell the caller that a Sina account was bound.
                        b.putString(AccountManagerActivity.TYPE, AccountManagerActivity.TYPE_BIND_SINA);
                        intent.putExtras(b);
                        setResult(1, intent);
                        finish();
                        Toast.makeText(AuthSinaActivity.this, "绑定成功", 0).show();
                    }

                    @Override
                    public void onFail(ErrorMsg errorMsg) {
                        DissmissLoadingView();
                        finish();
                        Toast.makeText(AuthSinaActivity.this, errorMsg.msg, 0).show();
                    }
                });
            }

        }

        @Override
        public void onWeiboException(WeiboException e) {
            // Weibo exceptions and dialog errors only show a toast and leave the activity open;
            // only onCancel finishes it.
            Toast.makeText(getApplicationContext(), "认证异常 : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(WeiboDialogError e) {
            Toast.makeText(getApplicationContext(), "认证错误 : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel() {
            finish();
        }
    }

}
