package com.talvetro.hiledou.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.talvetro.hiledou.Accounts;
import com.talvetro.hiledou.Screens;

import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/** What the SNS tests share: binding an account from the account settings. */
final class SnsBinding {

	/**
	 * Taps a bind button of the settings, runs the screen it opens (fill, if given, fills it in and
	 * submits), then hands that screen's result back to the settings.
	 */
	static Activity bind(Activity settings, int button, Class<? extends Activity> screen, Consumer<Activity> fill)
			throws InterruptedException {
		Accounts.tap(settings.findViewById(button));
		ShadowActivity.IntentForResult started = Shadows.shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(screen, started.intent).setup().get();
		if (fill != null) {
			fill.accept(a);
		}
		for (int i = 0; i < 100 && !a.isFinishing(); i++) {
			Screens.idle(50);
		}
		Shadows.shadowOf(settings).receiveResult(started.intent, Shadows.shadowOf(a).getResultCode(),
				Shadows.shadowOf(a).getResultIntent());
		Screens.idle(2000);
		return a;
	}
}
