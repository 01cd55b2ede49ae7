/*
 * Stand-in for VK's API service: a small HTTP server on this machine with its state in memory
 * (users with first names, cities and friends, set up by whoever starts it; group memberships; and
 * a record of the calls it answered: posts, likes, reposts, messages, requests). It answers
 * /method/<name> in VK's JSON shape for the token's user, and serves the images of VK's host. VK's
 * SDK has a fixed host (api.vk.com) and no setting for it, so Start also installs a URL handler that sends the SDK's http and https requests for that host
 * to this server; every other address goes to the JDK's own handlers.
 */
package com.lanvotec.yummywars;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VkServer
{
	static class User
	{
		int id;
		String firstName;
		int city;
		boolean hasApp;
		List<Integer> friends;
	}

	private static volatile int port;
	private static boolean handlerInstalled;
	private static HttpServer server;

	final Map<Integer, User> users = new ConcurrentHashMap<Integer, User>();
	final Map<String, Integer> tokens = new ConcurrentHashMap<String, Integer>();
	final Map<Integer, Set<String>> groups = new ConcurrentHashMap<Integer, Set<String>>();
	/** Each call the service answered: the method's name, its parameters and its user. */
	public final List<Map<String, String>> recorded = new CopyOnWriteArrayList<Map<String, String>>();
	/** What apps.checkUserInstall answers: 1 when the game was installed from VK. */
	public static volatile int installedFromVk = 0;

	public static VkServer Start() throws IOException {
		VkServer vk = new VkServer();
		if (server != null) {
			server.stop(0);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", vk::Handle);
		server.start();
		InstallUrlHandler();
		port = server.getAddress().getPort();
		return vk;
	}

	private static synchronized void InstallUrlHandler() throws IOException {
		if (handlerInstalled) {
			return;
		}
		handlerInstalled = true;
		final URL jdkHttp = new URL("http://localhost/");
		final URL jdkHttps = new URL("https://localhost/");
		URL.setURLStreamHandlerFactory(protocol -> !protocol.startsWith("http") ? null : new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL url) throws IOException {
				if (url.getHost().equals("api.vk.com")) {
					return new URL("http://127.0.0.1:" + port + url.getFile()).openConnection();
				}
				return new URL(url.getProtocol().equals("http") ? jdkHttp : jdkHttps, url.toExternalForm()).openConnection();
			}
		});
	}

	public static String Address() {
		return "http://127.0.0.1:" + port;
	}

	public void AddUser(int id, String firstName, int city, boolean hasApp, Integer... friends) {
		User user = new User();
		user.id = id;
		user.firstName = firstName;
		user.city = city;
		user.hasApp = hasApp;
		user.friends = Arrays.asList(friends);
		users.put(id, user);
	}

	/** The token that VK's login screen hands out for the user. */
	public String Token(int userId) {
		String token = "token" + userId + "x" + tokens.size();
		tokens.put(token, userId);
		return token;
	}

	public List<Map<String, String>> Recorded(String method) {
		List<Map<String, String>> calls = new ArrayList<Map<String, String>>();
		for (Map<String, String> call : recorded) {
			if (call.get("method").equals(method)) {
				calls.add(call);
			}
		}
		return calls;
	}

	private void Handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = Host.Params(exchange);
		params.put("method", path.substring(path.lastIndexOf('/') + 1));
		if (!path.startsWith("/method/")) {
			// An image on VK's servers, read by the game.
			recorded.add(params);
			Host.Reply(exchange, "");
			return;
		}
		try {
			JSONObject answer;
			try {
				answer = new JSONObject().put("response", Answer(params.get("method"), params));
			} catch (ApiError e) {
				JSONArray requestParams = new JSONArray();
				for (Map.Entry<String, String> param : params.entrySet()) {
					requestParams.put(new JSONObject().put("key", param.getKey()).put("value", param.getValue()));
				}
				answer = new JSONObject().put("error", new JSONObject().put("error_code", e.code)
						.put("error_msg", e.getMessage()).put("request_params", requestParams));
			}
			Host.Reply(exchange, answer.toString());
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	static class ApiError extends Exception
	{
		final int code;

		ApiError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** The method's answer; each call answered is recorded, with the id of its user. */
	private Object Answer(String method, Map<String, String> params) throws ApiError, JSONException {
		Integer userId = tokens.get(String.valueOf(params.get("access_token")));
		if (userId == null && !method.equals("apps.checkUserInstall")) {
			throw new ApiError(5, "User authorization failed: no access_token passed.");
		}
		Object answer = recorded.size() + 1;
		switch (method) {
		case "apps.checkUserInstall":
			answer = installedFromVk;
			break;
		case "users.get":
			answer = new JSONArray().put(UserJson(users.get(userId)));
			break;
		case "friends.get": {
			List<Integer> friends = new ArrayList<Integer>(users.get(userId).friends);
			if ("random".equals(params.get("order"))) {
				Collections.shuffle(friends);
			}
			int count = params.containsKey("count") ? Integer.parseInt(params.get("count")) : friends.size();
			answer = Items(friends.subList(0, Math.min(count, friends.size())));
			break;
		}
		case "apps.getFriendsList": {
			String type = params.get("type");
			if (!"invite".equals(type) && !"request".equals(type)) {
				throw new ApiError(100, "One of the parameters specified was missing or invalid: type");
			}
			List<Integer> friends = new ArrayList<Integer>();
			for (Integer id : users.get(userId).friends) {
				if (users.get(id).hasApp == type.equals("request")) {
					friends.add(id);
				}
			}
			answer = Items(friends);
			break;
		}
		case "groups.isMember":
			answer = groups.getOrDefault(userId, Collections.<String>emptySet()).contains(params.get("group_id")) ? 1 : 0;
			break;
		case "groups.join":
			groups.computeIfAbsent(userId, id -> new HashSet<String>()).add(params.get("group_id"));
			answer = 1;
			break;
		case "photos.getWallUploadServer":
			answer = new JSONObject().put("upload_url", Address() + "/upload").put("album_id", -14).put("user_id", userId);
			break;
		case "apps.sendRequest":
			if (!users.containsKey(Integer.valueOf(params.get("user_id")))) {
				throw new ApiError(113, "Invalid user id");
			}
			break;
		case "wall.post":
		case "wall.repost":
			answer = new JSONObject().put("success", 1).put("post_id", answer);
			break;
		case "likes.add":
		case "messages.send":
		case "stats.trackVisitor":
			break;
		default:
			throw new ApiError(3, "Unknown method passed.");
		}
		params.put("user", String.valueOf(userId));
		recorded.add(params);
		return answer;
	}

	private JSONObject UserJson(User user) throws JSONException {
		JSONObject json = new JSONObject().put("id", user.id).put("first_name", user.firstName);
		return user.city == 0 ? json : json.put("city", new JSONObject().put("id", user.city));
	}

	private JSONObject Items(List<Integer> ids) throws JSONException {
		JSONArray items = new JSONArray();
		for (Integer id : ids) {
			items.put(UserJson(users.get(id)));
		}
		return new JSONObject().put("count", ids.size()).put("items", items);
	}
}
