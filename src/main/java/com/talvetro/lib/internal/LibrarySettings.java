package com.talvetro.lib.internal;

/**
 * 应用的OAuth consumer key和secret
 */
public class LibrarySettings {

    final String key;

    final String secret;

    public LibrarySettings(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
