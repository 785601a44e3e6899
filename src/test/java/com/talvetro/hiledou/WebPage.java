package com.talvetro.hiledou;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONValue;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The page side of a screen's WebView, which Robolectric neither loads nor scripts: fetches the page the app
 * loaded from the stand-in server, reports it finished as the WebView would (the app then dumps the HTML to the
 * console for its page check), and calls the iDS bridge as the page's script does.
 */
public final class WebPage {

	public final WebView view;
	public final ShadowWebView shadow;
	private String current;

	public WebPage(View root) {
		view = find(root);
		shadow = Shadows.shadowOf(view);
	}

	/** The last URL the app loaded: a page, or a "javascript:" call into the page. */
	public String url() {
		return shadow.getLastLoadedUrl();
	}

	/** Lets the main looper run for ms and returns the "javascript:" calls the app made into the page meanwhile. */
	public java.util.List<String> calls(long ms) throws Exception {
		java.util.List<String> seen = new java.util.ArrayList<String>();
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			Screens.idle(20);
			String u = url();
			if (u != null && u.startsWith("javascript:") && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(u))) {
				seen.add(u);
			}
		}
		return seen;
	}

	/** Loads the last page URL as the WebView would; returns its HTML. */
	public String load() throws Exception {
		return load(url());
	}

	public String load(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestProperty("User-Agent", view.getSettings().getUserAgentString());
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		String html = out.toString("UTF-8");
		finished(url, html);
		return html;
	}

	/** The page at url has finished loading with this HTML (a new history entry unless it was the current page). */
	public void finished(String url, String html) throws Exception {
		if (!url.equals(current)) {
			shadow.pushEntryToHistory(url);
		}
		current = url;
		shadow.getWebViewClient().onPageFinished(view, url);
		Screens.idle(50);
		if (url().startsWith("javascript:console.log('htmlbody://'")) {
			shadow.getWebChromeClient().onConsoleMessage(
					new ConsoleMessage("htmlbody://" + html, url, 1, ConsoleMessage.MessageLevel.LOG));
		}
		Screens.idle(50);
		// a real WebView's getUrl() stays on the page when the app runs "javascript:" in it
		ReflectionHelpers.setField(shadow, "originalUrl", url);
	}

	/** A forum thread page's answer to the app's API.fireEvent('committhread'): it hands its reply form to iDS.postComment. */
	public void commitThread(String html) throws Exception {
		if (!"javascript:if(API){API.fireEvent('committhread');}".equals(url())) {
			throw new AssertionError("the app asked the page for " + url());
		}
		Matcher m = Pattern.compile("API\\.data=\\{\"d\":(\".*?\")\\}\\.d;").matcher(html);
		if (!m.find()) {
			throw new AssertionError("not a thread page");
		}
		call("postComment", JSONValue.parse(m.group(1)));
	}

	/** The page at url could not be reached. */
	public void failed(String url) throws Exception {
		shadow.getWebViewClient().onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", url);
		Screens.idle(50);
	}

	/** Calls iDS.method(args) as the page's script does, then lets the main looper run. */
	public Object call(String method, Object... args) throws Exception {
		Object bridge = shadow.getJavascriptInterface("iDS");
		for (Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				Object r = m.invoke(bridge, args);
				Screens.idle(100);
				return r;
			}
		}
		throw new NoSuchMethodException(method);
	}

	/** A user's pull down on a pull-to-refresh view, released past its header (as the view sees it once it intercepts). */
	public static void pull(View view) throws Exception {
		PullToRefreshBase<?> ptr = (PullToRefreshBase<?>) view;
		long t = SystemClock.uptimeMillis();
		ptr.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		ptr.onInterceptTouchEvent(MotionEvent.obtain(t, t + 1, MotionEvent.ACTION_MOVE, 100, 60, 0));
		ptr.onTouchEvent(MotionEvent.obtain(t, t + 2, MotionEvent.ACTION_MOVE, 100, 100, 0));
		ptr.onTouchEvent(MotionEvent.obtain(t, t + 3, MotionEvent.ACTION_MOVE, 100, 600, 0));
		ptr.onTouchEvent(MotionEvent.obtain(t, t + 4, MotionEvent.ACTION_UP, 100, 600, 0));
		Screens.idle(100);
	}

	private static WebView find(View v) {
		if (v instanceof WebView) {
			return (WebView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = find(((ViewGroup) v).getChildAt(i));
				if (w != null) {
					return w;
				}
			}
		}
		return null;
	}
}
