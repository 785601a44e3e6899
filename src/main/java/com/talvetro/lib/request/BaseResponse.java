package com.talvetro.lib.request;

/**
 * 一次HTTP请求的结果
 */
public class BaseResponse {

    /**
     * HTTP状态码，网络不通时为-1
     */
    public final int statusCode;

    /**
     * 应答原文；网络不通时是异常说明
     */
    public final String body;

    public BaseResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }
}
