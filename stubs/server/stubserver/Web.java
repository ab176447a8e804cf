// Stands in for the app's HTTP backends on 80 and 443: the sync JSPs, uploads, pictures, the Facebook/Weibo APIs,
// and the analytics and crash-report sinks.
package stubserver;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static stubserver.StubServers.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

class Web implements HttpHandler {
	static final String OK = "result:ok;";
	static final String NO = "result:no;";
	static final String ERROR = "result:error;";
	static final Set<String> UPLOADS = Set.of("api.photo-app.example/app/upload.do", "api.photo-share.example/app/upload.do",
			"api.upload.example/profile/profile.do", "api.service.example/app/profile.do");
	/** Uploaded files by stored name. */
	static final Map<String, byte[]> mFiles = new HashMap<>();
	private static int mUploads;

	static void start() throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		char[] password = "changeit".toCharArray();
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(new File(mDir, "truststore.jks"), password), password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer server : List.of(HttpServer.create(new InetSocketAddress(loopback, 80), 50), https)) {
			server.createContext("/", new Web());
			server.setExecutor(Executors.newCachedThreadPool(runnable -> {
				Thread thread = new Thread(runnable);
				thread.setDaemon(true);
				return thread;
			}));
			server.start();
		}
	}

	@Override
	public void handle(HttpExchange _exchange) throws IOException {
		try {
			String host = String.valueOf(_exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase();
			String method = _exchange.getRequestMethod();
			String path = _exchange.getRequestURI().getPath();
			String uri = _exchange.getRequestURI().toString();
			String type = String.valueOf(_exchange.getRequestHeaders().getFirst("Content-Type"));
			byte[] body = _exchange.getRequestBody().readAllBytes();
			Map<String, String> params = form(_exchange.getRequestURI().getRawQuery(), new LinkedHashMap<>());
			if (type.contains("urlencoded") || type.equals("null")) {
				form(new String(body, UTF_8), params);
			}
			if (path.startsWith("/acra-shotly/") && (method.equals("PUT") || method.equals("POST"))) {
				crashReports().add(new Rec(method, host, uri, new String(body, UTF_8)));
				reply(_exchange, 201, "application/json", "{\"ok\":true}");
			} else if (host.equals("fingra.ph")) {
				String scheme = _exchange instanceof HttpsExchange ? "https://" : "http://";
				analytics().add(new Rec(method, scheme + host, uri, params.getOrDefault("q", new String(body, UTF_8))));
				reply(_exchange, 200, "text/plain", "ok");
			} else {
				synchronized (LOCK) {
					route(_exchange, host, method, path, params, type, body);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				reply(_exchange, 500, "text/plain", ERROR);
			} catch (IOException | RuntimeException again) {
				// the reply had already started
			}
		} finally {
			_exchange.close();
		}
	}

	private void route(HttpExchange _exchange, String _host, String _method, String _path, Map<String, String> _params, String _type,
			byte[] _body) throws IOException {
		String[] segments = _path.split("/");
		if (_method.equals("GET") && _path.startsWith("/upload/") && mFiles.containsKey(_path.substring(8))) {
			reply(_exchange, 200, "image/jpeg", mFiles.get(_path.substring(8)));
		} else if (_method.equals("POST") && UPLOADS.contains(_host + _path)) {
			reply(_exchange, 200, "text/plain", upload(_type, _body));
		} else if (_path.startsWith("/app/sync/") && (_host.equals("was.example") || _host.equals("api.service.example"))) {
			String answer = was(_path.substring(10), _params);
			reply(_exchange, 200, answer.startsWith("<") ? "text/xml; charset=UTF-8" : "text/plain; charset=UTF-8", answer);
		} else if (_host.equals("api.sns.example") && _path.equals("/svc/sync/facebook.jsp")) {
			reply(_exchange, 200, "text/plain; charset=UTF-8", snsMatch(_params.get("friendlist")));
		} else if (_host.equals("graph.facebook.com") && segments.length == 3 && segments[2].equals("picture")
				|| _host.equals("tp1.sinaimg.cn") && segments.length > 1) {
			Sns account = snsById(_host.startsWith("graph") ? "facebook" : "weibo", segments[1]);
			if (account == null || segments[1].isEmpty()) {
				reply(_exchange, 404, "text/plain", "no such picture");
			} else {
				BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
				Graphics graphics = image.getGraphics();
				graphics.setColor(new Color(Integer.parseInt(account.mColor, 16)));
				graphics.fillRect(0, 0, 64, 64);
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(image, "png", png);
				reply(_exchange, 200, "image/png", png.toByteArray());
			}
		} else if (_host.equals("graph.facebook.com") || _host.equals("api.weibo.com")) {
			String vendor = _host.startsWith("graph") ? "facebook" : "weibo";
			String answer;
			Sns account = snsByToken(vendor, _params.get("access_token"));
			Sns target = _params.get("uid") == null ? account : snsById(vendor, _params.get("uid"));
			if (_path.equals("/stub/signin")) {
				account = snsById(vendor, _params.getOrDefault("account", ""));
				answer = account == null ? null
						: "{\"access_token\":" + quote(account.mToken) + ",\"expires_in\":\"86400\",\"uid\":" + quote(account.mId) + "}";
			} else if (account == null) {
				reply(_exchange, 401, "application/json", "{\"error\":\"invalid access token\"}");
				return;
			} else {
				answer = api(_path, account, target);
			}
			reply(_exchange, answer == null ? 404 : 200, "application/json", answer == null ? "{\"error\":\"not found\"}" : answer);
		} else {
			reply(_exchange, 404, "text/plain", "not found");
		}
	}

	/** The Facebook graph and Weibo API calls the SDK stand-ins make; _account is the token's account, _target the account asked about. */
	private static String api(String _path, Sns _account, Sns _target) {
		switch (_path) {
		case "/me":
			return "{\"id\":" + quote(_account.mId) + ",\"name\":" + quote(_account.mName) + ",\"email\":" + quote(_account.mEmail)
					+ ",\"picture\":" + quote(_account.picture()) + "}";
		case "/2/account/get_uid.json":
			return "{\"uid\":" + jsonNumber(_account.mId) + "}";
		case "/2/account/profile/email.json":
			return "{\"email\":" + quote(_account.mEmail) + "}";
		case "/2/users/show.json":
			if (_target == null) {
				return null;
			}
			return "{\"id\":" + jsonNumber(_target.mId) + ",\"idstr\":" + quote(_target.mId) + ",\"screen_name\":" + quote(_target.mName)
					+ ",\"name\":" + quote(_target.mName) + ",\"profile_image_url\":" + quote(_target.picture()) + "}";
		case "/me/friends":
		case "/2/friendships/friends/ids.json":
			if (_target == null) {
				return null;
			}
			StringBuilder ids = new StringBuilder();
			StringBuilder users = new StringBuilder();
			for (String friend : _target.mFriends) {
				Sns known = snsById(_target.mVendor, friend);
				ids.append(ids.length() == 0 ? "" : ",").append(jsonNumber(friend));
				users.append(users.length() == 0 ? "" : ",").append("{\"id\":");
				users.append(_target.mVendor.equals("weibo") ? jsonNumber(friend) : quote(friend));
				users.append(",\"name\":").append(quote(known == null ? friend : known.mName)).append('}');
			}
			if (_path.startsWith("/me")) {
				return "{\"data\":[" + users + "]}";
			}
			return "{\"ids\":[" + ids + "],\"users\":[" + users + "],\"total_number\":" + _target.mFriends.size()
					+ ",\"next_cursor\":0,\"previous_cursor\":0}";
		}
		return null;
	}

	private static String jsonNumber(String _id) {
		return _id.matches("\\d{1,18}") ? _id : quote(_id);
	}

	/** Stores the file part of a multipart POST and answers its absolute URL. */
	private static String upload(String _type, byte[] _body) {
		String name = "";
		byte[] data = null;
		String boundary = "\r\n--" + _type.substring(_type.indexOf("boundary=") + 9).replaceFirst("^\"", "").replaceAll("[\";].*", "");
		String text = "\r\n" + new String(_body, ISO_8859_1);
		for (int part = text.indexOf(boundary); part >= 0 && data == null; part = text.indexOf(boundary, part + 1)) {
			int headEnd = text.indexOf("\r\n\r\n", part);
			int partEnd = text.indexOf(boundary, part + 1);
			String head = headEnd < 0 ? "" : text.substring(part, headEnd);
			if (partEnd > headEnd && head.contains("filename=\"")) {
				name = head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
				data = text.substring(headEnd + 4, partEnd).getBytes(ISO_8859_1);
			}
		}
		if (data == null) {
			return "";
		}
		name = name.replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "");
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String stored = base + "_" + System.currentTimeMillis() + "_" + (++mUploads) + (dot > 0 ? name.substring(dot) : ".jpg");
		mFiles.put(stored, data);
		return "http://" + mFileHost + "/upload/" + stored;
	}

	private static String was(String _page, Map<String, String> _params) {
		String cmd = _params.getOrDefault("cmd", "");
		String id = _params.getOrDefault("userid", "").trim().toLowerCase();
		String snsId = _params.getOrDefault("facebookid", "").trim();
		String email = _params.getOrDefault("email", "").trim();
		User user = mUsers.get(id);
		User linked = bySns(snsId);
		switch (_page) {
		case "user.jsp":
			if (!id.matches("[a-z0-9]+") || user != null) {
				return ERROR;
			}
			String signupKey = randomHex();
			mSignupKeys.put(id, signupKey);
			return "result:ok;domain:" + mDomain + ";key:" + signupKey + ";";
		case "mail.jsp":
			if (cmd.equals("reg")) {
				if (!email.matches("[^@;\\s]+@[^@;\\s]+")) {
					return ERROR;
				}
				return byEmail(email) != null ? NO : OK;
			}
			if (cmd.equals("auth")) {
				return user != null && user.mKey.equals(_params.get("key")) ? OK : NO;
			}
			String key = mSignupKeys.get(id);
			String password = new String(Base64.getMimeDecoder().decode(_params.getOrDefault("passwd", "")), UTF_8);
			if (!cmd.equals("send") || user != null || key == null || !key.equals(_params.get("key")) || password.isEmpty()
					|| !email.matches("[^@;\\s]+@[^@;\\s]+") || byEmail(email) != null) {
				return NO;
			}
			mSignupKeys.remove(id);
			user = new User();
			user.mId = id;
			user.mName = id;
			user.mPwd = password;
			user.mEmail = email;
			user.mVcardEmail = email;
			user.mKey = key;
			user.mPhone = _params.getOrDefault("phone", "");
			user.mSnsId = isSnsId(snsId) && linked == null ? snsId : "";
			mUsers.put(id, user);
			return OK;
		case "auth.jsp":
			return user == null ? ERROR : "result:ok;domain:" + mDomain + ";";
		case "facebookid.jsp":
			return linked == null ? NO : "result:ok;userid:" + linked.mId + ";domain:" + mDomain + ";";
		case "useridname.jsp":
			if (user == null) {
				return NO;
			}
			return "result:ok;userid:" + user.mId + ";email:" + user.mEmail + ";domain:" + mDomain + ";phone:" + user.mPhone
					+ ";facebookid:" + (isSnsId(user.mSnsId) ? user.mSnsId : "-1") + ";autoadd:" + (user.mAutoAdd ? "Y" : "N")
					+ ";pwd:" + Base64.getEncoder().encodeToString(user.mPwd.getBytes(UTF_8)) + ";";
		case "addfriend.jsp":
			return user == null ? NO : "result:ok;userid:" + user.mId + ";email:" + user.mEmail + ";domain:" + mDomain + ";";
		case "phone.jsp":
			if (user == null || _params.get("phone") == null) {
				return ERROR;
			}
			user.mPhone = _params.get("phone").trim();
			return OK;
		case "facebook_reg.jsp":
			if (user == null || !isSnsId(snsId) || linked != null && linked != user) {
				return ERROR;
			}
			user.mSnsId = snsId;
			return OK;
		case "autoadd.jsp":
			if (user == null || !cmd.equals("refuse") && !cmd.equals("recover")) {
				return ERROR;
			}
			user.mAutoAdd = cmd.equals("recover");
			return OK;
		case "retire.jsp":
			if (user == null) {
				return ERROR;
			}
			Xmpp.delete(user);
			return OK;
		case "PollingConfig.xml":
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><polling><hour>" + mPollHour + "</hour><minuate>" + mPollMinute
					+ "</minuate></polling>";
		case "vcard.jsp":
			return vcard(cmd, user, _params);
		case "friend.jsp":
			StringBuilder matches = new StringBuilder();
			for (Object listed : list(map(json(_params.get("friendlist"))).get("friend"))) {
				String listedPhone = first(map(listed).get("phone"));
				String listedEmail = first(map(listed).get("email"));
				for (User contact : mUsers.values()) {
					boolean samePhone = !listedPhone.isEmpty() && listedPhone.equals(contact.mPhone);
					boolean sameEmail = !listedEmail.isEmpty() && listedEmail.equalsIgnoreCase(contact.mEmail);
					if (contact.mAutoAdd && (samePhone || sameEmail)) {
						matches.append(matches.length() == 0 ? "" : ",").append(match(contact, listedPhone, listedEmail));
						break;
					}
				}
			}
			return "{\"friends\":[" + matches + "]}";
		}
		return ERROR;
	}

	private static String vcard(String _cmd, User _user, Map<String, String> _params) {
		if (_cmd.equals("search")) {
			return _user == null ? NO : "{\"vcard\":[" + vcard(_user) + "]}";
		}
		if (_cmd.equals("update")) {
			List<Object> vcards = list(map(json(_params.get("vcard"))).get("vcard"));
			if (_user == null || vcards.isEmpty()) {
				return ERROR;
			}
			Map<String, Object> fields = map(vcards.get(vcards.size() - 1));
			_user.mName = text(fields.get("username"));
			_user.mImg = text(fields.get("profileImg"));
			_user.mMsg = text(fields.get("msg"));
			_user.mSex = text(fields.get("sex"));
			_user.mSocialUrl = text(fields.get("socialUrl"));
			_user.mVcardEmail = text(fields.get("email"));
			_user.mStamp = stamp();
			return OK;
		}
		StringBuilder changed = new StringBuilder();
		for (Object listed : list(map(json(_params.get("vcardlist"))).get("vcard"))) {
			User contact = mUsers.get(text(map(listed).get("userid")).toLowerCase());
			if (contact != null && !contact.mStamp.equals(map(listed).get("vcard_uptdate"))) {
				changed.append(changed.length() == 0 ? "" : ",").append("{\"userid\":" + quote(contact.mId) + ",\"vcard\":"
						+ quote("{\"vcard\":[" + vcard(contact) + "]}") + ",\"vcard_uptdate\":" + quote(contact.mStamp) + "}");
			}
		}
		return "{\"vcards\":[" + changed + "]}";
	}

	private static String vcard(User _user) {
		return "{\"username\":" + quote(_user.mName) + ",\"profileImg\":" + quote(_user.mImg) + ",\"msg\":" + quote(_user.mMsg)
				+ ",\"sex\":" + quote(_user.mSex) + ",\"socialUrl\":" + quote(_user.mSocialUrl) + ",\"email\":" + quote(_user.mVcardEmail)
				+ "}";
	}

	private static String match(User _user, String _phone, String _email) {
		return "{\"userid\":" + quote(_user.mId) + ",\"domain\":" + quote(mDomain) + ",\"phone\":" + quote(_phone)
				+ ",\"email\":" + quote(_email) + ",\"facebookid\":" + quote(_user.mSnsId) + "}";
	}

	/** SNS friend match: every user linked to one of the listed SNS ids. */
	private static String snsMatch(String _list) {
		Object ids = map(json(_list)).get("facebookid");
		if (ids == null) {
			return "";
		}
		StringBuilder matches = new StringBuilder();
		for (Object snsId : list(ids)) {
			User linked = bySns(text(snsId));
			if (linked != null && linked.mAutoAdd) {
				matches.append(matches.length() == 0 ? "" : ",").append(match(linked, "", linked.mEmail));
			}
		}
		return "{\"facebookid\":[" + matches + "]}";
	}

	private static Map<String, String> form(String _query, Map<String, String> _params) {
		for (String pair : _query == null || _query.isEmpty() ? new String[0] : _query.split("&")) {
			int separator = pair.indexOf('=');
			String key = separator < 0 ? pair : pair.substring(0, separator);
			String value = separator < 0 ? "" : pair.substring(separator + 1);
			try {
				_params.put(URLDecoder.decode(key, UTF_8), URLDecoder.decode(value, UTF_8));
			} catch (IllegalArgumentException e) {
				// a malformed pair is left out
			}
		}
		return _params;
	}

	private static void reply(HttpExchange _exchange, int _code, String _type, String _body) throws IOException {
		String type = _type.contains("charset") || _type.startsWith("image") ? _type : _type + "; charset=UTF-8";
		reply(_exchange, _code, type, _body.getBytes(UTF_8));
	}

	private static void reply(HttpExchange _exchange, int _code, String _type, byte[] _body) throws IOException {
		_exchange.getResponseHeaders().set("Content-Type", _type);
		_exchange.sendResponseHeaders(_code, _body.length == 0 ? -1 : _body.length);
		_exchange.getResponseBody().write(_body);
	}

	// A small JSON reader: objects become maps, arrays lists, anything else a string (null for null).
	private static int mPos;
	private static String mJson;

	private static Object json(String _text) {
		mJson = _text;
		mPos = 0;
		try {
			return _text == null ? null : readValue();
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static Object readValue() {
		while (Character.isWhitespace(mJson.charAt(mPos))) {
			mPos++;
		}
		char character = mJson.charAt(mPos++);
		if (character == '{' || character == '[') {
			boolean isObject = character == '{';
			Map<String, Object> object = new LinkedHashMap<>();
			List<Object> array = new ArrayList<>();
			while (true) {
				while (Character.isWhitespace(mJson.charAt(mPos)) || mJson.charAt(mPos) == ',') {
					mPos++;
				}
				if (mJson.charAt(mPos) == (isObject ? '}' : ']')) {
					mPos++;
					return isObject ? object : array;
				}
				Object item = readValue();
				if (isObject) {
					while (mJson.charAt(mPos++) != ':') {
					}
					object.put(String.valueOf(item), readValue());
				} else {
					array.add(item);
				}
			}
		}
		StringBuilder builder = new StringBuilder();
		if (character == '"') {
			while ((character = mJson.charAt(mPos++)) != '"') {
				if (character == '\\') {
					character = mJson.charAt(mPos++);
					switch (character) {
					case 'n':
						character = '\n';
						break;
					case 't':
						character = '\t';
						break;
					case 'r':
						character = '\r';
						break;
					case 'u':
						character = (char) Integer.parseInt(mJson.substring(mPos, mPos += 4), 16);
						break;
					}
				}
				builder.append(character);
			}
			return builder.toString();
		}
		for (mPos--; mPos < mJson.length() && ",}] \t\r\n".indexOf(mJson.charAt(mPos)) < 0; mPos++) {
			builder.append(mJson.charAt(mPos));
		}
		return builder.toString().equals("null") ? null : builder.toString();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object _value) {
		return _value instanceof Map ? (Map<String, Object>) _value : Map.of();
	}

	@SuppressWarnings("unchecked")
	private static List<Object> list(Object _value) {
		return _value instanceof List ? (List<Object>) _value : List.of();
	}

	private static String text(Object _value) {
		return _value == null || "null".equals(_value) ? "" : String.valueOf(_value);
	}

	private static String first(Object _value) {
		List<Object> values = list(_value);
		return values.isEmpty() ? text(_value).trim() : text(values.get(0)).trim();
	}
}
