/*
 * Turns a colon-separated parameter string into a game download step. A single field is a game id;
 * five fields are an APK URL, icon, name, package and a dialog flag. With one id and the push flag
 * set, it returns an Intent for the home screen's game box tab. Without the push flag it returns
 * null, looks the game up on a background thread, and then either starts a download or opens the
 * game's info page. Both of those activity starts are posted to the main handler. checkAction
 * accepts exactly the one- and five-field shapes that paraseAction handles.
 */
package com.talvetro.hiledou.helpers.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.talvetro.hiledou.activity.GameInfoActivity;
import com.talvetro.hiledou.activity.HomeActivity;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.exceptions.UpdateFailedException;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.models.DownloadModel;
import com.talvetro.hiledou.models.GameModel;
import com.talvetro.hiledou.utils.GameUtil;

import java.net.URLDecoder;

public class GameDownLoadAction extends Action {
    public GameDownLoadAction(Context context, String params, boolean bPush) {
        super(context, params, bPush);
    }

    @Override
    public Intent paraseAction() {
        if (mParams == null) {
            return null;
        }
        Intent intent = null;
        // Splitting on ":" means no field can hold a raw colon, which is why the five-field form
        // URL-decodes its URL and icon. For example, "123" gives one field and "a:b:name:pkg:true"
        // gives five.
        String[] subs = mParams.split(":");
        if (subs.length == 1) {
            final String gameID = subs[0];
            final String id = subs[0];
            // From a push, no lookup is done: HomeActivity receives the id as "gameID", and the
            // method returns before any thread is started.
            if (bPush) {
                intent = new Intent();
                intent.setClass(mContext, HomeActivity.class);
                intent.putExtra("TAB", "GAMEBOX");
                intent.putExtra("gameID", gameID);
                return intent;
            }
            // The profile fetch runs off the calling thread, and every UI step is posted back to
            // the main handler. intent stays null, so the caller gets no Intent on this path.
            new Thread() {
                @Override
                public void run() {
                    super.run();

                    try {
                        // Long.parseLong throws NumberFormatException for a non-numeric id. The
                        // catch below then ends the thread with nothing started.
                        Game game = GameModel.getGameProfile(mContext, Long.parseLong(id));
                        int statusdownlad = DownloadModel.getInstance().getState(game.getPackageName());
                        // The context is cast to Activity here, so this path needs mContext to be
                        // an Activity.
                        int status = GameUtil.CheckGameSatus((Activity) mContext, game.getPackageName(), game.getVersionCode());
                        // Collapses the two status codes into one flag. A download state of -1
                        // with a check result other than 2 gives 0, which starts a download. Any
                        // other download state, or a check result of 2, gives 1, which opens the
                        // info page. For example, state -1 with check 2 gives 1.
                        if (statusdownlad == -1) {
                            if (status == 2) {
                                statusdownlad = 1;
                            }
                            else {
                                statusdownlad = 0;
                            }
                        } else {
                            statusdownlad = 1;
                        }
                        if (statusdownlad == 0) {
                            DGCInternal.getInstance().getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // Starts the download, shows a toast of a fixed prefix plus
                                    // the game name, then brings up the game box tab. CLEAR_TOP
                                    // with SINGLE_TOP reuses an existing HomeActivity instead of
                                    // stacking a new one.
                                    DownloadModel.getInstance().start(game);
                                    DGCInternal.getInstance().makeToast("\u5f00\u59cb\u4e0b\u8f7d" + game.getName());
                                    Intent intent = new Intent();
                                    intent.setClass(mContext, HomeActivity.class);
                                    intent.putExtra("TAB", "GAMEBOX");
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    mContext.startActivity(intent);
                                }
                            });

                        } else {
                            DGCInternal.getInstance().getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent();
                                    intent.setClass(mContext, GameInfoActivity.class);
                                    // AUTO_DOWNLOAD is false, so the info page opens without
                                    // starting a download itself.
                                    intent.putExtra("AUTO_DOWNLOAD", false);
                                    intent.putExtra("GAME_ID", Long.parseLong(id));
                                    mContext.startActivity(intent);
                                }
                            });
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    } catch (UpdateFailedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();

        } else if (subs.length == 5) {
            // Only the URL and icon are URL-decoded; name and package pass as they are.
            // Boolean.parseBoolean gives false for anything but "true", ignoring case.
            String apkurl = URLDecoder.decode(subs[0]);
            String icon = URLDecoder.decode(subs[1]);
            String name = subs[2];
            String pkg = subs[3];
            boolean bShowDialg = Boolean.parseBoolean(subs[4]);
            intent = new Intent();
            intent.setClass(mContext, HomeActivity.class);
            intent.putExtra("TAB", "GAMEBOX");
            intent.putExtra("apkurl", apkurl);
            intent.putExtra("icon", icon);
            intent.putExtra("name", name);
            intent.putExtra("pkg", pkg);
            intent.putExtra("showdialog", bShowDialg);

        } else {
            // Any field count other than one or five yields null.
            return null;
        }
        return intent;
    }

    @Override
    public boolean checkAction() {

        // Checks only the field count, so a passing check does not mean the single id parses as a
        // number.
        if (mParams != null) {
            String[] params = mParams.split(":");
            if (params.length == 1) {
                return true;
            } else if (params.length == 5) {
                return true;
            } else
                return false;

        } else
            return false;

    }
}
