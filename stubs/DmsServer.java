/*
 * DmsServer - DMS 收集服务器的替身 (stand-in), 仅供本机运行与演示, 不是真正的服务器。
 * A small working replacement of the DMS collection server that the SDK reports to, JDK only.
 * It serves just the calls the SDK makes, on 127.0.0.1:
 *
 *   java stubs/DmsServer.java PORT APPID:APPKEY:REPORTMETHOD[:INTERVALTIME] ...
 *
 * Each argument after the port registers one app. Accepted reports are printed one line each.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers apps from the arguments, then answers a GET on startup/getIP, and answers POSTs only
 * when the last path segment decodes to a registered app and the message passes the per-call
 * check; refusals still get status 200 with a fail body, and any other path gets 404 with no body.
 */
public class DmsServer {

	/** appid:appkey 到 {reportMethod, intervaltime} */
	private static final Map<String, String[]> apps = new HashMap<String, String[]>();

	public static void main(String[] args) throws Exception {
		for (int i = 1; i < args.length; i++) {
			String[] part = args[i].split(":", 4);
			apps.put(part[0] + ":" + part[1], new String[] { part[2], part.length > 3 ? part[3] : "" });
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/dms/dc/", DmsServer::handle);
		server.start();
		System.out.println("DmsServer listening on 127.0.0.1:" + args[0] + " for " + apps.keySet());
	}

	private static void handle(HttpExchange exchange) throws java.io.IOException {
		String path = exchange.getRequestURI().getPath();
		String call = path.substring("/dms/dc/".length());
		String answer;
		if (call.equals("startup/getIP") && exchange.getRequestMethod().equals("GET")) {
			answer = "{\"IP\":\"" + exchange.getRemoteAddress().getAddress().getHostAddress() + "\"}";
		} else if (exchange.getRequestMethod().equals("POST") && call.lastIndexOf('/') > 0) {
			String name = call.substring(0, call.lastIndexOf('/'));
			String app = decodeToken(call.substring(call.lastIndexOf('/') + 1));
			Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String message = form.getOrDefault("message", "");
			String why = null;
			if (app == null || !apps.containsKey(app)) {
				why = "token is not a registered app";
			} else if (name.equals("startup/getconf")) {
				if (!app.startsWith(form.getOrDefault("appid", "") + ":")) {
					why = "appid " + form.get("appid") + " does not match the token";
				}
			} else if (name.equals("startup/deviceInfo")) {
				why = isJson(message, '{') ? null : "message is not a JSON object";
			} else if (name.equals("anEvent/byData") || name.equals("anError/byData")) {
				why = isJson(message, '[') ? null : "message is not a JSON array";
			} else {
				send(exchange, 404, "");
				return;
			}
			if (why != null) {
				System.out.println("REFUSED " + path + ": " + why);
				answer = "{\"status\":\"fail\"}";
			} else if (name.equals("startup/getconf")) {
				String[] conf = apps.get(app);
				System.out.println("ACCEPTED " + path + " appid=" + form.get("appid"));
				answer = "{\"status\":\"success\",\"newAppUrl\":\"\",\"reportMethod\":\"" + conf[0]
						+ "\",\"intervaltime\":\"" + conf[1] + "\"}";
			} else {
				System.out.println("ACCEPTED " + path + " appid=" + form.get("appid")
						+ (form.containsKey("operatetype") ? " operatetype=" + form.get("operatetype") : "")
						+ " message=" + message);
				answer = "{\"status\":\"success\"}";
			}
		} else {
			send(exchange, 404, "");
			return;
		}
		send(exchange, 200, answer);
	}

	/** 与 AgentUtils.encode 相反: URL 安全 Base64 解码为 appId:appKey */
	private static String decodeToken(String token) {
		try {
			return new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static void send(HttpExchange exchange, int code, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** 消息是否为以 first ('{' 或 '[') 开头的完整 JSON 值 */
	private static boolean isJson(String text, char first) {
		String s = text.trim();
		if (s.isEmpty() || s.charAt(0) != first) {
			return false;
		}
		int[] pos = { 0 };
		return value(s, pos) && skip(s, pos) == s.length();
	}

	private static int skip(String s, int[] pos) {
		while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) {
			pos[0]++;
		}
		return pos[0];
	}

	private static boolean value(String s, int[] pos) {
		if (skip(s, pos) >= s.length()) {
			return false;
		}
		char c = s.charAt(pos[0]);
		if (c == '{' || c == '[') {
			char end = c == '{' ? '}' : ']';
			pos[0]++;
			if (skip(s, pos) < s.length() && s.charAt(pos[0]) == end) {
				pos[0]++;
				return true;
			}
			while (true) {
				if (c == '{') {
					if (skip(s, pos) >= s.length() || s.charAt(pos[0]) != '"' || !value(s, pos)
							|| skip(s, pos) >= s.length() || s.charAt(pos[0]++) != ':') {
						return false;
					}
				}
				if (!value(s, pos) || skip(s, pos) >= s.length()) {
					return false;
				}
				char next = s.charAt(pos[0]++);
				if (next == end) {
					return true;
				}
				if (next != ',') {
					return false;
				}
			}
		}
		if (c == '"') {
			for (pos[0]++; pos[0] < s.length(); pos[0]++) {
				if (s.charAt(pos[0]) == '\\') {
					pos[0]++;
				} else if (s.charAt(pos[0]) == '"') {
					pos[0]++;
					return true;
				}
			}
			return false;
		}
		int start = pos[0];
		while (pos[0] < s.length() && "+-.0123456789eEtrufalsn".indexOf(s.charAt(pos[0])) >= 0) {
			pos[0]++;
		}
		String word = s.substring(start, pos[0]);
		return word.equals("true") || word.equals("false") || word.equals("null")
				|| word.matches("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?");
	}
}
