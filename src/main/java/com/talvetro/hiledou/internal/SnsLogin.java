/*
 * Implements login for the SNS login types through an OAuth machine, plus separate token-based
 * flows for Tencent and Sina. Each flow obtains an access token and secret and stores them with
 * setAccess_token. It then calls UserModel.show to fetch the user, builds a Player and sets it as
 * current before notifying the Callback. Only runOAuthMachine saves the name, password and login
 * type, which is what the background login later reads back to run the same machine path again.
 */
package com.talvetro.hiledou.internal;

import android.content.Context;

import com.talvetro.hiledou.LibApplication;
import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.models.SnsModel;
import com.talvetro.hiledou.models.UserModel;
import com.talvetro.hiledou.push.SkynetService;
import com.talvetro.hiledou.utils.Callback;
import com.talvetro.hiledou.utils.Console;
import com.talvetro.hiledou.utils.ContextUtil;
import com.talvetro.hiledou.utils.StringUtil;
import com.talvetro.lib.internal.OAuthMachineFactory;
import com.talvetro.lib.internal.ServerError;
import com.talvetro.lib.oauth.OAuthMachine;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/** Sns 登录*/
public class SnsLogin extends Login{
	public SnsLogin(){
		super();
	}
	
	/**
	 * 普通登录
	 */
	@Override
	public void login(final String username,final String password,final int loginType,boolean needRequestOauth,final Callback cb){
		// Every password login here goes through the OAuth machine chosen by loginType.
		snsLogin(username, password, loginType, cb);
	}
	
	/**
	 * 后台静默登录
	 */
	@Override
	public void login(Context context){
		// Only runs when an access token is stored, either cached in the field or in preferences.
		String accessTokcen = getOauth_token();
		if(!StringUtil.isEmpty(accessTokcen)){
			needRequestOauth = false;
			isBackgroundLogin = true;
			loginName = getName();
			loginPassword = getPassword();
			// The stored type picks both the machine and the parameter names; for example 10 uses
			// the sina names.
			loginType = getLoginType();
			// A null callback means the outcome of the replayed login is not reported anywhere.
			snsLogin(loginName, loginPassword, loginType, null);
		}
	}
	
	@Override
	public void login(Context context,final Callback cb){
		
	}
	/**
	 * 自动注册
	 */
	@Override
	public void autoRegister(Context context,final Callback cb){
		
	}
	
	/**
	 * 登出 
	 */
	@Override
	public void logout(final Context context,final Callback cb) {
		clearOauth();
		clearLoginNamePwd();
		
		DGCInternal.getInstance().setCurrentPlayer(null);
		if(cb != null)
			cb.onSuccess(null);
	}
	
	public interface LoginCallback{
		 void onLogin(Player player);
		 void onFail(ServerError serverError);
	 }
	
	public void tencentLogin(String accessToken,String expires_in,int loginType,final Callback cb){
		// The same loginType both selects the machine and is sent as a string extra, so 12 becomes
		// "12".
		OAuthMachine machine = OAuthMachineFactory.createInstance(loginType);
		machine.addExtraParameter("access_token", accessToken);
  		machine.addExtraParameter("expires_in", expires_in);
  		machine.addExtraParameter("loginType", loginType+"");
		
  		machine.setMachineListener(new OAuthMachine.OAuthMachineListener() {
    			@Override
    			public void onSuccess(String access_token, String access_token_secret) {
    				// Tokens are stored before the user fetch, and nothing here clears them if
    				// that fetch fails.
    				setAccess_token(access_token, access_token_secret);
    				//此处进行登录
    				UserModel.show(new Callback() {
    					@Override
    					public void onSuccess(String result) {
    						JSONObject o = (JSONObject) JSONValue.parse(result);
    						JSONObject user = (JSONObject) o.get("result");
    						Player player = new Player(user);
    						DGCInternal.getInstance().setCurrentPlayer(player);
    						
    						//上传用户信息
    						if(DGCInternal.getInstance().getCurrentVersionType() == 0){
    							SkynetService.updateUser(LibApplication.getInstance(), player.uid);
    						}
    						
    						if(cb != null)
    							cb.onSuccess("success");
    					}
    					
    					@Override
    					public void onFail(ErrorMsg errorMsg) {
    						if(cb != null){
    							cb.onFail(errorMsg);
    						}
    					}
    				});
    			}
    			
    			@Override
    			public void onFail(ServerError serverError) {
    				if(cb != null){
    					Callback.ErrorMsg obj = new Callback.ErrorMsg();
    					obj.msg = serverError.errorDetail;
    					obj.error_code = serverError.errorCode;
    					cb.onFail(obj);
    				}
    			}
    		});
		machine.begin();
	}
	
	public void sinaLogin(String accessToken,String expires_in,final Context context,final Callback cb){
		// The channel id and device UUID are sent with the Sina token to obtain this app's own
		// token pair.
		String channel_id = DGCInternal.getInstance().getChannelId();
		String udid = ContextUtil.getUUID(context);
		
		SnsModel.snsSinaLogin(accessToken, channel_id, udid, new SnsModel.SnsCallBack() {
			@Override
			public void onSuccess(Object object) {
				// The reply's "result" object carries token_key and token_secret, which become the
				// access token and its secret.
				JSONObject o = (JSONObject) JSONValue.parse((String)object);
				JSONObject result = (JSONObject) o.get("result");
				
				String access_token = ((String)result.get("token_key"));
				String access_token_secret = ((String)result.get("token_secret"));
				setAccess_token(access_token, access_token_secret);
				
				//此处进行登录
				UserModel.show(new Callback() {
					@Override
					public void onSuccess(String result) {
						JSONObject o = (JSONObject) JSONValue.parse(result);
						JSONObject user = (JSONObject) o.get("result");
						Player player = new Player(user);
						DGCInternal.getInstance().setCurrentPlayer(player);
						
						if(cb != null)
							cb.onSuccess("success");
					}
					@Override
					public void onFail(ErrorMsg errorMsg) {
						if(cb != null){
							cb.onFail(errorMsg);
						}
					}
				});
				Console.poke(object);
			}
			
			@Override
			public void onFail(Callback.ErrorMsg errorMsg) {
				Console.poke(errorMsg);
				cb.onFail(errorMsg);
			}
		});
	}
	
	/**
	 * SNS的（包括sina,renren）登录
	 * @param userName
	 * @param password
	 * @param type
	 * @param cb
	 */
	public void snsLogin(String userName,String password,int type,final Callback cb){
		runOAuthMachine(userName, password, type, cb);
	}
	
	/**
	 * 运行授权状态机
	 */
	public void runOAuthMachine(final String username,final String password,final int loginType,final Callback cb) {
        OAuthMachine machine = OAuthMachineFactory.createInstance(loginType);
        String u,p;
        // Only LOGIN_TYPE_SINA (10) uses the sina parameter names; every other type, for example
        // 11, uses the renren names.
        if(loginType == LOGIN_TYPE_SINA){
        	u = "sina_username";
        	p = "sina_password";
        }else{
        	u = "renren_username";
        	p = "renren_password";
        }
		machine.addExtraParameter(u, username);
        machine.addExtraParameter(p, password);
        // The type is also sent as a string extra, so 11 becomes "11".
        machine.addExtraParameter("login_type", loginType+"");
        machine.setMachineListener(new OAuthMachine.OAuthMachineListener() {
            @Override
			public void onSuccess(String accessToken, String tokenSecret) {
            	// Stored before the user fetch; on failure the new tokens stay in the fields and
            	// preferences.
            	setAccess_token(accessToken, tokenSecret);
            	
            	//此处进行登录
            	UserModel.show(new Callback() {
            		@Override
            		public void onSuccess(String result) {
            			JSONObject o = (JSONObject) JSONValue.parse(result);
            			JSONObject user = (JSONObject) o.get("result");
            			Player player = new Player(user);
            			DGCInternal.getInstance().setCurrentPlayer(player);
        
	        			//保存用户名及密码
	        			saveLoginNamePwd(username, password, loginType);
	        			//上传用户信息
	        			if(DGCInternal.getInstance().getCurrentVersionType() == 0){
    						SkynetService.updateUser(LibApplication.getInstance(), player.uid);
    					}
            			if(cb != null)
            				cb.onSuccess("success");
            		}
            		@Override
            		public void onFail(ErrorMsg errorMsg) {
            			if(cb != null){
            				cb.onFail(errorMsg);
            			}
            		}
            	});
            }
            @Override
            public void onFail(ServerError serverError){
            	if(cb != null){
            		// Copies the machine's ServerError into the Callback error type this method's
            		// callers expect.
            		Callback.ErrorMsg obj = new Callback.ErrorMsg();
            		obj.msg = serverError.errorDetail;
            		obj.error_code = serverError.errorCode;
            		cb.onFail(obj);
            	}
            }
        });
        machine.begin();
    }
}
