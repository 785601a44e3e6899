package com.talvetro.lib.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.UUID;

public class ContextUtil {

    /**
     * CPU最高频率（kHz），读不到时为0
     */
    public static long getCpuFre() {
        try {
            return Long.parseLong(FileUtils.readFileToString(
                    new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"), "UTF-8").trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * IMEI，没有权限或读不到时为""
     */
    public static String getIMEI(Context context) {
        try {
            String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            return imei != null ? imei : "";
        } catch (SecurityException e) {
            return "";
        }
    }

    /**
     * 设备udid：由ANDROID_ID、IMEI和SIM序列号算出的UUID，算法与DSTrackAPI相同；
     * 没有READ_PHONE_STATE权限或系统不给IMEI时只由ANDROID_ID算出。
     */
    public static String getUUID(Context context) {
        String tmDevice = "";
        String tmSerial = "";
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                tmDevice = "" + tm.getDeviceId();
                tmSerial = "" + tm.getSimSerialNumber();
            } catch (SecurityException e) {
                tmDevice = "";
                tmSerial = "";
            }
        }
        String androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode()).toString();
    }

    /**
     * 当前是否有已连接的网络
     */
    public static boolean isServerReachable(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
