package com.talvetro.hiledou.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Server times are in seconds; getYYYY_MM_DD takes milliseconds.
 */
public class DateUtils {

    public static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    public static final SimpleDateFormat dateFormaterWithoutSS = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    public static final SimpleDateFormat dateFormaterTime = new SimpleDateFormat("HH:mm");

    public static String getYYYY_MM_DD(long millis) {
        return format.format(new Date(millis));
    }

    public static CharSequence getDateFormaterWithoutSS(long seconds) {
        return dateFormaterWithoutSS.format(new Date(seconds * 1000L));
    }

    public static CharSequence formatUnitDate(long seconds) {
        return getYYYY_MM_DD(seconds * 1000L);
    }

    /**
     * 相对时间: 刚刚, N分钟前, N小时前, 超过一天显示日期时间.
     */
    public static CharSequence formatUnitTime(long seconds) {
        long diff = System.currentTimeMillis() / 1000L - seconds;
        if (diff < 60) {
            return "刚刚";
        } else if (diff < 3600) {
            return diff / 60 + "分钟前";
        } else if (diff < 86400) {
            return diff / 3600 + "小时前";
        }
        return getDateFormaterWithoutSS(seconds);
    }
}
