package com.talvetro.lib.internal;

import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.OkHttpClient;
import com.talvetro.gc.property.Property;
import com.talvetro.lib.jsonparser.ParserFactory;
import com.talvetro.lib.jsonparser.ServerErrorParser;
import com.talvetro.lib.request.BaseRequest;
import com.talvetro.lib.request.RetryInterface;
import com.talvetro.lib.request.UserAgentProvider;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 库的HTTP请求：同步请求用RequestBuilder构建后以sClient发出；makeServiceRequest在后台发出并在主线程回调。
 */
public class RequestExecutor {

    /**
     * 应答外层error_code/msg的解析器id
     */
    static final int PARSER_SERVER_ERROR = 800;

    public static final OkHttpClient sClient = new OkHttpClient();

    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(4);

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    static {
        Property.registerSubclass(ServerError.getResourceClass());
        ParserFactory.registerParser(PARSER_SERVER_ERROR, ServerErrorParser.class);
    }

    /**
     * 在后台发出请求，用parserId登记的解析器解析应答（-1为应答原文），在主线程回调。
     * 请求的User-Agent取自LibraryImpl.sInstance。
     *
     * @param params 可为null
     * @param flags 见RequestBuilder
     */
    public static void makeServiceRequest(final String method, final String url, final HashMap<String, String> params,
            final int flags, final int parserId, final RequestCallback callback) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                LibraryImpl internal = LibraryImpl.sInstance;
                RequestBuilder builder = new RequestBuilder();
                builder.setMethod(method);
                builder.setUrl(url);
                builder.setFlags(flags);
                builder.setParams(params);
                builder.setUserAgentProvider(internal);
                final Object result = new ResponseWrapper(builder.build().makeRequest(sClient)).asObject(parserId);
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result instanceof ServerError) {
                            callback.onFail((ServerError) result);
                        } else {
                            callback.onSuccess(result);
                        }
                    }
                });
            }
        });
    }

    /**
     * 构建一个BaseRequest。flags的各位：
     * 0x10 wrapUrl用安全服务器地址，
     * 0x100 带User-Agent头。
     */
    public static class RequestBuilder {

        private static final int FLAG_SECURE = 0x10;
        private static final int FLAG_USER_AGENT = 0x100;

        private String mMethod = "GET";
        private String mUrl;
        private int mFlags;
        private HashMap<String, String> mParams;
        private UserAgentProvider mUserAgentProvider;
        private long mTimeout;
        private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();
        private RetryInterface mRetryInterface;

        /**
         * 相对路径接在LibraryImpl的服务器地址（flags带0x10时为安全服务器地址）之后
         */
        public static String wrapUrl(String path, int flags) {
            LibraryImpl internal = LibraryImpl.sInstance;
            return ((flags & FLAG_SECURE) != 0 ? internal.getSecureServerUrl() : internal.getServerUrl()) + path;
        }

        public void setMethod(String method) {
            mMethod = method;
        }

        public void setUrl(String url) {
            mUrl = url;
        }

        public void setFlags(int flags) {
            mFlags = flags;
        }

        public void setParams(HashMap<String, String> params) {
            mParams = params;
        }

        public void setUserAgentProvider(UserAgentProvider provider) {
            mUserAgentProvider = provider;
        }

        /**
         * 请求的OAuth头由调用方以setHeader给出，这里不签
         */
        public void setOAuthInterface(LibraryImpl internal) {
        }

        public void setTokenStatusProvider(LibraryImpl internal) {
        }

        /**
         * 连接和读取的超时毫秒数；不设时为10秒
         */
        public void setTimeout(long timeout) {
            mTimeout = timeout;
        }

        public void setHeader(String name, String value) {
            mHeaders.put(name, value);
        }

        public void setRetryInterface(RetryInterface retryInterface) {
            mRetryInterface = retryInterface;
        }

        public BaseRequest build() {
            if ((mFlags & FLAG_USER_AGENT) != 0) {
                mHeaders.put("User-Agent", mUserAgentProvider.generateUserAgent());
            }
            return new BaseRequest(mMethod, mUrl, mParams, mHeaders, mTimeout, mRetryInterface);
        }
    }
}
