package com.talvetro.lib.request;

/**
 * 决定一次失败的请求是否重发
 */
public interface RetryInterface {

    /**
     * @param statusCode 上次的HTTP状态码，网络不通时为-1
     * @param elapsed 从第一次发出到现在的毫秒数
     */
    boolean retry(int statusCode, long elapsed);
}
