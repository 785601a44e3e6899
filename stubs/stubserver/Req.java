// Stand-in for Hiledou's servers: one parsed request.
package stubserver;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;

import com.sun.net.httpserver.HttpExchange;

/**
 * One request: its path without leading, trailing or doubled slashes, and its parameters from the
 * query, a form body or a multipart body (GET and POST alike), plus the player its OAuth token stands for.
 */
final class Req {

	private static final Pattern PART = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");
	private static final Pattern TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");

	final String method;
	final String path;
	final String[] seg;
	final Map<String, String> params = new HashMap<>();
	final Map<String, byte[]> files = new HashMap<>();
	final HttpExchange ex;
	private final Store store;

	Req(HttpExchange ex, Store store) throws IOException {
		this.ex = ex;
		this.store = store;
		method = ex.getRequestMethod();
		// The raw form, as a double slash ("//systems/report") would otherwise read as a host.
		String raw = ex.getRequestURI().toString();
		int q = raw.indexOf('?');
		path = (q < 0 ? raw : raw.substring(0, q)).replaceAll("/+", "/").replaceAll("^/|/$", "");
		seg = path.split("/");
		if (q >= 0) {
			form(raw.substring(q + 1));
		}
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = header("Content-Type");
		if (type.startsWith("multipart/")) {
			multipart(body, type.substring(type.indexOf("boundary=") + 9).replaceAll(";.*", "").replace("\"", ""));
		} else if (type.contains("urlencoded")) {
			form(new String(body, StandardCharsets.UTF_8));
		}
	}

	private void form(String text) {
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
			}
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IllegalArgumentException | IOException e) {
			return s;
		}
	}

	private void multipart(byte[] body, String boundary) {
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split(Pattern.quote("--" + boundary))) {
			int h = part.indexOf("\r\n\r\n");
			Matcher m = PART.matcher(h < 0 ? "" : part.substring(0, h));
			if (!m.find()) {
				continue;
			}
			String data = part.substring(h + 4);
			byte[] bytes = (data.endsWith("\r\n") ? data.substring(0, data.length() - 2) : data)
					.getBytes(StandardCharsets.ISO_8859_1);
			if (m.group(2) != null) {
				files.put(m.group(1), bytes);
			} else {
				params.put(m.group(1), new String(bytes, StandardCharsets.UTF_8));
			}
		}
	}

	String p(String key) {
		String v = params.get(key);
		return v == null ? "" : v.trim();
	}

	long n(String key, long def) {
		try {
			return Long.parseLong(p(key));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	String header(String name) {
		String v = ex.getRequestHeaders().getFirst(name);
		return v == null ? "" : v;
	}

	/** A field of the app's User-Agent, "…(android:14;…;device_model:Pixel;…)". */
	String ua(String key) {
		Matcher m = Pattern.compile("[(;]" + key + ":([^;)]*)").matcher(header("User-Agent"));
		return m.find() ? m.group(1) : "";
	}

	String token() {
		Matcher m = TOKEN.matcher(header("Authorization"));
		return m.find() ? decode(m.group(1)) : "";
	}

	/** The player that the request's OAuth access token was issued to, or null. */
	JSONObject me() {
		Long uid = store.accessTokens.get(token());
		return uid == null ? null : store.find("players", uid);
	}

	JSONObject needMe() {
		JSONObject me = me();
		if (me == null) {
			throw new Fail(403, "请先登录");
		}
		return me;
	}

	/** The player named by a parameter, else the signed-in one. */
	JSONObject player(String key) {
		return p(key).isEmpty() ? me() : store.find("players", p(key));
	}
}
