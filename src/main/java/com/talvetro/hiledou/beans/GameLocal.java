/*
 * Wraps an app installed on the device, built from its ApplicationInfo, so it can appear in the
 * same list rows as server-side games. The constructor reads the label and version once through
 * loadLabel. An optional linked Game, set with setGame, takes over most display and action methods
 * when present; otherwise local app data is used. A second optional Game, set with setUpdateGame,
 * drives isUpdatable, update and the update popup in switchState, and its certificate is compared
 * with the installed signature by isSignSame.
 */
package com.talvetro.hiledou.beans;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.support.mdroid.cache.CachedModel;
import android.support.mdroid.cache.ModelCache;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvetro.hiledou.LibApplication;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.lib.R;
import com.talvetro.hiledou.models.DownloadModel;
import com.talvetro.hiledou.models.LocalAppModel;
import com.talvetro.hiledou.utils.ApkUtil;
import com.talvetro.hiledou.utils.Callback;
import com.talvetro.hiledou.utils.GameUtil;
import com.talvetro.hiledou.utils.StringUtil;
import com.talvetro.hiledou.widgets.quickaction.GameUpdateTipsPopup;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;

public class GameLocal extends AbstractGame {

    private static final long serialVersionUID = 4662400112825597787L;

    /**
     * Source of the package name, APK path and label; it is assigned only in the constructor.
     */
    private ApplicationInfo mApplicationInfo;

    /**
     * Path of the installed APK, taken from sourceDir. Whether this file exists decides if
     * loadLabel treats the app as mounted.
     */
    private final File mApkFile;

    private String mLabel;

    /**
     * Set to true once loadLabel finds the APK file; while it is false, loadLabel does its work
     * again on every call.
     */
    private boolean mMounted;

    /**
     * Read from LocalAppModel only when the APK exists and otherwise stays 0, so an update with
     * any positive version code counts as newer in isUpdatable.
     */
    private long mVersionCode;

    private String mVersionName;

    /**
     * Linked game record; when it is non-null, most view and action methods forward to it instead
     * of using local app data.
     */
    private Game mGame;

    /**
     * Candidate newer version of this app; null means no update is offered.
     */
    private Game mUpdateGame;

    /**
     * Used only by setFlag, and only when no linked game is set.
     */
    private boolean mIsUnplay;

    public GameLocal(ApplicationInfo ai) {
        mApplicationInfo = ai;
        mApkFile = new File(ai.sourceDir);
        loadLabel();
    }

    /**
     * Works only when no label is cached yet or the APK was missing last time, so an app that is
     * mounted and has a label is not read again. A missing APK leaves the package name as the
     * label and the version fields unchanged. Otherwise the package manager label is used, with
     * the package name as fallback when the label is null.
     */
    void loadLabel() {
        if (mLabel == null || !mMounted) {
            if (!mApkFile.exists()) {
                mMounted = false;
                mLabel = mApplicationInfo.packageName;
            } else {
                mMounted = true;
                CharSequence label = mApplicationInfo.loadLabel(LibApplication.getInstance()
                        .getPackageManager());
                mLabel = label != null ? label.toString() : mApplicationInfo.packageName;
                mVersionCode = LocalAppModel.getVersionCode(getPackageName());
                mVersionName = LocalAppModel.getAppVersion(getPackageName());
            }
        }
    }

    public ApplicationInfo getApplicationInfo() {
        return mApplicationInfo;
    }

    public String getLabel() {
        return mLabel;
    }

    @Override
    public void setImage(ImageView imageView) {
        // Without a linked game, the icon is loaded by package name through Picasso's loadApp,
        // with the default game drawable as placeholder.
        if (mGame == null)
            Picasso.Instance().loadApp(getPackageName())
                    .placeholder(R.drawable.game_default).into(imageView);
        else
            mGame.setImage(imageView);
    }

    @Override
    public String getName() {
        return getLabel();
    }

    @Override
    public String toString() {
        // Returns the cached label, which is the package name when the APK was missing.
        return mLabel;
    }

    @Override
    public String getPackageName() {
        return mApplicationInfo.packageName;
    }

    @Override
    public void delete(Context context) {
        // With no linked game, asks the system to uninstall the package through an ACTION_DELETE
        // intent on a package: URI built from the package name.
        if (mGame == null) {
            Uri uri = Uri.parse("package:" + mApplicationInfo.packageName);
            Intent intent = new Intent(Intent.ACTION_DELETE, uri);
            context.startActivity(intent);

        } else {
            mGame.delete(context);
        }
    }

    @Override
    public void setProgress(ProgressBar progressD, ProgressBar progressU) {
        // A local app without a linked game has no progress to show, so both bars are hidden.
        if (mGame == null) {
            progressD.setVisibility(View.GONE);
            progressU.setVisibility(View.GONE);
        } else {
            mGame.setProgress(progressD, progressU);
        }
    }

    @Override
    public void setName(TextView name) {
        if (mGame == null) {
            name.setText(getName());
        } else {
            mGame.setName(name);
        }
    }

    @Override
    public void setSubmit(ImageView submit, int type) {
        // Checks in order: the linked game decides first, then an available update shows the
        // update reminder icon, and otherwise the button is hidden.
        if (mGame != null) {
            mGame.setSubmit(submit, type);
        } else if (isUpdatable()) {
            submit.setVisibility(View.VISIBLE);
            submit.setImageResource(R.drawable.update_remind);
        } else {
            submit.setVisibility(View.GONE);
        }

    }

    @Override
    public void setFlag(ImageView flag, int type) {
        if (mGame != null) {
            mGame.setFlag(flag, type);
        } else if (mIsUnplay) {
            flag.setVisibility(View.VISIBLE);
            // A type of 1 selects one new-tag drawable; any other value selects the alternate one.
            if (type == 1) {
                flag.setImageResource(R.drawable.tag_new);
            } else {
                flag.setImageResource(R.drawable.tag_new1);
            }
        } else {
            flag.setVisibility(View.GONE);
        }

    }

    @Override
    public void update() {
        // Starts downloading mUpdateGame through DownloadModel; switchState reaches this only
        // after isUpdatable returned true.
        DownloadModel.getInstance().start(mUpdateGame);
    }

    @Override
    public boolean isUpdatable() {
        // The comparison is strictly greater: installed 12 with update 13 gives true, while equal
        // codes give false.
        return mUpdateGame != null && mUpdateGame.getVersionCode() > getVersionCode();
    }

    @Override
    public void switchState(final Activity activity, final BaseAdapter adapter) {
        // Without a linked game, an available update opens a popup offering the update; otherwise
        // the app goes straight to GameUtil.excute and the list is refreshed.
        if (mGame == null) {
            if (isUpdatable()) { // 可以更新
                
                DSTrackAPI.getInstance().trackEvent("q7");
                GameUpdateTipsPopup gameUpdatePop = new GameUpdateTipsPopup(
                        activity, this);// 初始化Popup窗口
                // The signature warning in the popup is shown only when isSignSame reports a
                // mismatch.
                if (isSignSame()) {
                    gameUpdatePop.setSignWarnView(View.GONE);
                } else {
                    gameUpdatePop.setSignWarnView(View.VISIBLE);
                }
                // Confirming the popup starts the update. Declining falls back to the same
                // GameUtil.excute call and adapter refresh as the branch without an update.
                gameUpdatePop.showPopupWindow(new Callback() {
                    @Override
                    public void onSuccess(String data) {
                        DSTrackAPI.getInstance().trackEvent("q8");
                        GameLocal.this.update();
                    }

                    @Override
                    public void onFail(ErrorMsg msg) {
                        DSTrackAPI.getInstance().trackEvent("q9");
                        GameUtil.excute(activity, GameLocal.this);
                        adapter.notifyDataSetChanged();
                    }
                });

            } else {
                // Records a tracking event carrying the package name before handing the app to
                // GameUtil.excute.
                HashMap<String, String> param=new HashMap<String, String>();
                param.put("package", getPackageName());
                DSTrackAPI.getInstance().trackEvent("92", param);
                GameUtil.excute(activity, this);
                adapter.notifyDataSetChanged();
            }

        } else {
            mGame.switchState(activity, adapter);
        }
    }

    public Game getGame() {
        return mGame;
    }

    /**
     * A non-null game makes most view and action methods delegate to it.
     */
    public void setGame(Game game) {
        this.mGame = game;
    }

    @Override
    public long getVersionCode() {
        return mVersionCode;
    }

    @Override
    public String getVersionName() {
        return mVersionName;
    }

    public Game getUpdateGame() {
        return mUpdateGame;
    }

    public void setUpdateGame(Game update) {
        this.mUpdateGame = update;
    }

    /**
     * 查询本地签名和更新包签名是否一致
     * 
     * @return boolean
     */
    public boolean isSignSame() {

        // Requires mUpdateGame to be non-null. Reads the installed signature for the update's
        // package name, and treats an update without a certificate (per StringUtil.isEmpty) as a
        // match without comparing.
        String signKey = ApkUtil.getSignature(DGCInternal.getInstance().getApplicationConext(), mUpdateGame.getPackageName());

        if (StringUtil.isEmpty(mUpdateGame.getCertificate())) {
            return true;
        } else {
            return signKey.equals(mUpdateGame.getCertificate());

        }

    }

    @Override
    public String createKey(String arg0) {
        return null;
    }

    @Override
    public boolean reloadFromCachedModel(ModelCache arg0, CachedModel arg1) {
        return false;
    }

    @Override
    public void setMask(View mMask) {
        // The mask is visible only when a linked game exists.
        mMask.setVisibility(mGame == null ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean isUnzipping() {
        // Without a linked game, both this method and isInstall report false; otherwise the linked
        // game answers.
        return mGame == null ? false : mGame.isUnzipping();
    }
    
    @Override
    public boolean isInstall() {
        return mGame == null ? false : mGame.isInstall();
    }

    public boolean isIsUnplay() {
        return mIsUnplay;
    }

    public void setIsUnplay(boolean isUnplay) {
        this.mIsUnplay = isUnplay;
    }
}
