/*
 * Always valid. Opens the GAME tab of HomeActivity, with a subtab taken from the parameters when
 * present.
 */
package com.talvetro.hiledou.helpers.action;

import android.content.Context;
import android.content.Intent;

import com.talvetro.hiledou.activity.HomeActivity;

public class GameAction extends Action {
	
	public GameAction(Context context, String action, boolean bPush) {
		super(context, action, bPush);
	}


	@Override
	public boolean checkAction() {
		return true;
	}


	@Override
	public Intent paraseAction() {
		
		Intent intent = new Intent();
		intent.setClass(mContext, HomeActivity.class);
		intent.putExtra("TAB", "GAME");
		
		if(mParams != null) {
			 String[] paar = mParams.split(":");
			 intent.putExtra("SUBTAB", paar[0]);
		}
		return intent;
	}

}
