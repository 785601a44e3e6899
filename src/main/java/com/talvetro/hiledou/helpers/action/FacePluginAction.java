/*
 * Launches PluginActivity for a result with request code 8. It can be built from a Context or from
 * a Fragment, so the result returns to whichever started it. doAction is overridden, so
 * paraseAction, the parameters and the push flags are never used.
 */
package com.talvetro.hiledou.helpers.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.talvetro.hiledou.activity.PluginActivity;

public class FacePluginAction extends Action {
	/**
	 * Set only by the Fragment constructor; when non-null it takes precedence over mContext.
	 */
	private Fragment mFragment;

	public FacePluginAction(Context context, String action, boolean bPush) {
		super(context, action, bPush);
	}

	/**
	 * mContext and mParams stay unset here, so doAction must use the fragment path.
	 */
	public FacePluginAction(Fragment fragment, String action, boolean bPush) {
		mFragment = fragment;
		mAction = action;
		this.bPush = bPush;

	}

	@Override
	public Intent paraseAction() {
		return null;
	}

	@Override
	public boolean checkAction() {

		return true;
	}

	@Override
	public void doAction() {
		Intent intent;
		// A fragment-based action has no context of its own, so use the fragment's activity
		intent = new Intent(mFragment != null ? mFragment.getActivity() : mContext, PluginActivity.class);
		if (mFragment != null) {
			// The Context branch casts mContext to Activity, so a Context-built instance needs an
			// Activity to receive the result.
			mFragment.startActivityForResult(intent, 8);
		} else {
			((Activity) mContext).startActivityForResult(intent, 8);
		}
	}

}
