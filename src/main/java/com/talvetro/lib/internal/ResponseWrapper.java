package com.talvetro.lib.internal;

import com.talvetro.lib.jsonparser.ParserFactory;
import com.talvetro.lib.request.BaseResponse;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * 把HTTP结果变成请求方要的对象或ServerError。
 */
public class ResponseWrapper {

    private final BaseResponse mResponse;

    public ResponseWrapper(BaseResponse response) {
        mResponse = response;
    }

    /**
     * 非200、应答为error_code不为0的JSON、或无法解析时返回ServerError；否则parserId为-1时返回应答原文，
     * 其他id返回该id登记的解析器所建的对象。
     */
    public Object asObject(int parserId) {
        int status = mResponse.statusCode;
        if (status != 200) {
            return new ServerError(status, status < 0 ? "网络连接失败，请稍后重试..." : "请求失败，请稍后重试...");
        }
        String body = mResponse.body;
        try {
            if (JSONValue.parse(body) instanceof JSONObject) {
                ServerError error = (ServerError) ParserFactory.createParser(RequestExecutor.PARSER_SERVER_ERROR, body).parse();
                if (error.errorCode != 0) {
                    return error;
                }
            }
            return parserId == -1 ? body : ParserFactory.createParser(parserId, body).parse();
        } catch (Exception e) {
            return new ServerError(-1, "数据解析失败");
        }
    }
}
