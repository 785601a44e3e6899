package stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;

/** The stand-in server's store, as the tests see it in the same JVM: read a table, add a record. */
public final class ServerStore {

	/** The records of a table, e.g. "reports", or "log_track" for the analytics posts the server received. */
	public static List<JSONObject> table(String name) {
		Store store = StubServer.running.store;
		synchronized (store) {
			return new ArrayList<JSONObject>(store.t(name));
		}
	}

	/** The record of a table with this id, itself, to read or change in place. */
	public static JSONObject find(String table, Object id) {
		Store store = StubServer.running.store;
		synchronized (store) {
			return store.find(table, id);
		}
	}

	/** One of the seed's objects (e.g. "recommends"), to change in place. */
	public static JSONObject obj(String name) {
		return StubServer.running.store.obj(name);
	}

	/** Adds a record of the fields key, value, … to a table (e.g. a push message) and returns it with its id. */
	@SuppressWarnings("unchecked")
	public static JSONObject add(String table, String... kv) {
		JSONObject record = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			record.put(kv[i], kv[i + 1]);
		}
		record.putIfAbsent("created", Store.now());
		Store store = StubServer.running.store;
		synchronized (store) {
			return store.add(table, record);
		}
	}
}
