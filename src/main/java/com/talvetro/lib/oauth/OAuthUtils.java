package com.talvetro.lib.oauth;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OAuth 1.0（HMAC-SHA1）签名和Authorization头。签名基串与应用的http.ServerConfig#sign相同，
 * 服务器只需一种校验方式。
 */
public class OAuthUtils {

    private static final SecureRandom sRandom = new SecureRandom();

    /**
     * 当前时间的秒数
     */
    public static String generateTimestamp() {
        return Long.toString(System.currentTimeMillis() / 1000);
    }

    public static String generateNonce() {
        return Long.toString(Math.abs(sRandom.nextLong()));
    }

    /**
     * 返回Base64的HMAC-SHA1签名。基串为 METHOD&enc(scheme://host[:非默认端口]/path)&enc(按键排序的k=v以&相连)，
     * 只含params（即oauth_*参数），不含query和表单；参数值按原样拼接。密钥为 enc(consumerSecret)&enc(tokenSecret)，
     * tokenSecret可为null。
     */
    public static String sign(String method, String url, HashMap<String, String> params, String consumerSecret,
            String tokenSecret) throws GeneralSecurityException, UnsupportedEncodingException, URISyntaxException {
        ArrayList<String> keys = new ArrayList<String>(params.keySet());
        Collections.sort(keys);
        StringBuilder normalized = new StringBuilder();
        for (String key : keys) {
            if (normalized.length() > 0) {
                normalized.append('&');
            }
            normalized.append(key).append('=').append(params.get(key));
        }
        String base = method + "&" + encode(normalizeUrl(url)) + "&" + encode(normalized.toString());

        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret)).getBytes("UTF-8"), "HmacSHA1"));
        return Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    /**
     * @param pairs 键、值、键、值……按此顺序写成 OAuth k="v", k="v"，值经百分号编码
     */
    public static String prepareOAuthHeader(String[] pairs) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder("OAuth ");
        for (int i = 0; i < pairs.length; i += 2) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(pairs[i]).append("=\"").append(encode(pairs[i + 1])).append('"');
        }
        return sb.toString();
    }

    private static String normalizeUrl(String url) throws URISyntaxException {
        URI uri = new URI(url);
        String scheme = uri.getScheme().toLowerCase(Locale.US);
        int port = uri.getPort();
        boolean defaultPort = port == -1 || ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443);
        String path = uri.getRawPath();
        return scheme + "://" + uri.getHost().toLowerCase(Locale.US) + (defaultPort ? "" : ":" + port)
                + (path == null || path.length() == 0 ? "/" : path);
    }

    /**
     * OAuth的百分号编码，null为空串
     */
    private static String encode(String s) throws UnsupportedEncodingException {
        if (s == null) {
            return "";
        }
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
