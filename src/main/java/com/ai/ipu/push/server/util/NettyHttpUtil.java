/*
 * Helpers for Netty HTTP requests: one flattens query parameters into a single-valued map, the
 * other copies request cookies back onto a response as Set-Cookie headers.
 */
package com.ai.ipu.push.server.util;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.cookie.ServerCookieDecoder;
import io.netty.handler.codec.http.cookie.ServerCookieEncoder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NettyHttpUtil {

	public static Map<String, String> parseQuery(HttpRequest request) {
		// The full URI is passed; QueryStringDecoder treats everything before '?' as the path and
		// decodes only what follows.
		return parseQuery(request.uri());
	}

	public static Map<String, String> parseQuery(String uri) {
		Map<String, String> params = new HashMap<String, String>();
		for (Map.Entry<String, List<String>> entry : new QueryStringDecoder(uri).parameters().entrySet()) {
			// Only the first value of a repeated key is kept, so ?a=1&a=2 yields a=1.
			params.put(entry.getKey(), entry.getValue().get(0));
		}
		return params;
	}

	public static void setCookies(HttpRequest request, HttpResponse response) {
		String cookieString = request.headers().get(HttpHeaderNames.COOKIE);
		// With no Cookie header, no Set-Cookie headers are added.
		if (cookieString == null) {
			return;
		}
		// STRICT decoding drops cookies it considers invalid. Each remaining cookie becomes its
		// own Set-Cookie header, so "a=1; b=2" yields two headers.
		for (Cookie cookie : ServerCookieDecoder.STRICT.decode(cookieString)) {
			response.headers().add(HttpHeaderNames.SET_COOKIE, ServerCookieEncoder.STRICT.encode(cookie));
		}
	}
}
