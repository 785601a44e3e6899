// Stand-in for Hiledou's servers: one reply.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONAware;

/** A reply other than the plain envelope: its own status, content type, body and headers. */
final class Reply {

	final int status;
	final String type;
	final byte[] body;
	final Map<String, String> headers = new LinkedHashMap<>();
	/** Bytes per second the body is sent at; 0 sends it at once. */
	long rate;

	Reply(int status, String type, byte[] body) {
		this.status = status;
		this.type = type;
		this.body = body;
	}

	static Reply json(JSONAware json) {
		return text("application/json; charset=utf-8", json.toJSONString());
	}

	static Reply text(String type, String text) {
		return new Reply(200, type, text.getBytes(StandardCharsets.UTF_8));
	}

	static Reply form(String text) {
		return text("text/plain; charset=utf-8", text);
	}

	static Reply html(String html) {
		return text("text/html; charset=utf-8", html);
	}
}
