package com.talvetro.lib.oauth;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.talvetro.hiledou.http.Utility;
import com.talvetro.lib.internal.LibraryImpl;
import com.talvetro.lib.internal.ServerError;
import com.talvetro.lib.utils.LogUtil;

import java.util.HashMap;

/**
 * OAuth 1.0三步授权：取request token、授权（authenticate）、换access token。
 * 子类实现三步的请求；{@link #begin()}在后台线程依次执行，任一步返回ServerError即停，结果在主线程交给监听者。
 */
public abstract class OAuthMachine {

    private static final String TAG = "OAuthMachine";

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    public static class RequestToken {
        public final String requestToken;
        public final String requestTokenSecret;

        public RequestToken(String requestToken, String requestTokenSecret) {
            this.requestToken = requestToken;
            this.requestTokenSecret = requestTokenSecret;
        }
    }

    public static class AuthorizedToken {
        public final String authorizedToken;
        public final String authorizedVerifier;

        public AuthorizedToken(String authorizedToken, String authorizedVerifier) {
            this.authorizedToken = authorizedToken;
            this.authorizedVerifier = authorizedVerifier;
        }
    }

    public static class AccessToken {
        public final String accessToken;
        public final String accessTokenSecret;

        public AccessToken(String accessToken, String accessTokenSecret) {
            this.accessToken = accessToken;
            this.accessTokenSecret = accessTokenSecret;
        }
    }

    public interface OAuthMachineListener {

        void onSuccess(String accessToken, String tokenSecret);

        void onFail(ServerError error);
    }

    protected RequestToken mRequestToken;

    protected AuthorizedToken mAuthorizedToken;

    private final HashMap<String, String> mExtraParameters = new HashMap<String, String>();

    private OAuthMachineListener mListener;

    private volatile boolean mShutDown;

    protected OAuthMachine() {
    }

    /**
     * 授权一步所需的参数（如用户名、密码），各机器所需的键见其说明
     */
    public void addExtraParameter(String key, String value) {
        mExtraParameters.put(key, value);
    }

    protected String getExtraParameter(String key) {
        return mExtraParameters.get(key);
    }

    public void setMachineListener(OAuthMachineListener listener) {
        mListener = listener;
    }

    /**
     * 在后台线程执行三步。成功时把access token交给LibraryImpl保存并回调onSuccess；
     * 失败（包括缺少参数）时回调onFail。
     */
    public void begin() {
        new Thread(TAG) {
            @Override
            public void run() {
                Object result;
                try {
                    result = retrieveRequestToken();
                    if (!(result instanceof ServerError)) {
                        mRequestToken = (RequestToken) result;
                        result = authorizeRequestToken();
                    }
                    if (!(result instanceof ServerError)) {
                        mAuthorizedToken = (AuthorizedToken) result;
                        result = retrieveAccessToken();
                    }
                } catch (RuntimeException e) {
                    result = new ServerError(-1, e.getMessage());
                }
                if (result instanceof ServerError) {
                    if (OAuthConfiguration.sDebug) {
                        LogUtil.d(TAG, "failed: " + ((ServerError) result).errorCode + "," + ((ServerError) result).errorDetail);
                    }
                } else if (!mShutDown) {
                    AccessToken token = (AccessToken) result;
                    LibraryImpl.sInstance.saveAccessToken(token.accessToken, token.accessTokenSecret);
                }
                final Object finalResult = result;
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish(finalResult);
                    }
                });
            }
        }.start();
    }

    /**
     * 停机：正在进行的请求照常结束，但不再回调监听者。
     */
    public void shutDown() {
        mShutDown = true;
    }

    private void finish(Object result) {
        if (mShutDown || mListener == null) {
            return;
        }
        if (result instanceof ServerError) {
            mListener.onFail((ServerError) result);
        } else {
            AccessToken token = (AccessToken) result;
            mListener.onSuccess(token.accessToken, token.accessTokenSecret);
        }
    }

    /**
     * @return RequestToken或ServerError
     */
    protected abstract Object retrieveRequestToken();

    /**
     * @return AuthorizedToken或ServerError
     */
    protected abstract Object authorizeRequestToken();

    /**
     * @return AccessToken或ServerError
     */
    protected abstract Object retrieveAccessToken();

    /**
     * 应答为表单：oauth_token=…&oauth_token_secret=…
     */
    protected RequestToken resolveUnauthorizedRequestTokenResponse(String body) {
        Bundle form = Utility.decodeUrl(body.trim());
        return new RequestToken(form.getString("oauth_token"), form.getString("oauth_token_secret"));
    }

    /**
     * 应答为表单：oauth_token=…[&oauth_verifier=…]
     */
    protected AuthorizedToken resolveAuthorizedToken(String body) {
        Bundle form = Utility.decodeUrl(body.trim());
        return new AuthorizedToken(form.getString("oauth_token"), form.getString("oauth_verifier"));
    }

    /**
     * 应答为表单：oauth_token=…&oauth_token_secret=…
     */
    protected AccessToken resolveAccessToken(String body) {
        Bundle form = Utility.decodeUrl(body.trim());
        return new AccessToken(form.getString("oauth_token"), form.getString("oauth_token_secret"));
    }
}
