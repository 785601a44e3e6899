/*
 * Always valid. Opens the activities tab of HomeActivity at the fixed subtab "3" and ignores any
 * parameters.
 */
package com.talvetro.hiledou.helpers.action;

import android.content.Context;
import android.content.Intent;

import com.talvetro.hiledou.activity.HomeActivity;

public class CardBoxAction extends Action {

	public CardBoxAction(Context context, String action, boolean bPush) {
		super(context, action, bPush);
	}

	@Override
	public Intent paraseAction() {
		Intent intent = new Intent();
		intent.setClass(mContext, HomeActivity.class);
		intent.putExtra("TAB", "ACTIVITIES");
		// The subtab is passed as the string "3", the same form as subtabs parsed from action
		// strings.
		intent.putExtra("SUBTAB", "3");
		return intent;
	}
	
	@Override
	public boolean checkAction() {
		
		return true;
		}

}
