/*
 * Abstract FragmentActivity base that adds no members of its own.
 */
package com.talvetro.hiledou;

import android.support.v4.app.FragmentActivity;

public abstract class LibActivity extends FragmentActivity {
}
