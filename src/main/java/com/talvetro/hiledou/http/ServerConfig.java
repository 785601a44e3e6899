/*
 * Builds the headers this package attaches to outgoing HTTP requests: an OAuth 1.0 HMAC-SHA1
 * Authorization header, a Cookie header and a User-Agent string carrying app and device details.
 * Each addOAuthHeader variant, getOAuthHeader and addUnOAuthHeader fill a Parameters set with
 * consumer key, timestamp, nonce and version, pass it to sign, append the resulting
 * oauth_signature, and format it with prepareOAuthHeader. sign relies on normalizeRequestUrl and
 * normalizeParameters to build the signature base string. Credentials, token and channel come from
 * the DGCInternal singleton.
 */
package com.talvetro.hiledou.http;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.utils.ContextUtil;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;

public class ServerConfig {

    static final String GAME_VERSION    = "1.0";
    static final String SDK_VERSION     = "1.2";
    static final String LOCALE          = "zh_CN";
    static final String HTTP_AUTHORIZATION_HEADER = "Authorization";
    static final String SDK_RESOURCE_VERSION = "1.2.0";
    /**
     * KEY, SECRET and CHANNEL_ID are static finals, so they are read from DGCInternal once, when
     * this class is first initialized; DGCInternal must already hold them by then, and later
     * changes are not seen here.
     */
    static final String KEY             = DGCInternal.getCustomerKey();
    static final String SECRET          = DGCInternal.getCustomerSecret();
    static final String CHANNEL_ID      = DGCInternal.getInstance().getChannelId();
    static final String ENCODING = "UTF-8";
    public static final String POST = "POST";
    public static final String OAUTH_SIGNATURE_METHOD = "HMAC-SHA1";
    public static final String OAUTH_VERSION = "1.0";
    public static final String GET = "GET";
    public static final String OAUTH_CALLBACK = "dgc-request-token-callback";

    /**
     * One encoder instance is shared by every caller of base64Encode.
     */
    private static Base64 sBase64 = new Base64();
    /**
     * Synchronized so the shared encoder is used by one thread at a time; the encoded bytes are
     * turned into a String with the platform default charset.
     */
    static synchronized String base64Encode(byte[] to_bytes){
        return new String(sBase64.encode(to_bytes));
    }

    /**
     * 获得设备所有的信息
     * @param context
     * @return
     */
    public static HashMap<String, String> getDeviceInfo(Context context) {
        // Every value is collected on each call, including IP address, network type and location,
        // even when a caller reads only some keys.
        HashMap<String, String> deviceInfo = new HashMap<String, String>();
        deviceInfo.put("device_brand", android.os.Build.BRAND);
        deviceInfo.put("device_model", android.os.Build.MODEL);
        deviceInfo.put("device_system_version", android.os.Build.VERSION.RELEASE);
        deviceInfo.put("resolution", ContextUtil.getResolutionAsString(context));
        deviceInfo.put("udid", ContextUtil.getUUID(context));
        deviceInfo.put("cpu_freq", Long.toString(ContextUtil.getCpuFre()));
        deviceInfo.put("ip", ContextUtil.getLocalIpAddress());
        deviceInfo.put("network_type", ContextUtil.getNetworkType(context));
        deviceInfo.put("location", ContextUtil.getLocationJson(context));
        return deviceInfo;
    }

    /**
     * Returns one of the three tags zh_CN, zh_TW or en_US, starting from the LOCALE constant.
     */
    public static String getLocalLanguage() {
        // 默认是中文
        String language = ServerConfig.LOCALE;
        String currentLanguage;

        // When a language is present, the else branch keeps it only if it is one of the three
        // supported tags and otherwise falls back to zh_CN.
        if (TextUtils.isEmpty(language)) {
            language = ServerConfig.LOCALE; // default zh_CN
            // 获取当前的系统语言
            Locale locale = Locale.getDefault();
            String country = locale.getCountry(); // 国家
            String lang = locale.getLanguage(); // 语言
            // Maps the default locale: Chinese in the China region gives zh_CN, Chinese in any
            // other region gives zh_TW, English gives en_US, and anything else gives zh_CN.
            if (Locale.CHINESE.getLanguage().equals(lang)) {
                final Locale chinaLoc = Locale.CHINA;
                if (chinaLoc.getCountry().equals(country)) {
                    currentLanguage = "zh_CN"; // 中文（中国）
                } else {
                    currentLanguage = "zh_TW"; // 中文（其他地区）
                }
            } else if (Locale.ENGLISH.getLanguage().equals(lang)) {
                currentLanguage = "en_US"; // 英语
            } else {
                currentLanguage = ServerConfig.LOCALE; // zh_CN(default)
            }
        } else {
            if (!language.equals("zh_CN") && !language.equals("zh_TW") && !language.equals("en_US")) {
                currentLanguage = "zh_CN"; // Default 中文
            } else {
                currentLanguage = language;
            }
        }

        return currentLanguage;
    }

    /**
     * Computes the OAuth 1.0 signature: HMAC-SHA1 over "METHOD&enc(url)&enc(params)" keyed with
     * "enc(consumerSecret)&enc(tokenSecret)", then Base64 and trimmed. Any of the four caught
     * exceptions yields an empty string instead of a signature.
     */
    public static String sign(String method, String url, Parameters parameters, String consumerSecret, String tokenSecret) {
        String signature;

        try {
            // The ampersand between the two encoded secrets stays even when the token part is
            // empty, as the request-token path passes a null token secret.
            String keyOauthPost = new StringBuilder(String.valueOf(Utility.encode(consumerSecret))).append('&')
                    .append(Utility.encode(tokenSecret)).toString();

            byte[] keyBytes = keyOauthPost.getBytes(ENCODING);
            SecretKey key = new SecretKeySpec(keyBytes, "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(key);

            // encode the request URL
            String normalizedUrl = normalizeRequestUrl(url);

            // encode the parameters
            String normalizedParameters = normalizeParameters(parameters);

            StringBuilder signatureBase = new StringBuilder();
            // The method is used as given, so callers must pass it in the case the server expects,
            // such as "GET" or "POST".
            signatureBase.append(method).append('&').append(Utility.encode(normalizedUrl)).append('&')
                    .append(Utility.encode(normalizedParameters));

            byte[] text = signatureBase.toString().getBytes(ENCODING);

            // trim removes any whitespace the encoder may add around the Base64 text.
            signature = ServerConfig.base64Encode(mac.doFinal(text)).trim();
        } catch (InvalidKeyException e) {
            signature = "";
        } catch (UnsupportedEncodingException e) {
            signature = "";
        } catch (NoSuchAlgorithmException e) {
            signature = "";
        } catch (URISyntaxException e) {
            signature = "";
        }

        return signature;
    }

    private static String normalizeRequestUrl(String url) throws URISyntaxException {
        URI uri = new URI(url);
        // A URL without a scheme or authority makes these getters return null, so the call expects
        // an absolute URL.
        String scheme = uri.getScheme().toLowerCase();
        String authority = uri.getAuthority().toLowerCase();
        boolean dropPort = (scheme.equals("http") && uri.getPort() == 80) || (scheme.equals("https") && uri.getPort() == 443);
        if (dropPort) {
            // The last colon is searched so only the port suffix is removed from "host:port".
            int index = authority.lastIndexOf(":");
            if (index >= 0) {
                authority = authority.substring(0, index);
            }
        }
        String path = uri.getRawPath();
        if (path == null || path.length() <= 0) {
            path = "/";
        }
        // the query part is not included
        return new StringBuilder(String.valueOf(scheme)).append("://").append(authority).append(path).toString();
    }

    /**
     * Produces "k1=v1&k2=v2" with keys in String.compareTo order (upper case sorts before lower
     * case), skipping oauth_signature and realm; values are appended exactly as getValue returns
     * them, without further encoding here.
     */
    private static String normalizeParameters(Parameters parameters) {
        StringBuilder paramString = new StringBuilder();
        List<String> paramList = parameters.getKeys();

        // Sorting a copy leaves the Parameters object's own order untouched, which
        // prepareOAuthHeader later walks by index.
        ArrayList<String> list = new ArrayList<String>(paramList);
        Collections.sort(list, new Comparator<String>() {
            public int compare(String object1, String object2) {
                return object1.compareTo(object2);
            }
        });

        String key;
        String value;
        int size = list.size();
        for (int i = 0; i < size; ++i) {
            key = list.get(i);
            // oauth_signature is excluded because it is the value being computed; realm is
            // excluded as well.
            if ("oauth_signature".equals(key) || "realm".equals(key)) {
                continue;
            }

            if (i > 0) {
                paramString.append("&");
            }

            // Values are looked up by key, so for duplicate keys the result depends on which entry
            // getValue returns.
            value = parameters.getValue(key);
            paramString.append(key).append("=").append(value);
        }

        return paramString.toString();
    }

    /**
     * Formats entries in index order as OAuth key="value" pairs joined by ", ", e.g. OAuth
     * oauth_consumer_key="k", oauth_token="t"; only values of keys starting with oauth_ are passed
     * through Utility.encode.
     */
    public static String prepareOAuthHeader(Parameters oauthParameters) {
        StringBuilder sb = new StringBuilder();
        sb.append("OAuth ");

        boolean first_param = true;
        for (int loc = 0; loc < oauthParameters.size(); loc++) {
            if (first_param) {
                first_param = false;
            } else {
                sb.append(", ");
            }

            String key = oauthParameters.getKey(loc);
            String value  = oauthParameters.getValue(loc);
            if (key.startsWith("oauth_")) {
                value = Utility.encode(value);
            }

            sb.append(key + "=\"" + value + "\"");
        }

        return sb.toString();
    }

    /**
     * Signs with the request's own method and full URI, then adds the Authorization header; the
     * token and token secret must already be stored in the DGCInternal authentication object.
     */
    public static void addOAuthHeader(HttpUriRequest req) {
        String oauth_consumer_key = KEY;
        String consumerSecret = SECRET;
        String oauth_token = DGCInternal.getInstance().getAuthentication().getOauth_token();
        String tokenSecret = DGCInternal.getInstance().getAuthentication().getOauth_token_secret();
        String oauth_signature_method = OAUTH_SIGNATURE_METHOD;

        // create timestamp
        String oauth_timestamp = getTimestamp();
        // create a random nonce
        String oauth_nonce = getNonce();
        String oauth_version = OAUTH_VERSION;

        Parameters oauthParams = new Parameters();
        oauthParams.add("oauth_consumer_key", oauth_consumer_key);
        oauthParams.add("oauth_token", oauth_token);
        oauthParams.add("oauth_signature_method", oauth_signature_method);
        oauthParams.add("oauth_timestamp", oauth_timestamp);
        oauthParams.add("oauth_nonce", oauth_nonce);
        oauthParams.add("oauth_version", oauth_version);

        // sign
        String method = req.getMethod();
        String url = req.getURI().toString();
        String cksign = ServerConfig.sign(method, url, oauthParams, consumerSecret,
                tokenSecret);

        // The signature is added only after signing, so it is not part of its own base string;
        // normalizeParameters would skip it anyway.
        oauthParams.add("oauth_signature", cksign);

        String oauth_authorization_header = ServerConfig.prepareOAuthHeader(oauthParams);
        req.addHeader(HTTP_AUTHORIZATION_HEADER, oauth_authorization_header);
    }

    /**
     * Same signing as the request variant, but the header goes to the WebView through loadUrl's
     * extra headers, so it applies to that one load.
     */
    public static void addOAuthHeader(WebView webview, String method, String url) {
        String oauth_consumer_key = KEY;
        String consumerSecret = SECRET;
        String oauth_token = DGCInternal.getInstance().getAuthentication().getOauth_token();
        String tokenSecret = DGCInternal.getInstance().getAuthentication().getOauth_token_secret();
        String oauth_signature_method = OAUTH_SIGNATURE_METHOD;

        // create timestamp
        String oauth_timestamp = getTimestamp();
        // create a random nonce
        String oauth_nonce = getNonce();
        String oauth_version = OAUTH_VERSION;

        Parameters oauthParams = new Parameters();
        oauthParams.add("oauth_consumer_key", oauth_consumer_key);
        oauthParams.add("oauth_token", oauth_token);
        oauthParams.add("oauth_signature_method", oauth_signature_method);
        oauthParams.add("oauth_timestamp", oauth_timestamp);
        oauthParams.add("oauth_nonce", oauth_nonce);
        oauthParams.add("oauth_version", oauth_version);

        // sign
        String cksign = ServerConfig.sign(method, url, oauthParams, consumerSecret,
                tokenSecret);

        oauthParams.add("oauth_signature", cksign);

        String oauth_authorization_header = ServerConfig.prepareOAuthHeader(oauthParams);

        Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put(HTTP_AUTHORIZATION_HEADER, oauth_authorization_header);

        // The WebView is told to load the URL here, so callers should not load it again
        // themselves.
        webview.loadUrl(url, extraHeaders);
    }

    /**
     * Returns the header text without attaching it, for callers that set headers on their own
     * request types.
     */
    public static String getOAuthHeader(String method, String url) {
        String oauth_consumer_key = KEY;
        String consumerSecret = SECRET;
        String oauth_token = DGCInternal.getInstance().getAuthentication().getOauth_token();
        String tokenSecret = DGCInternal.getInstance().getAuthentication().getOauth_token_secret();
        String oauth_signature_method = OAUTH_SIGNATURE_METHOD;

        // create timestamp
        String oauth_timestamp = getTimestamp();
        // create a random nonce
        String oauth_nonce = getNonce();
        String oauth_version = OAUTH_VERSION;

        Parameters oauthParams = new Parameters();
        oauthParams.add("oauth_consumer_key", oauth_consumer_key);
        oauthParams.add("oauth_token", oauth_token);
        oauthParams.add("oauth_signature_method", oauth_signature_method);
        oauthParams.add("oauth_timestamp", oauth_timestamp);
        oauthParams.add("oauth_nonce", oauth_nonce);
        oauthParams.add("oauth_version", oauth_version);

        // sign
        String cksign = ServerConfig.sign(method, url, oauthParams, consumerSecret,
                tokenSecret);

        oauthParams.add("oauth_signature", cksign);

        String oauth_authorization_header = ServerConfig.prepareOAuthHeader(oauthParams);

        return oauth_authorization_header;
    }

    /**
     * Sends the stored "cookie" preference; when none is stored the header is still added with an
     * empty value.
     */
    public static void addCookieHeader(HttpUriRequest req) {
        String cookie = DGCInternal.getInstance().getSharedPreferences()
                .getString("cookie", "");

        req.addHeader("Cookie", cookie);
    }

    /**
     * Builds a header without oauth_token, carrying oauth_callback instead, and signs it with the
     * consumer secret and a null token secret.
     */
    public static void addUnOAuthHeader(HttpUriRequest req) {
        String oauth_consumer_key = KEY;
        String consumerSecret = SECRET;
        String oauth_signature_method = OAUTH_SIGNATURE_METHOD;

        // create timestamp
        String oauth_timestamp = getTimestamp();
        // create a random nonce
        String oauth_nonce = getNonce();
        String oauth_version = OAUTH_VERSION;
        String oauth_callback = OAUTH_CALLBACK;

        Parameters oauthParams = new Parameters();
        oauthParams.add("oauth_consumer_key", oauth_consumer_key);
        oauthParams.add("oauth_signature_method", oauth_signature_method);
        oauthParams.add("oauth_timestamp", oauth_timestamp);
        oauthParams.add("oauth_nonce", oauth_nonce);
        oauthParams.add("oauth_version", oauth_version);
        oauthParams.add("oauth_callback", oauth_callback);

        // sign
        String method = POST;
        String url = req.getURI().toString();
        String cksign = ServerConfig.sign(method, url, oauthParams, consumerSecret, null);

        oauthParams.add("oauth_signature", cksign);

        String oauth_authorization_header = ServerConfig.prepareOAuthHeader(oauthParams);
        req.addHeader(HTTP_AUTHORIZATION_HEADER, oauth_authorization_header);
    }

    /**
     * Seconds since the epoch as a decimal string; for example 1234567890123 ms gives
     * "1234567890".
     */
    public static String getTimestamp() {
        return Long.toString( System.currentTimeMillis() / 1000L );
    }

    /**
     * Decimal text of Math.abs of a fresh random long.
     */
    public static String getNonce() {
        Random r = new Random();
        return Long.toString( Math.abs(r.nextLong()) );
    }

    public static void addUserAgent(HttpRequestBase httprequest) {
        httprequest.addHeader("User-Agent", getUseragent());
    }

    /**
     * Joins SDK version, OS version, package, language, app version, channel, device details,
     * URL-encoded app label, version type and SDK version into one "name:value;" list inside
     * parentheses.
     */
    public static String getUseragent() {
        Context context = DGCInternal.getInstance().getApplicationConext();
        PackageManager packagemanager = context.getPackageManager();
        String packagename = "";
        String appname = "";
        String appversion = "";
        try {
            // If the package cannot be looked up, package name, label and version stay empty
            // strings and the agent string is still built.
            PackageInfo packageinfo = packagemanager.getPackageInfo(context.getPackageName(), 0);
            ApplicationInfo applicationinfo = packagemanager.getApplicationInfo(
                    context.getPackageName(), 0);
            appname = applicationinfo.loadLabel(packagemanager).toString();
            // The label is URL-encoded so characters such as spaces or semicolons cannot break the
            // "name:value;" layout of the agent string.
            appname = URLEncoder.encode(appname, ENCODING);

            packagename = packageinfo.packageName;
            appversion = packageinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // not get package name now
        } catch (UnsupportedEncodingException e) {
            // not encode appname
            e.printStackTrace();
        }

        String androidversion = android.os.Build.VERSION.RELEASE;
        String car = CHANNEL_ID;
        final HashMap<String, String> deviceInfo = ServerConfig.getDeviceInfo(context);
        String devicebrand = deviceInfo.get("device_brand"); // 手机品牌
        String devicemodel = deviceInfo.get("device_model"); // 手机型号
        String dresolution = deviceInfo.get("resolution"); // 分辨率
        String udid = deviceInfo.get("udid"); // udid
        String cpufreq = deviceInfo.get("cpu_freq"); // cpu频率

        // The version type comes from DGCInternal as an int and is written in decimal.
        int gmt = DGCInternal.getInstance().getCurrentVersionType();
        StringBuilder sb = new StringBuilder(256);
        sb.append("Candlelight/2.0 ").append(SDK_RESOURCE_VERSION).append("(")
                .append("android").append(":").append(androidversion).append(";")
                .append("package").append(":").append(packagename).append(";")
                .append("lang").append(":").append(getLocalLanguage()).append(";")
                .append("app_version").append(":").append(appversion).append(";")
                .append("channel").append(":").append(car).append(";")
                .append("device_brand").append(":").append(devicebrand).append(";")
                .append("device_model").append(":").append(devicemodel).append(";")
                .append("resolution").append(":").append(dresolution).append(";")
                .append("udid").append(":").append(udid).append(";")
                .append("cpu_freq").append(":").append(cpufreq).append(";")
                .append("game_name").append(":").append(appname).append(";")
                .append("version_type").append(":").append(Integer.toString(gmt)).append(";")
                .append("sdk_version").append(":").append(SDK_VERSION).append(")");

        return sb.toString();
    }
}
