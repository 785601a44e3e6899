package com.talvetro.hiledou.bspatch;

import org.apache.commons.codec.digest.DigestUtils;

public class Util {

    /** MD5 of the UTF-8 bytes, as hex */
    public static String MD5(String s) {
        return DigestUtils.md5Hex(s);
    }
}
