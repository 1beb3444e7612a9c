/*
 * Integration tests that start the real server once per class on a system-chosen port. They drive
 * the handler over HTTP with GET query strings and POST form bodies, checking the JSON replies for
 * status codes, echoed data and error messages, and check that request cookies are echoed. A
 * separate test runs the handler on an embedded channel to confirm the request content is
 * released.
 */
package com.ai.ipu.push.server.http.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.push.server.mqtt.MqttServer;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.*;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class NettyHttpSeverHandlerTest {
	private static String base;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port. main returns once the bind completes, leaving
		// the server running for every test.
		MqttServer.main(new String[] { "0" });
		base = "http://127.0.0.1:" + MqttServer.getHttpPort() + "/";
	}

	private static HttpURLConnection open(String query) throws Exception {
		return (HttpURLConnection) new URL(base + query).openConnection();
	}

	private static String read(HttpURLConnection conn) throws Exception {
		// The \\A delimiter makes the whole stream one token, so next() returns the full body; an
		// empty body has no token and yields "".
		try (Scanner in = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A")) {
			return in.hasNext() ? in.next() : "";
		}
	}

	private static JSONObject get(String query) throws Exception {
		return new JSONObject(read(open(query)));
	}

	private static String encode(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	@Test
	public void runsActionByGetAndPost() throws Exception {
		JSONObject byGet = get("?action=echo&data=" + encode("{\"name\":\"你好\"}"));
		assertEquals("你好", byGet.getString("name"));
		// A successful reply carries the echoed data plus X_STATUS_CODE 1.
		assertEquals(1, byGet.getInt("X_STATUS_CODE"));

		// Enabling output makes HttpURLConnection send a POST, so the parameters go in the form
		// body instead of the query string.
		HttpURLConnection post = open("");
		post.setDoOutput(true);
		try (OutputStream out = post.getOutputStream()) {
			out.write(("action=echo&data=" + encode("{\"n\":3}")).getBytes(StandardCharsets.UTF_8));
		}
		JSONObject byPost = new JSONObject(read(post));
		assertEquals(3, byPost.getInt("n"));
		assertEquals(1, byPost.getInt("X_STATUS_CODE"));
	}

	@Test
	public void answersErrors() throws Exception {
		int port = MqttServer.getHttpPort();
		JSONObject noAction = get("?data=" + encode("{}"));
		assertEquals(-1, noAction.getInt("X_STATUS_CODE"));
		// Error replies embed the server port in their message, so the expected text is built from
		// the bound port.
		assertEquals("异常错误:" + port + "请求action缺失，请核实", noAction.getString("X_RESULT_INFO"));

		JSONObject unknown = get("?action=nope");
		assertEquals(-1, unknown.getInt("X_STATUS_CODE"));
		assertEquals("异常错误:" + port + "[nope]数据接口配置异常", unknown.getString("X_RESULT_INFO"));

		JSONObject badData = get("?action=echo&data=notjson");
		assertEquals(-1, badData.getInt("X_STATUS_CODE"));
		assertTrue(badData.getString("X_RESULT_INFO").startsWith("异常错误:A JSONObject text must begin with '{'"));
	}

	@Test
	public void setsRequestCookiesAgain() throws Exception {
		HttpURLConnection conn = open("");
		conn.setRequestProperty("Cookie", "session=abc");
		// The request has no action, yet the test expects an empty body with the cookie still sent
		// back.
		assertEquals("", read(conn));
		assertEquals("session=abc", conn.getHeaderField("Set-Cookie"));
	}

	@Test
	public void releasesRequestContent() {
		FullHttpRequest post = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, "/",
				Unpooled.wrappedBuffer("action=echo".getBytes()));
		new EmbeddedChannel(new NettyHttpSeverHandler()).writeInbound(post);
		// A reference count of 0 shows the handler released the request's buffer after handling
		// it.
		assertEquals(0, post.refCnt());
	}
}
