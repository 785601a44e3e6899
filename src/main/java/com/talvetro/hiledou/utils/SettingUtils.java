package com.talvetro.hiledou.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 读写; put 的修改在 commitOperate 时提交.
 */
public class SettingUtils {
    private final SharedPreferences mPreferences;
    private SharedPreferences.Editor mEditor;

    public SettingUtils(Context context, String name, int mode) {
        mPreferences = context.getSharedPreferences(name, mode);
    }

    private SharedPreferences.Editor editor() {
        if (mEditor == null) {
            mEditor = mPreferences.edit();
        }
        return mEditor;
    }

    public long getLong(String key, long defValue) {
        return mPreferences.getLong(key, defValue);
    }

    public String getString(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    public void putLong(String key, long value) {
        editor().putLong(key, value);
    }

    public void putString(String key, String value) {
        editor().putString(key, value);
    }

    public void commitOperate() {
        if (mEditor != null) {
            mEditor.commit();
            mEditor = null;
        }
    }
}
