/*
 * Completes bindTencent. On success it ignores the body and runs snsShow for the stored uid,
 * relaying that result to cb through ShowForwardCallback; failures go straight to cb.
 */
package com.talvetro.hiledou.models;

import com.talvetro.hiledou.utils.Callback;

class TencentAuthCallback extends Callback {
    private final String uid;
    private final Callback cb;

    TencentAuthCallback(String s, Callback callback) {
        this.uid = s;
        this.cb = callback;
    }

    @Override
    public void onSuccess(String object) {
        SnsModel.snsShow(uid, new ShowForwardCallback(this, cb));
    }

    @Override
    public void onFail(ErrorMsg errorMsg) {
        cb.onFail(errorMsg);
    }
}
