package com.talvetro.hiledou;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvetro.hiledou.activity.SplashActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start of the app: Hiledou (as TestHiledou, against the stand-in server), SplashActivity,
 * then whatever screen it reaches; prints the screen's visible text and writes a screenshot.
 * Surefire's default includes don't match it: mvn -q test -Dtest=Launch [-Dactivity=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

	@Test
	public void launch() throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(
				System.getProperty("activity", SplashActivity.class.getName()));
		Activity a = Robolectric.buildActivity(cls).setup().get();
		a = Screens.follow(a, 20000);
		Screens.idle(3000);
		System.out.println("Started " + a.getApplication().getClass().getName() + " / " + a.getClass().getName());
		dump(a.getWindow().getDecorView(), "");
		File png = Screens.capture(a.getWindow().getDecorView(), new File("target/screenshots/launch.png"));
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	private static void dump(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
		}
	}
}
