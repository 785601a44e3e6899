/*
 * On any broadcast it receives, sets a wakeup alarm that starts SkynetService 120000 ms (two
 * minutes) later on the elapsed-realtime clock.
 */
package com.talvetro.hiledou.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class OnBootReceiver extends BroadcastReceiver {
	private static final long DELAY = 2 * 60 * 1000;

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent(context, SkynetService.class);
		// Request code 0 with no flags gives an equal PendingIntent each time, so a repeat
		// broadcast replaces the pending alarm instead of adding another.
		PendingIntent pi = PendingIntent.getService(context, 0, serviceIntent,
				0);
		AlarmManager mgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		long t = SystemClock.elapsedRealtime() + DELAY;
		mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, t, pi);
	}

}
