/*
 * Adapts an SnsCallBack result to a plain Callback for TencentAuthCallback, passing
 * data.toString() to onSuccess and the error unchanged to onFail.
 */
package com.talvetro.hiledou.models;

import com.talvetro.hiledou.utils.Callback;

class ShowForwardCallback implements SnsModel.SnsCallBack {

    final TencentAuthCallback owner;
    private final Callback cb;

    ShowForwardCallback(TencentAuthCallback owner, Callback callback) {
        this.owner = owner;
        this.cb = callback;
    }

    @Override
    public void onSuccess(Object data) {
        cb.onSuccess(data.toString());
    }

    @Override
    public void onFail(Callback.ErrorMsg msg) {
        cb.onFail(msg);
    }
}
