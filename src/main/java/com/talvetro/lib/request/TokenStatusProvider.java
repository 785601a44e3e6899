package com.talvetro.lib.request;

import com.talvetro.lib.oauth.OAuthMachine;

/**
 * 当前用户的access token，用于签需要登录的请求
 */
public interface TokenStatusProvider {

    /**
     * @return 未登录时为null
     */
    OAuthMachine.AccessToken getAccessToken();
}
