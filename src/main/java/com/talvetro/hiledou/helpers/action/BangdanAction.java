/*
 * Always valid. Opens BangdanActivity with no extras and ignores any parameters.
 */
package com.talvetro.hiledou.helpers.action;

import android.content.Context;
import android.content.Intent;

import com.talvetro.hiledou.activity.BangdanActivity;

public class BangdanAction extends Action {

	public BangdanAction(Context context, String action, boolean bPush) {
		super(context, action, bPush);
	}

	@Override
	public Intent paraseAction() {
		Intent intent = new Intent();
		intent.setClass(mContext, BangdanActivity.class);
		return intent;
	}

	@Override
	public boolean checkAction() {
		return true;
	}
}
