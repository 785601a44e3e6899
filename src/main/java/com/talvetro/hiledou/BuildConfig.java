package com.talvetro.hiledou;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
