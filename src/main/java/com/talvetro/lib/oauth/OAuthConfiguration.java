package com.talvetro.lib.oauth;

import com.talvetro.lib.internal.LibraryImpl;

/**
 * 授权模块的配置
 */
public class OAuthConfiguration {

    static boolean sDebug;

    /**
     * @param debug 为true时记录授权失败的原因
     */
    public static void initConfiguration(LibraryImpl internal, boolean debug) {
        sDebug = debug;
    }
}
