/*
 * Implements the account-and-password login for login type 0, an OAuth-machine login for the two
 * SNS types, and automatic registration. A password login runs TaskLogin on a worker thread.
 * TaskLogin walks a three-step token exchange (request token, authenticate with name and password,
 * access token) and stores the tokens through the base class. It then asks UserModel for the user
 * record, sets the current player, saves the credentials and reports the app. The silent
 * background login reuses the stored access token and credentials and skips the exchange, and
 * logout clears stored tokens, credentials and the current player.
 */
package com.talvetro.hiledou.internal;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.talvetro.hiledou.LibApplication;
import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.http.Utility;
import com.talvetro.hiledou.models.AuthenticationModel;
import com.talvetro.hiledou.models.LocalAppModel;
import com.talvetro.hiledou.models.UserModel;
import com.talvetro.hiledou.push.SkynetService;
import com.talvetro.hiledou.utils.Callback;
import com.talvetro.hiledou.utils.StringUtil;
import com.talvetro.lib.internal.OAuthMachineFactory;
import com.talvetro.lib.internal.ServerError;
import com.talvetro.lib.oauth.OAuthMachine;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/** 斐多的登录 */
public class HiledouLogin extends Login{
	public HiledouLogin(){
		super();
	}
	
	/**
	 * 普通登录
	 */
	@Override
	public void login(final String username,final String password,final int loginType,boolean needRequestOauth,final Callback cb){
		// TaskLogin reads these fields from this shared object while running, so they must be set
		// before execute is called.
		this.loginName = username;
		this.loginPassword = password;
		this.needRequestOauth = needRequestOauth;
		// AsyncTask runs doInBackground on a worker thread and onPostExecute on the main thread;
		// execute must itself be called from the main thread.
		new TaskLogin(cb).execute();
	}
	
	@Override
	public void login(Context context,final Callback cb){
		
	}
	
	/**
	 * 后台静默登录
	 */
	@Override
	public void login(final Context context){
		// Despite its name this returns the stored access token, cached in the field or read from
		// preferences; with none stored, nothing happens.
		String token = getOauth_token();
		if(!StringUtil.isEmpty(token)){
			// Skipping the token exchange means TaskLogin only fetches the user with the stored
			// access token.
			needRequestOauth = false;
			isBackgroundLogin = true;
			loginName = getName();
			loginPassword = getPassword();
			// With a null callback, success and failure are never reported to a caller.
			new TaskLogin(null).execute();
		}
	}
	
	/**
	 * Same values as LOGIN_TYPE_SINA and LOGIN_TYPE_RENREN in Login, so the stored login type and
	 * these checks agree.
	 */
	public static final int TYPE_SINA_NEW = 10;
	public static final int TYPE_RENREN_NEW = 11;
	
	/**
	 * SNS的（包括sina,renren）登录
	 * @param userName
	 * @param password
	 * @param type
	 * @param cb
	 */
	public void snsLogin(String userName,String password,int type,final LoginCallback cb){
		runOAuthMachine(userName, password, type, cb);
	}
	
	/**
	 * 运行授权状态机
	 */
	public void runOAuthMachine(String username,String password,int loginType,final LoginCallback cb) {
        OAuthMachine machine = OAuthMachineFactory.createInstance(loginType);
        String u,p;
        // Only TYPE_SINA_NEW gets the sina parameter names; type 11, and any other value, gets the
        // renren names.
        if(loginType == TYPE_SINA_NEW){
        	u = "sina_username";
        	p = "sina_password";
        }else{
        	u = "renren_username";
        	p = "renren_password";
        }
		machine.addExtraParameter(u, username);
        machine.addExtraParameter(p, password);
        machine.setMachineListener(new OAuthMachine.OAuthMachineListener() {
            public void onSuccess(String accessToken, String tokenSecret){
            	// Writes the tokens to both the fields and the preferences before the user record
            	// is fetched.
            	setAccess_token(accessToken, tokenSecret);
            	UserModel.show(new Callback() {
            		@Override
            		public void onSuccess(String result) {
            			// The reply is a JSON object whose "result" member holds the user data
            			// that Player is built from.
            			JSONObject o = (JSONObject) JSONValue.parse(result);
            			JSONObject user = (JSONObject) o.get("result");
            			Player player = new Player(user);
            			DGCInternal.getInstance().setCurrentPlayer(player);
            			if(cb != null)
            				cb.onLogin(player);
            		}
            		
            		@Override
            		public void onFail(ErrorMsg errorMsg) {
            			if(cb != null){
            				// LoginCallback only accepts ServerError, so the code and message are
            				// copied over from the Callback error.
            				ServerError error = new ServerError();
            				error.errorCode = errorMsg.error_code;
            				error.errorDetail = errorMsg.msg;
            				cb.onFail(error);
            			}
            		}
            	});
            }
            public void onFail(ServerError serverError){
            	if(cb != null)
            		cb.onFail(serverError);
            }
        });
        machine.begin();
    }
	
	/**
	 * 自动注册
	 */
	public void autoRegister(Context context,final Callback cb){
		// Factory type 4 selects the machine for this flow, and no name or password extras are
		// added to it.
		OAuthMachine machine = OAuthMachineFactory.createInstance(4);
		machine.setMachineListener(new OAuthMachine.OAuthMachineListener() {
			public void onSuccess(String accessToken, String tokenSecret) {
				setAccess_token(accessToken, tokenSecret);
				UserModel.show(new Callback() {
					@Override
					public void onSuccess(String result) {
						JSONObject o = (JSONObject) JSONValue.parse(result);
						JSONObject user = (JSONObject) o.get("result");
						Player player = new Player(user);
						DGCInternal.getInstance().setCurrentPlayer(player);
						
						//保存用户名及密码
						saveLoginNamePwd(loginName, loginPassword, 0);
						
						if(DGCInternal.getInstance().getCurrentVersionType() == 0){
							SkynetService.updateUser(LibApplication.getInstance(), player.uid);
						}
						
						if(cb != null)
							cb.onSuccess(result);
						//上传用户信息
						LocalAppModel.report(LibApplication.getInstance());
					}
					
					@Override
					public void onFail(ErrorMsg errorMsg) {
						//清空已授权的access_token 值。
						if(cb != null && errorMsg != null){
							clearOauth();
							cb.onFail(errorMsg);
						}
					}
				});
			}
			
			public void onFail(ServerError serverError) {
				if(cb != null){
					// Copies the machine's ServerError into the Callback error type this method's
					// caller expects.
					Callback.ErrorMsg msg = new Callback.ErrorMsg();
					msg.error_code = serverError.errorCode;
					msg.msg=serverError.errorDetail;
					cb.onFail(msg);
				}
			}
		});
		machine.begin();
	}
	
	/**
	 * 登出 
	 */
	@Override
	public void logout(final Context context,final Callback cbCallback) {
		// Tokens and credentials are cleared before the player is dropped, so a later background
		// login finds no token and does nothing.
		clearOauth();
		clearLoginNamePwd();
		
		DGCInternal.getInstance().setCurrentPlayer(null);
		if(cbCallback != null)
			cbCallback.onSuccess(null);
	}
	
	/**
	 * The error field is set on the worker thread and read in onPostExecute on the main thread;
	 * the success path reports from inside the UserModel.show callback instead.
	 */
	private class TaskLogin extends AsyncTask<View, Void, Void>{
		private Callback cb;
		private Callback.ErrorMsg error;
		public TaskLogin(Callback cb){
			this.cb=cb;
		}
		
		@Override
		protected Void doInBackground(View... params) {
			try {
				if(needRequestOauth){
					// Each step's response is a URL-encoded form, decoded into a Bundle so the
					// token fields can be read by name.
					Object authResult = AuthenticationModel.requestTokenRequest();
					Bundle bundlerequestToken = Utility.decodeUrl(authResult.toString());
					
					String request_token = bundlerequestToken.getString("oauth_token");
					String request_token_secret = bundlerequestToken.getString("oauth_token_secret");
					
					Object oauthAuthenticateResult = AuthenticationModel.requestOauthAuthenticate(loginName, loginPassword, request_token);
					Bundle bundleOauthAuthenticate = Utility.decodeUrl(oauthAuthenticateResult.toString());
					String oauth_token = bundleOauthAuthenticate.getString("oauth_token");
					// Without an oauth_token the response is a JSON error body, and its "msg"
					// becomes the message passed to the callback.
					if(oauth_token == null){
						//认证失败(如密码错误): 应答是服务器的错误信息
						error = new Callback.ErrorMsg();
						error.msg = (String) ((JSONObject) JSONValue.parse(oauthAuthenticateResult.toString())).get("msg");
						// Returning early leaves error set, so onPostExecute reports it and no
						// user fetch happens.
						return null;
					}
					
					//存入oauth_token
					setOauth_token(oauth_token, request_token_secret);
					
					authResult = AuthenticationModel.requestAccessToken(oauth_token, request_token_secret);
					bundlerequestToken = Utility.decodeUrl(authResult.toString());
					
					String access_token = bundlerequestToken.getString("oauth_token");
					String access_token_secret = bundlerequestToken.getString("oauth_token_secret");
					
					// From here on the fields and preferences hold the new access token and secret
					// used by the user fetch below.
					setAccess_token(access_token, access_token_secret);
				}
				
				UserModel.show(new Callback() {
					@Override
					public void onSuccess(final String result) {
						JSONObject o = (JSONObject) JSONValue.parse(result);
						JSONObject user = (JSONObject) o.get("result");
						Player player = new Player(user);
						DGCInternal.getInstance().setCurrentPlayer(player);
						
						//保存用户名及密码
						saveLoginNamePwd(loginName, loginPassword, 0);
						
						if(DGCInternal.getInstance().getCurrentVersionType() == 0){
							SkynetService.updateUser(LibApplication.getInstance(), player.uid);
						}
						
						if(cb != null)
							cb.onSuccess(result);
						//上传用户信息
						LocalAppModel.report(LibApplication.getInstance());
					}
					
					@Override
					public void onFail(ErrorMsg errorMsg) {
						//进行重登操作，当类型为后台登陆时
						if(retryCount < RETRY_NUM && isBackgroundLogin==true){
							retryCount++;
							HiledouLogin.this.login(null, null);
						}
						
						// Tokens are cleared when a caller is waiting or the login was a
						// foreground one; a background login with no callback keeps them.
						if(cb != null ||isBackgroundLogin == false){
							//清空已授权的access_token 值。
							clearOauth();
							if(cb != null)
								cb.onFail(errorMsg);
						}
					}
				});
			} catch (Exception e1) {
				e1.printStackTrace();
				Callback.ErrorMsg msg  = new Callback.ErrorMsg();
				msg.error_code = 404;
				msg.msg="网络不给力，请稍候重试！";
				error = msg;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Only the error path is reported here; a successful fetch has already notified the
			// callback.
			super.onPostExecute(result);
			//失败在主线程告诉回调
			if(error != null && cb != null)
				cb.onFail(error);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
	
	/**
	 * Used by snsLogin, whose callers receive a Player on success and a ServerError on failure.
	 */
	public interface LoginCallback{
		 void onLogin(Player player);
		 void onFail(ServerError serverError);
	 }
}
