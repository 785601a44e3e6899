package com.talvetro.hiledou;

import static org.junit.Assert.assertNotNull;

import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.Login;
import com.talvetro.hiledou.utils.Callback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Accounts for the tests: a fresh player on the stand-in server, and signing in through the app's own login. */
public final class Accounts {

	/** Registers a new player (player/register) and returns its login name; its password is "pw1234", its e-mail name@example.com. */
	public static String fresh(String nick) throws IOException {
		return fresh(nick, "");
	}

	/** The same, with more profile fields ("&gender=f&city=…", values URL-encoded). */
	public static String fresh(String nick, String more) throws IOException {
		String name = "t" + UUID.randomUUID().toString().substring(0, 8);
		post("player/register", "name=" + name + "&password=pw1234&gender=m&email=" + name + "@example.com&nick_name="
				+ URLEncoder.encode(nick, "UTF-8") + more);
		return name;
	}

	/** Signs in as the app does (Authentication.login, type 0) and returns the current player. */
	public static Player signIn(String name, String password) throws InterruptedException {
		// the two login objects are kept for the process: forget tokens of an earlier test
		Login.getInstance(Login.LOGIN_TYPE_SINA).clearOauth();
		Login.getInstance(Login.LOGIN_TYPE_LEDOU).clearOauth();
		DGCInternal.getInstance().setCurrentPlayer(null);
		DGCInternal.getInstance().getAuthentication().login(name, password, 0, true, new Callback() {
			public void onSuccess(String object) {
			}

			public void onFail(ErrorMsg errorMsg) {
			}
		});
		for (int i = 0; i < 100 && DGCInternal.getInstance().getCurrentPlayer() == null; i++) {
			Screens.idle(50);
		}
		assertNotNull("signed in as " + name, DGCInternal.getInstance().getCurrentPlayer());
		return DGCInternal.getInstance().getCurrentPlayer();
	}

	/** Signs out: no current player and no tokens. */
	public static void signOut() {
		Login.getInstance(Login.LOGIN_TYPE_SINA).clearOauth();
		Login.getInstance(Login.LOGIN_TYPE_LEDOU).clearOauth();
		DGCInternal.getInstance().setCurrentPlayer(null);
	}

	/** A tap past the app's global 700 ms click throttle. */
	public static void tap(android.view.View v) {
		DGCInternal.gClickTime = 0;
		v.performClick();
	}

	/** A GET from the stand-in server; returns the reply's body. */
	public static String get(String pathAndQuery) throws IOException {
		try (InputStream in = new URL(System.getProperty("hiledou.server") + pathAndQuery).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** A form POST to the stand-in server; returns the reply's body. */
	public static String post(String path, String form) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("hiledou.server") + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
