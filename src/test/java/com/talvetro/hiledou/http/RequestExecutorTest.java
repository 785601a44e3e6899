package com.talvetro.hiledou.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.talvetro.hiledou.Screens;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.utils.Callback;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestExecutorTest {

	/** What a callback was handed, and whether on the main thread. */
	static class Result extends Callback {
		String success;
		ErrorMsg fail;
		boolean onMain;

		@Override
		public void onSuccess(String object) {
			success = object;
			onMain = Looper.myLooper() == Looper.getMainLooper();
		}

		@Override
		public void onFail(ErrorMsg errorMsg) {
			fail = errorMsg;
			onMain = Looper.myLooper() == Looper.getMainLooper();
		}

		boolean done() {
			return success != null || fail != null;
		}
	}

	private static Result parse(String body) {
		Result r = new Result();
		RequestExecutor.Response.parse(r, body);
		return r;
	}

	@Test
	public void replyEnvelope() {
		String ok = "{\"error_code\":0,\"msg\":\"\",\"result\":[\"a\"]}";
		assertEquals(ok, parse(ok).success);

		Result refused = parse("{\"error_code\":403,\"msg\":\"请先登录\"}");
		assertNull(refused.success);
		assertEquals(403, refused.fail.error_code);
		assertEquals("请先登录", refused.fail.msg);

		// 502 and 401 keep their code but get a fixed message instead of the server's
		Result timeout = parse("{\"error_code\":502,\"msg\":\"Bad Gateway\"}");
		assertEquals(502, timeout.fail.error_code);
		assertEquals("请求超时，请稍后重试...", timeout.fail.msg);
		Result unauthorized = parse("{\"error_code\":401,\"msg\":\"token expired\"}");
		assertEquals(401, unauthorized.fail.error_code);
		assertEquals("请求失败，请稍后重试...", unauthorized.fail.msg);

		// not the envelope: HTML, the "" of a failed request, an envelope without msg
		for (String body : new String[] {"<html>502</html>", "", "{\"error_code\":0}"}) {
			Result r = parse(body);
			assertNull(body, r.success);
			assertEquals(body, -1, r.fail.error_code);
			assertEquals(body, "请求失败，请稍后重试...", r.fail.msg);
		}
	}

	@Test
	public void backgroundRequestsAnswerOnTheMainThread() throws Exception {
		String server = DGCInternal.getInstance().getHiledouServer();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("word", "魔法 ");
		Result found = new Result();
		RequestExecutor.makeRequestInBackgroundGet(server + "games/guess_words", params, RequestExecutor.FLAG_DEFAULT, found);
		// a non-200 reply: the envelope's failure, or the raw "" when not parsed
		Result missing = new Result();
		RequestExecutor.makeRequestInBackgroundPost(server + "no/such/path", params, RequestExecutor.FLAG_DEFAULT, missing);
		Result raw = new Result();
		RequestExecutor.makeRequestInBackgroundGet(false, server + "no/such/path", null, RequestExecutor.FLAG_DEFAULT, raw);
		for (int i = 0; i < 200 && !(found.done() && missing.done() && raw.done()); i++) {
			Screens.idle(50);
		}
		assertTrue(found.success, found.success.contains("剑与魔法") && found.success.contains("魔法宠物"));
		assertEquals(-1, missing.fail.error_code);
		assertEquals("", raw.success);
		assertTrue(found.onMain && missing.onMain && raw.onMain);
	}
}
