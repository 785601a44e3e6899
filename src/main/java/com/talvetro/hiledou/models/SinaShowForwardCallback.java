/*
 * Relays the snsShow result that follows a Sina bind to the caller's SnsCallBack, passing the data
 * as its string form and errors unchanged.
 */
package com.talvetro.hiledou.models;

import com.talvetro.hiledou.utils.Callback;

/*package*/class SinaShowForwardCallback implements SnsModel.SnsCallBack {
    final SinaBindCallback owner;
    private final SnsModel.SnsCallBack cb;

    SinaShowForwardCallback(SinaBindCallback owner, SnsModel.SnsCallBack cb) {
        this.owner = owner;
        this.cb = cb;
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
