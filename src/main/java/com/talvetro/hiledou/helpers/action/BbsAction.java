package com.talvetro.hiledou.helpers.action;

import android.content.Context;
import android.content.Intent;

import com.talvetro.hiledou.activity.HomeActivity;

public class BbsAction extends Action
{
	public BbsAction(Context context, String action, boolean bPush)
	{
		super(context, action, bPush);
	}

	@Override
	public boolean checkAction()
	{
		// Valid only when parameters are present, even though paraseAction ignores them and always
		// opens the BBS tab.
		if (mParams != null)
			return true;
		return false;
	}

	@Override
	public Intent paraseAction()
	{
		Intent intent = new Intent();
		intent.setClass(mContext, HomeActivity.class);
		intent.putExtra("TAB", "BBS");
		return intent;
	}

}
