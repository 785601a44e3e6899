/*
 * Shows and edits the signed-in player's account settings: avatar, nickname, gender, location,
 * birthday and email, plus the binding state of three social platforms. When no player is current,
 * it shows only a sign-in prompt. Clicks on the page and on the edit dialogs all go to one shared
 * listener. showDialogs records which edit is open in dialog_view_tag, and the dialog's save
 * button reads that tag to choose what to send. Changes go to the server through
 * UserModel.requestModifyInfo, and each successful reply replaces mPlayer and the app-wide current
 * player; avatar, city and platform binding are done in other activities whose answers come back
 * through onActivityResult.
 */
package com.talvetro.hiledou.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetro.hiledou.BaseActivity;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.beans.Sns;
import com.talvetro.hiledou.crop.BitmapUtil;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.models.SnsModel;
import com.talvetro.hiledou.models.UserModel;
import com.talvetro.hiledou.utils.StringUtil;
import com.talvetro.hiledou.utils.Utils;
import com.talvetro.hiledou.widgets.Header;
import com.talvetro.lib.analysis.SkyNetAgent;
import com.squareup.picasso.Listener;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class UserSettingActivity extends BaseActivity {

    /**
     * Email domain choices, read from the email string array resource in onCreate and listed by
     * MyAdapter in the domain popup; being static, it holds the array loaded by the latest
     * onCreate.
     */
    public static String[] emails = null;
    // 修改昵称的 ，修改性别的，修改生日的，修改邮箱的
    private final int MODIFY_NAME_FLAG = 1;
    /**
     * Flags 1 to 7 are both the argument to showDialogs and the value it stores in
     * dialog_view_tag; showDialogs compares against the raw numbers, so these values must stay in
     * step with its branches.
     */
    private static final int MODIFY_GENDER_FLAG = 2;
    private static final int MODIFY_BIRTHDAY_FLAG = 3;
    private static final int MODIFY_EMAIL_FLAG = 4;
    private static final int CANCEL_BIND_TENCENT_FLAG = 5;
    private static final int CANCEL_BIND_SINA_FLAG = 6;
    private static final int CANCEL_BIND_RENREN_FLAG = 7;
    /**
     * Which edit dialog is open, set by showDialogs; it is -1 until the first dialog, a save with
     * -1 matches no case and only dismisses, and it keeps its last value after the dialog closes.
     */
    private int dialog_view_tag = -1;
    /**
     * Inclusive bounds on a nickname's length as counted in GBK bytes by verifyName, not in
     * characters.
     */
    static final int MIN_PWD_LENGTH = 4;
    static final int MAX_PWD_LENGTH = 16;

    private TextView mNickName;
    private TextView mGender;
    private TextView mLocation;
    private TextView mBirthday;
    private TextView mEmail;
    private ImageView mIconImage;
    private Button mLogoutButton;
    private Button bind_tencent;
    private Button bind_sina;
    private Button bind_renren;
    private Header mHeaderBar;
    private EditText email_pre;
    private TextView email_end;
    private ImageView img_setting_logo;
    /**
     * Throwaway image target for loading a bound platform's avatar in onActivityResult; either
     * load callback sets it back to null.
     */
    private static ImageView loadSNSicon;
    private EditText nickName;
    private DatePicker datePicker;
    private TextView title;
    private View nick_name_layout;
    private View gender_layout;
    private View location_layout;
    private View birthday_layout;
    private View email_layout;
    private RadioButton manRadioButton;
    private RadioButton wonmanRadioButton;

    private View nologinIcon;
    private View loginedIcon;
    private View lluserSetting;

    /**
     * The current player at onCreate, later replaced by the Player parsed from each successful
     * modify reply; null means the page was set up by initialiseNoLogin.
     */
    private Player mPlayer;
    /**
     * Single click handler for the page rows, the buttons and the edit dialog's save and cancel
     * buttons; nothing happens unless isCanClick returns true.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (isCanClick()) {
                // One Intent is built per click and is used only by the cases that start another
                // activity.
                final Intent intent = new Intent();
                switch (v.getId()) {
                    case R.id.nick_name_layout:
                        showDialogs(MODIFY_NAME_FLAG);
                        break;
                    case R.id.gender_layout:
                        showDialogs(MODIFY_GENDER_FLAG);
                        break;
                    case R.id.location_layout:
                        // Request code 1; the city screen's answer is handled by the resultCode 3
                        // branch of onActivityResult.
                        intent.setClass(UserSettingActivity.this, CitySelectActivity.class);
                        startActivityForResult(intent, 1);
                        break;
                    case R.id.birthday_layout:
                        showDialogs(MODIFY_BIRTHDAY_FLAG);
                        break;
                    case R.id.email_layout:
                        showDialogs(MODIFY_EMAIL_FLAG);
                        break;
                    case R.id.logout_button:
                        // Version type 0 sends the user to the login screen with TO_PLAZA_HOME
                        // set, version type 1 signs out through the authentication object and
                        // closes this screen on success; any other value does nothing.
                        if (DGCInternal.getInstance().getCurrentVersionType() == 0) {
                            intent.setClass(UserSettingActivity.this, UserLoginActivity.class);
                            intent.putExtra("TO_PLAZA_HOME", true);
                            startActivity(intent);
                        } else if (DGCInternal.getInstance().getCurrentVersionType() == 1) {
                            DGCInternal.getInstance().getAuthentication()
                                    .logout(UserSettingActivity.this, new com.talvetro.hiledou.utils.Callback() {
                                        @Override
                                        public void onSuccess(String object) {
                                            finish();
                                        }

                                        @Override
                                        public void onFail(ErrorMsg obj) {
                                            // The toast is posted to the main handler so it is
                                            // made on the UI thread whichever thread calls onFail.
                                            DGCInternal.getInstance().getMainHandler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    DGCInternal.getInstance().makeToast(getString(R.string.error_logout));
                                                }
                                            });
                                        }
                                    });
                        }
                        break;
                    case R.id.icon:
                        // Request code 0 makes onActivityResult reload the shown profile, and a
                        // result code of 2 carries the chosen avatar file path.
                        intent.setClass(UserSettingActivity.this, UserRegisterIconActivity.class);
                        startActivityForResult(intent, 0);
                        break;

                    case R.id.bind_tencent:
                        // A null platform entry means not bound, so the click starts binding;
                        // otherwise it opens the unbind confirmation with the matching flag.
                        if (Sns.getInstance().getTencent() == null) {
                            intent.setClass(UserSettingActivity.this, AuthTencentActivity.class);
                            intent.putExtra("type", AuthTencentActivity.TENCET_TYPE_BIND);
                            startActivityForResult(intent, 0);
                        } else {
                            showDialogs(CANCEL_BIND_TENCENT_FLAG);
                        }
                        break;

                    case R.id.bind_sina:
                        // Same rule as for the first platform: bind when the entry is null,
                        // otherwise confirm unbinding.
                        if (Sns.getInstance().getSina() == null) {
                            intent.setClass(UserSettingActivity.this, AuthSinaActivity.class);
                            intent.putExtra(AccountManagerActivity.TYPE, AuthSinaActivity.SINA_TYPE_BIND);
                            startActivityForResult(intent, 0);
                        } else {
                            showDialogs(CANCEL_BIND_SINA_FLAG);
                        }
                        break;

                    case R.id.bind_renren:
                        if (Sns.getInstance().getRenren() == null) {
                            // This platform binds through the account manager screen, with the
                            // TYPE extra telling it which platform to bind.
                            intent.setClass(UserSettingActivity.this, AccountManagerActivity.class);
                            intent.putExtra(AccountManagerActivity.TYPE, AccountManagerActivity.TYPE_BIND_RENREN);
                            startActivityForResult(intent, 0);
                        } else {
                            showDialogs(CANCEL_BIND_RENREN_FLAG);
                        }
                        break;

                    case R.id.feedback:
                        intent.setClass(UserSettingActivity.this, FeedBackActivity.class);
                        startActivity(intent);
                        break;

                    case R.id.cancel_button:
                        dimissDialog();
                        break;

                    case R.id.save_button:
                        // dialog_view_tag picks what the save button commits; the breaks inside
                        // this switch only leave it, so dimissDialog below runs for every case,
                        // including a nickname that verifyName rejected.
                        switch (dialog_view_tag) {
                            case MODIFY_NAME_FLAG:
                                String nickname = nickName.getText().toString();
                                // verifyName shows its own toast on rejection, so nothing more is
                                // reported here.
                                if (!verifyName(nickname)) {
                                    break;
                                }

                                if (mPlayer.nick_name.equals(nickname)) { // 如果未发生改变
                                    dimissDialog();
                                    break;
                                } else {
                                    // The label is updated before the server replies, and the
                                    // request sends the label's text, which equals nickname.
                                    mNickName.setText(nickname);
                                    rquestUpdateInfo("nick_name", mNickName.getText().toString());

                                }

                                break;
                            case MODIFY_GENDER_FLAG:
                                String gender;
                                // The radio buttons come from the most recent gender dialog;
                                // anything but the man button maps to f, e.g. man checked gives m
                                // and label 男. The label changes even when the value turns out
                                // unchanged.
                                if (manRadioButton.isChecked()) {
                                    gender = "m";
                                    mGender.setText("男");
                                } else {
                                    gender = "f";
                                    mGender.setText("女");
                                }
                                if (mPlayer.gender.equals(gender)) { // 如果未发生改变
                                    dimissDialog();
                                    break;
                                }
                                rquestUpdateInfo("gender", gender);
                                break;
                            case MODIFY_BIRTHDAY_FLAG:
                                String year = String.valueOf(datePicker.getYear());
                                // DatePicker months run 0 to 11, hence the +1; parts are not
                                // zero-padded, so 3 May 1990 gives picker month 4 and the string
                                // 1990-5-3.
                                String month = String.valueOf(datePicker.getMonth() + 1);
                                String day = String.valueOf(datePicker.getDayOfMonth());
                                mBirthday.setText(year + "-" + month + "-" + day);
                                rquestUpdateInfo("birthday", year + "-" + month + "-" + day);
                                break;
                            case MODIFY_EMAIL_FLAG:
                                mEmail.setText(email_pre.getText() + "@" + email_end.getText());
                                rquestUpdateInfo("email", email_pre.getText() + "@" + email_end.getText());
                                break;
                            case CANCEL_BIND_TENCENT_FLAG:
                                // The keys tencent, sina and renren go to SnsModel.snsUBind; the
                                // confirmation dialogs for flags 5 to 7 look the same, so only the
                                // tag decides which binding is removed.
                                snsUnBind("tencent");
                                break;
                            case CANCEL_BIND_SINA_FLAG:
                                snsUnBind("sina");
                                break;
                            case CANCEL_BIND_RENREN_FLAG:
                                snsUnBind("renren");
                                break;
                        }
                        dimissDialog();
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_modify_info);
        // The current player decides the whole layout: null shows only the sign-in prompt,
        // otherwise the full settings page is built.
        mPlayer = DGCInternal.getInstance().getCurrentPlayer();
        emails = getResources().getStringArray(R.array.email);
        if (mPlayer == null) {
            initialiseNoLogin();
        } else {
            // 绑定以服务器为准, 不显示上一个玩家的
            Sns.getInstance().InitSns(null);
            // initialise must run before initData and before the snsShow callback, since both use
            // the views it looks up.
            initialise();
            initData();
            // Binding state for this uid is fetched; on success the bind buttons are redrawn, on
            // failure they are left as initialise drew them.
            SnsModel.snsShow(mPlayer.uid, new SnsModel.SnsCallBack() {
                @Override
                public void onSuccess(Object data) {
                    initSNSView();
                }

                @Override
                public void onFail(com.talvetro.hiledou.utils.Callback.ErrorMsg msg) {
                }
            });
        }
        // The page view is logged on both the signed-in and signed-out paths.
        HashMap<String, String> prams = new HashMap<String, String>();
        prams.put("PAGE_ID", "GAMECENTER_PAGE_SETTIN");
        SkyNetAgent.logEvent("GAME_CENTER.ON_PAGE_VIEW", prams);
    }

    /**
     * Hides the avatar block, settings list and logout button and leaves only the sign-in icon;
     * the row fields and bind buttons are never looked up in this mode and initSNSView is not
     * called.
     */
    private void initialiseNoLogin() {
        loginedIcon = findViewById(R.id.rl_user_icon);
        nologinIcon = findViewById(R.id.rl_nouser_icon);
        lluserSetting = findViewById(R.id.ll_userinfo_setting);
        mLogoutButton = (Button) findViewById(R.id.logout_button);
        mHeaderBar = (Header) findViewById(R.id.title_bar);
        mHeaderBar.setLeftBtn(R.drawable.btn_back_dark, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mHeaderBar.setTitle("帐户设置");
        loginedIcon.setVisibility(View.GONE);
        lluserSetting.setVisibility(View.GONE);
        mLogoutButton.setVisibility(View.GONE);
        nologinIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(UserSettingActivity.this, UserLoginActivity.class);
                // TO_USER_SETTING is passed to the login screen, and this screen finishes instead
                // of waiting for a result.
                intent.putExtra("TO_USER_SETTING", true);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Looks up every view of the signed-in page, routes all rows and buttons to mOnClickListener
     * and draws the bind buttons; location and birthday are filled here from mPlayer, the other
     * fields in initData.
     */
    private void initialise() {
        loginedIcon = findViewById(R.id.rl_user_icon);
        nologinIcon = findViewById(R.id.rl_nouser_icon);
        lluserSetting = findViewById(R.id.ll_userinfo_setting);
        nologinIcon.setVisibility(View.GONE);
        img_setting_logo = (ImageView) findViewById(R.id.img_setting_logo);
        mHeaderBar = (Header) findViewById(R.id.title_bar);
        mHeaderBar.setLeftBtn(R.drawable.btn_back_dark, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mHeaderBar.setTitle("帐户设置");
        mIconImage = (ImageView) findViewById(R.id.icon);
        mNickName = (TextView) findViewById(R.id.nick_name);
        mGender = (TextView) findViewById(R.id.user_gender);
        mLocation = (TextView) findViewById(R.id.location);
        // Location is shown here as province-city with no spaces, while the city result path
        // writes it with spaces around the dash.
        mLocation.setText(mPlayer.province + "-" + mPlayer.city);
        mBirthday = (TextView) findViewById(R.id.user_birthday);
        mBirthday.setText(mPlayer.birthday);
        mEmail = (TextView) findViewById(R.id.user_email);
        mLogoutButton = (Button) findViewById(R.id.logout_button);

        mIconImage.setOnClickListener(mOnClickListener);
        mLogoutButton.setOnClickListener(mOnClickListener);
        bind_tencent = (Button) findViewById(R.id.bind_tencent);
        bind_tencent.setOnClickListener(mOnClickListener);
        bind_sina = (Button) findViewById(R.id.bind_sina);
        bind_sina.setOnClickListener(mOnClickListener);
        bind_renren = (Button) findViewById(R.id.bind_renren);
        bind_renren.setOnClickListener(mOnClickListener);
        // setAlpha takes 0 to 255, so 100 leaves the logo background partly transparent.
        img_setting_logo.getBackground().setAlpha(100);
        nick_name_layout = findViewById(R.id.nick_name_layout);
        nick_name_layout.setOnClickListener(mOnClickListener);
        gender_layout = findViewById(R.id.gender_layout);
        gender_layout.setOnClickListener(mOnClickListener);
        location_layout = findViewById(R.id.location_layout);
        location_layout.setOnClickListener(mOnClickListener);
        birthday_layout = findViewById(R.id.birthday_layout);
        birthday_layout.setOnClickListener(mOnClickListener);
        email_layout = findViewById(R.id.email_layout);
        email_layout.setOnClickListener(mOnClickListener);
        findViewById(R.id.feedback).setOnClickListener(mOnClickListener);
        // Needs the three bind buttons found above, which is why it is the last step.
        initSNSView();
    }

    /**
     * Fills avatar and nickname from mPlayer in every case; gender, birthday and email are written
     * only when the version type is not 1. Gender 男 or m shows 男, any other value shows 女. It runs
     * again after request code 0 results and after rquestUpdateMoreInfo, each time from the
     * current mPlayer.
     */
    private void initData() {
        Utils.loadOvalBitmap(mIconImage, mPlayer.avatar_url, R.drawable.other_default_icon);
        this.mNickName.setText(mPlayer.nick_name);
        if (DGCInternal.getInstance().getCurrentVersionType() != 1) {
            if (mPlayer.gender.equals("男") || mPlayer.gender.equals("m")) {
                this.mGender.setText("男");
            } else {
                this.mGender.setText("女");
            }
            this.mBirthday.setText(mPlayer.birthday);
            this.mEmail.setText(mPlayer.email);
        }
    }

    /**
     * Asks the server to drop one platform binding for this uid; on success the bind buttons are
     * redrawn from the Sns state, and either outcome is reported with a toast.
     */
    private void snsUnBind(String type) {
        SnsModel.snsUBind(mPlayer.uid, type, new com.talvetro.hiledou.utils.Callback() {

            @Override
            public void onSuccess(String object) {
                initSNSView();
                Toast.makeText(UserSettingActivity.this, "取消绑定成功", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFail(ErrorMsg errorMsg) {
                Toast.makeText(UserSettingActivity.this, "取消绑定失败！", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Local path of the last avatar image, empty until one is picked or found in the disc cache;
     * it is sent with every later modify request, not only with avatar changes.
     */
    private String avatarPath = "";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            initData();
        }
        if (resultCode == 2) {
            // avatarPath now holds this file, so later modify requests carry it; the same Intent
            // is passed back with result 2 so the caller also receives the new path.
            avatarPath = data.getStringExtra("icon_path");
            Bitmap bm = BitmapUtil.getBitmapFromPath(avatarPath);
            bm = Utils.ovalBitmap(bm, this.mIconImage);
            mIconImage.setImageBitmap(bm);
            setResult(2, data);
            HashMap<String, String> prams = new HashMap<String, String>();
            prams.put("USER_ID", mPlayer.uid);
            SkyNetAgent.logEvent("EVENT_ME_LOGIN_SETTING_AVATA", prams);
        }
        // The TYPE extra names the platform just bound; its avatar is fetched and, whether the
        // load succeeds or fails, updateInfo pushes the platform's avatar, name and gender to the
        // profile. A null or unknown type only redraws the bind buttons.
        if (resultCode == 1 && data != null) {
            Bundle b = data.getExtras();
            String type = null;
            if (b != null) {
                type = b.getString(AccountManagerActivity.TYPE);
            }
            // A fresh ImageView is created only to serve as the load target; it is never added to
            // the layout.
            loadSNSicon = new ImageView(this);
            if (AccountManagerActivity.TYPE_BIND_TENCENT.equals(type)) {
                final Sns.Tencent tx = Sns.getInstance().getTencent();

                // When the platform has no avatar URL there is no load, and so no profile update
                // from it.
                if (!StringUtil.isEmpty(tx.avatar_url)) {
                    // updateInfo then looks up this URL in Picasso's disc cache to find a local
                    // file for the avatar.
                    Picasso.Instance().load(tx.avatar_url).placeholder(R.drawable.game_default)
                            .listener(new Listener() {

                                @Override
                                public void onSuccess(ImageView target, Bitmap result) {
                                    updateInfo(tx.avatar_url, tx.sns_name, tx.gender);
                                    loadSNSicon = null;
                                }

                                @Override
                                public void onError(ImageView target) {
                                    updateInfo(tx.avatar_url, tx.sns_name, tx.gender);
                                    loadSNSicon = null;
                                }
                            }).into(loadSNSicon);
                }
            } else if (AccountManagerActivity.TYPE_BIND_RENREN.equals(type)) {
                final Sns.Renren rr = Sns.getInstance().getRenren();
                if (!StringUtil.isEmpty(rr.avatar_url)) {
                    Picasso.Instance().load(rr.avatar_url).placeholder(R.drawable.game_default)
                            .listener(new Listener() {
                                @Override
                                public void onSuccess(ImageView target, Bitmap result) {
                                    updateInfo(rr.avatar_url, rr.sns_name, rr.gender);
                                    loadSNSicon = null;
                                }

                                @Override
                                public void onError(ImageView target) {
                                    updateInfo(rr.avatar_url, rr.sns_name, rr.gender);
                                    loadSNSicon = null;
                                }
                            }).into(loadSNSicon);
                }
            } else if (AccountManagerActivity.TYPE_BIND_SINA.equals(type)) {
                final Sns.Sina sina = Sns.getInstance().getSina();
                if (!StringUtil.isEmpty(sina.avatar_url)) {
                    Picasso.Instance().load(sina.avatar_url).placeholder(R.drawable.game_default)
                            .listener(new Listener() {
                                @Override
                                public void onSuccess(ImageView target, Bitmap result) {
                                    updateInfo(sina.avatar_url, sina.sns_name, sina.gender);
                                    loadSNSicon = null;
                                }

                                @Override
                                public void onError(ImageView target) {
                                    updateInfo(sina.avatar_url, sina.sns_name, sina.gender);
                                    loadSNSicon = null;
                                }
                            }).into(loadSNSicon);
                }
            }
            initSNSView();
        }
        // Each changed part is sent as its own request, so changing both province and city makes
        // two calls and shows two success toasts; an unchanged part sends nothing.
        if (resultCode == 3) {
            Bundle b = data.getExtras();
            if (b != null) {
                String province;
                String city;
                province = b.getString("province");
                city = b.getString("city");
                mLocation.setText(province + " - " + city);
                if (!province.equals(mPlayer.province)) {
                    rquestUpdateInfo("province", b.getString("province"));
                }
                if (!city.equals(mPlayer.city)) {
                    rquestUpdateInfo("city", b.getString("city"));
                }
            }
        }
    }

    /**
     * Builds one update from a bound platform's data. The avatar path comes from the disc cache
     * file for the URL when there is one, otherwise the previous avatarPath is kept. Name and
     * gender are added only when not empty, and gender is normalized: 男 or m gives m, any other
     * non-empty value gives f.
     */
    private void updateInfo(String url, String name, String gender) {
        File cacheFile = Picasso.Instance().getFromDiscCache(url);
        if (cacheFile != null) {
            avatarPath = cacheFile.getAbsolutePath();
        }
        HashMap<String, String> map = new HashMap<String, String>();
        if (!StringUtil.isEmpty(name)) {
            map.put("nick_name", name);
        }
        if (!StringUtil.isEmpty(gender)) {
            if ("男".equals(gender) || "m".equals(gender)) {
                map.put("gender", "m");
            } else {
                map.put("gender", "f");
            }

        }
        rquestUpdateMoreInfo(map, avatarPath);
    }

    /**
     * Returns true only when the name is 4 to 16 GBK bytes long and matches the pattern; each
     * rejection shows the same toast. GBK uses two bytes per common Chinese character and one per
     * ASCII letter, so 小明 counts 4 and passes the length check while ab counts 2 and fails.
     */
    public static boolean verifyName(String name) {
        boolean isvalue = false;
        int length = name.getBytes(Charset.forName("gbk")).length;
        if (length >= MIN_PWD_LENGTH && length <= MAX_PWD_LENGTH) {
            // The name must start with a Latin letter or an ideograph from the given range, may
            // continue with word characters or ideographs, and must end with a letter, digit or
            // ideograph; \s{0,0} matches nothing. For example a1bc passes, 1abc and ab_ fail, and
            // no one-character name can match.
            String reg = "^[a-zA-Z\u4e00-\u9fa5]+\\s{0,0}[\\w\u4e00-\u9fa5]*[0-9a-zA-Z\u4e00-\u9fa5]$";// 只能以字母，汉字开头
            Pattern p = Pattern.compile(reg);
            Matcher matcher = p.matcher(name);
            if (matcher.find()) {
                isvalue = true;
            } else
                DGCInternal.getInstance().makeToast(R.string.error_nickname_not_match);
        } else {
            DGCInternal.getInstance().makeToast(R.string.error_nickname_not_match);
        }
        return isvalue;
    }

    /**
     * Sends one field, or an empty map when the value is empty, together with avatarPath. On
     * success the reply's result object becomes mPlayer and the current player, and result code 1
     * is set so the activity that opened this page can see the profile changed; a failure toasts
     * the server message.
     */
    private void rquestUpdateInfo(String key, String value) {
        HashMap<String, String> map = new HashMap<String, String>();
        if (!StringUtil.isEmpty(value)) {
            map.put(key, value);
        }
        UserModel.requestModifyInfo(map, avatarPath, new com.talvetro.hiledou.utils.Callback() {

            @Override
            public void onSuccess(String obj) {
                DGCInternal.getInstance().makeToast("修改成功");
                JSONObject jObject = (JSONObject) ((JSONObject) JSONValue
                        .parse(obj)).get("result");
                mPlayer = new Player(jObject);
                DGCInternal.getInstance().setCurrentPlayer(mPlayer);
                UserSettingActivity.this.setResult(1);
            }

            @Override
            public void onFail(ErrorMsg obj) {
                DGCInternal.getInstance().makeToast(obj.msg);
            }
        });
    }

    /**
     * Like rquestUpdateInfo but for several fields at once, with no success toast and no result
     * code; the page is refreshed from the new player through initData instead.
     */
    private void rquestUpdateMoreInfo(HashMap<String, String> map, String avatarPath) {
        UserModel.requestModifyInfo(map, avatarPath, new com.talvetro.hiledou.utils.Callback() {
            @Override
            public void onSuccess(String obj) {
                JSONObject jObject = (JSONObject) ((JSONObject) JSONValue
                        .parse(obj)).get("result");
                mPlayer = new Player(jObject);
                DGCInternal.getInstance().setCurrentPlayer(mPlayer);
                initData();
            }

            @Override
            public void onFail(ErrorMsg obj) {
                DGCInternal.getInstance().makeToast(obj.msg);
            }
        });
    }

    /**
     * Redraws each platform's name label and button from the current Sns state: a null entry shows
     * an empty label and the bind style, anything else shows the account name and the unbind
     * style. The button fields must already have been set by initialise.
     */
    private void initSNSView() {

        TextView tv_tencent = (TextView) findViewById(R.id.tv_tencent);
        TextView tv_sina = (TextView) findViewById(R.id.tv_sina);
        TextView tv_renren = (TextView) findViewById(R.id.tv_renren);
        final Sns.Sina sina = Sns.getInstance().getSina();
        final Sns.Renren rr = Sns.getInstance().getRenren();
        final Sns.Tencent tx = Sns.getInstance().getTencent();

        if (tx == null) {
            tv_tencent.setText("");
            bind_tencent.setBackgroundResource(R.drawable.attention_bg);
            bind_tencent.setText("绑定");
            bind_tencent.setTextColor(getResources().getColor(R.color.f6f6f6));
        } else {
            tv_tencent.setText(tx.sns_name);
            bind_tencent.setBackgroundResource(R.drawable.cancel_attention_bg);
            bind_tencent.setText("解绑");
            bind_tencent.setTextColor(getResources().getColor(R.color.ff727477));
        }
        if (rr == null) {
            tv_renren.setText("");
            bind_renren.setBackgroundResource(R.drawable.attention_bg);
            bind_renren.setText("绑定");
            bind_renren.setTextColor(getResources().getColor(R.color.f6f6f6));
        } else {
            tv_renren.setText(rr.sns_name);
            bind_renren.setBackgroundResource(R.drawable.cancel_attention_bg);
            bind_renren.setText("解绑");
            bind_renren.setTextColor(getResources().getColor(R.color.ff727477));
        }
        if (sina == null) {
            tv_sina.setText("");
            bind_sina.setBackgroundResource(R.drawable.attention_bg);
            bind_sina.setText("绑定");
            bind_sina.setTextColor(getResources().getColor(R.color.f6f6f6));
        } else {
            tv_sina.setText(sina.sns_name);
            bind_sina.setBackgroundResource(R.drawable.cancel_attention_bg);
            bind_sina.setText("解绑");
            bind_sina.setTextColor(getResources().getColor(R.color.ff727477));
        }

    }

    // 修改用户资料dialog

    Dialog mDialog = null;

    /**
     * Builds a new dialog from the shared info_modify layout on each call, reveals the section for
     * the flag and records the flag in dialog_view_tag. The input fields are re-pointed to this
     * dialog's views after show, so the save handler always reads the latest dialog; flags 5 to 7
     * reveal the same unbind section.
     */
    private void showDialogs(int flag) {
        mDialog = new Dialog(this, R.style.transparent);
        View view = LayoutInflater.from(this).inflate(R.layout.info_modify, null);
        title = (TextView) view.findViewById(R.id.title);
        if (flag == 1) {
            dialog_view_tag = 1;
            view.findViewById(R.id.nickName_layout).setVisibility(View.VISIBLE);
            title.setText("修改昵称");
            mDialog.setContentView(view);
            mDialog.show();
            nickName = (EditText) view.findViewById(R.id.nickName);
            nickName.setText(mPlayer.nick_name);
        } else if (flag == 2) {
            dialog_view_tag = 2;
            view.findViewById(R.id.gender_layout).setVisibility(View.VISIBLE);
            title.setText("修改性别");
            mDialog.setContentView(view);
            mDialog.show();
            manRadioButton = (RadioButton) view.findViewById(R.id.man);
            wonmanRadioButton = (RadioButton) view.findViewById(R.id.woman);
            // 设置默认选中的项目为自己相对应的性别
            if (mGender.getText().equals("男")) {
                manRadioButton.setChecked(true);
            } else {
                wonmanRadioButton.setChecked(true);
            }
        } else if (flag == 3) {
            dialog_view_tag = 3;
            view.findViewById(R.id.birthday_layout).setVisibility(View.VISIBLE);
            title.setText("修改生日");
            mDialog.setContentView(view);
            mDialog.show();
            datePicker = (DatePicker) view.findViewById(R.id.datePicker);

            // 设置日期为上次选中的日期
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            Date date = null;
            // The picker starts from the birthday label parsed as yyyy-MM-dd; single-digit parts
            // parse too, e.g. 1990-5-3 gives year 1990, Calendar month 4 and day 3, which
            // DatePicker.init takes as is since both count months from 0. An unparsable label
            // falls back to a fixed date.
            String birthday = mBirthday.getText().toString();
            if (!StringUtil.isEmpty(birthday)) {
                try {
                    date = df.parse(birthday);
                } catch (Exception e) {
                    e.printStackTrace();
                    date = new GregorianCalendar(2000, 1, 1).getTime();
                }

                Calendar calendar = GregorianCalendar.getInstance();
                calendar.setTime(date);
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                datePicker.init(year, month, day, null);
            } else {
                //给个默认日期
                datePicker.init(2000, 1, 1, null);
            }
        } else if (flag == 4) {
            dialog_view_tag = 4;
            view.findViewById(R.id.email_layout).setVisibility(View.VISIBLE);
            title.setText("修改邮箱");
            mDialog.setContentView(view);
            mDialog.show();
            email_pre = (EditText) view.findViewById(R.id.email_pre);
            email_end = (TextView) view.findViewById(R.id.email_end);
            if (!StringUtil.isEmpty(mPlayer.email)) {
                String email = mPlayer.email.substring(0, mPlayer.email.indexOf("@"));
                email_pre.setText(email);
                email = mPlayer.email.substring(mPlayer.email.indexOf("@") + 1, mPlayer.email.length());
                email_end.setText(email);
            }
        } else if (flag == 5) {
            dialog_view_tag = 5;
            view.findViewById(R.id.cancel_bind).setVisibility(View.VISIBLE);
            title.setText("解除绑定");
            mDialog.setContentView(view);
            mDialog.show();
        } else if (flag == 6) {
            dialog_view_tag = 6;
            view.findViewById(R.id.cancel_bind).setVisibility(View.VISIBLE);
            title.setText("解除绑定");
            mDialog.setContentView(view);
            mDialog.show();
        } else if (flag == 7) {
            dialog_view_tag = 7;
            view.findViewById(R.id.cancel_bind).setVisibility(View.VISIBLE);
            title.setText("解除绑定");
            mDialog.setContentView(view);
            mDialog.show();
        }
        // Save and cancel go to the shared listener, which tells the dialogs apart only by
        // dialog_view_tag.
        view.findViewById(R.id.save_button).setOnClickListener(mOnClickListener);
        view.findViewById(R.id.cancel_button).setOnClickListener(mOnClickListener);
    }

    /**
     * Dismisses only the most recent dialog, since mDialog is replaced on each showDialogs call.
     */
    private void dimissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * Opens the domain popup; the View argument is not used.
     */
    public void select_email(View view) {
        initListView();
    }

    private PopupWindow popupWindow;

    /**
     * Shows the email domains as a drop-down under the domain label and as wide as it; the popup
     * is focusable and kept in popupWindow so an item click can close it. email_end must come from
     * an email dialog opened before.
     */
    public void initListView() {
        ListView listView = new ListView(getApplicationContext());
        listView.setDividerHeight(0);
        MyAdapter adapter = new MyAdapter();
        listView.setAdapter(adapter);
        listView.setCacheColorHint(0xA0181818);
        listView.setBackgroundColor(0xA0181818);
        popupWindow = new PopupWindow(listView, email_end.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT,
                                      true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(-1));
        popupWindow.showAsDropDown(email_end, 0, -5);
    }

    /**
     * Lists emails with one row per entry; getItem returns null and the id is the position, so
     * rows act only through their own click listeners.
     */
    public class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return emails.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused.
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.email_item, parent, false);
            view.setBackgroundColor(Color.parseColor("#00ffffff"));
            TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
            tv_name.setText(emails[position]);
            // Clicking a domain copies it into the email dialog's domain label and closes the
            // popup; the save handler later joins it to the typed name.
            tv_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    email_end.setText(emails[position]);
                    popupWindow.dismiss();
                }
            });
            return view;
        }
    }

}
