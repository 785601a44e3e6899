/*
 * Posts a user report with its type, player id, email and text to the server's systems/report
 * path. It tells cb only whether the post succeeded: the response body is ignored and onSuccess
 * always receives null.
 */
package com.talvetro.hiledou.models;

import com.talvetro.hiledou.http.RequestExecutor;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.utils.Callback;

import java.util.HashMap;

public class ReportModel {
    public static void report(int type, String playerId, String email, String content, final Callback cb) {
        String path = DGCInternal.getInstance().getHiledouServer() + "/systems/report";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("content", content);
        params.put("email", email);
        params.put("type", type + "");
        params.put("player_id", playerId);
        // cb may be null; then the outcome goes unreported.
        RequestExecutor.makeRequestInBackgroundPost(path, params, RequestExecutor.FLAG_DEFAULT, new Callback() {

            @Override
            public void onSuccess(String object) {
                if (cb != null) {
                    cb.onSuccess(null);
                }
            }

            @Override
            public void onFail(ErrorMsg errorMsg) {
                if (cb != null) {
                    cb.onFail(errorMsg);
                }
            }
        });
    }
}
