package com.talvetro.lib.config;

import com.talvetro.lib.internal.LibraryImpl;

/**
 * 库的总体配置
 */
public class LibraryConfiguration {

    /**
     * @param debug 是否输出库的调试日志
     */
    public static void initConfiguration(LibraryImpl internal, boolean debug) {
        internal.setLogEnabled(debug);
    }
}
