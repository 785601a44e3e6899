// Stand-in for Hiledou's servers: the game catalogue endpoints.
package stubserver;

import static stubserver.Store.a;
import static stubserver.Store.b;
import static stubserver.Store.l;
import static stubserver.Store.list;
import static stubserver.Store.o;
import static stubserver.Store.page;
import static stubserver.Store.s;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * The game catalogue: lists, views, categories, game sets, recommendations, rankings, coverflows, ads,
 * bricks, open-server entries, activities and gift cards, package verification, update checks and
 * download counts.
 */
@SuppressWarnings("unchecked")
final class Catalog {

	private final Store store;

	Catalog(Store store) {
		this.store = store;
	}

	Object handle(Req r) {
		List<JSONObject> games = store.t("games");
		switch (r.path) {
		case "game":
			return listed(filter(r.p("field"), r.p("value")), r);
		case "game/played":
			return listed(store.games(played(r.p("player_id"))), r);
		case "games/relate":
			JSONObject g = store.need("games", r.p("id"));
			List<JSONObject> same = filter("category_id", s(g, "category_id"));
			same.remove(g);
			return listed(sorted(same, "player_count", "desc"), r);
		case "games/net_game":
			return listed(sorted(net(true), "player_count", "desc"), r);
		case "games/playing":
			List<JSONObject> playing = sorted(games, "player_count", "desc");
			playing.sort(Comparator.comparingLong(x -> -l(x, "last_download")));
			return store.gameList(page(playing, 0, 10));
		case "games/promote":
			List<JSONObject> promoted = new ArrayList<>(games);
			promoted.removeIf(x -> s(x, "promote_reason").isEmpty());
			return store.gameList(sorted(promoted, "player_count", "desc"));
		case "hot_list/games":
			return o("net", store.gameList(page(sorted(net(true), "player_count", "desc"), 0, 10)), "local",
					store.gameList(page(sorted(net(false), "player_count", "desc"), 0, 10)));
		case "games/guess_words":
			Set<String> words = new LinkedHashSet<>();
			for (JSONObject x : games) {
				if (s(x, "name").toLowerCase().contains(r.p("word").toLowerCase()) && words.size() < 10) {
					words.add(s(x, "name"));
				}
			}
			return a(words);
		case "games/verify":
			return verify(r.p("query").split(","));
		case "games/version_check":
			return versionCheck((List<JSONObject>) JSONValue.parse(r.p("data")));
		case "game/filter":
			return filterInstalled(r);
		case "games/download":
			return download(r);
		case "news/service":
			List<JSONObject> open = new ArrayList<>(store.t("open_servers"));
			open.sort(Comparator.comparingLong(x -> l(x, "service_time")));
			JSONArray out = new JSONArray();
			for (JSONObject e : page(open, r.n("offset", 0), r.n("limit", 20))) {
				JSONObject o = store.kaifu(e);
				o.put("game", store.game(store.need("games", s(e, "game_id"))));
				out.add(o);
			}
			return o("list", out);
		case "category":
			JSONArray cats = new JSONArray();
			for (JSONObject c : sorted(store.t("categories"), "priority", "asc")) {
				cats.add(store.category(c));
			}
			return cats;
		case "gameset":
			JSONArray sets = new JSONArray();
			for (JSONObject set : sorted(store.t("gamesets"), "priority", "asc")) {
				if (r.p("type").isEmpty() || r.p("type").equals(s(set, "type"))) {
					sets.add(gameSet(set));
				}
			}
			return sets;
		case "index/main":
			String source = r.p("source").equals("zaiyan") ? "zaiyan" : "recommends";
			List<JSONObject> recommends = store.games(list(store.obj("recommends"), r.p("source")));
			return o(source, o("list", store.gameList(page(recommends, r.n("offset", 0), r.n("limit", 20)))));
		case "coverflow":
		case "coverflows/push_game":
			JSONArray clips = new JSONArray();
			for (JSONObject c : store.t("coverflows")) {
				clips.add(o("id", s(c, "id"), "priority", s(c, "priority"), "image_url", store.img(480, 200, s(c, "color")),
						"actions", s(c, "action"), "title", s(c, "title")));
			}
			return clips;
		case "coverflows/net_game":
			JSONArray ads = new JSONArray();
			for (JSONObject c : store.t("ads")) {
				ads.add(o("id", s(c, "id"), "priority", s(c, "priority"), "image_url", store.img(480, 120, s(c, "color")),
						"action", s(c, "action")));
			}
			return ads;
		case "bricks":
			return bricks("home", 0, 100);
		case "bricks/square_list":
			return bricks("square", 0, 100);
		case "bricks/mito_list":
			return bricks("mito", r.n("offset", 0), r.n("limit", 20));
		case "index/menu":
			JSONObject menu = store.obj("ranks");
			JSONArray ranks = new JSONArray();
			for (Object rank : list(menu, "list")) {
				ranks.add(o("id", s((JSONObject) rank, "id"), "title", s((JSONObject) rank, "title"), "url",
						"ranks/" + s((JSONObject) rank, "id")));
			}
			return o("default", l(menu, "default"), "title", s(menu, "title"), "list", ranks);
		case "lottery/games":
			List<JSONObject> lottery = new ArrayList<>(games);
			lottery.removeIf(x -> !b(x, "lottery"));
			return listed(lottery, r);
		case "lottery/chance":
			JSONObject chances = store.obj("lottery_chances");
			chances.put(r.p("udid"), l(chances, r.p("udid")) + 1);
			return o("udid", r.p("udid"), "chances", chances.get(r.p("udid")));
		case "activity":
			List<JSONObject> acts = sorted(store.t("activities"), "created", "desc");
			JSONArray beans = new JSONArray();
			for (JSONObject act : page(acts, r.n("offset", 0), r.n("limit", 20))) {
				beans.add(activity(act));
			}
			return beans;
		case "cards":
			return card(store.need("activities", r.p("activity_id")), r.me());
		case "Packet/index":
			JSONArray packets = new JSONArray();
			for (JSONObject x : sorted(store.t("packets"), "sort", "asc")) {
				long size = 0;
				for (Object f : faces(x)) {
					size += l((JSONObject) f, "file_size");
				}
				packets.add(o("id", l(x, "id"), "packet_name", s(x, "name"), "packet_icon", store.img(64, 64, s(x, "color")),
						"sort", l(x, "sort"), "packet_type", s(x, "type"), "packet_mark", s(x, "mark"), "packet_size", size,
						"file_num", l(x, "count")));
			}
			return o("data", packets);
		case "Packet/file_list":
			return o("data", faces(store.need("packets", r.p("id"))));
		case "version/check":
			JSONObject rel = store.obj("release");
			return o("version", l(rel, "version"), "version_name", s(rel, "version_name"), "is_force",
					b(rel, "is_force"), "download_url", store.base + "files/app/hiledou-" + s(rel, "version_name") + ".apk",
					"release_note", s(rel, "release_note"), "title", s(rel, "title"));
		default:
			return byPath(r);
		}
	}

	/** Paths that carry their arguments as segments. */
	private Object byPath(Req r) {
		String[] seg = r.seg;
		String head = seg.length > 1 ? seg[0] + "/" + seg[1] : seg[0];
		switch (seg.length > 2 ? head : "") {
		case "games/view":
			JSONObject g = store.need("games", seg[2]);
			return seg.length > 3 && seg[3].equals("1") ? store.profile(g) : store.game(g);
		case "Gamesets/getGames":
			List<JSONObject> inSet = store.games(list(store.need("gamesets", seg[2]), "games"));
			return store.gameList(page(inSet, num(seg, 3, 0), num(seg, 4, 20)));
		case "categories/view":
			return store.category(store.need("categories", seg[2]));
		case "gamesets/view":
			return gameSet(store.need("gamesets", seg[2]));
		case "keywords/index":
			return o("keyword", a(page(list(store.seed, "keywords"), num(seg, 2, 0), num(seg, 3, 10))));
		case "systems/start":
			return splash(num(seg, 2, 0));
		case "follows/add":
		case "follows/remove":
		case "follows/check":
			JSONObject me = r.needMe();
			String gid = s(store.need("games", seg[2]), "id");
			List<Object> followed = list(me, "followed_games");
			if (seg[1].equals("check")) {
				return Store.has(me, "followed_games", gid) ? 1 : 0;
			}
			followed.remove(gid);
			if (seg[1].equals("add")) {
				followed.add(0, gid);
			}
			return true;
		case "follows/index":
			JSONArray follows = new JSONArray();
			List<Object> ids = list(store.need("players", seg[2]), "followed_games");
			for (JSONObject x : page(store.games(ids), num(seg, 3, 0), num(seg, 4, 20))) {
				follows.add(o("Game", store.game(x)));
			}
			return follows;
		}
		if (seg[0].equals("ranks") && seg.length == 2) {
			JSONObject rank = null;
			for (Object x : list(store.obj("ranks"), "list")) {
				rank = s((JSONObject) x, "id").equals(seg[1]) ? (JSONObject) x : rank;
			}
			if (rank == null) {
				throw new Fail(404, "没有这个排行榜");
			}
			List<JSONObject> ranked = rank.get("category_id") == null ? store.t("games")
					: filter("category_id", s(rank, "category_id"));
			// A ranking is ordered by its own measure, whatever order the list page asks for.
			ranked = sorted(ranked, s(rank, "sort"), "desc");
			return o("list", store.gameList(page(ranked, r.n("offset", 0), r.n("limit", 20))));
		}
		return null;
	}

	private static long num(String[] seg, int i, long def) {
		try {
			return Long.parseLong(seg[i]);
		} catch (RuntimeException e) {
			return def;
		}
	}

	private JSONArray listed(List<JSONObject> games, Req r) {
		return store.gameList(page(sorted(games, r.p("sort"), r.p("order")), r.n("offset", 0), r.n("limit", 20)));
	}

	private List<JSONObject> filter(String field, String value) {
		List<JSONObject> out = new ArrayList<>(store.t("games"));
		if (field.equals("category_id")) {
			out.removeIf(g -> !s(g, "category_id").equals(value));
		} else if (field.equals("name")) {
			out.removeIf(g -> !s(g, "name").toLowerCase().contains(value.toLowerCase()));
		}
		return out;
	}

	private List<JSONObject> net(boolean net) {
		List<JSONObject> out = new ArrayList<>(store.t("games"));
		out.removeIf(g -> b(store.need("categories", s(g, "category_id")), "net") != net);
		return out;
	}

	/** Sorts by a numeric field, descending unless order is "asc"; an empty field keeps the order. */
	static List<JSONObject> sorted(List<JSONObject> items, String field, String order) {
		List<JSONObject> out = new ArrayList<>(items);
		if (!field.isEmpty()) {
			Comparator<JSONObject> by = Comparator.comparingDouble(x -> {
				try {
					return Double.parseDouble(s(x, field));
				} catch (NumberFormatException e) {
					return 0;
				}
			});
			out.sort(order.equals("asc") ? by : by.reversed());
		}
		return out;
	}

	/** The ids of the games a player downloaded, latest first. */
	List<Object> played(String uid) {
		List<Object> ids = new ArrayList<>();
		List<JSONObject> downloads = new ArrayList<>(store.t("downloads"));
		downloads.sort(Comparator.comparingLong(x -> -l(x, "created")));
		for (JSONObject d : downloads) {
			if (!uid.isEmpty() && s(d, "player_id").equals(uid) && !ids.contains(s(d, "game_id"))) {
				ids.add(s(d, "game_id"));
			}
		}
		return ids;
	}

	/** The emoticons of a pack: count squares in shades stepping from the pack's colour. */
	private JSONArray faces(JSONObject pack) {
		JSONArray out = new JSONArray();
		for (int i = 0; i < l(pack, "count"); i++) {
			int rgb = (Integer.parseInt(s(pack, "color"), 16) + i * 0x0f1f2f) & 0xffffff;
			out.add(o("id", l(pack, "id") * 100 + i, "packet_id", l(pack, "id"), "file_name", "face_" + i, "file_size",
					(long) Media.png(64, 64, rgb).length, "file_url", store.img(64, 64, String.format("%06x", rgb)), "file_ext", "png"));
		}
		return out;
	}

	private JSONObject gameSet(JSONObject set) {
		return o("id", s(set, "id"), "name", s(set, "name"), "image_url", store.img(200, 120, s(set, "color")),
				"priority", s(set, "priority"), "promote_image_url", store.img(480, 200, s(set, "color")), "description",
				s(set, "description"), "remark", s(set, "remark"), "commentTotal",
				String.valueOf(store.comments("set", s(set, "id")).size()));
	}

	private JSONArray bricks(String wall, long offset, long limit) {
		List<JSONObject> bricks = new ArrayList<>(store.t("bricks"));
		bricks.removeIf(x -> !s(x, "wall").equals(wall));
		JSONArray out = new JSONArray();
		for (JSONObject x : page(sorted(bricks, "priority", "asc"), offset, limit)) {
			out.add(o("id", s(x, "id"), "title", s(x, "title"), "action", s(x, "action"), "bg_color", s(x, "color"),
					"colspan", s(x, "colspan"), "priority", s(x, "priority"), "width", s(x, "width"), "height",
					s(x, "height"), "image_url", store.img((int) l(x, "width"), (int) l(x, "height"), s(x, "color"))));
		}
		return out;
	}

	private JSONObject verify(String[] packages) {
		JSONArray games = new JSONArray(), others = new JSONArray(), black = new JSONArray();
		for (String pkg : packages) {
			if (pkg.isEmpty()) {
				continue;
			}
			(Store.has(store.seed, "blacklist", pkg) ? black : byBundle(pkg) != null ? games : others).add(pkg);
		}
		return o("timestamp", Store.now(), "games", games, "no_games", others, "black_list", black);
	}

	private JSONObject byBundle(String pkg) {
		for (JSONObject g : store.t("games")) {
			if (s(g, "bundle_id").equals(pkg)) {
				return g;
			}
		}
		return null;
	}

	private JSONArray versionCheck(List<JSONObject> installed) {
		JSONArray out = new JSONArray();
		for (JSONObject local : installed == null ? new ArrayList<JSONObject>() : installed) {
			JSONObject g = byBundle(s(local, "package_name"));
			if (g != null && l(g, "version_code") > l(local, "version_code")) {
				out.add(store.profile(g));
			}
		}
		return out;
	}

	private JSONArray filterInstalled(Req r) {
		JSONArray games = new JSONArray();
		for (String pkg : r.p("data").split(";")) {
			if (byBundle(pkg) != null) {
				games.add(pkg);
			}
		}
		JSONObject me = r.me();
		store.log("installed", o("player", me == null ? "" : s(me, "id"), "games", games));
		return games;
	}

	private boolean download(Req r) {
		JSONObject g = store.need("games", r.p("id"));
		g.put("player_count", l(g, "player_count") + 1);
		g.put("last_download", Store.now());
		store.t("downloads").add(o("game_id", s(g, "id"), "player_id", r.p("player_id"), "created", Store.now()));
		return true;
	}

	private JSONObject activity(JSONObject act) {
		JSONObject o = o("game", store.game(store.need("games", s(act, "game_id"))), "icon_url",
				store.img(100, 100, s(act, "color")), "card_left", l(act, "card_total") - store.count("cards", "activity_id", act));
		for (String k : new String[] { "id", "title", "content", "action", "description", "remark", "type", "game_id",
				"service_id", "start_time", "end_time", "created", "card_total" }) {
			o.put(k, s(act, k));
		}
		return o;
	}

	/** A gift card of the activity: the one this player already has, else the next free one. */
	private String card(JSONObject act, JSONObject me) {
		for (JSONObject c : store.t("cards")) {
			if (me != null && s(c, "activity_id").equals(s(act, "id")) && s(c, "player_id").equals(s(me, "id"))) {
				return s(c, "card");
			}
		}
		int issued = store.count("cards", "activity_id", act);
		if (issued >= l(act, "card_total")) {
			throw new Fail(1, "礼包已领完");
		}
		String card = String.format("HD%03d%05d%04X", l(act, "id"), issued + 1, (s(act, "title") + issued).hashCode() & 0xffff);
		store.t("cards").add(o("activity_id", s(act, "id"), "player_id", me == null ? "" : s(me, "id"), "card", card,
				"created", Store.now()));
		return card;
	}

	private JSONObject splash(long clientTimestamp) {
		JSONObject splash = store.obj("splash");
		if (splash == null) {
			return o("timestamp", Store.now(), "image_url", "", "state", 0L);
		}
		long ts = l(splash, "timestamp");
		return o("timestamp", ts, "image_url", store.img(480, 800, s(splash, "color")), "state", ts == clientTimestamp ? 2L : 1L);
	}
}
