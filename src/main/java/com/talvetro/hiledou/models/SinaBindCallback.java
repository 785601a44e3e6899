/*
 * Handles the response to snsBindSina. A non-null "result" counts as a bind; snsShow then runs for
 * the same uid, and its result reaches cb as a string through SinaShowForwardCallback. Otherwise
 * the server's err_detail and err_code go to cb.onFail.
 */
package com.talvetro.hiledou.models;

import com.talvetro.hiledou.utils.Callback;
import com.talvetro.hiledou.utils.Console;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * 绑定新浪的数据处理
 */
/*package*/class SinaBindCallback extends Callback {
    private final String uid;
    private final SnsModel.SnsCallBack cb;

    SinaBindCallback(String s, SnsModel.SnsCallBack cb) {
        this.uid = s;
        this.cb = cb;
    }

    @Override
    public void onSuccess(String object) {
        try {
            Object jobj;
            jobj = ((JSONObject) JSONValue.parse(object)).get("result");
            if (jobj != null) {
                SnsModel.snsShow(uid, new SinaShowForwardCallback(this, cb));
            } else {
                String msg = (String) (((JSONObject) JSONValue.parse(object)).get("err_detail"));
                // json-simple parses integers as Long, so the value is cast to Long and then
                // narrowed to int; a missing err_code throws on unboxing and ends in the catch.
                long code = (Long) (((JSONObject) JSONValue.parse(object)).get("err_code"));
                ErrorMsg errorMsg = new ErrorMsg();
                errorMsg.error_code = (int) code;
                errorMsg.msg = msg;
                cb.onFail(errorMsg);
            }
        } catch (Exception e) {
            // Any parse or cast failure reaches cb with code -1 and a fixed message.
            Console.poke(e);
            ErrorMsg errorMsg = new ErrorMsg();
            errorMsg.error_code = -1;
            errorMsg.msg = "绑定失败，请稍候重试...";
            cb.onFail(errorMsg);
        }
    }

    @Override
    public void onFail(ErrorMsg errorMsg) {
        if (cb != null) {
            cb.onFail(errorMsg);
        }
    }
}
