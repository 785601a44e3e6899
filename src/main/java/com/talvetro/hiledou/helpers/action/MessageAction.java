/*
 * Always opens the user notification screen with an empty "playerId" extra and ignores any
 * parameters. Its check always passes, so the action is accepted with any parameter string or
 * none.
 */
package com.talvetro.hiledou.helpers.action;

import android.content.Context;
import android.content.Intent;

import com.talvetro.hiledou.activity.UserNotificationActivity;

public class MessageAction extends Action {
    public MessageAction(Context context, String params, boolean bPush) {
        super(context, params, bPush);
    }

    @Override
    public Intent paraseAction() {
        Intent intent = new Intent();
        intent.setClass(mContext, UserNotificationActivity.class);
        intent.putExtra("playerId", "");

        return intent;
    }

    @Override
    public boolean checkAction() {
        return true;
    }
}
