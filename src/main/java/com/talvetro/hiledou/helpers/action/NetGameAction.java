/*
 * Opens HomeActivity's "ACTIVITIES" tab, adding an optional sub-tab and detail URL taken from the
 * parameters. Its check always passes.
 */
package com.talvetro.hiledou.helpers.action;

import android.content.Context;
import android.content.Intent;

import com.talvetro.hiledou.activity.HomeActivity;

public class NetGameAction extends Action {
    public NetGameAction(Context context, String params, boolean bPush) {
        super(context, params, bPush);
    }

    @Override
    public Intent paraseAction() {
        Intent intent = new Intent();
        intent.setClass(mContext, HomeActivity.class);
        intent.putExtra("TAB", "ACTIVITIES");
        if (mParams != null) {
            String[] params = mParams.split(":", 2);
            intent.putExtra("SUBTAB", params[0]);
            if (params.length > 1)
                intent.putExtra("detailurl", params[1]);
        }

        return intent;
    }

    @Override
    public boolean checkAction() {
        return true;
    }
}
