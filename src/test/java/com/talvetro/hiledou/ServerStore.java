package com.talvetro.hiledou;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/** The stand-in server's store as its operators see it (its _store/<table> endpoint): read a table, add a record. */
public final class ServerStore {

	/** The records of a table, e.g. "reports", or "log_track" for the analytics posts the server received. */
	@SuppressWarnings("unchecked")
	public static List<JSONObject> table(String name) throws IOException {
		return (List<JSONObject>) call(name, null).get("result");
	}

	/** Adds a record of the fields key, value, … to a table (e.g. a push message) and returns it with its id. */
	public static JSONObject add(String table, String... kv) throws IOException {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		return (JSONObject) call(table, form.toString()).get("result");
	}

	private static JSONObject call(String table, String form) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("hiledou.server") + "_store/" + table).openConnection();
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = c.getInputStream()) {
			return (JSONObject) JSONValue.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
