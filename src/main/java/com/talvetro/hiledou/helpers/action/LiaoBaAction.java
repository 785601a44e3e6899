/*
 * Maps a forum parameter string to a screen. Null parameters return to HomeActivity's "BBS" tab,
 * reusing an existing instance. "url:subtab" and "url:subtab:suburl" open the push web view with
 * decoded URLs. Any other shape is taken as a thread id and opens the theme screen on a thread URL
 * built from the forum base URL.
 */
package com.talvetro.hiledou.helpers.action;

import android.content.Context;
import android.content.Intent;

import com.talvetro.hiledou.activity.HomeActivity;
import com.talvetro.hiledou.activity.LiaobaThemeActivity;
import com.talvetro.hiledou.activity.PushWebViewActivity;
import com.talvetro.hiledou.internal.DGCInternal;

import java.net.URLDecoder;

public class LiaoBaAction extends Action {
    public LiaoBaAction(Context context, String params, boolean bPush) {
        super(context, params, bPush);
    }

    @Override
    public Intent paraseAction() {
        Intent intent = new Intent();
        if (mParams != null) {
            intent.setClass(mContext, PushWebViewActivity.class);
            intent.putExtra("TAB", "BBS");
            // Because the split is on ":", URLs must arrive URL-encoded. A raw URL containing
            // colons yields a different field count and lands in the thread-id branch.
            String[] params = mParams.split(":");
            if (params.length == 2) {

                intent.putExtra("url", URLDecoder.decode(params[0]));
                intent.putExtra("SUBTAB", params[1]);
            } else if (params.length == 3) {
                intent.putExtra("url", URLDecoder.decode(params[0]));
                intent.putExtra("SUBTAB", params[1]);
                intent.putExtra("suburl", URLDecoder.decode(params[2]));
            } else {
                // For example, "8812" gives the base URL followed by the viewthread query ending
                // in "tid=8812". The "TAB" extra set above stays on this Intent even though the
                // target class changes.
                String tid = mParams.toString();
                String url = DGCInternal.getBBSUrl()
                        + "forum.php?mod=viewthread&mobile=yes&sky=talksubjectdetails&tid="
                        + tid;
                intent.putExtra("url", url);
                intent.setClass(mContext, LiaobaThemeActivity.class);
            }
        } else {
            intent.setClass(mContext, HomeActivity.class);
            intent.putExtra("TAB", "BBS");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        return intent;
    }

    @Override
    public boolean checkAction() {
        // Returns true for any non-null parameter string and false for null, whatever the field
        // count.
        if (mParams != null) {
            String[] params = mParams.split(":");
            if (params.length == 2) {

            } else if (params.length == 3) {

            } else {

            }

        } else
            return false;
        return true;
    }
}
