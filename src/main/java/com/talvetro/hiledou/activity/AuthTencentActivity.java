/*
 * Runs a Tencent account sign-in screen with two purposes, picked by the "type" extra: logging the
 * user into the app with the returned token, or binding that token to the current player. onCreate
 * starts the SDK login with the shared listener, and onActivityResult forwards activity results to
 * the SDK so the listener can be called. On completion the listener stores token and expires in
 * fields, shows the loading view on the main handler, then starts the login or bind request. After
 * a successful login it fetches the player's social profile, copies nickname, gender and avatar
 * into the current player, may open a follow-up screen, sets result 1 and finishes.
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
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.Login;
import com.talvetro.hiledou.internal.SnsLogin;
import com.talvetro.hiledou.models.SnsModel;
import com.talvetro.hiledou.models.UserModel;
import com.talvetro.hiledou.utils.Callback;
import com.talvetro.hiledou.utils.Console;
import com.talvetro.hiledou.utils.StringUtil;
import com.talvetro.hiledou.utils.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthTencentActivity extends BaseActivity{
	
	private static final String APP_KEY="YOUR_TENCENT_APP_ID";
	private static final String SCOPE="get_user_info,get_simple_userinfo,get_user_profile,get_app_friends,add_share,add_topic,list_album,upload_pic,add_album,set_user_face,get_vip_info,get_vip_rich_info,get_intimate_friends_weibo,match_nick_tips_weibo";
	/**
	 * mType is compared against these values after being read from the "type" int extra; any value
	 * other than TENCET_TYPE_LOGIN takes the bind path.
	 */
	public static int TENCET_TYPE_LOGIN = 0;
	public static int TENCET_TYPE_BIND = 1;
	private int mType = 0;
	/**
	 * Filled from the completion JSON and then used by both the login request and the bind
	 * request.
	 */
	private  String token;
	private String expires;
	public Tencent mTencent;
	/**
	 * Shared SDK callback. Cancel finishes the screen. Error only shows a toast and leaves the
	 * screen open. Completion drives the login or bind flow.
	 */
	private IUiListener listener=new IUiListener() {  
        @Override  
        public void onCancel() {  
            AuthTencentActivity.this.finish();  
        }

        @Override  
        public void onComplete(JSONObject arg0) {  
            try {  
                // If either key is missing, the exception is only printed, and the requests below
                // receive whatever the fields already held (null on a first attempt).
                token=arg0.getString("access_token");  
                expires=arg0.getString("expires_in");  
            } catch (JSONException e) {  
                e.printStackTrace();  
            }  
            Console.poke(expires);  
            SnsLogin login=(SnsLogin) Login.getInstance(12);
            try{
	            // Posted to the main handler so the loading view is changed on the UI thread; if
	            // posting throws, the exception is only printed and the flow continues.
	            DGCInternal.getInstance().getMainHandler().post(new Runnable(){
	
					@Override
					public void run() {
						ShowLoadingView();
					}
	            	
	            });
            }
            catch(Exception ex)
            {
            	ex.printStackTrace();
            }
            if(mType == TENCET_TYPE_LOGIN)
            {
                // Login path: the SDK token and expiry are exchanged for an app session, and on
                // success the social profile is fetched.
                login.tencentLogin(token, expires, 12, new Callback(){

    				@Override
    				public void onSuccess(String object) {
    					DissmissLoadingView();
    					// Social data is re-initialised and the profile for the current player's
    					// uid is requested. The callback object is only checked for non-null; the
    					// values are read back through Sns.getInstance().getTencent().
    					Sns.getInstance().InitSns(null);
    	                final Player player = DGCInternal.getInstance().getCurrentPlayer();
    					SnsModel.snsShow(player.uid, new SnsModel.SnsCallBack(){
    						 @Override
    				         public void onSuccess(Object object) {
    				                if(object!=null){
    				                    final Sns.Tencent tencent = Sns.getInstance().getTencent();
    				                    if(!StringUtil.isEmpty(tencent.avatar_url))
    				                    {
    					                    // The avatar is fetched only when a URL exists. Once
    					                    // loaded, its disk-cache path (or "" if it is not
    					                    // cached) is sent with nickname and gender to update
    					                    // the server profile. This runs asynchronously, so the
    					                    // local fields below are set without waiting for it.
    					                    Picasso.Instance().load(tencent.avatar_url).fetch(new Target(){
    					
    											@Override
    											public void onError() {
    											}
    					
    											@Override
    											public void onSuccess(Bitmap source) 
    											{
    												String cache = "";
    												if(Utils.existCache(tencent.avatar_url))
    												{
    													File cacheFile = Picasso.Instance().getFromDiscCache(tencent.avatar_url);
    													if(cacheFile != null)
    													{
    														cache =  cacheFile.getAbsolutePath();
    													}
    												}
    												HashMap<String,String> param = new HashMap<String,String>();
    												param.put("nick_name", tencent.sns_name);
    												param.put("gender", tencent.gender);
    												UserModel.requestModifyInfo(param, cache, null);
    											}
    					
    											@Override
    											public void onProgress(int progress) {
    												
    											}
    					                    	
    					                    });
    				                    }
    				                    // The local player copy is updated at once, separately
    				                    // from the server update above.
    				                    player.nick_name = tencent.sns_name;
    				                    player.gender = tencent.gender;
    				                    player.avatar_url = tencent.avatar_url;
    				                    Intent intent = new Intent();
            		                    // Extras choose a follow-up screen. TO_USER_SETTING wins;
            		                    // otherwise TO_PLAZA_HOME opens the home screen on its BBS
            		                    // tab with CLEAR_TOP|SINGLE_TOP. With neither extra set,
            		                    // only the result is returned.
            		                    if(getIntent().getBooleanExtra("TO_USER_SETTING", false))
            		                    {
            		                    	intent.setClass(AuthTencentActivity.this, UserSettingActivity.class);
            		                        startActivity(intent);	                    	
            		                    }
            		                    else if(getIntent().getBooleanExtra("TO_PLAZA_HOME", false))
            		                    {
            		                    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            		                    	intent.setClass(AuthTencentActivity.this, HomeActivity.class);
            		                    	intent.putExtra("TAB", "BBS");
            		                        startActivity(intent);
            		                    }
            		                    // Result code 1 tells the caller the login succeeded.
            		                    setResult(1);
    					                Toast.makeText(AuthTencentActivity.this, "登录成功", Toast.LENGTH_SHORT).show();  
    					                AuthTencentActivity.this.finish();  
    				                }
    				         }
    						@Override
    						public void onFail(ErrorMsg msg) {
    							Toast.makeText(AuthTencentActivity.this, "登录失败", Toast.LENGTH_SHORT).show();  
    							DissmissLoadingView();
    						}
    					
    					});
    				}

    				@Override
    				public void onFail(ErrorMsg msg) {
    					AuthTencentActivity.this.finish();
    					Console.poke(msg);
    					Toast.makeText(AuthTencentActivity.this, "登录失败", Toast.LENGTH_SHORT).show();  
    					DissmissLoadingView();
    				}
                });
            }
            else
            {
            	// Bind path: attaches the token to the current player's uid. Success returns
            	// result 1 with a bundle whose AccountManagerActivity.TYPE entry is
            	// TYPE_BIND_TENCENT.
            	SnsModel.bindTencent(DGCInternal.getInstance().getCurrentPlayer().uid, token, expires, new Callback(){

					@Override
					public void onSuccess(String object) {
						DissmissLoadingView();
				    	Intent intent=new Intent();
				    	Bundle b=new Bundle();
				    	b.putString(AccountManagerActivity.TYPE,AccountManagerActivity.TYPE_BIND_TENCENT);
				    	intent.putExtras(b);
						setResult(1,intent);
						AuthTencentActivity.this.finish();
						Toast.makeText(AuthTencentActivity.this, "绑定成功", Toast.LENGTH_SHORT).show();
						
					}

					@Override
					public void onFail(ErrorMsg msg) {
						DissmissLoadingView();
						AuthTencentActivity.this.finish();
						// The failure toast shows the server-supplied message from msg.msg.
						Toast.makeText(AuthTencentActivity.this, msg.msg, Toast.LENGTH_SHORT).show();
					}
            		
            	});
            }
            DissmissLoadingView();
        }  
        @Override  
        public void onError(UiError arg0) { 
            Toast.makeText(getApplicationContext(), "认证错误 :  "+arg0.errorMessage, Toast.LENGTH_LONG).show();   
        }};    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sns_auth_url);
		mLoadingView = findViewById(R.id.loading_process);
		// getExtras() must be non-null, so callers have to start this screen with extras; if the
		// "type" key is absent, getInt gives 0, which means login.
		mType = getIntent().getExtras().getInt("type");
		mTencent=Tencent.createInstance(APP_KEY, getApplicationContext());  
        // Login starts only when there is no valid session; with a valid session the SDK is logged
        // out and no login is started here.
        if (!mTencent.isSessionValid()){  
                mTencent.login(this, SCOPE, listener);  
        }else  
        {   
                mTencent.logout(this);  
        } 
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // The SDK needs this forwarded result in order to deliver the login outcome to the
	    // listener.
	    mTencent.onActivityResult(requestCode, resultCode, data);
	}
		
}
