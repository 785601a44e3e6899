// Stands in for Hiledou's servers (main API, OAuth, SDK, forum, news CMS, push, session log, tracking,
// crash reports, lib SDK analytics) and the images and downloads their replies point at.
package stubserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * One HTTP server on 127.0.0.1 for all of the app's server bases: with -Dhiledou.server=http://127.0.0.1:PORT/
 * every base becomes this server with the URL's own path kept, so each endpoint is told apart by its path.
 * JSON replies use the envelope {"error_code":0,"msg":"","result":…}; the data lives in an in-memory
 * {@link Store} seeded from {@link Store#SEED}. Unknown paths answer 404.
 */
public final class StubServer {

	private final HttpServer http;
	private final String base;
	final Store store;
	/** The server last started in this class loader (the tests read its store). */
	static StubServer running;
	private final Catalog catalog;
	private final People people;
	private final Forum forum;
	private final Media media;

	private StubServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		store = new Store(base);
		catalog = new Catalog(store);
		people = new People(store, catalog);
		forum = new Forum(store);
		media = new Media(store);
		ExecutorService pool = Executors.newFixedThreadPool(8, task -> {
			Thread t = new Thread(task, "stubserver");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts a server on 127.0.0.1 at the port (0 for any free port). */
	public static StubServer start(int port) throws IOException {
		return running = new StubServer(port);
	}

	/** "http://127.0.0.1:PORT/", the value for -Dhiledou.server. */
	public String getBaseUrl() {
		return base;
	}

	public static void main(String[] args) throws Exception {
		StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("[stubserver] serving " + server.getBaseUrl());
		Thread.currentThread().join();
	}

	private void handle(HttpExchange ex) throws IOException {
		Reply reply;
		String line = ex.getRequestMethod() + " " + ex.getRequestURI();
		try {
			Req r = new Req(ex, store);
			Object out;
			try {
				synchronized (store) {
					out = route(r);
				}
			} catch (Fail f) {
				out = Reply.json(Store.envelope(f.code, f.getMessage(), null));
			}
			reply = out == null ? new Reply(404, "text/plain", "not found".getBytes())
					: out instanceof Reply ? (Reply) out : Reply.json(Store.envelope(0, "", out));
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply = new Reply(500, "text/plain", new byte[0]);
		}
		System.out.println("[stubserver] " + line + " -> " + reply.status);
		for (Map.Entry<String, String> h : reply.headers.entrySet()) {
			ex.getResponseHeaders().set(h.getKey(), h.getValue());
		}
		ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream body = ex.getResponseBody()) {
			int step = reply.rate > 0 ? (int) Math.max(1, reply.rate / 10) : Math.max(1, reply.body.length);
			for (int off = 0; off < reply.body.length; off += step) {
				body.write(reply.body, off, Math.min(step, reply.body.length - off));
				if (reply.rate > 0) {
					body.flush();
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}
	}

	private Object route(Req r) {
		Object out = catalog.handle(r);
		out = out != null ? out : people.handle(r);
		out = out != null ? out : forum.handle(r);
		out = out != null ? out : media.handle(r);
		return out != null ? out : reports(r);
	}

	/** Push configuration and messages, and the reports the app sends: kept in the store and logged. */
	@SuppressWarnings("unchecked")
	private Object reports(Req r) {
		switch (r.path) {
		case "push/configurations":
			return store.obj("push_config");
		case "push/notifications":
		case "push/notifications/1":
		case "push/notifications/2":
			// 1 and 2 are the login and download reminders; plain requests get the messages newer than t;
			// a message with a pid goes to that player only.
			String kind = r.seg.length > 2 ? r.seg[2] : "0";
			JSONArray events = new JSONArray();
			for (JSONObject e : store.t("pushes")) {
				if (Store.s(e, "kind").equals(kind) && (!kind.equals("0") || Store.l(e, "created") > r.n("t", 0))
						&& (Store.s(e, "pid").isEmpty() || Store.s(e, "pid").equals(r.p("pid")))) {
					events.add(Store.o("event", Store.s(e, "event"), "title", Store.s(e, "title"), "id", Store.s(e, "id"),
							"desc", Store.s(e, "desc"), "context", Store.s(e, "context")));
				}
			}
			return Store.o("events", events, "t", Store.now());
		case "c":
			store.log("track", Store.a(Arrays.asList(r.p("e").split(";"))));
			return true;
		case "analysis/events":
			Object batch = JSONValue.parse(r.p("data"));
			store.log("analysis", batch);
			return batch instanceof JSONArray ? ((JSONArray) batch).size() : 0;
		case "gcs/sessionLog/add":
			store.log("session", new JSONObject(r.params));
			return true;
		case "DataCollect/app_open":
			store.log("app_open", JSONValue.parse(r.p("data")));
			return "ok";
		case "api/report":
			String trace = r.p("STACK_TRACE");
			store.log("crash", r.p("REPORT_ID") + " " + r.p("APP_VERSION_NAME") + " "
					+ (trace.contains("\n") ? trace.substring(0, trace.indexOf('\n')) : trace));
			store.t("crashes").add(new JSONObject(r.params));
			return Reply.text("text/plain", "ok");
		}
		return null;
	}
}
