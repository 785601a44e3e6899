package com.talvetro.lib.request;

import com.squareup.okhttp.OkHttpClient;
import com.talvetro.lib.utils.LogUtil;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 一个同步HTTP请求（GET的参数放进query，POST的参数以表单发送），由RequestExecutor.RequestBuilder构建。
 */
public class BaseRequest {

    private static final String TAG = "BaseRequest";

    private static final int DEFAULT_TIMEOUT = 10 * 1000;

    /**
     * 含重发在内最多发出的次数
     */
    private static final int MAX_TRIES = 3;

    private final String mMethod;
    private final String mUrl;
    private final HashMap<String, String> mParams;
    private final Map<String, String> mHeaders;
    private final long mTimeout;
    private final RetryInterface mRetryInterface;

    /**
     * @param params 可为null；null值按空串发送
     * @param timeout 连接和读取的超时毫秒数，0为默认的10秒
     * @param retryInterface 可为null（不重发）
     */
    public BaseRequest(String method, String url, HashMap<String, String> params, Map<String, String> headers,
            long timeout, RetryInterface retryInterface) {
        mMethod = method;
        mUrl = url;
        mParams = params;
        mHeaders = headers;
        mTimeout = timeout;
        mRetryInterface = retryInterface;
    }

    /**
     * 在当前线程发出请求；RetryInterface同意时重发。
     */
    public BaseResponse makeRequest(OkHttpClient client) {
        long start = System.currentTimeMillis();
        BaseResponse response = execute(client);
        for (int i = 1; i < MAX_TRIES && mRetryInterface != null
                && mRetryInterface.retry(response.statusCode, System.currentTimeMillis() - start); i++) {
            response = execute(client);
        }
        return response;
    }

    private BaseResponse execute(OkHttpClient client) {
        HttpURLConnection conn = null;
        try {
            boolean post = "POST".equals(mMethod);
            String form = encodeParams();
            String url = post || form.length() == 0 ? mUrl : mUrl + (mUrl.indexOf('?') < 0 ? "?" : "&") + form;
            conn = client.open(new URL(url));
            conn.setRequestMethod(mMethod);
            int timeout = mTimeout > 0 ? (int) mTimeout : DEFAULT_TIMEOUT;
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            if (post) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            int status = conn.getResponseCode();
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            String body = in == null ? "" : IOUtils.toString(in, "UTF-8");
            if (RequestConfiguration.sDebug) {
                LogUtil.d(TAG, mMethod + " " + url + " -> " + status);
            }
            return new BaseResponse(status, body);
        } catch (IOException e) {
            if (RequestConfiguration.sDebug) {
                LogUtil.d(TAG, mMethod + " " + mUrl + " -> " + e);
            }
            return new BaseResponse(-1, e.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private String encodeParams() throws IOException {
        StringBuilder sb = new StringBuilder();
        if (mParams != null) {
            for (Map.Entry<String, String> param : mParams.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                String value = param.getValue();
                sb.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
            }
        }
        return sb.toString();
    }
}
