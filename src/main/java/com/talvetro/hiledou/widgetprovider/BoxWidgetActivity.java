/*
 * Opens the game box by logging a page view and tracking events, then shows BoxWidgetDialog as a
 * dialog fragment. The fragment transaction removes any earlier fragment tagged "dialog" first, so
 * only one dialog is shown. It is also added to the back stack, so Back dismisses the dialog.
 */
package com.talvetro.hiledou.widgetprovider;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.talvetro.hiledou.BaseActivity;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.models.GameTraceEventModel;
import com.talvetro.lib.analysis.SkyNetAgent;

import java.util.HashMap;

public class BoxWidgetActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		HashMap<String, String> args = new HashMap<String, String>();
        args.put("PAGE_ID", "GAMECENTER_PAGE_GAMEBOX");
        SkyNetAgent.logEvent("GAME_CENTER.ON_PAGE_VIEW", args);
        
		// stat
		DSTrackAPI.getInstance().trackEvent("p5");
        
		// The "open" and "destroy" widget trace events are sent only when getCurrentVersionType()
		// returns 1. They are sent one after the other during onCreate.
		if(DGCInternal.getInstance().getCurrentVersionType() == 1){
			GameTraceEventModel.getInstance().trackEvent("widget", "open", "", (int)System.currentTimeMillis());
		}

		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		
		if(DGCInternal.getInstance().getCurrentVersionType() == 1){
			GameTraceEventModel.getInstance().trackEvent("widget", "destroy", "", (int)System.currentTimeMillis());
		}
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		DialogFragment newFragment = new BoxWidgetDialog();
		newFragment.show(ft, "dialog");
	}
}
