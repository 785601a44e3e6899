/*
 * Builds an Intent for the game info page from "id", "id:flag-or-subtab" or "id:flag:subtab". With
 * two fields, the second is the auto-download flag only when it is exactly "true" or "false";
 * otherwise it is the sub-tab. For example, "42:comments" opens game 42 on sub-tab "comments" with
 * auto-download off.
 */
package com.talvetro.hiledou.helpers.action;

import android.content.Context;
import android.content.Intent;

import com.talvetro.hiledou.activity.GameInfoActivity;

public class GameInforAction extends Action {
    public GameInforAction(Context context, String params, boolean bPush) {
        super(context, params, bPush);
    }

    @Override
    public Intent paraseAction() {
        if (mParams == null) {
            return null;
        }
        Intent intent = new Intent();
        intent.setClass(mContext, GameInfoActivity.class);
        String[] params = mParams.split(":");
        boolean autoDownload = false;
        String subTab = "";
        if (params.length == 2) {
            String second = params[1];
            if (second.equals("true") || second.equals("false")) {
                autoDownload = Boolean.parseBoolean(second);
            }
            else {
                subTab = second;
            }
        } else if (params.length == 3) {
            autoDownload = Boolean.parseBoolean(params[1]);
            subTab = params[2];
        }
        intent.putExtra("AUTO_DOWNLOAD", autoDownload);
        // The first field must be numeric, or NumberFormatException is thrown here, since
        // checkAction only tests for null. With four or more fields, the flag and sub-tab keep
        // their defaults.
        intent.putExtra("GAME_ID", Long.parseLong(params[0]));
        intent.putExtra("SUBTAB", subTab);

        return intent;
    }

    @Override
    public boolean checkAction() {
        return mParams != null;
    }
}
