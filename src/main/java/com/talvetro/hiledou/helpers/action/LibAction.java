/*
 * Holds two shared string constants and declares no behaviour.
 */
package com.talvetro.hiledou.helpers.action;

public abstract class LibAction {
    public static final String FACE_PLUGIN = "face_plugin";
    public static final String LOGIN = "login";
}
