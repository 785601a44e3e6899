package com.talvetro.hiledou;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** What the tests and the README's start share: running the main looper, following started screens. */
public final class Screens {

	/** Runs the main looper, its clock keeping pace, for ms milliseconds of real time, so that background replies arrive. */
	public static void idle(long ms) throws InterruptedException {
		ShadowLooper main = Shadows.shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + ms;
		do {
			Thread.sleep(20);
			long until = SystemClock.uptimeMillis() + 20;
			// One task at a time, the clock 1 ms on after each: a task that posts itself again at once
			// (an animation step such as Gallery's fling) runs a moment later, as on a device, not forever.
			Duration next;
			while (!(next = main.getNextScheduledTaskTime()).isZero() && next.toMillis() <= until) {
				main.runOneTask();
				ShadowSystemClock.advanceBy(Duration.ofMillis(1));
			}
			ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, until - SystemClock.uptimeMillis())));
		} while (System.currentTimeMillis() < end);
	}

	/** Runs the main looper until the activity starts another screen (which is then set up and returned). */
	public static Activity follow(Activity from, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			Intent next = Shadows.shadowOf(from).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				try {
					@SuppressWarnings("unchecked")
					Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
					return Robolectric.buildActivity(cls, next).setup().get();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
			idle(50);
		}
		return from;
	}

	/** Draws a view onto a bitmap and writes it as PNG (needs @GraphicsMode(NATIVE)). */
	public static File capture(View root, File out) throws IOException {
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		out.getAbsoluteFile().getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(out);
		try {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} finally {
			fos.close();
		}
		return out;
	}
}
