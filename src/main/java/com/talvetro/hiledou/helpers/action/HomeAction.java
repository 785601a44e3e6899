/*
 * Always yields an Intent for HomeActivity on its "HOME" tab and ignores any parameters. Its check
 * always passes, so the action is valid with or without a parameter string.
 */
package com.talvetro.hiledou.helpers.action;

import android.content.Context;
import android.content.Intent;

import com.talvetro.hiledou.activity.HomeActivity;

public class HomeAction extends Action {
    public HomeAction(Context context, String params, boolean bPush) {
        super(context, params, bPush);
    }

    @Override
    public Intent paraseAction() {
        Intent intent = new Intent();
        intent.setClass(mContext, HomeActivity.class);
        intent.putExtra("TAB", "HOME");
        return intent;
    }

    @Override
    public boolean checkAction() {
        return true;
    }
}
