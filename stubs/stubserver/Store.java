// Stand-in for Hiledou's servers: the in-memory data, seeded from seed.json.
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * The stand-in server's data: tables of JSON records seeded from seed.json and changed by the posts,
 * the OAuth tokens, the uploaded files, and the renderers that give each record the JSON types its
 * parser in the app casts to.
 */
@SuppressWarnings("unchecked")
final class Store {

	/** The data file, relative to the working directory (the project root). */
	static final String SEED = "stubs/stubserver/seed.json";

	/** Seed times are seconds relative to the server's start (negative is in the past). */
	private static final List<String> TIME_KEYS = Arrays.asList("created", "release_date", "lastpost",
			"service_time", "start_time", "end_time", "publish_date", "timestamp");

	/** Text of the tag types that BriefFragment and SearchAdapter tell apart. */
	private static final String[] TAGS = { "", "破解", "无病毒", "无广告", "有广告", "收费", "免费" };

	final String base;
	final JSONObject seed;
	final Map<String, Long> accessTokens = new HashMap<>();
	final Map<String, JSONObject> requestTokens = new HashMap<>();
	final Map<String, byte[]> uploads = new HashMap<>();

	Store(String base) throws IOException {
		this.base = base;
		String text = new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8);
		seed = (JSONObject) JSONValue.parse(text.replace("{base}", base));
		shiftTimes(seed, now());
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static void shiftTimes(Object node, long now) {
		if (node instanceof JSONObject) {
			for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
				if (TIME_KEYS.contains(e.getKey()) && e.getValue() instanceof Long) {
					e.setValue(now + (Long) e.getValue());
				} else {
					shiftTimes(e.getValue(), now);
				}
			}
		} else if (node instanceof JSONArray) {
			for (Object o : (JSONArray) node) {
				shiftTimes(o, now);
			}
		}
	}

	/** A table of records (created empty when the seed has none). */
	List<JSONObject> t(String name) {
		Object table = seed.get(name);
		if (table == null) {
			seed.put(name, table = new JSONArray());
		}
		return (List<JSONObject>) table;
	}

	JSONObject obj(String name) {
		return (JSONObject) seed.get(name);
	}

	JSONObject find(String table, Object id) {
		for (JSONObject o : t(table)) {
			if (s(o, "id").equals(String.valueOf(id))) {
				return o;
			}
		}
		return null;
	}

	JSONObject need(String table, Object id) {
		JSONObject o = find(table, id);
		if (o == null) {
			throw new Fail(404, "找不到" + table + " " + id);
		}
		return o;
	}

	JSONObject add(String table, JSONObject o) {
		long max = 0;
		for (JSONObject r : t(table)) {
			max = Math.max(max, l(r, "id"));
		}
		o.put("id", max + 1);
		t(table).add(o);
		return o;
	}

	/** Keeps a report (analytics, crash, session log …) and writes it to the server's log. */
	void log(String kind, Object data) {
		JSONObject o = new JSONObject();
		o.put("created", now());
		o.put("data", data);
		t("log_" + kind).add(o);
		System.out.println("[stubserver] " + kind + ": " + data);
	}

	// ---- values

	static String s(Map<?, ?> o, String key) {
		Object v = o == null ? null : o.get(key);
		return v == null ? "" : v.toString();
	}

	static long l(Map<?, ?> o, String key) {
		try {
			return Long.parseLong(s(o, key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static boolean b(Map<?, ?> o, String key) {
		return Boolean.TRUE.equals(o.get(key));
	}

	static List<Object> list(Map<?, ?> o, String key) {
		Object v = o.get(key);
		if (v == null) {
			v = new JSONArray();
			((Map<Object, Object>) o).put(key, v);
		}
		return (List<Object>) v;
	}

	static boolean has(Map<?, ?> o, String key, Object id) {
		for (Object v : list(o, key)) {
			if (v.toString().equals(String.valueOf(id))) {
				return true;
			}
		}
		return false;
	}

	static JSONObject o(Object... kv) {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			o.put(kv[i], kv[i + 1]);
		}
		return o;
	}

	static JSONArray a(Collection<?> items) {
		JSONArray a = new JSONArray();
		a.addAll(items);
		return a;
	}

	static <T> List<T> page(List<T> items, long offset, long limit) {
		int from = (int) Math.min(Math.max(offset, 0), items.size());
		int to = (int) Math.min(items.size(), from + Math.max(limit, 0));
		return new ArrayList<>(items.subList(from, to));
	}

	static JSONObject envelope(long code, String msg, Object result) {
		JSONObject o = o("error_code", code, "msg", msg);
		if (result != null) {
			o.put("result", result);
		}
		return o;
	}

	String img(int w, int h, String color) {
		return base + "img/" + w + "x" + h + "/" + color + ".png";
	}

	// ---- renderers shared by the handlers

	JSONObject category(JSONObject c) {
		List<String> ids = new ArrayList<>();
		for (JSONObject g : t("games")) {
			if (s(g, "category_id").equals(s(c, "id"))) {
				ids.add(s(g, "name"));
			}
		}
		return o("id", s(c, "id"), "name", s(c, "name"), "image_url", img(120, 120, s(c, "color")),
				"priority", s(c, "priority"), "count", String.valueOf(ids.size()), "games_list", String.join(",", ids));
	}

	String fileUrl(JSONObject g) {
		return base + "files/" + s(g, "id") + "/" + s(g, "bundle_id") + (b(g, "lpk") ? ".lpk" : ".apk");
	}

	/** The list form (new Game(obj)): numbers as numeric strings. */
	JSONObject game(JSONObject g) {
		JSONObject o = new JSONObject();
		for (String k : new String[] { "id", "name", "description", "bundle_id", "version", "version_code", "rating",
				"play_way", "guid", "notice", "update_info", "keywords", "characteristic", "promote_reason", "remark",
				"comment", "certificate" }) {
			if (g.get(k) != null) {
				o.put(k, s(g, k));
			}
		}
		String file = fileUrl(g);
		o.put("download_url", file);
		o.put("downloads", a(Arrays.asList(file)));
		o.put("icon_url", img(96, 96, s(g, "color")));
		o.put("size", String.valueOf(Media.game(this, g).length));
		o.put("category", category(need("categories", s(g, "category_id"))));
		JSONArray tags = new JSONArray();
		for (String type : s(g, "tags").split(",")) {
			if (!type.isEmpty()) {
				tags.add(o("tag", TAGS[Integer.parseInt(type)], "type", type));
			}
		}
		o.put("tags", tags);
		JSONArray images = new JSONArray();
		for (String shade : new String[] { "d0", "a0", "70" }) {
			images.add(img(240, 400, s(g, "color").substring(0, 4) + shade));
		}
		o.put("images", images);
		o.put("news_total", String.valueOf(count("news", "game_id", g)));
		o.put("commentCount", comments("game", s(g, "id")).size());
		JSONArray kaifu = new JSONArray();
		for (JSONObject e : t("open_servers")) {
			if (s(e, "game_id").equals(s(g, "id"))) {
				kaifu.add(kaifu(e));
			}
		}
		o.put("news_list", kaifu);
		return o;
	}

	/** The profile form (new Game(obj, true)): version_code and release_date as JSON integers. */
	JSONObject profile(JSONObject g) {
		String file = fileUrl(g);
		JSONObject o = o("id", s(g, "id"), "name", s(g, "name"), "download_url", file, "downloads",
				a(Arrays.asList(file)), "icon_url", img(96, 96, s(g, "color")), "bundle_id", s(g, "bundle_id"),
				"version_code", l(g, "version_code"), "version", s(g, "version"), "release_date", l(g, "release_date"),
				"update_info", s(g, "update_info"));
		if (g.get("certificate") != null) {
			o.put("certificate", s(g, "certificate"));
		}
		return o;
	}

	JSONObject kaifu(JSONObject e) {
		return o("id", s(e, "id"), "game_id", s(e, "game_id"), "activity_id", s(e, "activity_id"), "service_time",
				s(e, "service_time"), "gift_text", s(e, "gift_text"), "remark", s(e, "remark"));
	}

	List<JSONObject> byIds(String table, List<Object> ids) {
		List<JSONObject> out = new ArrayList<>();
		for (Object id : ids) {
			JSONObject o = find(table, id);
			if (o != null) {
				out.add(o);
			}
		}
		return out;
	}

	List<JSONObject> games(List<Object> ids) {
		return byIds("games", ids);
	}

	JSONArray gameList(List<JSONObject> games) {
		JSONArray a = new JSONArray();
		for (JSONObject g : games) {
			a.add(game(g));
		}
		return a;
	}

	int count(String table, String key, JSONObject of) {
		int n = 0;
		for (JSONObject o : t(table)) {
			n += s(o, key).equals(s(of, "id")) ? 1 : 0;
		}
		return n;
	}

	/** Comments on a game ("game") or a game set ("set"), newest first. */
	List<JSONObject> comments(String target, String id) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject c : t("comments")) {
			if (s(c, "target").equals(target) && s(c, "target_id").equals(id)) {
				out.add(c);
			}
		}
		out.sort((x, y) -> Long.compare(l(y, "created"), l(x, "created")));
		return out;
	}

	/** Player: uid is a JSON integer, the rest strings. */
	JSONObject player(JSONObject p) {
		JSONObject o = o("uid", l(p, "id"), "avatar_url", avatar(p));
		for (String k : new String[] { "name", "email", "nick_name", "gender", "birthday", "nation", "province", "city",
				"county", "location" }) {
			o.put(k, s(p, k));
		}
		return o;
	}

	String avatar(JSONObject p) {
		return p.get("avatar") != null ? base + s(p, "avatar") : img(120, 120, s(p, "color"));
	}

	String nick(Object uid) {
		JSONObject p = find("players", uid);
		return p == null ? "游客" : s(p, "nick_name");
	}
}
