/*
 * Keeps the push service configuration in one private shared-preferences file and moves it between
 * that storage and ServiceConfig objects. saveConfig writes every ServiceConfig field in a single
 * commit and getConfig reads them all back, while the update and set methods each rewrite one key.
 * The two isAllow checks read the stored flag strings directly. Every read goes through the
 * private typed getters, so each key's default is chosen by the caller, and every write uses
 * commit, so storage is updated before the method returns.
 */
package com.talvetro.hiledou.push;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class PushPref {

    /**
     * Name of the preferences file that every read and write in this class opens, so they all
     * share one store.
     */
    private static final String FILE_PREF_PUSH = "pushpref";
    
    /*===========================================================================
     * Hiledou push service configuration from server side.
     *===========================================================================*/
    private static final String DEF_DISABLE = "disable";
    /**
     * The only flag value that the isAllow checks treat as on.
     */
    private static final String DEF_ENABLE = "enable";
    /**
     * These key strings also serve as property names in ServiceConfig.getPropertyClass for the two
     * flags and two intervals.
     */
    public static final String ALLOW_SERVICE = "allow_service";
    public static final String ALLOW_PUSH = "allow_push";
    public static final String REQ_PUSH_INTERVAL = "push_interval";
    public static final String LAST_REQ_PUSH_TIME = "last_push_timestamp";
    public static final String REQ_CONFIG_INTERVAL = "update_interval";
    public static final String LAST_REQ_CONFIG_TIME = "last_request_time";
    public static final String LAST_LOGIN_USER = "last_login_user";
    /**
     * Save the service configuration to pref storage.
     * @param context
     * @param config
     */
    @SuppressLint("CommitPrefEdits")
    public static void saveConfig(final Context context, final ServiceConfig config) {
        // A null context or config writes nothing and reports no error.
        if (context == null || config == null) {
            return;
        }
        
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_PREF_PUSH, Context.MODE_PRIVATE).edit();
        
        editor.putString(ALLOW_SERVICE, config.allowService);
        editor.putString(ALLOW_PUSH, config.allowPush);
        editor.putInt(REQ_CONFIG_INTERVAL, config.reqConfigInterval);
        editor.putInt(REQ_PUSH_INTERVAL, config.reqPushInterval);
        editor.putLong(LAST_REQ_CONFIG_TIME, config.lastRequestConfigTime);
        editor.putLong(LAST_REQ_PUSH_TIME, config.lastRequestPushTime);
        editor.putString(LAST_LOGIN_USER, config.lastLoginUser);
        
        // commit writes synchronously, so a getConfig call made after this returns sees the new
        // values.
        editor.commit();
    }
    
    @SuppressLint("CommitPrefEdits")
    public static ServiceConfig getConfig(final Context context) {
        // Every field set by the initializers of the new object is overwritten below, so only the
        // defaults given here matter for keys that were never saved.
        ServiceConfig config = new ServiceConfig();
        
        config.allowService = getString(context, PushPref.ALLOW_SERVICE, DEF_DISABLE);
        config.allowPush = getString(context, PushPref.ALLOW_PUSH, DEF_DISABLE);
        // These defaults differ from ServiceConfig's initializers: on a fresh store getConfig
        // yields allowService "disable", reqConfigInterval 360 and reqPushInterval 60, while new
        // ServiceConfig() holds "enable", 720 and 30.
        config.reqConfigInterval = getInt(context, PushPref.REQ_CONFIG_INTERVAL, 360);
        config.reqPushInterval = getInt(context, PushPref.REQ_PUSH_INTERVAL, 60);
        config.lastRequestConfigTime = getLong(context, PushPref.LAST_REQ_CONFIG_TIME, 0L);
        config.lastRequestPushTime = getLong(context, PushPref.LAST_REQ_PUSH_TIME, 0L);
        config.lastLoginUser = getString(context, PushPref.LAST_LOGIN_USER, "");
        
        return config;
    }
    
    /**
     * Update the last login user name.
     * @param context
     * @param user
     */
    @SuppressLint("CommitPrefEdits")
    public static void updateLoginUser(final Context context, final String user) {
        // Unlike saveConfig there is no null guard, so the context must be non-null.
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_PREF_PUSH, Context.MODE_PRIVATE).edit();
        editor.putString(LAST_LOGIN_USER, user);
        editor.commit();
    }
    
    /**
     * Update the last push requesting time.
     * @param context
     * @param newTime the new time stamp.
     */
    @SuppressLint("CommitPrefEdits")
    public static void updateLastRequestPushTime(final Context context, final long newTime) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_PREF_PUSH, Context.MODE_PRIVATE).edit();
        editor.putLong(LAST_REQ_PUSH_TIME, newTime);
        editor.commit();
    }
    
    /**
     * Set and commit the config request interval
     *
     */
    public static void setRequestConfigInterval(final Context context, final int interval) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_PREF_PUSH, Context.MODE_PRIVATE).edit();
        editor.putInt(REQ_CONFIG_INTERVAL, interval);
        editor.commit();
    }
    
    public static void setRequestPushInterval(final Context context, final int interval) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_PREF_PUSH, Context.MODE_PRIVATE).edit();
        editor.putInt(REQ_PUSH_INTERVAL, interval);
        editor.commit();
    }
    
    /**
     * Check if push service has been enabled
     * @return true if the service is enabled, otherwise false.
     */
    public static boolean isAllowService(final Context context) {
        String allowService = getString(context, PushPref.ALLOW_SERVICE, DEF_DISABLE);
        // An absent key falls back to "disable" and returns false here.
        if (DEF_DISABLE.equals(allowService)) {
            return false;
        }
        
        // Any other string is compared exactly and case-sensitively, so "Enable" or an empty
        // string also yields false.
        return DEF_ENABLE.equals(allowService);
    }
    
    /**
     * Check if Hiledou push service has been enabled.
     * 
     * @param context
     * @return true for push service is available, otherwise false.
     */
    public static boolean isAllowPush(final Context context) {
        String allowPush = getString(context, PushPref.ALLOW_PUSH, DEF_DISABLE);
        if (DEF_DISABLE.equals(allowPush)) {
            return false;
        }
        
        // Same rule as isAllowService: only the exact string "enable" turns push on.
        return DEF_ENABLE.equals(allowPush);
    }
    
    private final static String getString(final Context context, final String key, final String defVal) {
        // SharedPreferences throws ClassCastException if the key holds a value of another type.
        Object obj = context.getSharedPreferences(FILE_PREF_PUSH, Context.MODE_PRIVATE).getString(key, defVal);
        return (String) obj;
    }
    
    private final static int getInt(final Context context, final String key, final int defVal) {
        // The result is boxed into obj and unboxed again, so this returns the stored int, or
        // defVal when the key is absent.
        Object obj = context.getSharedPreferences(FILE_PREF_PUSH, Context.MODE_PRIVATE).getInt(key, defVal);
        return (Integer) obj;
    }
    
    private final static long getLong(final Context context, final String key, final long defVal) {
        Object obj = context.getSharedPreferences(FILE_PREF_PUSH, Context.MODE_PRIVATE).getLong(key, defVal);
        return (Long) obj;
    }
}
