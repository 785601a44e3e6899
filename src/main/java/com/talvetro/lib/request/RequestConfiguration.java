package com.talvetro.lib.request;

import com.talvetro.lib.internal.LibraryImpl;

/**
 * 请求模块的配置
 */
public class RequestConfiguration {

    static boolean sDebug;

    /**
     * @param debug 为true时记录每个请求的地址和应答状态
     */
    public static void initConfiguration(LibraryImpl internal, boolean debug) {
        sDebug = debug;
    }
}
