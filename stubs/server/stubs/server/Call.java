/*
 * Part of the replacement server: one HTTP call, what it carries and its answer. JSON answers
 * are the platform's envelope: {"errorCode":0,"errorDetail":"",...payload}.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sun.misc.Unsafe;

public class Call {

	/** Ends a call with the platform's errorCode and errorDetail. */
	public static class Fail extends RuntimeException {
		final int code;

		public Fail(int code, String detail) {
			super(detail);
			this.code = code;
		}
	}

	private final ReplacementServer server;
	private final HttpExchange exchange;
	private final Map<String, String> query = new HashMap<>();
	private byte[] bodyBytes;
	private JsonObject body;
	private boolean answered;

	Call(ReplacementServer server, HttpExchange exchange) {
		this.server = server;
		this.exchange = exchange;
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
	}

	public Store store() {
		return server.store();
	}

	public String path() {
		return exchange.getRequestURI().getPath();
	}

	public String header(String name) {
		return exchange.getRequestHeaders().getFirst(name);
	}

	/** A query parameter, or null. */
	public String q(String name) {
		return query.get(name);
	}

	public long qLong(String name, long otherwise) {
		String value = q(name);
		return value == null || value.isEmpty() ? otherwise : Long.parseLong(value);
	}

	public byte[] bodyBytes() throws IOException {
		if (bodyBytes == null) {
			bodyBytes = exchange.getRequestBody().readAllBytes();
		}
		return bodyBytes;
	}

	/** The JSON body of a POST (an empty object when there is none). */
	public JsonObject body() throws IOException {
		if (body == null) {
			String text = new String(bodyBytes(), StandardCharsets.UTF_8).trim();
			body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
		}
		return body;
	}

	/** A body field as text, or null when absent or JSON null. */
	public String b(String name) throws IOException {
		JsonElement value = body().get(name);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	public long bLong(String name, long otherwise) throws IOException {
		String value = b(name);
		return value == null || value.isEmpty() ? otherwise : Long.parseLong(value);
	}

	/**
	 * The user a call acts for: X-MEET-USER-ID with the token X-MEET-USER-TOKEN that the login
	 * gave. Anything else ends the call with errorCode 12.
	 */
	public long user() {
		String id = header("X-MEET-USER-ID");
		String token = header("X-MEET-USER-TOKEN");
		if (id != null && token != null && store().first("sessions",
				s -> s.get("user_id").getAsString().equals(id) && s.get("token").getAsString().equals(token)) != null) {
			return Long.parseLong(id);
		}
		throw new Fail(12, "请重新登录");
	}

	/**
	 * One page of rows (already in the order to show) under the key, as the app's lists page:
	 * "page" counts from 1, "size" rows a page, and "time" (0 on the first page) is the moment the
	 * first page was made, so later pages leave out rows added since; the answer carries it.
	 */
	public JsonObject page(String key, List<JsonObject> rows) {
		long page = Math.max(1, qLong("page", 1));
		long size = qLong("size", 20);
		long time = qLong("time", 0);
		long now = time > 0 ? time : System.currentTimeMillis() / 1000;
		JsonArray list = new JsonArray();
		long skip = (page - 1) * size;
		for (JsonObject row : rows) {
			if (row.has("_t") && row.get("_t").getAsLong() > now) {
				continue;
			}
			if (skip-- > 0) {
				continue;
			}
			if (list.size() < size) {
				list.add(row);
			}
		}
		JsonObject answer = new JsonObject();
		answer.add(key, list);
		answer.addProperty("time", now);
		return answer;
	}

	/**
	 * Adds a header to the answer, its name spelt as given: the HTTP server's header map would
	 * write "X-Reqid" as "X-reqid", and the Qiniu SDK takes a reply as its host's only when it
	 * finds "X-Reqid" spelt just so. So the name goes into that map as it is.
	 */
	@SuppressWarnings("unchecked")
	public void reply(String header, String value) {
		try {
			Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
			theUnsafe.setAccessible(true);
			Unsafe unsafe = (Unsafe) theUnsafe.get(null);
			Map<String, List<String>> names = (Map<String, List<String>>) unsafe.getObject(exchange.getResponseHeaders(),
					unsafe.objectFieldOffset(Headers.class.getDeclaredField("map")));
			names.put(header, new ArrayList<>(List.of(value)));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Answers with bytes of another kind (a file, a page); the route then returns null. */
	public void send(int status, String contentType, byte[] bytes) throws IOException {
		answered = true;
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	void answer() throws IOException {
		try {
			ReplacementServer.Route route = server.route(exchange.getRequestMethod(), path());
			if (route == null) {
				send(404, "text/plain", ("no route " + exchange.getRequestMethod() + " " + path()).getBytes(StandardCharsets.UTF_8));
				return;
			}
			JsonObject payload;
			try {
				synchronized (server.store()) {
					try {
						payload = route.handle(this);
					} finally {
						server.store().save();
					}
				}
			} catch (Fail fail) {
				payload = new JsonObject();
				payload.addProperty("errorCode", fail.code);
				payload.addProperty("errorDetail", fail.getMessage());
			}
			if (!answered) {
				JsonObject envelope = new JsonObject();
				envelope.addProperty("errorCode", 0);
				envelope.addProperty("errorDetail", "");
				for (Map.Entry<String, JsonElement> entry : payload.entrySet()) {
					envelope.add(entry.getKey(), entry.getValue());
				}
				send(200, "application/json; charset=utf-8", envelope.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			if (!answered) {
				send(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
			e.printStackTrace();
		} finally {
			exchange.close();
		}
	}
}
