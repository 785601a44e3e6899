package com.talvetro.lib.analysis;

import com.talvetro.lib.internal.LibraryImpl;

/**
 * 统计模块的配置。配置之前SkyNetAgent只把事件留在队列里，不发送。
 */
public class AnalysisConfiguration {

    static LibraryImpl sInternal;

    static boolean sDebug;

    /**
     * @param internal 事件发往它的服务器地址
     * @param debug 为true时记录每批事件的发送结果
     */
    public static void initConfiguration(LibraryImpl internal, boolean debug) {
        sInternal = internal;
        sDebug = debug;
    }
}
