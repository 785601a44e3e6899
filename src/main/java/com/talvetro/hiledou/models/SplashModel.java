/*
 * Sends splash-screen requests to the server returned by DGCInternal and passes the results to a
 * caller's Callback. Each method builds a URL from the server base plus a relative path and hands
 * it to RequestExecutor with FLAG_NEED_OAUTH. Each wraps the caller's callback so that a null
 * callback drops the result or error. The methods share no state and can be called in any order.
 */
package com.talvetro.hiledou.models;

import com.talvetro.hiledou.http.RequestExecutor;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.utils.Callback;
import com.talvetro.hiledou.utils.StringUtil;

import java.util.HashMap;

public class SplashModel {

    public void requestUploadSplashImage(String avatarPath, final Callback cb) {
        // Uses the same client/image path as requestSplashIndex. This method uploads with a
        // multipart POST, while that one reads with a GET.
        String url = DGCInternal.getInstance().getHiledouServer() + "client/image";
        HashMap<String, String> fileParams = new HashMap<String, String>();
        // An empty or null path leaves fileParams empty, and the request is still sent without an
        // image part.
        if (!StringUtil.isEmpty(avatarPath)) {
            fileParams.put("image", avatarPath);
        }
        RequestExecutor.makeMultipartRequestInBackgroundPost(url, null, fileParams, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {

            @Override
            public void onSuccess(String object) {
                if (cb != null) {
                    cb.onSuccess(object);
                }

            }

            @Override
            public void onFail(ErrorMsg error) {
                if (cb != null) {
                    cb.onFail(error);
                }
            }
        });
    }

    public void requestSplashIndex(final Callback cb) {
        String url = DGCInternal.getInstance().getHiledouServer() + "client/image";
        RequestExecutor.makeRequestInBackgroundGet(url, null, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {
            @Override
            public void onSuccess(String object) {
                if (cb != null) {
                    cb.onSuccess(object);
                }
            }

            @Override
            public void onFail(ErrorMsg error) {
                if (cb != null) {
                    cb.onFail(error);
                }
            }
        });
    }

    public void requestSplashName(String name, final Callback cb) {
        // Sends the name as a plain form parameter, with no multipart body as in the upload.
        String url = DGCInternal.getInstance().getHiledouServer() + "client/name";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("name", name);
        RequestExecutor.makeRequestInBackgroundPost(url, params, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {
            @Override
            public void onSuccess(String object) {
                if (cb != null) {
                    cb.onSuccess(object);
                }
            }

            @Override
            public void onFail(ErrorMsg error) {
                if (cb != null) {
                    cb.onFail(error);
                }
            }
        });
    }
}
