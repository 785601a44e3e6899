// Stand-in for Hiledou's servers: the forum, the news CMS and the web pages.
package stubserver;

import static stubserver.Store.l;
import static stubserver.Store.list;
import static stubserver.Store.o;
import static stubserver.Store.page;
import static stubserver.Store.s;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The forum ("聊吧", a Discuz-style forum.php/api.php), the news CMS (getJson*.php) and the web pages the
 * app's WebViews load (forum pages, daily recommendations, activity details). Every page carries both
 * company meta tags, the one BaseWebViewActivity looks for and the one BaseWebViewFragment looks for.
 */
@SuppressWarnings("unchecked")
final class Forum {

	private final Store store;

	Forum(Store store) {
		this.store = store;
	}

	Object handle(Req r) {
		switch (r.path) {
		case "forum.php":
			return forum(r);
		case "api.php":
			return r.p("mod").equals("liaobaapi") ? hotThreads(r) : null;
		case "getJsonArcByIdX.php":
			List<JSONObject> ofGame = news(Arrays.asList(r.p("gid")));
			return Reply.json(o("content", entries(ofGame, r.p("mode").equals("1"))));
		case "promotes/home":
			return Reply.html(html("每日推荐", gameRows(store.games(list(store.obj("recommends"), "talvetro"))), ""));
		case "activity/detail207":
			return Reply.html(activity(store.need("activities", r.p("id"))));
		}
		return null;
	}

	private Object forum(Req r) {
		String sky = r.p("sky");
		if (r.p("mod").equals("post") && r.p("action").equals("reply")) {
			return reply(r);
		} else if (sky.equals("gamelink")) {
			JSONArray links = new JSONArray();
			for (JSONObject f : store.t("forums")) {
				if (!s(f, "game_id").isEmpty()) {
					links.add(o("gameid", s(f, "game_id"), "forumid", s(f, "id")));
				}
			}
			return o("arrUrl", links);
		} else if (sky.equals("modifynickarea")) {
			// Forum posts show the player's current nickname, so there is nothing to copy; this confirms it.
			JSONObject me = r.needMe();
			return o("uid", s(me, "id"), "nickname", s(me, "nick_name"));
		} else if (sky.equals("indexarea")) {
			StringBuilder body = new StringBuilder("<h2>版块</h2>");
			for (JSONObject f : store.t("forums")) {
				body.append(link(store.base + "forum.php?mod=forumdisplay&sky=hotareadetails&mobile=yes&tpl_code=1&fid="
						+ s(f, "id"), "", s(f, "name"), threads(s(f, "id"), "").size() + " 个主题"));
			}
			body.append("<h2>最新主题</h2>").append(threadRows(page(threads("", ""), 0, 10)));
			return Reply.html(html("聊吧", body.toString(), ""));
		} else if (sky.equals("hotareadetails")) {
			JSONObject f = store.need("forums", r.p("fid"));
			return Reply.html(html(s(f, "name"), threadRows(threads(s(f, "id"), "")), ""));
		} else if (sky.equals("talksubjectdetails")) {
			return Reply.html(thread(store.need("threads", r.p("tid"))));
		} else if (sky.equals("myviewarea")) {
			return Reply.html(html("我的帖子", threadRows(threads("", r.p("authorid"))), ""));
		}
		return null;
	}

	/** Threads of a forum ("" for all) that an author ("" for any) started or replied in, latest post first. */
	private List<JSONObject> threads(String fid, String author) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject t : store.t("threads")) {
			boolean by = author.isEmpty() || s(t, "author_id").equals(author);
			for (Object p : list(t, "replies")) {
				by |= s((JSONObject) p, "author_id").equals(author);
			}
			if ((fid.isEmpty() || s(t, "fid").equals(fid)) && by) {
				out.add(t);
			}
		}
		out.sort(Comparator.comparingLong(t -> -l(t, "lastpost")));
		return out;
	}

	/** Top themes: those active within "lastpost" seconds first, by replies, then the rest by last post. */
	private Reply hotThreads(Req r) {
		long since = Store.now() - r.n("lastpost", 3600);
		List<JSONObject> all = threads("", "");
		all.sort(Comparator.comparingLong(t -> l(t, "lastpost") >= since ? -1000000L - list(t, "replies").size() : 0));
		long size = r.n("pagesize", 10);
		JSONArray themes = new JSONArray();
		for (JSONObject t : page(all, (r.n("page", 1) - 1) * size, size)) {
			themes.add(o("tid", s(t, "id"), "forumname", s(store.need("forums", s(t, "fid")), "name"), "subject",
					s(t, "subject"), "message", s(t, "message")));
		}
		JSONObject reply = Store.envelope(0, "", null);
		reply.put("list", themes);
		return Reply.json(reply);
	}

	static String formhash(JSONObject thread) {
		return Integer.toHexString(("hiledou-thread-" + s(thread, "id")).hashCode());
	}

	private JSONObject reply(Req r) {
		JSONObject t = store.need("threads", r.p("tid"));
		if (!s(t, "fid").equals(r.p("fid")) || !formhash(t).equals(r.p("formhash"))) {
			throw new Fail(403, "表单已过期，请刷新页面");
		}
		if (r.p("message").isEmpty()) {
			throw new Fail(1, "回复内容不能为空");
		}
		JSONObject me = r.me();
		List<Object> replies = list(t, "replies");
		JSONObject post = o("pid", (long) replies.size() + 2, "author_id", me == null ? "" : s(me, "id"), "message",
				r.p("message"), "created", Store.now());
		replies.add(post);
		t.put("lastpost", Store.now());
		return o("tid", s(t, "id"), "pid", post.get("pid"));
	}

	private String thread(JSONObject t) {
		StringBuilder body = new StringBuilder();
		body.append(post(s(t, "author_id"), l(t, "created"), s(t, "message")));
		for (Object p : list(t, "replies")) {
			body.append(post(s((JSONObject) p, "author_id"), l((JSONObject) p, "created"), s((JSONObject) p, "message")));
		}
		String data = o("fid", s(t, "fid"), "tid", s(t, "id"), "formhash", formhash(t)).toJSONString();
		return html(s(t, "subject"), body.toString(), "API.data=" + o("d", data).toJSONString() + ".d;");
	}

	private String post(String author, long created, String message) {
		return "<div class=i><span class=m><a href=\"#\" onclick=\"return user('" + esc(author) + "')\">"
				+ esc(store.nick(author)) + "</a> · " + time(created) + "</span><p>" + esc(message) + "</p></div>";
	}

	private String threadRows(List<JSONObject> threads) {
		StringBuilder rows = new StringBuilder();
		for (JSONObject t : threads) {
			rows.append(link(store.base + "forum.php?mod=viewthread&mobile=yes&sky=talksubjectdetails&tid=" + s(t, "id"),
					"return go(this.href)", s(t, "subject"), esc(store.nick(s(t, "author_id"))) + " · "
							+ list(t, "replies").size() + " 回复 · " + time(l(t, "lastpost"))));
		}
		return rows.length() == 0 ? "<p class=i>还没有帖子</p>" : rows.toString();
	}

	private String gameRows(List<JSONObject> games) {
		StringBuilder rows = new StringBuilder();
		for (JSONObject g : games) {
			rows.append("<a class=i href=\"#\" onclick=\"return act('gameinfo://" + s(g, "id") + "')\"><img src=\""
					+ store.img(48, 48, s(g, "color")) + "\">" + esc(s(g, "name")) + "<br><span class=m>"
					+ esc(s(g, "promote_reason").isEmpty() ? s(g, "description") : s(g, "promote_reason")) + "</span></a>");
		}
		return rows.toString();
	}

	private String activity(JSONObject a) {
		JSONObject g = store.need("games", s(a, "game_id"));
		long left = l(a, "card_total") - store.count("cards", "activity_id", a);
		String body = "<div class=i><img src=\"" + store.img(100, 100, s(a, "color")) + "\"><b>" + esc(s(a, "title"))
				+ "</b><p class=m>" + time(l(a, "start_time")) + " 至 " + time(l(a, "end_time")) + " · 剩余 " + left + " / "
				+ l(a, "card_total") + "</p><p>" + esc(s(a, "content")) + "</p><p>" + esc(s(a, "description")) + "</p></div>"
				+ gameRows(Arrays.asList(g));
		return html(s(a, "title"), body, "");
	}

	private List<JSONObject> news(List<String> gameIds) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject n : store.t("news")) {
			if (gameIds.contains(s(n, "game_id"))) {
				out.add(n);
			}
		}
		out.sort(Comparator.comparingLong(n -> -l(n, "publish_date")));
		return out;
	}

	/** NewsEntry: the list form (mode 1) carries a plain-text summary as its body, the detail form the HTML. */
	private JSONArray entries(List<JSONObject> news, boolean summary) {
		JSONArray out = new JSONArray();
		for (JSONObject n : news) {
			String body = s(n, "body");
			if (summary) {
				body = body.replaceAll("<[^>]*>", "");
				body = body.length() > 60 ? body.substring(0, 60) + "…" : body;
			}
			JSONObject g = store.find("games", s(n, "game_id"));
			out.add(o("id", s(n, "id"), "title", s(n, "title"), "body", body, "publish_date", l(n, "publish_date"),
					"g_keyword", g == null ? "" : s(g, "name")));
		}
		return out;
	}

	// ---- HTML

	static String esc(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	private static String time(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(seconds * 1000));
	}

	private static String link(String href, String onclick, String title, String meta) {
		return "<a class=i href=\"" + esc(href) + "\"" + (onclick.isEmpty() ? "" : " onclick=\"" + onclick + "\"") + ">"
				+ esc(title) + "<br><span class=m>" + meta + "</span></a>";
	}

	/**
	 * A page with the page-check tags and the "API" object the app's WebViews call into: "committhread" makes
	 * a thread page hand its reply form (fid, tid, formhash) to iDS.postComment.
	 */
	private static String html(String title, String body, String script) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"company\" content=\"talvetro\">"
				+ "<meta name=\"company\" content=\"example-studio\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + esc(title) + "</title><style>body{margin:0;font:15px sans-serif;color:#333}"
				+ "h1{margin:0;padding:10px;font-size:18px;background:#3c8dd8;color:#fff}h2{margin:0;padding:8px 10px;"
				+ "font-size:15px;background:#eee}.i{display:block;padding:10px;border-bottom:1px solid #ddd;color:#333;"
				+ "text-decoration:none}.m{color:#888;font-size:12px}img{float:left;margin-right:8px}p{clear:both}</style>"
				+ "<script>var API={data:null,fireEvent:function(n){if(n=='committhread'&&API.data&&window.iDS)"
				+ "iDS.postComment(API.data)},executeCallback:function(){}};"
				+ "function go(u){if(window.iDS&&iDS.toThreadInfo){iDS.toThreadInfo(u);return false}return true}"
				+ "function act(a){if(window.iDS&&iDS.open){iDS.open(a)}return false}"
				+ "function user(u){if(u&&window.iDS&&iDS.toUserHome){iDS.toUserHome(u)}return false}" + script
				+ "</script></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
	}
}
