package com.talvetro.hiledou.helpers.action;

import android.content.Context;
import android.content.Intent;

import com.talvetro.hiledou.activity.GameCategoryActivity;

public class CategoryAction extends Action
{


	public CategoryAction(Context context, String action, boolean bPush)
	{
		super(context, action, bPush);
	}

	@Override
	public boolean checkAction()
	{
		if (mParams == null)
			return false;
		String[] paar = mParams.split(":");
		// Exactly two parts are required; a name that itself contains ':' is rejected.
		if (paar.length == 2)
			return true;
		return false;
	}

	@Override
	public Intent paraseAction()
	{
		if (mParams == null)
			return null;
		Intent intent = new Intent();
		// The part count is not checked again here, so call this only after checkAction passes;
		// with fewer than two parts, paar[1] does not exist.
		String[] paar = mParams.split(":");
		intent.setClass(mContext, GameCategoryActivity.class);
		intent.putExtra("CATEGORY_ID", paar[0]);
		intent.putExtra("CATEGORY_NAME", paar[1]);

		return intent;
	}
}
