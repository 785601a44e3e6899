package com.talvetro.lib.oauth;

import com.talvetro.hiledou.http.Parameters;
import com.talvetro.hiledou.http.ServerConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * OAuth 1.0（HMAC-SHA1）签名和Authorization头，交给应用的http.ServerConfig做，服务器只需一种校验方式。
 */
public class OAuthUtils {

    /**
     * 当前时间的秒数
     */
    public static String generateTimestamp() {
        return ServerConfig.getTimestamp();
    }

    public static String generateNonce() {
        return ServerConfig.getNonce();
    }

    /**
     * 返回Base64的HMAC-SHA1签名，只签params（即oauth_*参数），见ServerConfig#sign；tokenSecret可为null。
     */
    public static String sign(String method, String url, HashMap<String, String> params, String consumerSecret,
            String tokenSecret) {
        Parameters parameters = new Parameters();
        for (Map.Entry<String, String> param : params.entrySet()) {
            parameters.add(param.getKey(), param.getValue());
        }
        return ServerConfig.sign(method, url, parameters, consumerSecret, tokenSecret);
    }

    /**
     * @param pairs 键、值、键、值……按此顺序写成 OAuth k="v", k="v"，值经百分号编码
     */
    public static String prepareOAuthHeader(String[] pairs) {
        Parameters parameters = new Parameters();
        for (int i = 0; i < pairs.length; i += 2) {
            parameters.add(pairs[i], pairs[i + 1]);
        }
        return ServerConfig.prepareOAuthHeader(parameters);
    }
}
