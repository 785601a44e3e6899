/*
 * Opens the login screen, reusing an existing instance through CLEAR_TOP and SINGLE_TOP. Only the
 * exact parameter "liaoba" adds the TO_LIAOBA flag; null or any other value opens a plain login.
 * Its check always passes.
 */
package com.talvetro.hiledou.helpers.action;

import android.content.Context;
import android.content.Intent;

import com.talvetro.hiledou.activity.UserLoginActivity;

public class LoginAction extends Action {
    public LoginAction(Context context, String params, boolean bPush) {
        super(context, params, bPush);
    }

    @Override
    public Intent paraseAction() {

        Intent intent = new Intent();
        if (mParams != null && mParams.equals("liaoba")) {
            intent.putExtra("TO_LIAOBA", true);
        }
        intent.setClass(mContext, UserLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    @Override
    public boolean checkAction() {
        return true;
    }
}
