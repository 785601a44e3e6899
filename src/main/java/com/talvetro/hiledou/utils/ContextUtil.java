package com.talvetro.hiledou.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import org.json.simple.JSONObject;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 设备信息
 */
public class ContextUtil {

    /** 设备udid, 与SDK所发的相同 */
    public static String getUUID(Context context) {
        return com.talvetro.lib.utils.ContextUtil.getUUID(context);
    }

    /** IMEI; 无权限或无设备号时为 "" */
    public static String getDeviceId(Context context) {
        return com.talvetro.lib.utils.ContextUtil.getIMEI(context);
    }

    /** 如 "480x800" */
    public static String getResolutionAsString(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    /** "WIFI", "MOBILE" ...; 无网络时为 "" */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info == null ? "" : info.getTypeName();
    }

    /** 最近位置 {"latitude":..,"longitude":..}; 无位置时为 "" */
    @SuppressWarnings("unchecked")
    public static String getLocationJson(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        try {
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (location == null || l.getTime() > location.getTime())) {
                    location = l;
                }
            }
        } catch (SecurityException e) {
        }
        if (location == null) {
            return "";
        }
        JSONObject json = new JSONObject();
        json.put("latitude", location.getLatitude());
        json.put("longitude", location.getLongitude());
        return json.toJSONString();
    }

    /** 第一个非回环 IPv4 地址; 无则 "" */
    public static String getLocalIpAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    /** CPU 最高频率 (KHz); 读不到时为 0 */
    public static long getCpuFre() {
        return com.talvetro.lib.utils.ContextUtil.getCpuFre();
    }
}
