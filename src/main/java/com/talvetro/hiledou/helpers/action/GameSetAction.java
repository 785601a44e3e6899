/*
 * Opens the game set screen for the numeric id carried as the whole parameter string. checkAction
 * rejects only null, so a non-numeric string passes the check and then throws
 * NumberFormatException in paraseAction.
 */
package com.talvetro.hiledou.helpers.action;

import android.content.Context;
import android.content.Intent;

import com.talvetro.hiledou.activity.GameSetActivity;

public class GameSetAction extends Action {
    public GameSetAction(Context context, String params, boolean bPush) {
        super(context, params, bPush);
    }

    @Override
    public Intent paraseAction() {
        if (mParams == null) {
            return null;
        }
        Intent intent = new Intent();
        intent.setClass(mContext, GameSetActivity.class);
        long id = Long.parseLong(mParams);
        intent.putExtra(GameSetActivity.GAMESET_ID, id);

        return intent;
    }

    @Override
    public boolean checkAction() {
        return mParams != null;
    }
}
