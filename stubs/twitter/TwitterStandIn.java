package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Plain stand-in for Twitter's sign-in and status calls, which are not rebuilt: it hands out fresh
 * OAuth request and access tokens without checking signatures, its authorisation page sends the
 * browser straight back to the app's callback with a verifier, and it keeps and prints each status
 * posted, answering with the status JSON that twitter4j reads. A JVM setting maps api.twitter.com
 * to this machine (see README).
 * Run: java stubs/twitter/TwitterStandIn.java [port, default 80]
 */
public class TwitterStandIn {

	private final HttpServer http;
	private final AtomicLong ids = new AtomicLong(1);
	/** The callback of each request token handed out. */
	private final Map<String, String> callbacks = new HashMap<>();
	/** The access tokens handed out, each with its secret. */
	public final Map<String, String> accessTokens = new HashMap<>();
	/** The statuses posted, in order. */
	public final List<String> statuses = new ArrayList<>();

	public TwitterStandIn(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> params = oauth(ex.getRequestHeaders().getFirst("Authorization"));
		params.putAll(form(ex.getRequestURI().getRawQuery()));
		if ("POST".equals(ex.getRequestMethod())) {
			params.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		}
		System.out.println("twitter stand-in: " + ex.getRequestMethod() + " " + path);
		long id = ids.getAndIncrement();
		switch (path) {
		case "/oauth/request_token":
			callbacks.put("request" + id, params.getOrDefault("oauth_callback", "oob"));
			send(ex, 200, "text/plain", "oauth_token=request" + id + "&oauth_token_secret=requestsecret" + id
					+ "&oauth_callback_confirmed=true");
			break;
		case "/oauth/authorize":
			String callback = callbacks.get(params.get("oauth_token"));
			if (callback == null) {
				send(ex, 401, "text/plain", "unknown request token");
				break;
			}
			ex.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?") + "oauth_token="
					+ params.get("oauth_token") + "&oauth_verifier=verifier" + id);
			send(ex, 302, "text/html", "<a href=\"" + callback + "\">Back to the app</a>");
			break;
		case "/oauth/access_token":
			// Only the request token and the presence of a verifier are checked; the verifier's
			// value is not compared with the one handed out, whereas Twitter rejects an
			// access-token request whose verifier does not match.
			if (!callbacks.containsKey(params.get("oauth_token")) || params.get("oauth_verifier") == null) {
				send(ex, 401, "text/plain", "unknown request token");
				break;
			}
			// An access token starts with the user's id, which twitter4j reads from it.
			accessTokens.put("42-access" + id, "accesssecret" + id);
			// Every access token belongs to the fixed user 42, screen name sleeper, whereas
			// Twitter returns the id and screen name of the account that authorised the app.
			send(ex, 200, "text/plain", "oauth_token=42-access" + id + "&oauth_token_secret=accesssecret" + id
					+ "&user_id=42&screen_name=sleeper");
			break;
		case "/1/statuses/update.json":
			if (!accessTokens.containsKey(params.get("oauth_token"))) {
				send(ex, 401, "application/json", "{\"error\":\"Could not authenticate you.\"}");
				break;
			}
			// Any text is accepted, even an empty or overlong status or a repeat of an earlier
			// one, whereas Twitter refuses such updates with an error.
			String text = params.getOrDefault("status", "");
			statuses.add(text);
			System.out.println("twitter stand-in: status " + id + ": " + text);
			send(ex, 200, "application/json", status(id, text));
			break;
		default:
			send(ex, 404, "text/plain", "not found");
		}
	}

	private static String status(long id, String text) {
		String date = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).format(new Date());
		String user = "{\"id\":42,\"name\":\"Sleeper\",\"screen_name\":\"sleeper\",\"location\":\"\",\"description\":\"\","
				+ "\"profile_image_url\":\"http://localhost/42.png\",\"url\":null,\"protected\":false,\"followers_count\":0,"
				+ "\"friends_count\":0,\"favourites_count\":0,\"statuses_count\":" + id + ",\"utc_offset\":0,"
				+ "\"time_zone\":\"UTC\",\"created_at\":\"" + date + "\",\"verified\":false,\"geo_enabled\":false}";
		return "{\"id\":" + id + ",\"text\":\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"created_at\":\""
				+ date + "\",\"source\":\"web\",\"truncated\":false,\"favorited\":false,\"in_reply_to_status_id\":null,"
				+ "\"in_reply_to_user_id\":null,\"in_reply_to_screen_name\":null,\"geo\":null,\"user\":" + user + "}";
	}

	/** The parameters of an OAuth Authorization header. */
	private static Map<String, String> oauth(String header) {
		Map<String, String> params = new HashMap<>();
		if (header != null && header.startsWith("OAuth ")) {
			for (String part : header.substring(6).split(",")) {
				String[] kv = part.trim().split("=", 2);
				if (kv.length == 2) {
					params.put(decode(kv[0]), decode(kv[1].replace("\"", "")));
				}
			}
		}
		return params;
	}

	private static Map<String, String> form(String raw) {
		Map<String, String> params = new HashMap<>();
		for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
		}
		return params;
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + ";charset=UTF-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		new TwitterStandIn(port);
		System.out.println("twitter stand-in: listening on http://localhost:" + port);
	}
}
