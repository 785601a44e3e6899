package com.talvetro.hiledou.http;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class Utility {

    /**
     * OAuth percent-encoding (RFC 3986). null gives "".
     */
    public static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A")
                    .replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * k1=v1&k2=v2 in insertion order, form-encoded.
     */
    public static String encodeUrl(Parameters parameters) {
        StringBuilder sb = new StringBuilder();
        try {
            for (int i = 0; i < parameters.size(); i++) {
                if (i > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(parameters.getKey(i), "UTF-8")).append('=')
                        .append(URLEncoder.encode(parameters.getValue(i), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return sb.toString();
    }

    /**
     * Parses a form-encoded reply (k1=v1&k2=v2) into a Bundle.
     */
    public static Bundle decodeUrl(String s) {
        Bundle params = new Bundle();
        try {
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.putString(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return params;
    }
}
