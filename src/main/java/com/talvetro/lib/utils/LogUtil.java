package com.talvetro.lib.utils;

import android.util.Log;

public class LogUtil {

    /**
     * 由LibraryImpl#setLogEnabled设置；为false时d和i不输出，e总是输出
     */
    public static boolean sEnabled;

    public static void d(String tag, String msg) {
        if (sEnabled) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (sEnabled) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
