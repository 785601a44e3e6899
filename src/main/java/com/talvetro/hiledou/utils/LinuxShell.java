package com.talvetro.hiledou.utils;

import java.io.File;

public class LinuxShell {

    private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su" };

    /** 设备是否有 su (已root) */
    public static boolean isRoot() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
