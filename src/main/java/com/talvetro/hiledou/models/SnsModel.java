/*
 * Wraps the social-account endpoints: binding and unbinding accounts, showing current bindings,
 * fetching authorisation URLs and completing token callbacks. Each method builds a path on
 * getHiledouServer() or getSDKServerUrl(), starts a background request and answers through a
 * callback. Responses that change bindings update the shared Sns singleton before cb is told.
 * bindTencent and snsBindSina chain into snsShow, so Sns is reloaded from the server before the
 * caller hears of success.
 */
package com.talvetro.hiledou.models;

import com.talvetro.hiledou.beans.AuthBean;
import com.talvetro.hiledou.beans.Sns;
import com.talvetro.hiledou.http.RequestExecutor;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.utils.Callback;
import com.talvetro.hiledou.utils.Console;

import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * 该类处理sns相关的所有网络请求
 */

public class SnsModel {

    // 新浪
    public static final String SINA = "sina";
    // 人人
    public static final String RENREN = "renren";
    // 腾讯
    public static final String TENCENT = "tencent";

    /**
     * 1，sns绑定
     *
     * @param uid         dgcid
     * @param snsAccount  人人/新浪账号
     * @param snsPassword 人人/新浪密码
     * @param snsType     人人/新浪
     */
    public static void snsBind(String uid, String snsAccount, String snsPassword, String snsType, final SnsCallBack cb) {
        String path = DGCInternal.getInstance().getHiledouServer() + "sns/bind";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);
        params.put("t", snsType);
        params.put("username", snsAccount);
        // The account password travels as a POST parameter on a request flagged FLAG_NEED_OAUTH.
        params.put("password", snsPassword);

        // The server signals a failed bind with an array in "result". Any array is treated as
        // failure, and any other value is cast to an object below.
        RequestExecutor.makeRequestInBackgroundPost(path, params, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {
            @Override
            public void onSuccess(String object) {
                JSONObject jobj;
                if (((JSONObject) JSONValue.parse(object)).get("result") instanceof JSONArray) {
                    // 绑定失败
                    if (cb != null) {
                        ErrorMsg errorMsg = new ErrorMsg();
                        errorMsg.msg = "绑定失败";
                        cb.onFail(errorMsg);
                    }
                    return;
                }

                jobj = (JSONObject) ((JSONObject) JSONValue.parse(object)).get("result");
                // Only SINA and RENREN update Sns; any other snsType still reports success with
                // Sns unchanged.
                if (snsType.equals(SINA)) {
                    Sns.Sina s = new Sns.Sina(jobj);
                    Sns.getInstance().setSina(s);
                } else if (snsType.equals(RENREN)) {
                    Sns.Renren r = new Sns.Renren(jobj);
                    Sns.getInstance().setRenren(r);
                }

                if (cb != null) {
                    // The shared singleton itself is passed, so the receiver sees later changes
                    // too.
                    cb.onSuccess(Sns.getInstance());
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
     * 2，sns解绑
     *
     * @param uid     dgcid
     * @param snsType 人人/新浪/腾讯
     */
    public static void snsUBind(String uid, String snsType, final Callback cb) {
        String path = DGCInternal.getInstance().getHiledouServer() + "sns/unbind";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);
        params.put("t", snsType);
        RequestExecutor.makeRequestInBackgroundPost(path, params, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {
            @Override
            public void onSuccess(String object) {

                // Local bindings are cleared only after the server answers, and the body is not
                // inspected, so any successful response counts. An unknown type leaves Sns
                // untouched but still reaches onSuccess(null).
                if (snsType.equals(SINA)) {
                    Sns.getInstance().setSina(null);
                } else if (snsType.equals(RENREN)) {
                    Sns.getInstance().setRenren(null);
                } else if (snsType.equals(TENCENT)) {
                    Sns.getInstance().setTecent(null);
                }

                if (cb != null) {
                    cb.onSuccess(null);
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
     * 3，tencent绑定返回
     *
     * @param uid     uid dgcid
     * @param token   OAuth授权token
     * @param experis Oauth授权token过期时间
     */
    public static void bindTencent(String uid, String token, String experis, Callback cb) {
        String path = DGCInternal.getInstance().getHiledouServer() + "sns/auth_callback";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("access_token", token);
        params.put("expires_in", experis);
        params.put("t", TENCENT);
        // uid is not sent with this request; TencentAuthCallback uses it afterwards for snsShow,
        // so cb receives the reloaded bindings as a string.
        RequestExecutor.makeRequestInBackgroundGet(path, params, RequestExecutor.FLAG_NEED_OAUTH, new TencentAuthCallback(uid, cb));
    }



    /**
     * 4，绑定用户显示
     *
     * @param uid dgcid
     * @param cb
     */
    public static void snsShow(String uid, final SnsCallBack cb) {

        String path = DGCInternal.getInstance().getHiledouServer() + "sns/show";
        HashMap<String, String> params = new HashMap<String, String>();
        // The uid goes out as player_id here, while snsBindSina sends it as playerid.
        params.put("player_id", uid);
        RequestExecutor.makeRequestInBackgroundGet(path, params, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {
            @Override
            public void onSuccess(String object) {
                JSONObject jobj;
                // An array in "result" means no bindings, so Sns is reset. cb is called in both
                // cases.
                if (((JSONObject) JSONValue.parse(object)).get("result") instanceof JSONArray) {
                    // 未绑定任何sns
                    Sns.getInstance().InitSns(null);
                    if (cb != null) {
                        cb.onSuccess(Sns.getInstance());
                    }
                } else {
                    // 已有绑定
                    jobj = (JSONObject) ((JSONObject) JSONValue.parse(object)).get("result");
                    // InitSns replaces every binding from this object, so bindings missing from it
                    // are cleared.
                    Sns.getInstance().InitSns(jobj);
                    if (cb != null) {
                        cb.onSuccess(Sns.getInstance());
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
     * 5，获取授权URL链接
     *
     * @param snstype     sina/renren类型
     * @param redirectUrl 重定向地址, url
     * @param cb
     */
    public static void snsAuthurl(String snstype, String redirectUrl, final SnsCallBack cb) {
        String path = DGCInternal.getInstance().getHiledouServer() + "sns/auth_url";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("t", snstype);
        params.put("redirect_uri", redirectUrl);
        RequestExecutor.makeRequestInBackgroundGet(path, params, RequestExecutor.FLAG_DEFAULT, new Callback() {

            @Override
            public void onSuccess(String object) {
                // A missing "result" passes null to AuthBean, and this path has no catch.
                JSONObject jobj = (JSONObject) ((JSONObject) JSONValue.parse(object)).get("result");
                AuthBean auth = new AuthBean(jobj);
                if (cb != null) {
                    cb.onSuccess(auth);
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
     * 6，sina授权token获取后的返回
     *
     * @param url 授权回调的查询参数
     * @param cb
     */
    public static void snsSinaLogin(String url, String channel_id, String udid, final SnsCallBack cb) {
        // url becomes the raw query string and the other values are concatenated as given. For
        // example, url "code=x" with channel 3 gives
        // "sina_sns_callback?code=x&channel_id=3&udid=...", so callers must pass URL-safe values.
        String path = DGCInternal.getInstance().getSDKServerUrl() + "sina_sns_callback?" + url + "&channel_id=" + channel_id + "&udid=" + udid;
        RequestExecutor.makeRequestInBackgroundGet(false, path, null, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {

            @Override
            public void onSuccess(String object) {
                try {
                    Console.poke(object);
                    // The response is passed on unparsed; if cb.onSuccess itself throws, the same
                    // cb then receives onFail with code -1.
                    cb.onSuccess(object);
                } catch (Exception e) {
                    Console.poke(e);
                    ErrorMsg errorMsg = new ErrorMsg();
                    errorMsg.error_code = -1;
                    errorMsg.msg = "登录失败，请稍候重试...";
                    cb.onFail(errorMsg);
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
     * 7，获取新浪授权页面
     *
     * @param cb
     */
    public static void snsSinaAuthurl(final SnsCallBack cb) {
        String path = DGCInternal.getInstance().getSDKServerUrl() + "sns/sinaGrantUrl";
        RequestExecutor.makeRequestInBackgroundPost(false, path, null, RequestExecutor.FLAG_DEFAULT, new Callback() {

            @Override
            public void onSuccess(String object) {
                try {
                    JSONObject jobj = (JSONObject) JSONValue.parse(object);
                    jobj = (JSONObject) jobj.get("result");
                    // A missing "result" throws and goes to the catch, but a missing "redirect"
                    // passes null to onSuccess.
                    String url = (String) jobj.get("redirect");

                    if (cb != null) {
                        cb.onSuccess(url);
                    }
                } catch (Exception e) {
                    Console.poke(e);
                    ErrorMsg errorMsg = new ErrorMsg();
                    errorMsg.error_code = -1;
                    errorMsg.msg = "获取新浪授权页面失败，请稍候重试...";
                    cb.onFail(errorMsg);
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
     * 8，绑定sina结果返回
     *
     * @param uid     uid  dgcid
     * @param token   OAuth授权token
     * @param experis Oauth授权token过期时间
     */
    public static void snsBindSina(String uid, String token, String experis, final SnsCallBack cb) {
        String path = DGCInternal.getInstance().getSDKServerUrl() + "sns/bindSina";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("access_token", token);
        params.put("expires_in", experis);
        params.put("playerid", uid);
        // SinaBindCallback checks the bind and then calls snsShow for this uid.
        RequestExecutor.makeRequestInBackgroundGet(false, path, params, RequestExecutor.FLAG_NEED_OAUTH, new SinaBindCallback(uid, cb));
    }



    /**
     * sns 相关回调
     */
    public interface SnsCallBack {
        /**
         * data depends on the call: Sns from snsBind and snsShow, AuthBean from snsAuthurl, and a
         * String from snsSinaLogin, snsSinaAuthurl and snsBindSina.
         */
        public void onSuccess(Object data);

        public void onFail(Callback.ErrorMsg msg);
    }

}
