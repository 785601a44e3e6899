package com.talvetro.hiledou;

import android.app.Activity;
import android.widget.EditText;

import com.talvetro.hiledou.activity.UserLoginActivity;
import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.internal.DGCInternal;

import org.robolectric.Robolectric;

/** Signs in through the login screen, as the user does (seed accounts: demo/demo123, alice/alice123, bob/bob123). */
public final class SignIn {

	public static Player as(String name, String password) throws InterruptedException {
		// signed out, as the app starts (the singleton outlives the test's application)
		DGCInternal.getInstance().setCurrentPlayer(null);
		Activity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_login_account)).setText(name);
		((EditText) login.findViewById(R.id.et_login_password)).setText(password);
		Screens.idle(750); // taps closer than 700 ms to the last one are ignored
		login.findViewById(R.id.btnLogin).performClick();
		for (int i = 0; i < 100 && DGCInternal.getInstance().getCurrentPlayer() == null; i++) {
			Screens.idle(100);
		}
		return DGCInternal.getInstance().getCurrentPlayer();
	}
}
