/*
 * Wraps the server's player, notification, friendship and account endpoints, taking the base
 * address from DGCInternal, as static calls that pass raw response text to a Callback. Most
 * methods fill a parameter map, give it to RequestExecutor and pass on success or failure only
 * when the caller's callback is non-null. verifyAccountExist, sendVerify and resetPassword instead
 * parse the JSON reply with json-simple and decide success or failure themselves.
 * requestModifyInfo follows a successful profile update with a forum request on a new thread.
 * SyncRequestIsAttention returns the response instead of using a callback. register,
 * verifyAccountExist, sendVerify and resetPassword pass FLAG_DEFAULT; every other request here
 * passes FLAG_NEED_OAUTH.
 */
package com.talvetro.hiledou.models;

import com.talvetro.hiledou.beans.AccountVerify;
import com.talvetro.hiledou.http.RequestExecutor;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.utils.Callback;
import com.talvetro.hiledou.utils.StringUtil;

import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class UserModel {
    /**获取用户主页
     * @param friendId
     * @param vpid
     */
    public static void requestUserHome(String friendId,String vpid, final Callback cb){
    	String path = DGCInternal.getInstance().getHiledouServer()+"player/home";
    	HashMap<String, String> params = new HashMap<String, String>();
    	// friendId is sent under the key id and vpid under player_id.
    	params.put("id", friendId);
    	params.put("player_id", vpid);
    	RequestExecutor.makeRequestInBackgroundGet(path, params, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {
    		
			@Override
			public void onSuccess(String object) {
				if (cb != null) {
					cb.onSuccess(object);
				}
			}
			
			@Override
			public void onFail(ErrorMsg error) {
				if (cb != null) {
					cb.onFail(error);
				}
			}
		});
    }
    /**
     * @param name
     * @param email
     * @param pwd
     * @param gender
     * @param avatarPath
     * @param cb
     */
    public static void register(String name,String email,String pwd,String gender,String avatarPath, final Callback cb){
    	String path = DGCInternal.getInstance().getHiledouServer()+"player/register";
    	HashMap<String, String> params = new HashMap<String, String>();
    	params.put("name", name);
    	// The single name argument fills both name and nick_name, so registration never sets a
    	// separate nickname.
    	params.put("nick_name", name);
    	params.put("email", email);
    	params.put("password", pwd);
    	params.put("gender", gender);
    	params.put("from_channel ", DGCInternal.getInstance().getChannelId());
    	HashMap<String, String> fileParams = new HashMap<String, String>();
    	// The avatar is optional. Without a path, the multipart request carries only the text
    	// fields.
    	if (!StringUtil.isEmpty(avatarPath)) {
			fileParams.put("avatar", avatarPath);
		}
		// Unlike requestModifyInfo, this multipart call passes FLAG_DEFAULT.
		RequestExecutor.makeMultipartRequestInBackgroundPost(path, params, fileParams, RequestExecutor.FLAG_DEFAULT, new Callback() {

			@Override
			public void onSuccess(String obj) {
				if (cb!=null) {
					cb.onSuccess(obj);
				}
			}

			@Override
			public void onFail(ErrorMsg obj) {
				if (cb!=null) {
					cb.onFail(obj);
				}
			}
		});
    }
    /**
     * @param cb
     */
    public static void show(final Callback cb){
    	String path = DGCInternal.getInstance().getHiledouServer()+"player/show";
		RequestExecutor.makeRequestInBackgroundGet(path, null, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {
    		
			@Override
			public void onSuccess(String object) {
				if (cb != null) {
					cb.onSuccess(object);
				}
			}
			
			@Override
			public void onFail(ErrorMsg error) {
				if (cb != null) {
					cb.onFail(error);
				}
			}
		});	    	
    }
    /**
     * 请求足迹
     */
    public static void requestFootPrint(String pid,int pageSize,int offset,final Callback cb){
    	// requestSendWeibo in WeiboModel POSTs to this same weibo path. This GET narrows the
    	// results by author_id.
    	String path = DGCInternal.getInstance().getHiledouServer()+"weibo";
    	HashMap<String, String> params = new HashMap<String, String>();
    	params.put("author_id", pid);
    	// The int arguments become decimal strings by concatenation; for example, pageSize 10 and
    	// offset 20 are sent as "10" and "20".
    	params.put("limit", pageSize+"");
    	params.put("offset", offset+"");
    	RequestExecutor.makeRequestInBackgroundGet(path, params, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {
    		
			@Override
			public void onSuccess(String object) {
				if (cb != null) {
					cb.onSuccess(object);
				}
			}
			
			@Override
			public void onFail(ErrorMsg error) {
				if (cb != null) {
					cb.onFail(error);
				}
			}
		});
    }
    /**
     * 请求通知
     */
    public static void requestNotifications(String pid,int pageSize,int offset,final Callback cb){
    	String path = DGCInternal.getInstance().getHiledouServer()+"notifications";
    	HashMap<String, String> params = new HashMap<String, String>();
    	params.put("player_id", pid);
    	params.put("limit", pageSize+"");
    	params.put("offset", offset+"");
    	RequestExecutor.makeRequestInBackgroundGet(path, params, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {
			
			@Override
			public void onSuccess(String object) {
				if (cb != null) {
					cb.onSuccess(object);
				}
			}
			
			@Override
			public void onFail(ErrorMsg error) {
				if (cb != null) {
					cb.onFail(error);
				}
			}
		});
    	
    }
    /**
     * 获取新的通知条数
     */
    public static void requestNewNotificationsCount(String pid,long timestamp,final Callback cb){
    	String path = DGCInternal.getInstance().getHiledouServer()+"notifications/unread";
    	HashMap<String, String> params = new HashMap<String, String>();
    	params.put("player_id", pid);
    	// The long timestamp is sent as its decimal string, so 42L becomes "42". Its unit is
    	// whatever the caller supplies.
    	params.put("timestamp", timestamp+"");
    	RequestExecutor.makeRequestInBackgroundGet(path, params, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {
			
			@Override
			public void onSuccess(String object) {
				if (cb != null) {
					cb.onSuccess(object);
				}
			}
			
			@Override
			public void onFail(ErrorMsg error) {
				if (cb != null) {
					cb.onFail(error);
				}
			}
		});
    	
    }
    /**
     * 删除推送消息
     * @param nIds 要删除的通知id通知id集合,如:"1,2"
     */
    public static void deleteNotifications(String nIds,final Callback cb){
    	String path = DGCInternal.getInstance().getHiledouServer()+"notifications/delete";
    	HashMap<String, String> params = new HashMap<String, String>();
    	// nIds goes out unchanged as the single id value, so a list such as "1,2" is sent as that
    	// literal string.
    	params.put("id", nIds);
    	RequestExecutor.makeRequestInBackgroundPost(path, params, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {
			
			@Override
			public void onSuccess(String object) {
				if (cb != null) {
					cb.onSuccess(object);
				}
			}
			
			@Override
			public void onFail(ErrorMsg error) {
				if (cb != null) {
					cb.onFail(error);
				}
			}
		});
    }
    /**修改资料
     * @param map
     * @param avatarPath
     * @param cb
     */
    public static void requestModifyInfo(HashMap<String, String> map,String avatarPath, final Callback cb){
    	String path = DGCInternal.getInstance().getHiledouServer()+"player/update_profile";
    	// Only the avatar is sent as a file part. The caller's map is passed straight through as
    	// the text parameters.
    	HashMap<String, String> fileParams = new HashMap<String, String>();
    	if (!StringUtil.isEmpty(avatarPath)) {
			fileParams.put("avatar", avatarPath);
		}
    	RequestExecutor.makeMultipartRequestInBackgroundPost(path, map, fileParams, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {
			
			@Override
			public void onSuccess(String object) {
				// The caller is told before the forum request starts, so cb never waits for
				// hookBBSUpdateNickName or learns its outcome.
				if (cb!=null) {
					cb.onSuccess(object);
				}
				// The forum request, which goes through makeSyncRequestGet, runs on a fresh thread
				// instead of the thread that delivered this callback.
				new Thread(){
		            @Override
		            public void run() {
		                super.run();
		                hookBBSUpdateNickName();
		            }
		        }.start();
			}
			
			@Override
			public void onFail(ErrorMsg error) {
				// A failed update never starts the forum request.
				if (cb!=null) {
					cb.onFail(error);
				}
			}
		});
    }
    
    /**
     * 推荐列表
     */
    public static void requestRecommandFriends(String pid,int pageSize,int offset, final Callback cb) {
        String path = DGCInternal.getInstance().getHiledouServer()+"friends/recommend";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("player_id", pid);
        params.put("limit",pageSize + "");
        params.put("offset", offset + "");
        RequestExecutor.makeRequestInBackgroundGet(path, params, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {
			
			@Override
			public void onSuccess(String object) {
				if (cb != null) {
					cb.onSuccess(object);
				}
			}
			
			@Override
			public void onFail(ErrorMsg error) {
				if (cb != null) {
					cb.onFail(error);
				}
			}
		});
    }
    /**请求关注列表
     * @param pid
     * @param pageSize
     * @param offset
     * @param cb
     */
    public static void requestFriendShips(String pid,int pageSize,int offset, final Callback cb){
    	// The parameters are written into the URL itself and the map is null. The query always
    	// asks for sort=createtime with order=desc.
    	String path = DGCInternal.getInstance().getHiledouServer()+"friendships/follows?player_id="+pid+"&offset="+offset+"&limit="+pageSize+"&order=desc&sort=createtime";
    	RequestExecutor.makeRequestInBackgroundGet(path, null, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {
    		
			@Override
			public void onSuccess(String object) {
				if (cb != null) {
					cb.onSuccess(object);
				}
			}
			
			@Override
			public void onFail(ErrorMsg error) {
				if (cb != null) {
					cb.onFail(error);
				}
			}
		});
    }
    /**获取粉丝列表
     * @param pid
     * @param pageSize
     * @param offset
     * @param cb
     */
    public static void requestFans(String pid,int pageSize,int offset, final Callback cb){
    	// Uses the same URL pattern as requestFriendShips, but under friendships/fans.
    	String path = DGCInternal.getInstance().getHiledouServer()+"friendships/fans?player_id="+pid+"&offset="+offset+"&limit="+pageSize+"&order=desc&sort=createtime";
    	RequestExecutor.makeRequestInBackgroundGet(path, null, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {
    		
			@Override
			public void onSuccess(String object) {
				if (cb != null) {
					cb.onSuccess(object);
				}
			}
			
			@Override
			public void onFail(ErrorMsg error) {
				if (cb != null) {
					cb.onFail(error);
				}
			}
		});
    }
    
    /**
     * 好友列表
     */
    public static void requestFriends(String pid,int pageSize,int offset, final Callback cb) {
    	String path = DGCInternal.getInstance().getHiledouServer()+"player/friends";
    	HashMap<String, String> params = new HashMap<String, String>();
    	params.put("player_id", pid);
    	params.put("limit",pageSize+"");
    	params.put("offset", offset+"");
    	RequestExecutor.makeRequestInBackgroundGet(path, params, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {
    		
			@Override
			public void onSuccess(String object) {
				if (cb != null) {
					cb.onSuccess(object);
				}
			}
			
			@Override
			public void onFail(ErrorMsg error) {
				if (cb != null) {
					cb.onFail(error);
				}
			}
		});
    }
    /**是否被关注
     * @param friendId
     * @param cb
     */
    public static void requestIsAttention(String friendId,final Callback cb){
    	String path = DGCInternal.getInstance().getHiledouServer()+"follow/exist";
    	HashMap<String, String> params = new HashMap<String, String>();
    	params.put("friend_id", friendId);
    	// A POST is used here, unlike the other lookups. SyncRequestIsAttention sends the
    	// identical request.
    	RequestExecutor.makeRequestInBackgroundPost(path, params, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {
			
			@Override
			public void onSuccess(String object) {
				if (cb != null) {
					cb.onSuccess(object);
				}
			}
			
			@Override
			public void onFail(ErrorMsg error) {
				if (cb != null) {
					cb.onFail(error);
				}
			}
		});
    }
    
    public static String SyncRequestIsAttention(String friendId) {
        String path = DGCInternal.getInstance().getHiledouServer()+"follow/exist";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("friend_id", friendId);
        // Same path and friend_id as requestIsAttention. The string from makeSyncRequestPost is
        // returned directly instead of going to a callback.
        String responseObject = RequestExecutor.makeSyncRequestPost(path, params, RequestExecutor.FLAG_NEED_OAUTH);
    	return responseObject;
    }
    
    /**添加关注
     * @param fid
     * @param cb
     */
    public static void requestAddAttention(String fid,String lat,String lon, final Callback cb){
    	String path = DGCInternal.getInstance().getHiledouServer()+"friendships/create";
    	HashMap<String, String> params = new HashMap<String, String>();
    	params.put("friend_id", fid);
    	params.put("latitude", lat);
    	params.put("longitude", lon);
    	// lat and lon are sent as latitude and longitude exactly as given, with no parsing.
    	RequestExecutor.makeRequestInBackgroundPost(path, params, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {
			
			@Override
			public void onSuccess(String object) {
				if (cb != null) {
					cb.onSuccess(object);
				}
			}
			
			@Override
			public void onFail(ErrorMsg error) {
				if (cb != null) {
					cb.onFail(error);
				}
			}
		});
    }
    /**取消关注
     * @param fid
     * @param cb
     */
    public static void requestDestoryFriend(String fid, final Callback cb){
    	String path = DGCInternal.getInstance().getHiledouServer()+"friendships/cancel";
    	HashMap<String, String> params = new HashMap<String, String>();
    	params.put("friend_id", fid);
    	RequestExecutor.makeRequestInBackgroundPost(path, params, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {
			
			@Override
			public void onSuccess(String object) {
				if (cb != null) {
					cb.onSuccess(object);
				}
			}
			
			@Override
			public void onFail(ErrorMsg error) {
				if (cb != null) {
					cb.onFail(error);
				}
			}
		});
    }
    
    /**
     * 验证用户名或者email地址是否存在
     * @param cb
     */
    public static void verifyAccountExist(String name,String email,final Callback cb){
    	String path = DGCInternal.getInstance().getHiledouServer()+"account/exists";
        HashMap<String, String> params = new HashMap<String, String>();
        // Each field is sent only when it is not the empty string. Both arguments are
        // dereferenced, so a null name or email throws, and callers pass "" for an unused field.
        if (!name.equals("")) {
			params.put("name", name);
		}
        if (!email.equals("")) {
			params.put("email", email);
		}
        RequestExecutor.makeRequestInBackgroundPost(path, params, RequestExecutor.FLAG_DEFAULT, new Callback() {
			
			@Override
			public void onSuccess(String object) {
				// Reads the nested result.verify object. In AccountVerify, a true name or email
				// flag leads to onFail below.
				JSONObject jObject = (JSONObject) ((JSONObject)((JSONObject) JSONValue.parse(object)).get("result")).get("verify");
				AccountVerify verify = new AccountVerify(jObject);
				// With only a name, a free name means success. With an email as well, success
				// waits for the email check below.
				if (!name.equals("")) {
					// name
					if (verify.name == true) {
						// 用户名已经被占用
						Callback.ErrorMsg errorMsg = new Callback.ErrorMsg();
						// A clash is reported with error_code 0 and the raw response in msg, so
						// callers read msg to see which field clashed.
						errorMsg.error_code = 0;
						errorMsg.msg = object;
						if (cb != null) {
							cb.onFail(errorMsg);
						}
						// Returning here keeps the email check from firing a second callback.
						return;
					}
					else if (email.equals("")) {
						if (cb != null) {
							cb.onSuccess(object);
						}
					}
				}
				// Reached when only an email is given, or when both are given and the name was
				// free; here exactly one callback fires. If neither field is given, no callback
				// fires at all.
				if (!email.equals("")) {
					// email
					if (verify.email == true) {
						// 邮箱已经被占用
						Callback.ErrorMsg errorMsg = new Callback.ErrorMsg();
						errorMsg.error_code = 0;
						errorMsg.msg = object;
						if (cb != null) {
							cb.onFail(errorMsg);
						}
					}
					else {
						if (cb != null) {
							cb.onSuccess(object);
						}
					}
				}
				
				
			}
			
			@Override
			public void onFail(ErrorMsg error) {
				if (cb != null) {
					cb.onFail(error);
				}
			}
		});
    	
    }
    
    /**
     * 去论坛修改头像、昵称
     */
    public static void hookBBSUpdateNickName(){
    	// Builds the forum URL from DGCInternal.getBBSUrl() with a fixed query. Any exception from
    	// the request is printed and swallowed, so the caller gets neither a result nor an error.
    	String url = DGCInternal.getBBSUrl()+"forum.php?sky=modifynickarea&mod=viewthread&proto=19";
        try {
        	RequestExecutor.makeSyncRequestGet(url, null, RequestExecutor.FLAG_NEED_OAUTH);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Not read by any method in this class; the paged requests take pageSize as an argument.
     */
    public static final int PAGE_SIZE = 10;
    /**
     * The type argument of sendVerify and resetPassword is sent unchanged. These two constants
     * hold the strings email and mobile for it.
     */
    public static final String RESET_EMAIL = "email";
    public static final String RESET_MOBILE = "mobile";
    /**
     * 发送验证码
     * @param account
     * @param cb
     */
    public static void sendVerify(String type,String account, final Callback cb){
    	// Both password calls post to password/reset with type and channel. They differ by step: 2
    	// here, 4 in resetPassword.
    	String path = DGCInternal.getInstance().getHiledouServer()+"password/reset";
        // The map holds Object values because step is an Integer and the other values are strings.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("step", 2);
        params.put("type", type);
        params.put("channel", account);
        RequestExecutor.makeRequestInBackgroundPost(path, params, RequestExecutor.FLAG_DEFAULT, new Callback() {
			@Override
			public void onSuccess(String object) {
				// result is read as a JSON boolean and unboxed. True gives onSuccess with the
				// literal "success" instead of the body. False gives onFail with a fixed message
				// and error_code left unset.
				boolean isSuccess = (boolean) ((JSONObject) JSONValue.parse(object)).get("result");
				if (isSuccess) {
					// 成功
					if (cb != null) {
						cb.onSuccess("success");
					}
				}
				else {
					// 失败
					if (cb != null) {
						Callback.ErrorMsg errorMsg = new Callback.ErrorMsg();
						errorMsg.msg = "发送验证码失败,请稍后重试!";
						cb.onFail(errorMsg);
					}
				}
			}
			
			@Override
			public void onFail(ErrorMsg errorMsg) {
				if (cb != null) {
					cb.onFail(errorMsg);
				}
			}
		});
    }
    /**
     * 重置密码
     * @param account
     * @param verify_code
     * @param newPassword
     * @param cb
     */
    public static void resetPassword(String type,String account,String verify_code,String newPassword, final Callback cb){
    	String path = DGCInternal.getInstance().getHiledouServer()+"password/reset";
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("step", 4);
        params.put("type", type);
        params.put("channel", account);
        // Adds verify_code and password to the type and channel fields that step 2 also sends.
        params.put("verify_code", verify_code);
        params.put("password", newPassword);
        RequestExecutor.makeRequestInBackgroundPost(path, params, RequestExecutor.FLAG_DEFAULT, new Callback() {
			@Override
			public void onSuccess(String object) {
				// Same handling as in sendVerify, with a different fixed failure message.
				boolean isSuccess = (boolean) ((JSONObject) JSONValue.parse(object)).get("result");
				if (isSuccess) {
					// 成功
					if (cb != null) {
						cb.onSuccess("success");
					}
				}
				else {
					// 失败
					if (cb != null) {
						Callback.ErrorMsg errorMsg = new Callback.ErrorMsg();
						errorMsg.msg = "修改失败,请稍后重试!";
						cb.onFail(errorMsg);
					}
				}
			}
			
			@Override
			public void onFail(ErrorMsg errorMsg) {
				if (cb != null) {
					cb.onFail(errorMsg);
				}
			}
		});
    }

}
