package com.talvetro.hiledou.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.Login;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.client.methods.HttpGet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerConfigTest {

	@Test
	public void oauthHeadersSignTheNormalisedRequest() throws Exception {
		Login.getInstance().setAccess_token("tok1", "se&cret");
		try {
			HttpGet signed = new HttpGet("HTTP://Api.Example.COM:80/games/a%20b?page=2");
			ServerConfig.addOAuthHeader(signed);
			Map<String, String> p = header(signed);
			assertEquals(Arrays.asList("oauth_consumer_key", "oauth_token", "oauth_signature_method", "oauth_timestamp",
					"oauth_nonce", "oauth_version", "oauth_signature"), new ArrayList<String>(p.keySet()));
			assertEquals("tok1", p.get("oauth_token"));
			assertEquals("HMAC-SHA1", p.get("oauth_signature_method"));
			// default port, case and query dropped from the base URL; the request's own method; the token's secret in the key
			assertEquals(sign("GET", "http://api.example.com/games/a%20b", p, "se&cret"), p.get("oauth_signature"));

			// the request-token header: no token, a callback, always signed as POST, other ports kept
			HttpGet unsigned = new HttpGet("http://api.example.com:8080/oauth/request_token");
			ServerConfig.addUnOAuthHeader(unsigned);
			Map<String, String> u = header(unsigned);
			assertFalse(u.containsKey("oauth_token"));
			assertEquals("dgc-request-token-callback", u.get("oauth_callback"));
			assertEquals(sign("POST", "http://api.example.com:8080/oauth/request_token", u, ""), u.get("oauth_signature"));
		} finally {
			Login.getInstance().setAccess_token("", "");
		}
	}

	/** The Authorization header's fields, in order, decoded. */
	private static Map<String, String> header(HttpGet req) throws Exception {
		String h = req.getFirstHeader("Authorization").getValue();
		assertEquals("OAuth ", h.substring(0, 6));
		Map<String, String> p = new LinkedHashMap<String, String>();
		for (String field : h.substring(6).split(", ")) {
			int eq = field.indexOf('=');
			p.put(field.substring(0, eq), URLDecoder.decode(field.substring(eq + 2, field.length() - 1), "UTF-8"));
		}
		return p;
	}

	/** OAuth 1.0 HMAC-SHA1 over METHOD&url&sorted-params, keyed by consumer and token secrets. */
	private static String sign(String method, String url, Map<String, String> fields, String tokenSecret) throws Exception {
		StringBuilder params = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<String, String>(fields).entrySet()) {
			if (!e.getKey().equals("oauth_signature")) {
				params.append(params.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
			}
		}
		String key = enc(DGCInternal.getCustomerSecret()) + "&" + enc(tokenSecret);
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
		String base = method + "&" + enc(url) + "&" + enc(params.toString());
		return java.util.Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes("UTF-8")));
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}
}
