/*
 * Stand-in for the museum's web backend, which can't be had: api.php on backend.example (JSON ops
 * and HTML pages), the scan detail page on content.example and the images on img.example, all on
 * 127.0.0.1:80 (names mapped by stubs/backend/hosts). Content comes from stubs/backend/data.json
 * (system property museum.backend.data); users, codes, messages and bookings live in memory.
 * Images are generated one-colour placeholders; the SMS stand-in puts the code in m.
 */
package museum.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import javax.imageio.ImageIO;

public class MuseumBackend implements HttpHandler {
	private static final String API = "http://backend.example/api.php";
	private static boolean _started = false;

	private final JsonObject _data;
	private final String _imgBase;
	private final int _pageSize;
	private final String _apkPath;
	private final List<String> _images = new ArrayList<>();
	private final Map<String, byte[]> _imageCache = new HashMap<>();
	private final Map<String, String> _codes = new HashMap<>();	// "type/mobile" -> code
	private final Map<String, JsonObject> _users = new HashMap<>();	// mobile -> uid, mobile, password
	private final JsonArray _messages;
	private final JsonArray _bookings = new JsonArray();
	private final Random _random = new Random();

	private static class Fail extends RuntimeException {
		Fail(String message) {
			super(message);
		}
	}

	public static void main(String[] args) throws Exception {
		if (!start()) {
			System.err.println("port 80 is taken");
			System.exit(1);
		}
		System.out.println("museum backend serving on 127.0.0.1:80");
		Thread.currentThread().join();
	}

	/**
	 * Starts the backend once per JVM; a running instance elsewhere (port taken) is used as is. It is
	 * started from a daemon thread, so the server's threads (which inherit that) don't keep the JVM up.
	 */
	public static synchronized void ensureStarted() {
		if (!_started) {
			FutureTask<Boolean> task = new FutureTask<>(MuseumBackend::start);
			Thread t = new Thread(task);
			t.setDaemon(true);
			t.start();
			try {
				task.get();
			}
			catch (Exception e) {
				throw new IllegalStateException("backend did not start", e);
			}
			_started = true;
		}
	}

	private static boolean start() throws IOException {
		String file = System.getProperty("museum.backend.data", "stubs/backend/data.json");
		MuseumBackend backend = new MuseumBackend(JsonParser.parseString(Files.readString(Paths.get(file))).getAsJsonObject());
		HttpServer server;
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		}
		catch (BindException e) {
			return false;
		}
		server.createContext("/", backend);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "museum-backend");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		return true;
	}

	private MuseumBackend(JsonObject data) {
		_data = data;
		_imgBase = data.get("imgBase").getAsString();
		_pageSize = data.get("pageSize").getAsInt();
		_apkPath = URI.create(data.getAsJsonObject("version").get("link").getAsString()).getPath();
		_messages = data.getAsJsonArray("messages").deepCopy();
		collectImages(data);
	}

	private void collectImages(JsonElement e) {
		if (e.isJsonArray()) {
			e.getAsJsonArray().forEach(this::collectImages);
		}
		else if (e.isJsonObject()) {
			for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
				String k = m.getKey();
				if (k.equals("image") || k.equals("thumb") || k.equals("start") || k.equals("share")) {
					_images.add(m.getValue().getAsString());
				}
				else if (k.equals("pics")) {
					m.getValue().getAsJsonArray().forEach(p -> _images.add(p.getAsJsonArray().get(0).getAsString()));
				}
				else {
					collectImages(m.getValue());
				}
			}
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = new LinkedHashMap<>();
			parse(ex.getRequestURI().getRawQuery(), q);
			if (ex.getRequestMethod().equals("POST")) {
				parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), q);
			}
			String action = q.getOrDefault("action", "");
			String name = path.substring(path.lastIndexOf('/') + 1);
			if (path.equals("/api.php") && (action.equals("render") || action.equals("renderBycid") || action.equals("getDetail"))) {
				String html = page(q);
				send(ex, html == null ? 404 : 200, "text/html; charset=utf-8",
						(html == null ? html("未找到", "<p>页面不存在</p>") : html).getBytes(StandardCharsets.UTF_8));
			}
			else if (path.equals("/api.php")) {
				send(ex, 200, "application/json; charset=utf-8", api(q).getBytes(StandardCharsets.UTF_8));
			}
			else if (path.startsWith("/uploadfile/") && _images.contains(name)) {
				send(ex, 200, name.endsWith(".jpg") ? "image/jpeg" : "image/png", image(name));
			}
			else if (path.equals(_apkPath)) {
				byte[] apk = new byte[8192];
				new Random(1).nextBytes(apk);
				send(ex, 200, "application/vnd.android.package-archive", apk);
			}
			else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/** Form fields, URL-encoded; a value that is not (a stray '%') stays as sent. */
	private static void parse(String s, Map<String, String> into) {
		if (s == null) {
			return;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				String v = pair.substring(eq + 1);
				try {
					v = URLDecoder.decode(v, StandardCharsets.UTF_8);
				}
				catch (IllegalArgumentException e) {
					// not encoded: keep as sent
				}
				into.putIfAbsent(pair.substring(0, eq), v);
			}
		}
	}

	private synchronized byte[] image(String name) throws IOException {
		byte[] bytes = _imageCache.get(name);
		if (bytes == null) {
			int i = _images.indexOf(name);
			boolean start = name.equals(_data.get("start").getAsString());
			BufferedImage img = new BufferedImage(start ? 360 : 320, start ? 640 : 240, BufferedImage.TYPE_INT_RGB);
			int rgb = Color.HSBtoRGB(i * 0.618034f % 1f, 0.6f, 0.95f - 0.2f * (i % 3));
			for (int y = 0; y < img.getHeight(); y++) {
				for (int x = 0; x < img.getWidth(); x++) {
					img.setRGB(x, y, rgb);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, name.endsWith(".jpg") ? "jpg" : "png", out);
			bytes = out.toByteArray();
			_imageCache.put(name, bytes);
		}
		return bytes;
	}

	// ---- JSON ops ----

	private synchronized String api(Map<String, String> q) {
		JsonObject r;
		try {
			r = call(q.get("op") + "/" + q.get("action"), q);
		}
		catch (Fail f) {
			r = obj("c", 1, "m", f.getMessage());
		}
		return r.toString();
	}

	private static JsonObject ok(String m, JsonElement d) {
		JsonObject r = obj("c", 0, "m", m);
		if (d != null) {
			r.add("d", d);
		}
		return r;
	}

	private JsonObject call(String op, Map<String, String> q) {
		switch (op) {
			case "initial/getStartPic":
				return ok("成功", obj("big", img(_data.get("start").getAsString())));
			case "version/check":
				return ok("成功", _data.get("version"));
			case "login/getmobilecode": {
				String mobile = need(q, "mobile");
				String type = need(q, "type");
				if (!type.matches("[012]")) {
					throw new Fail("验证码类型错误");
				}
				if (type.equals("1") && _users.containsKey(mobile)) {
					throw new Fail("该手机号已注册");
				}
				if (type.equals("0") && !_users.containsKey(mobile)) {
					throw new Fail("该手机号未注册");
				}
				String code = String.format("%06d", _random.nextInt(1000000));
				_codes.put(type + "/" + mobile, code);
				return ok("验证码已发送：" + code, new JsonPrimitive(code));
			}
			case "login/register": {
				String mobile = need(q, "mobile");
				String password = need(q, "password");
				String code = need(q, "code");
				if (_users.containsKey(mobile)) {
					throw new Fail("该手机号已注册");
				}
				useCode("1", mobile, code);
				JsonObject user = obj("uid", _users.size() + 1, "mobile", mobile, "password", password);
				_users.put(mobile, user);
				return ok("注册成功", pick(user, "uid", "mobile"));
			}
			case "login/login": {
				JsonObject user = _users.get(need(q, "mobile"));
				String password = need(q, "password");
				if (user == null) {
					throw new Fail("该手机号未注册");
				}
				if (!user.get("password").getAsString().equals(password)) {
					throw new Fail("密码错误");
				}
				return ok("登录成功", pick(user, "uid", "mobile"));
			}
			case "login/resetPwd": {
				String mobile = need(q, "mobile");
				String verify = need(q, "verify");
				JsonObject user = _users.get(mobile);
				if (user == null) {
					throw new Fail("该手机号未注册");
				}
				useCode("0", mobile, verify);
				String password = String.format("%06d", _random.nextInt(1000000));
				user.addProperty("password", password);
				return ok("密码已重置，新密码：" + password, null);
			}
			case "cate/getClassifyByCid":
				return ok("成功", all(classify(need(q, "id")), "id", "name", "image"));
			case "cate/getListBycatid": {
				String id = need(q, "id");
				JsonObject cat = find(classify("141"), "id", id);
				if (cat == null) {
					cat = find(classify("187"), "id", id);
				}
				if (cat == null) {
					throw new Fail("栏目不存在");
				}
				return ok("成功", page(cat.getAsJsonArray("items"), q, "id", "title", "time", "thumb"));
			}
			case "cate/getRelicTypeList":
				return ok("成功", all(_data.getAsJsonArray("relicTypes"), "id", "name", "image"));
			case "cate/getRelicListByTypeid": {
				JsonObject type = find(_data.getAsJsonArray("relicTypes"), "id", need(q, "id"));
				if (type == null) {
					throw new Fail("文物类别不存在");
				}
				return ok("成功", page(type.getAsJsonArray("relics"), q, "id", "title", "thumb", "level", "star"));
			}
			case "cate/getHallList":
				return ok("成功", all(_data.getAsJsonArray("halls"), "id", "title", "thumb", "desc", "star"));
			case "cate/getPathList":
				return ok("成功", all(_data.getAsJsonArray("floors"), "id", "name"));
			case "order/addOrder":
				return addOrder(q);
			case "usercomment/getUserCommentList":
				return ok("成功", page(_messages, q, "mobile", "content", "time", "reply_content", "updatetime"));
			case "usercomment/addUserComment":
				_messages.asList().add(0, obj("content", need(q, "c"), "username", need(q, "u"), "mobile", need(q, "m"), "time",
						new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())));
				return ok("留言成功", null);
			default:
				throw new Fail("未知的接口");
		}
	}

	private JsonObject addOrder(Map<String, String> q) {
		String type = need(q, "type");
		String ordertime = need(q, "ordertime");
		int count = number(q, "count");
		String mobile = need(q, "mobile");
		String code = need(q, "code");
		String username = need(q, "username");
		int uid = number(q, "uid");
		if (!type.matches("[12]")) {
			throw new Fail("请选择上午或下午");
		}
		if (count < 5 || count > 50) {
			throw new Fail("预约人数限制在5~50人");
		}
		LocalDate day;
		try {
			day = LocalDate.parse(ordertime);
		}
		catch (Exception e) {
			throw new Fail("预约日期格式错误");
		}
		LocalDate today = LocalDate.now();
		if (!day.isAfter(today) || day.isAfter(today.plusDays(30))) {
			throw new Fail("只能预约今后30天内的日期");
		}
		useCode("2", mobile, code);
		int id = _bookings.size() + 1;
		_bookings.add(obj("id", id, "uid", uid, "type", type, "ordertime", ordertime, "count", count, "mobile", mobile, "username", username));
		return ok("预约成功，预约号：" + id, obj("id", id));
	}

	private static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			o.add((String) kv[i], kv[i + 1] instanceof Number ? new JsonPrimitive((Number) kv[i + 1]) : new JsonPrimitive((String) kv[i + 1]));
		}
		return o;
	}

	private static String need(Map<String, String> q, String key) {
		String v = q.get(key);
		if (v == null || v.trim().isEmpty()) {
			throw new Fail("缺少参数：" + key);
		}
		return v.trim();
	}

	private static int number(Map<String, String> q, String key) {
		try {
			return Integer.parseInt(need(q, key));
		}
		catch (NumberFormatException e) {
			throw new Fail("参数错误：" + key);
		}
	}

	private void useCode(String type, String mobile, String code) {
		if (!code.equals(_codes.get(type + "/" + mobile))) {
			throw new Fail("验证码错误");
		}
		_codes.remove(type + "/" + mobile);
	}

	private JsonArray classify(String cid) {
		JsonArray a = _data.getAsJsonObject("classify").getAsJsonArray(cid);
		if (a == null) {
			throw new Fail("栏目不存在");
		}
		return a;
	}

	private static JsonObject find(JsonArray a, String key, String value) {
		for (JsonElement e : a) {
			JsonElement v = e.getAsJsonObject().get(key);
			if (v != null && v.getAsString().equalsIgnoreCase(value)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	private String img(String name) {
		return _imgBase + name;
	}

	private JsonObject pick(JsonObject o, String... keys) {
		JsonObject r = new JsonObject();
		for (String k : keys) {
			JsonElement v = o.get(k);
			if (v != null) {
				r.add(k, k.equals("image") || k.equals("thumb") ? new JsonPrimitive(img(v.getAsString())) : v);
			}
		}
		return r;
	}

	private JsonArray all(JsonArray src, String... keys) {
		JsonArray r = new JsonArray();
		src.forEach(e -> r.add(pick(e.getAsJsonObject(), keys)));
		return r;
	}

	/** Pages of pageSize from p=1 (default); past the end an empty list. */
	private JsonArray page(JsonArray src, Map<String, String> q, String... keys) {
		int p = q.containsKey("p") ? number(q, "p") : 1;
		if (p < 1) {
			throw new Fail("页码错误");
		}
		JsonArray r = new JsonArray();
		for (int i = (p - 1) * _pageSize; i < Math.min(src.size(), p * _pageSize); i++) {
			r.add(pick(src.get(i).getAsJsonObject(), keys));
		}
		return r;
	}

	// ---- HTML pages ----

	private synchronized String page(Map<String, String> q) {
		String action = q.get("action");
		String id = q.getOrDefault("id", "");
		if (action.equals("renderBycid")) {
			JsonObject o = find(_data.getAsJsonObject("classify").getAsJsonArray("137"), "id", id);
			return o == null ? null : html(s(o, "name"), picture(s(o, "image")) + para(s(o, "text")));
		}
		if (action.equals("getDetail")) {
			// a scanned url names a relic by the code at its end, e.g. http://content.example/relic/NB3001
			return relic(q.getOrDefault("url", "").replaceAll(".*[/=]", ""), "code");
		}
		switch (q.getOrDefault("type", "")) {
			case "about": {
				JsonObject o = _data.getAsJsonObject("about");
				return html(s(o, "title"), para(s(o, "text")));
			}
			case "news":
			case "public": {
				JsonObject o = null;
				for (JsonElement cat : _data.getAsJsonObject("classify").getAsJsonArray(q.get("type").equals("news") ? "141" : "187")) {
					o = o != null ? o : find(cat.getAsJsonObject().getAsJsonArray("items"), "id", id);
				}
				return o == null ? null : html(s(o, "title"), para(s(o, "time")) + picture(s(o, "thumb")) + para(s(o, "text")));
			}
			case "relic":
				return relic(id, "id");
			case "reliccode":
				return relic(q.getOrDefault("code", ""), "code");
			case "recommend": {
				StringBuilder b = new StringBuilder(para("参观顺序："));
				for (JsonElement hid : _data.getAsJsonArray("route")) {
					JsonObject hall = find(_data.getAsJsonArray("halls"), "id", hid.getAsString());
					b.append(hallLink(hall, s(find(_data.getAsJsonArray("floors"), "id", s(hall, "floor")), "name")));
				}
				return html("推荐路线", b.toString());
			}
			case "hall": {
				JsonObject o = find(_data.getAsJsonArray("halls"), "id", id);
				if (o == null) {
					return null;
				}
				JsonObject floor = find(_data.getAsJsonArray("floors"), "id", s(o, "floor"));
				return html(s(o, "title"), picture(s(o, "thumb")) + para(s(o, "desc")) + para(stars(o) + " " + s(floor, "name"))
						+ para(s(o, "text")));
			}
			case "path": {
				JsonObject o = find(_data.getAsJsonArray("floors"), "id", id);
				if (o == null) {
					return null;
				}
				StringBuilder b = new StringBuilder(para(s(o, "text")));
				for (JsonElement hall : _data.getAsJsonArray("halls")) {
					if (s(hall.getAsJsonObject(), "floor").equals(id)) {
						b.append(hallLink(hall.getAsJsonObject(), ""));
					}
				}
				return html(s(o, "name"), b.toString());
			}
			default:
				return null;
		}
	}

	private String relic(String value, String key) {
		JsonObject o = null;
		for (JsonElement type : _data.getAsJsonArray("relicTypes")) {
			o = o != null ? o : find(type.getAsJsonObject().getAsJsonArray("relics"), key, value);
		}
		if (o == null) {
			return null;
		}
		StringBuilder b = new StringBuilder(para(s(o, "level") + " " + stars(o)) + para("编号：" + s(o, "code")) + para(s(o, "text")));
		JsonArray pics = o.getAsJsonArray("pics");
		for (int i = 0; i < pics.size(); i++) {
			JsonArray pic = pics.get(i).getAsJsonArray();
			b.append("<!-- picture begin --><a href=\"viewpic://").append(i).append("\"><img src=\"").append(img(pic.get(0).getAsString()))
					.append("\" width=\"100%\"></a><p><!-- desc begin -->").append(esc(pic.get(1).getAsString()))
					.append("<!-- desc end --></p><!-- picture end -->\n");
		}
		return html(s(o, "title"), b.toString());
	}

	private static String hallLink(JsonObject hall, String floor) {
		return "<p><a href=\"" + API + "?op=cate&amp;action=render&amp;type=hall&amp;id=" + s(hall, "id") + "\">" + esc(s(hall, "title"))
				+ "</a> " + esc(s(hall, "desc") + " " + floor) + "</p>";
	}

	private String picture(String name) {
		return name.isEmpty() ? "" : "<img src=\"" + img(name) + "\" width=\"100%\">";
	}

	private static String stars(JsonObject o) {
		int n = o.get("star").getAsInt();
		return "★".repeat(n) + "☆".repeat(5 - n);
	}

	private static String s(JsonObject o, String key) {
		JsonElement v = o == null ? null : o.get(key);
		return v == null ? "" : v.getAsString();
	}

	private static String para(String text) {
		return text.isEmpty() ? "" : "<p>" + esc(text) + "</p>";
	}

	private static String esc(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title)
				+ "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>";
	}
}
