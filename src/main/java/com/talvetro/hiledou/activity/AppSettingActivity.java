/*
 * Shows the app's settings screen, loading each stored preference from the DGCInternal singleton
 * into a checkbox when the screen is created and writing it back when that checkbox is clicked.
 * Every click, including the radio buttons in the download-count dialog, goes through the one
 * onClick handler, which picks a branch by view id. The download-count row opens a dialog whose
 * radio buttons update the label, DGCInternal and DownloadModel, then close the dialog. Silent
 * install can only be switched on if a root check passes, and the install-to-sdcard box is enabled
 * only while silent install is on.
 */
package com.talvetro.hiledou.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetro.hiledou.BaseActivity;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.models.DownloadModel;
import com.talvetro.hiledou.utils.LinuxShell;
import com.talvetro.hiledou.utils.Utils;
import com.talvetro.hiledou.widgets.Header;
import com.squareup.picasso.Picasso;

/**
 * 应用设置界面
 */
public class AppSettingActivity extends BaseActivity implements OnClickListener {
    /**
     * Label for the stored download count; it is refreshed only when a radio choice in the dialog
     * is made.
     */
    private TextView downloadCount = null;
    /**
     * Holds the dialog most recently built by showDialog; each call replaces it, so dimissDialog
     * closes only the latest one.
     */
    private Dialog mDialog = null;
    private Header mHeader;
    /**
     * The three radio fields are assigned only in showDialog, so the count_one, count_two and
     * count_three branches of onClick depend on that dialog having been shown first.
     */
    private RadioButton count_one = null;
    private RadioButton count_two = null;
    private RadioButton count_three = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_setting);
        mHeader = (Header) findViewById(R.id.header);
        mHeader.setTitle(R.string.setting);
        mHeader.setTitleColor("#7e7e7e");
        mHeader.setLeftBtn(R.drawable.btn_back_dark, new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });

        CheckBox mNotification = (CheckBox) findViewById(R.id.notification_check);
        // Each checkbox starts from its DGCInternal value and reports clicks to this activity's
        // onClick.
        mNotification.setChecked(DGCInternal.getInstance().isCheckGameUpdate());
        mNotification.setOnClickListener(this);
        CheckBox mSpeedUp = (CheckBox) findViewById(R.id.speed_up_check);
        mSpeedUp.setChecked(DGCInternal.getInstance().isAutoSpeedUp());
        mSpeedUp.setOnClickListener(this);
        CheckBox mDownloadBackground = (CheckBox) findViewById(R.id.download_check);
        mDownloadBackground.setChecked(DGCInternal.getInstance().isDownloadInBackground());
        mDownloadBackground.setOnClickListener(this);
        downloadCount = (TextView) findViewById(R.id.download_count);
        int count = DGCInternal.getInstance().getDownloadCount();
        // The count is turned into a string first because TextView.setText(int) would treat the
        // number as a string resource id.
        downloadCount.setText(count + "");
        View download_count_layout = findViewById(R.id.download_count_layout);
        download_count_layout.setOnClickListener(this);

        CheckBox mSilentInstallCheck = (CheckBox) findViewById(R.id.silent_install_check);
        mSilentInstallCheck.setChecked(DGCInternal.getInstance().isSilentInstall());
        mSilentInstallCheck.setOnClickListener(this);

        CheckBox mInstallSdcardCheck = (CheckBox) findViewById(R.id.install_sdcard_check);
        // 非自动安装不允许操作
        mInstallSdcardCheck.setEnabled(mSilentInstallCheck.isChecked());
        mInstallSdcardCheck.setChecked(DGCInternal.getInstance().isInstallToSdcard());
        mInstallSdcardCheck.setOnClickListener(this);

        CheckBox mInstallDirectlyCheck = (CheckBox) findViewById(R.id.install_directly_check);
        mInstallDirectlyCheck.setChecked(DGCInternal.getInstance().isInstallDirectly());
        mInstallDirectlyCheck.setOnClickListener(this);

        CheckBox mDeletePackageCheck = (CheckBox) findViewById(R.id.delete_package_check);
        mDeletePackageCheck.setChecked(DGCInternal.getInstance().isDeletePackage());
        mDeletePackageCheck.setOnClickListener(this);

        CheckBox mWifiCheck = (CheckBox) findViewById(R.id.wifi_check);
        mWifiCheck.setChecked(DGCInternal.getInstance().isNoWIFInotify());
        mWifiCheck.setOnClickListener(this);

        // WIFI下自动下载
        CheckBox mDownloadCheck = (CheckBox) findViewById(R.id.wifidownload_check);
        mDownloadCheck.setChecked(DGCInternal.getInstance().isAutoDownloadAtWiFi());
        mDownloadCheck.setOnClickListener(this);

        // 是否显示游戏图标和图片
        CheckBox mShowIconCheck = (CheckBox) findViewById(R.id.showicon_check);
        mShowIconCheck.setChecked(DGCInternal.getInstance().isShowIconAndCapture());
        mShowIconCheck.setOnClickListener(this);

        // 自动更新
        CheckBox mAutoUpdateCheck = (CheckBox) findViewById(R.id.auto_update_check);
        mAutoUpdateCheck.setChecked(DGCInternal.getInstance().isAutoUpdateAtWiFi());
        mAutoUpdateCheck.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // For views that are not checkboxes, such as download_count_layout, isChecked stays false.
        // For a checkbox, the box has already toggled before the click listener runs, so this is
        // the new state.
        boolean isChecked = false;
        if (v instanceof CheckBox) {
            isChecked = ((CheckBox) v).isChecked();
        }
        switch (v.getId()) {
        case R.id.notification_check:
            DGCInternal.getInstance().setCheckGameUpdate(isChecked);
            if (isChecked) {
                // The tracking event is sent only when the option is switched on, never when it is
                // switched off.
                Utils.addTrack("u3");
            }
            break;
        case R.id.speed_up_check:
            DGCInternal.getInstance().setAutoSpeedUp(isChecked);
            if (isChecked) {
                Utils.addTrack("u4");
            }
            break;
        case R.id.wifidownload_check:
            DGCInternal.getInstance().setAutoDownloadAtWiFi(((CheckBox) v).isChecked());
            break;
        case R.id.showicon_check:
            DGCInternal.getInstance().setShowIconAndCapture(isChecked);
            // Picasso's network downloads are blocked exactly when icons are turned off, so images
            // already cached can still be shown.
            Picasso.Instance().denyNetworkDownloads(!isChecked);
            if (isChecked) {
                Utils.addTrack("u5");
            }
            break;
        case R.id.auto_update_check:
            DGCInternal.getInstance().setAutoUpdateAtWiFi(((CheckBox) v).isChecked());
            break;
        case R.id.download_check:
            DGCInternal.getInstance().setDownloadInBackground(((CheckBox) v).isChecked());
            break;
        case R.id.wifi_check:
            DGCInternal.getInstance().setNoWIFInotify(((CheckBox) v).isChecked());
            break;
        case R.id.download_count_layout:
            showDialog();
            break;
        case R.id.silent_install_check:
            boolean isSilentInstalll = ((CheckBox) v).isChecked();
            if (isSilentInstalll) {
                // Turning silent install on requires LinuxShell.isRoot(); if the check fails, a
                // toast explains that it could not be enabled.
                boolean isSuccess = LinuxShell.isRoot();
                if (!isSuccess) {
                    Toast.makeText(AppSettingActivity.this, "自动安装打开失败.", Toast.LENGTH_LONG).show();
                }
                // Inside this branch isSilentInstalll is true, so the result equals isSuccess: a
                // failed root check gives false, a passed one gives true.
                isSilentInstalll = isSuccess ? true && isSilentInstalll : false;
            }
            ((CheckBox) v).setChecked(isSilentInstalll);
            DGCInternal.getInstance().setSilentInstall(isSilentInstalll);
            findViewById(R.id.install_sdcard_check).setEnabled(isSilentInstalll);
            break;
        case R.id.install_sdcard_check:
            DGCInternal.getInstance().setInstallToSdcard(((CheckBox) v).isChecked());
            break;
        case R.id.install_directly_check:
            DGCInternal.getInstance().setInstallDirectly(((CheckBox) v).isChecked());
            break;
        case R.id.delete_package_check:
            DGCInternal.getInstance().setDeletePackage(((CheckBox) v).isChecked());
            break;
        // A radio choice is saved to both DGCInternal and DownloadModel only if that button is
        // checked, but the dialog is dismissed in every case.
        case R.id.count_one:
            if (count_one.isChecked()) {
                downloadCount.setText("1");
                DGCInternal.getInstance().setDownloadCount(1);
                DownloadModel.getInstance().setDownloadCount(1);
            }
            dimissDialog();
            break;
        case R.id.count_two:
            if (count_two.isChecked()) {
                downloadCount.setText("2");
                DGCInternal.getInstance().setDownloadCount(2);
                DownloadModel.getInstance().setDownloadCount(2);
            }
            dimissDialog();
            break;
        case R.id.count_three:
            if (count_three.isChecked()) {
                downloadCount.setText("3");
                DGCInternal.getInstance().setDownloadCount(3);
                DownloadModel.getInstance().setDownloadCount(3);
            }
            dimissDialog();
            break;
        default:
            break;
        }
    }

    /**
     * Builds a fresh dialog on every call and preselects the radio button matching the stored
     * count. A stored value other than 1, 2 or 3 leaves none selected.
     */
    private void showDialog() {
        mDialog = new Dialog(this, R.style.transparent);
        View view = LayoutInflater.from(this).inflate(R.layout.max_download_count, null);
        mDialog.setContentView(view);
        mDialog.show();
        count_one = (RadioButton) view.findViewById(R.id.count_one);
        count_one.setOnClickListener(this);
        count_two = (RadioButton) view.findViewById(R.id.count_two);
        count_two.setOnClickListener(this);
        count_three = (RadioButton) view.findViewById(R.id.count_three);
        count_three.setOnClickListener(this);
        int count = DGCInternal.getInstance().getDownloadCount();
        if (count == 1)
            count_one.setChecked(true);
        else if (count == 2)
            count_two.setChecked(true);
        else if (count == 3)
            count_three.setChecked(true);
    }

    private void dimissDialog() {
        // The guard is needed because mDialog is null until showDialog has run once.
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
}
