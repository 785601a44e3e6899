package com.talvetro.hiledou.utils;

public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * 字节数 (数字字符串) 转为可读大小, 如 "1.50M". 非数字原样返回.
     */
    public static String size(String bytes) {
        if (isEmpty(bytes)) {
            return "";
        }
        try {
            return Utils.getFileSize((long) Double.parseDouble(bytes));
        } catch (NumberFormatException e) {
            return bytes;
        }
    }

    public static String join(String[] items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(items[i]);
        }
        return sb.toString();
    }
}
