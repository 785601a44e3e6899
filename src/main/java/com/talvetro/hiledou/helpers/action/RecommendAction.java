/*
 * Opens the recommend screen and passes the whole parameter string, null included, as the "action"
 * extra. The check always passes, so no parameter shape is enforced here.
 */
package com.talvetro.hiledou.helpers.action;

import android.content.Context;
import android.content.Intent;

import com.talvetro.hiledou.activity.RecommendActivity;

public class RecommendAction extends Action {

    public RecommendAction(Context context, String params, boolean bPush) {
        super(context, params, bPush);
    }

    @Override
    public Intent paraseAction() {
        Intent intent = new Intent();
        intent.setClass(mContext, RecommendActivity.class);
        try {

            intent.putExtra("action", mParams);
        } catch (Exception e) {
        }

        return intent;
    }

    @Override
    public boolean checkAction() {
        return true;
    }
}
