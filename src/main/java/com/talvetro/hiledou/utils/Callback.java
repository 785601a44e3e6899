/*
 * Defines the success and failure callbacks used for asynchronous results, with ErrorMsg holding
 * an error code and a message.
 */
package com.talvetro.hiledou.utils;

import org.json.simple.JSONObject;

public abstract class Callback
{
    public abstract void onSuccess(String object);

    public abstract void onFail(ErrorMsg errorMsg);

    /**
     * 
     * 错误信息包装类
     * 
     */
    public static class ErrorMsg
    {
        public int error_code;

        public String msg;

        public ErrorMsg()
        {

        }

        public ErrorMsg(JSONObject jObject)
        {
            // error_code must arrive as a numeric string; a non-string value throws
            // ClassCastException and non-numeric text throws NumberFormatException.
            this.error_code = Integer.parseInt((String) jObject
                    .get("error_code"));
            this.msg = (String) jObject.get("msg");
        }
    }

}
