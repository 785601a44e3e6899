// Stand-in for Hiledou's servers: sign-in, players and their social endpoints.
package stubserver;

import static stubserver.Store.b;
import static stubserver.Store.has;
import static stubserver.Store.l;
import static stubserver.Store.list;
import static stubserver.Store.o;
import static stubserver.Store.page;
import static stubserver.Store.s;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Players: the OAuth sign-in (request token, authenticate, access token) and auto-registration,
 * profiles and home pages, follows and fans, weibo, notifications, game and game-set comments,
 * complaints and feedback, password reset and the SNS accounts bound to a player.
 */
@SuppressWarnings("unchecked")
final class People {

	/** The profile fields a player may change. */
	private static final List<String> PROFILE = Arrays.asList("nick_name", "gender", "birthday", "email", "nation",
			"province", "city", "county", "location");

	private final Store store;
	private final Catalog catalog;
	private final SecureRandom random = new SecureRandom();

	People(Store store, Catalog catalog) {
		this.store = store;
		this.catalog = catalog;
	}

	Object handle(Req r) {
		switch (r.path) {
		case "oauth/request_token":
			String rt = hex(8);
			store.requestTokens.put(rt, o("secret", hex(8)));
			return Reply.form("oauth_token=" + rt + "&oauth_token_secret=" + store.requestTokens.get(rt).get("secret")
					+ "&oauth_callback_confirmed=true");
		case "oauth/authenticate":
			JSONObject request = store.requestTokens.get(r.p("oauth_token"));
			if (request == null) {
				throw new Fail(401, "request token 无效");
			}
			request.put("uid", l(signIn(r), "id"));
			return Reply.form("oauth_token=" + r.p("oauth_token") + "&oauth_verifier=" + hex(4));
		case "oauth/access_token":
			JSONObject authorized = store.requestTokens.remove(r.token());
			if (authorized == null || authorized.get("uid") == null) {
				throw new Fail(401, "授权无效，请重新登录");
			}
			String[] access = issue(l(authorized, "uid"));
			return Reply.form("oauth_token=" + access[0] + "&oauth_token_secret=" + access[1] + "&uid=" + authorized.get("uid"));
		case "player/show":
			return store.player(r.needMe());
		case "player/home":
			return home(store.need("players", r.p("id")), r.player("player_id"));
		case "player/update_profile":
			return store.player(update(r.needMe(), r));
		case "player/register":
			if (r.p("name").isEmpty() || byAccount(r.p("name")) != null) {
				throw new Fail(1, "用户名已存在");
			}
			JSONObject fresh = newPlayer(r.p("nick_name"), r.p("gender"));
			fresh.put("name", r.p("name"));
			fresh.put("password", r.p("password"));
			return store.player(update(fresh, r));
		case "account/exists":
			JSONObject verify = new JSONObject();
			for (String key : new String[] { "name", "email" }) {
				if (!r.p(key).isEmpty()) {
					verify.put(key, byAccount(r.p(key)) != null);
				}
			}
			return o("verify", verify);
		case "password/reset":
			return reset(r);
		case "notifications":
			return notifications(r);
		case "notifications/unread":
			int unread = 0;
			for (JSONObject n : mine(r.player("player_id"))) {
				unread += l(n, "created") > r.n("timestamp", 0) ? 1 : 0;
			}
			return unread;
		case "notifications/delete":
			JSONObject me = r.needMe();
			List<String> ids = Arrays.asList(r.p("id").split(","));
			store.t("notifications").removeIf(n -> ids.contains(s(n, "id")) && s(n, "to_player_id").equals(s(me, "id")));
			return true;
		case "friendships/follows":
		case "friendships/fans":
		case "player/friends":
			JSONObject who = store.need("players", r.p("player_id"));
			List<JSONObject> people = r.path.endsWith("fans") ? fans(who) : follows(who);
			JSONArray info = players(page(people, r.n("offset", 0), r.n("limit", 20)));
			return o("info", info, "total_num", people.size(), "timestamp", Store.now());
		case "friends/recommend":
			JSONObject of = store.need("players", r.p("player_id"));
			List<JSONObject> others = new ArrayList<>(store.t("players"));
			others.removeIf(p -> p == of || has(of, "follows", s(p, "id")));
			others.sort((x, y) -> fans(y).size() - fans(x).size());
			return players(page(others, r.n("offset", 0), r.n("limit", 20)));
		case "follow/exist":
			return has(r.needMe(), "follows", r.p("friend_id"));
		case "friendships/create":
			return follow(r.needMe(), store.need("players", r.p("friend_id")));
		case "friendships/cancel":
		case "friendships/destroy":
			JSONObject follower = r.p("player_id").isEmpty() ? r.needMe() : store.need("players", r.p("player_id"));
			list(follower, "follows").remove(s(store.need("players", r.p("friend_id")), "id"));
			return true;
		case "weibo":
			JSONObject author = r.needMe();
			return weibo(store.add("weibos", o("author_id", s(author, "id"), "content", r.p("content"), "longitude",
					r.p("longitude"), "latitude", r.p("latitude"), "created", Store.now())));
		case "friends/update":
			JSONObject wall = store.need("players", r.p("player_id"));
			return weibos(r, w -> s(w, "author_id").equals(s(wall, "id")) || has(wall, "follows", s(w, "author_id"))
					|| s(w, "content").startsWith("@" + s(wall, "id") + " "));
		case "game_comments":
			List<JSONObject> onGame = store.comments("game", r.p("id"));
			JSONObject reply = Store.envelope(0, "", comments(page(onGame, r.n("offset", 0), r.n("limit", 20))));
			reply.put("total", (long) onGame.size());
			return Reply.json(reply);
		case "game_comments/add":
			return comment("game", s(store.need("games", r.p("id")), "id"), r);
		case "gamesets/comment":
			String set = s(store.need("gamesets", r.p("id")), "id");
			if (r.method.equals("POST")) {
				return comment("set", set, r);
			}
			List<JSONObject> onSet = store.comments("set", set);
			return o("list", comments(page(onSet, r.n("offset", 0), r.n("limit", 20))), "total", (long) onSet.size());
		case "game_comments/player_comment":
			return myComments(r.p("player_id"), r);
		case "game_comments/player_delete_comment":
			String uid = s(r.needMe(), "id");
			store.t("comments").removeIf(c -> s(c, "player_id").equals(uid) && (r.p("id").isEmpty() || s(c, "id").equals(r.p("id"))));
			return true;
		case "systems/complaint":
		case "systems/report":
			JSONObject filed = new JSONObject(r.params);
			filed.put("created", Store.now());
			store.add(r.path.endsWith("report") ? "reports" : "complaints", filed);
			store.log(r.path, filed);
			return true;
		case "sns/bind":
			JSONObject account = account(r.p("t"), r.p("username"), r.p("password"));
			if (account == null) {
				return new JSONArray();
			}
			return bind(store.need("players", r.p("uid")), account);
		case "sns/unbind":
			snsOf(store.need("players", r.p("uid"))).remove(r.p("t"));
			return true;
		case "sns/auth_url":
			// where the player grants the account of type t, to come back to redirect_uri
			return o("url", store.base + "sns/authorize?t=" + URLEncoder.encode(r.p("t"), StandardCharsets.UTF_8)
					+ "&redirect_uri=" + URLEncoder.encode(r.p("redirect_uri"), StandardCharsets.UTF_8));
		case "sns/auth_callback":
			JSONObject qq = account(r.p("t"), r.p("access_token"), null);
			if (qq == null) {
				throw new Fail(400, "授权失败");
			}
			return bind(r.needMe(), qq);
		case "sns/show":
			JSONObject shown = new JSONObject();
			JSONObject sns = snsOf(store.need("players", r.p("player_id")));
			for (Object t : sns.keySet()) {
				shown.put(t, snsView(account((String) t, s(sns, (String) t), null)));
			}
			return shown.isEmpty() ? new JSONArray() : shown;
		case "sina_sns_callback":
			JSONObject sina = account("sina", r.p("access_token"), null);
			if (sina == null) {
				throw new Fail(400, "新浪授权无效");
			}
			String[] token = issue(l(owner(sina), "id"));
			return o("token_key", token[0], "token_secret", token[1]);
		case "sns/bindSina":
			JSONObject bound = account("sina", r.p("access_token"), null);
			if (bound == null) {
				return Reply.json(o("error_code", 400L, "msg", "新浪授权无效", "err_code", 400L, "err_detail", "新浪授权无效"));
			}
			return bind(store.need("players", r.p("playerid")), bound);
		}
		return null;
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}

	private String[] issue(long uid) {
		String[] pair = { hex(16), hex(16) };
		store.accessTokens.put(pair[0], uid);
		return pair;
	}

	/** The player an authenticate call signs in, by its login_type (see lib OAuthMachineFactory). */
	private JSONObject signIn(Req r) {
		switch (r.p("login_type")) {
		case "0":
			JSONObject p = byAccount(r.p("login_name"));
			if (p == null || !s(p, "password").equals(r.p("login_password"))) {
				throw new Fail(400, "用户名或密码不正确");
			}
			return p;
		case "4":
			// one guest a device: its IMEI, or its udid on a device without one
			String device = r.p("device_identifier").isEmpty() ? r.p("udid") : r.p("device_identifier");
			for (JSONObject known : store.t("players")) {
				if (s(known, "device").equals(device) && !device.isEmpty()) {
					return known;
				}
			}
			JSONObject guest = newPlayer("", "m");
			guest.put("device", device);
			guest.put("password", hex(4));
			return guest;
		case "10":
			return owner(needAccount("sina", r.p("sina_username"), r.p("sina_password")));
		case "11":
			return owner(needAccount("renren", r.p("renren_username"), r.p("renren_password")));
		case "12":
			return owner(needAccount("tencent", r.p("tencent_access_token"), null));
		default:
			throw new Fail(400, "不支持的登录方式");
		}
	}

	private JSONObject byAccount(String account) {
		for (JSONObject p : store.t("players")) {
			if (!account.isEmpty() && (account.equals(s(p, "name")) || account.equals(s(p, "email"))
					|| account.equals(s(p, "mobile")))) {
				return p;
			}
		}
		return null;
	}

	private JSONObject newPlayer(String nick, String gender) {
		JSONObject p = store.add("players", o("gender", gender, "color", String.format("%06x", random.nextInt(0xffffff))));
		p.put("name", "hd" + s(p, "id"));
		p.put("nick_name", nick.isEmpty() ? "游客" + s(p, "id") : nick);
		return p;
	}

	private JSONObject update(JSONObject p, Req r) {
		for (String key : PROFILE) {
			if (r.params.containsKey(key)) {
				p.put(key, r.p(key));
			}
		}
		if (r.files.containsKey("avatar")) {
			p.put("avatar", upload("avatar", p, r.files.get("avatar")));
		}
		return p;
	}

	private String upload(String kind, JSONObject p, byte[] data) {
		String path = "upload/" + kind + "-" + s(p, "id") + "-" + store.uploads.size();
		store.uploads.put(path, data);
		return path;
	}

	private boolean reset(Req r) {
		JSONObject p = byAccount(r.p("channel"));
		boolean done = false;
		if (p != null && r.p("step").equals("2")) {
			p.put("reset_code", String.format("%06d", random.nextInt(1000000)));
			store.log("mail", "verify code for " + r.p("channel") + " (" + r.p("type") + "): " + s(p, "reset_code"));
			done = true;
		} else if (p != null && r.p("step").equals("4") && !r.p("password").isEmpty()
				&& s(p, "reset_code").equals(r.p("verify_code"))) {
			p.put("password", r.p("password"));
			p.remove("reset_code");
			done = true;
		}
		return done;
	}

	private JSONObject home(JSONObject target, JSONObject viewer) {
		List<Object> visitors = list(target, "visitors");
		if (viewer != null && viewer != target) {
			visitors.remove(s(viewer, "id"));
			visitors.add(0, s(viewer, "id"));
			visitors.subList(Math.min(10, visitors.size()), visitors.size()).clear();
		}
		JSONArray common = new JSONArray();
		List<Object> viewerGames = viewer == null || viewer == target ? null : catalog.played(s(viewer, "id"));
		for (JSONObject g : store.games(catalog.played(s(target, "id")))) {
			if (viewerGames == null || viewerGames.contains(s(g, "id"))) {
				common.add(o("id", s(g, "id"), "name", s(g, "name"), "bundle_id", s(g, "bundle_id"), "url",
						store.fileUrl(g), "icon_url", store.img(96, 96, s(g, "color"))));
			}
		}
		return o("player", store.player(target), "statistics", o("friends", (long) follows(target).size(), "fans",
				(long) fans(target).size()), "last_visited", players(page(store.byIds("players", visitors), 0, 6)), "games",
				o("list", common), "is_follow", viewer != null && has(viewer, "follows", s(target, "id")));
	}

	private List<JSONObject> follows(JSONObject p) {
		List<JSONObject> out = new ArrayList<>();
		for (Object id : list(p, "follows")) {
			JSONObject f = store.find("players", id);
			if (f != null) {
				out.add(f);
			}
		}
		Collections.reverse(out);
		return out;
	}

	private List<JSONObject> fans(JSONObject p) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject f : store.t("players")) {
			if (has(f, "follows", s(p, "id"))) {
				out.add(f);
			}
		}
		return out;
	}

	private JSONArray players(List<JSONObject> ps) {
		JSONArray a = new JSONArray();
		for (JSONObject p : ps) {
			a.add(store.player(p));
		}
		return a;
	}

	private JSONObject follow(JSONObject me, JSONObject friend) {
		if (me == friend) {
			throw new Fail(1, "不能关注自己");
		}
		if (!has(me, "follows", s(friend, "id"))) {
			list(me, "follows").add(s(friend, "id"));
			store.add("notifications", o("to_player_id", s(friend, "id"), "title", "新的粉丝", "content",
					s(me, "nick_name") + " 关注了你", "action", "msg://", "type", "1", "is_read", "0", "color", s(me, "color"),
					"created", Store.now()));
		}
		return o("uid", l(friend, "id"));
	}

	private List<JSONObject> mine(JSONObject p) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject n : store.t("notifications")) {
			if (p != null && s(n, "to_player_id").equals(s(p, "id"))) {
				out.add(n);
			}
		}
		out.sort((x, y) -> Long.compare(l(y, "created"), l(x, "created")));
		return out;
	}

	private JSONObject notifications(Req r) {
		List<JSONObject> all = mine(r.player("player_id"));
		JSONArray list = new JSONArray();
		for (JSONObject n : page(all, r.n("offset", 0), r.n("limit", 20))) {
			list.add(o("id", s(n, "id"), "title", s(n, "title"), "icon", store.img(80, 80, s(n, "color")), "action",
					s(n, "action"), "content", s(n, "content"), "to_player_id", s(n, "to_player_id"), "type", s(n, "type"),
					"is_read", s(n, "is_read"), "created", s(n, "created")));
			n.put("is_read", "1");
		}
		return o("total", String.valueOf(all.size()), "list", list);
	}

	private JSONArray weibos(Req r, java.util.function.Predicate<JSONObject> which) {
		List<JSONObject> ws = new ArrayList<>(store.t("weibos"));
		ws.removeIf(which.negate());
		ws.sort((x, y) -> Long.compare(l(y, "created"), l(x, "created")));
		JSONArray out = new JSONArray();
		for (JSONObject w : page(ws, r.n("offset", 0), r.n("limit", 20))) {
			out.add(weibo(w));
		}
		return out;
	}

	private JSONObject weibo(JSONObject w) {
		JSONObject author = store.find("players", s(w, "author_id"));
		return o("id", s(w, "id"), "author_id", s(w, "author_id"), "icon_url", author == null ? "" : store.avatar(author),
				"content", "<b>" + Forum.esc(store.nick(s(w, "author_id"))) + "</b>：" + Forum.esc(s(w, "content")),
				"created", l(w, "created"));
	}

	private JSONObject comment(String target, String id, Req r) {
		JSONObject p = r.player("player_id");
		if (p != null && b(p, "banned")) {
			throw new Fail(605, "你已被禁言");
		}
		if (r.p("comment").isEmpty()) {
			throw new Fail(1, "评论内容不能为空");
		}
		JSONObject c = store.add("comments", o("target", target, "target_id", id, "player_id", p == null ? "" : s(p, "id"),
				"comment", r.p("comment"), "device_model", r.ua("device_model"), "created", Store.now()));
		return comments(Arrays.asList(c)).get(0);
	}

	private List<JSONObject> comments(List<JSONObject> cs) {
		JSONArray out = new JSONArray();
		for (JSONObject c : cs) {
			JSONObject p = store.find("players", s(c, "player_id"));
			JSONArray replies = new JSONArray();
			for (Object x : list(c, "service_reply")) {
				JSONObject sr = (JSONObject) x;
				replies.add(o("id", s(sr, "id"), "comment", s(sr, "comment"), "created", s(sr, "created"), "nickname",
						s(sr, "nickname")));
			}
			out.add(o("id", s(c, "id"), "game_id", s(c, "target_id"), "player_id", s(c, "player_id"), "nickname",
					store.nick(s(c, "player_id")), "avatar", p == null ? "" : store.avatar(p), "created", s(c, "created"),
					"comment", s(c, "comment"), "device_model", s(c, "device_model"), "service_reply", replies));
		}
		return out;
	}

	private JSONArray myComments(String uid, Req r) {
		List<JSONObject> mine = new ArrayList<>();
		for (JSONObject c : store.t("comments")) {
			if (s(c, "target").equals("game") && s(c, "player_id").equals(uid) && store.find("games", s(c, "target_id")) != null) {
				mine.add(c);
			}
		}
		mine.sort((x, y) -> Long.compare(l(y, "created"), l(x, "created")));
		JSONArray out = new JSONArray();
		for (JSONObject c : page(mine, r.n("offset", 0), r.n("limit", 20))) {
			JSONObject g = store.find("games", s(c, "target_id"));
			out.add(o("id", s(c, "id"), "created", s(c, "created"), "device_model", s(c, "device_model"), "comment",
					s(c, "comment"), "game", o("id", s(g, "id"), "icon_url", store.img(96, 96, s(g, "color")), "name", s(g, "name"))));
		}
		return out;
	}

	// ---- SNS accounts: the providers' accounts are kept in the seed (sns_accounts); a player's bindings
	// map the provider ("sina", "renren", "tencent") to the account's user name.

	/** The account of provider t whose user name or access token is key (and whose password matches, if given). */
	private JSONObject account(String t, String key, String password) {
		for (JSONObject a : store.t("sns_accounts")) {
			if (s(a, "t").equals(t) && !key.isEmpty() && (key.equals(s(a, "username")) || key.equals(s(a, "token")))
					&& (password == null || password.equals(s(a, "password")))) {
				return a;
			}
		}
		return null;
	}

	private JSONObject needAccount(String t, String key, String password) {
		JSONObject a = account(t, key, password);
		if (a == null) {
			throw new Fail(400, "用户名或密码不正确");
		}
		return a;
	}

	private JSONObject snsOf(JSONObject p) {
		if (!(p.get("sns") instanceof JSONObject)) {
			p.put("sns", new JSONObject());
		}
		return (JSONObject) p.get("sns");
	}

	/** The player bound to the account, or a new one made from it (a first sign-in through that provider). */
	private JSONObject owner(JSONObject account) {
		for (JSONObject p : store.t("players")) {
			if (s(snsOf(p), s(account, "t")).equals(s(account, "username"))) {
				return p;
			}
		}
		JSONObject p = newPlayer(s(account, "sns_name"), s(account, "gender"));
		snsOf(p).put(s(account, "t"), s(account, "username"));
		return p;
	}

	private JSONObject bind(JSONObject p, JSONObject account) {
		for (JSONObject other : store.t("players")) {
			if (s(snsOf(other), s(account, "t")).equals(s(account, "username"))) {
				snsOf(other).remove(s(account, "t"));
			}
		}
		snsOf(p).put(s(account, "t"), s(account, "username"));
		return snsView(account);
	}

	private JSONObject snsView(JSONObject account) {
		return account == null ? null
				: o("sns_name", s(account, "sns_name"), "gender", s(account, "gender"), "avatar_url",
						store.img(100, 100, s(account, "color")));
	}
}
