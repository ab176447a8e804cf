// Stands in for the app's HTTP backends on 80 and 443: the sync JSPs, uploads, pictures, the Facebook/Weibo APIs, and the analytics and crash-report sinks.
package stubserver;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static stubserver.StubServers.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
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
	static final String OK = "result:ok;", NO = "result:no;", ERR = "result:error;";
	static final Set<String> UPLOADS = Set.of("api.photo-app.example/app/upload.do", "api.photo-share.example/app/upload.do", "api.upload.example/profile/profile.do",
			"api.service.example/app/profile.do");
	/** Uploaded files by stored name. */
	static final Map<String, byte[]> mFiles = new HashMap<>();
	private static int mUploads;

	static void start() throws Exception {
		InetAddress lo = InetAddress.getLoopbackAddress();
		char[] pw = "changeit".toCharArray();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(KeyStore.getInstance(new File(mDir, "truststore.jks"), pw), pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer h : List.of(HttpServer.create(new InetSocketAddress(lo, 80), 50), https)) {
			h.createContext("/", new Web());
			h.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r);
				t.setDaemon(true);
				return t;
			}));
			h.start();
		}
	}

	@Override
	public void handle(HttpExchange _x) throws IOException {
		try {
			String host = String.valueOf(_x.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase(), m = _x.getRequestMethod(),
					path = _x.getRequestURI().getPath(), uri = _x.getRequestURI().toString(), type = String.valueOf(_x.getRequestHeaders().getFirst("Content-Type"));
			byte[] body = _x.getRequestBody().readAllBytes();
			Map<String, String> p = form(_x.getRequestURI().getRawQuery(), new LinkedHashMap<>());
			if (type.contains("urlencoded") || type.equals("null")) {
				form(new String(body, UTF_8), p);
			}
			if (path.startsWith("/acra-shotly/") && (m.equals("PUT") || m.equals("POST"))) {
				crashReports().add(new Rec(m, host, uri, new String(body, UTF_8)));
				reply(_x, 201, "application/json", "{\"ok\":true}");
			} else if (host.equals("fingra.ph")) {
				analytics().add(new Rec(m, host, uri, p.getOrDefault("q", new String(body, UTF_8))));
				reply(_x, 200, "text/plain", "ok");
			} else {
				synchronized (LOCK) {
					route(_x, host, m, path, p, type, body);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				reply(_x, 500, "text/plain", "result:error;");
			} catch (IOException | RuntimeException again) {
				// the reply had already started
			}
		} finally {
			_x.close();
		}
	}

	private void route(HttpExchange _x, String _host, String _m, String _path, Map<String, String> _p, String _type, byte[] _body) throws IOException {
		String[] seg = _path.split("/");
		if (_m.equals("GET") && _path.startsWith("/upload/") && mFiles.containsKey(_path.substring(8))) {
			String n = _path.substring(8);
			reply(_x, 200, n.endsWith(".png") ? "image/png" : n.endsWith(".mp4") ? "video/mp4" : "image/jpeg", mFiles.get(n));
		} else if (_m.equals("POST") && UPLOADS.contains(_host + _path)) {
			reply(_x, 200, "text/plain", upload(_type, _body, _p));
		} else if (_path.startsWith("/app/sync/") && (_host.equals("was.example") || _host.equals("api.service.example"))) {
			String r = was(_path.substring(10), _p);
			reply(_x, 200, r.startsWith("<") ? "text/xml; charset=UTF-8" : "text/plain; charset=UTF-8", r);
		} else if (_host.equals("api.sns.example") && _path.equals("/svc/sync/facebook.jsp")) {
			reply(_x, 200, "text/plain; charset=UTF-8", snsMatch(_p.get("friendlist")));
		} else if (_host.equals("graph.facebook.com") && seg.length == 3 && seg[2].equals("picture") || _host.equals("tp1.sinaimg.cn") && seg.length > 1) {
			Sns s = snsById(_host.startsWith("graph") ? "facebook" : "weibo", seg[1]);
			if (s == null || seg[1].isEmpty()) {
				reply(_x, 404, "text/plain", "no such picture");
			} else {
				BufferedImage im = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
				Graphics g = im.getGraphics();
				g.setColor(new Color(Integer.parseInt(s.mColor, 16)));
				g.fillRect(0, 0, 64, 64);
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				ImageIO.write(im, "png", b);
				reply(_x, 200, "image/png", b.toByteArray());
			}
		} else if (_host.equals("graph.facebook.com") || _host.equals("api.weibo.com")) {
			String v = _host.startsWith("graph") ? "facebook" : "weibo", r;
			Sns s = snsByToken(v, _p.get("access_token")), t = _p.get("uid") == null ? s : snsById(v, _p.get("uid"));
			if (_path.equals("/stub/signin")) {
				s = snsById(v, _p.getOrDefault("account", ""));
				r = s == null ? null : "{\"access_token\":" + q(s.mToken) + ",\"expires_in\":\"86400\",\"uid\":" + q(s.mId) + "}";
			} else if (s == null) {
				reply(_x, 401, "application/json", v.equals("weibo") ? "{\"error\":\"invalid_access_token\",\"error_code\":21332,\"request\":" + q(_path) + "}"
						: "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\",\"code\":190}}");
				return;
			} else {
				r = api(_path, s, t);
			}
			reply(_x, r == null ? 404 : 200, "application/json", r == null ? "{\"error\":\"not found\"}" : r);
		} else {
			reply(_x, 404, "text/plain", "not found");
		}
	}

	/** The Facebook graph and Weibo API calls the SDK stand-ins make; _s is the token's account, _t the account asked about. */
	private static String api(String _path, Sns _s, Sns _t) {
		switch (_path) {
		case "/me":
			return "{\"id\":" + q(_s.mId) + ",\"name\":" + q(_s.mName) + ",\"email\":" + q(_s.mEmail) + ",\"picture\":" + q(_s.picture()) + "}";
		case "/2/account/get_uid.json":
			return "{\"uid\":" + num(_s.mId) + "}";
		case "/2/account/profile/email.json":
			return "{\"email\":" + q(_s.mEmail) + "}";
		case "/2/users/show.json":
			return _t == null ? null
					: "{\"id\":" + num(_t.mId) + ",\"idstr\":" + q(_t.mId) + ",\"screen_name\":" + q(_t.mName) + ",\"name\":" + q(_t.mName) + ",\"profile_image_url\":"
							+ q(_t.picture()) + "}";
		case "/me/friends":
		case "/2/friendships/friends/ids.json":
			if (_t == null) {
				return null;
			}
			StringBuilder ids = new StringBuilder(), users = new StringBuilder();
			for (String f : _t.mFriends) {
				Sns o = snsById(_t.mVendor, f);
				ids.append(ids.length() == 0 ? "" : ",").append(num(f));
				users.append(users.length() == 0 ? "" : ",").append("{\"id\":").append(_t.mVendor.equals("weibo") ? num(f) : q(f)).append(",\"name\":")
						.append(q(o == null ? f : o.mName)).append('}');
			}
			return _path.startsWith("/me") ? "{\"data\":[" + users + "]}"
					: "{\"ids\":[" + ids + "],\"users\":[" + users + "],\"total_number\":" + _t.mFriends.size() + ",\"next_cursor\":0,\"previous_cursor\":0}";
		}
		return null;
	}

	private static String num(String _id) {
		return _id.matches("\\d{1,18}") ? _id : q(_id);
	}

	/** Stores the file part of a multipart POST (or a raw body) and answers its absolute URL. */
	private static String upload(String _type, byte[] _body, Map<String, String> _p) {
		String name = _p.getOrDefault("fileName", "file.jpg");
		byte[] data = _body;
		int b = _type.indexOf("boundary=");
		if (b >= 0) {
			String bd = "\r\n--" + _type.substring(b + 9).replaceFirst("^\"", "").replaceAll("[\";].*", ""), s = "\r\n" + new String(_body, ISO_8859_1);
			data = null;
			for (int i = s.indexOf(bd); i >= 0 && data == null; i = s.indexOf(bd, i + 1)) {
				int h = s.indexOf("\r\n\r\n", i), e = s.indexOf(bd, i + 1);
				String head = h < 0 ? "" : s.substring(i, h);
				if (e > h && head.contains("filename=\"")) {
					name = head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
					data = s.substring(h + 4, e).getBytes(ISO_8859_1);
				}
			}
			if (data == null) {
				return "";
			}
		}
		name = name.replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "");
		int dot = name.lastIndexOf('.');
		String stored = (dot > 0 ? name.substring(0, dot) : name) + "_" + System.currentTimeMillis() + "_" + (++mUploads) + (dot > 0 ? name.substring(dot) : ".jpg");
		mFiles.put(stored, data);
		return "http://" + mFileHost + "/upload/" + stored;
	}

	private static String was(String _page, Map<String, String> _p) {
		String cmd = _p.getOrDefault("cmd", ""), id = _p.getOrDefault("userid", "").trim().toLowerCase(), f = _p.getOrDefault("facebookid", "").trim(),
				mail = _p.getOrDefault("email", "").trim();
		User u = mUsers.get(id), o = bySns(f);
		switch (_page) {
		case "user.jsp":
			if (!id.matches("[a-z0-9]+") || u != null) {
				return ERR;
			}
			String k = hex();
			mSignupKeys.put(id, k);
			return "result:ok;domain:" + mDomain + ";key:" + k + ";";
		case "mail.jsp":
			if (cmd.equals("reg")) {
				return !mail.matches("[^@;\\s]+@[^@;\\s]+") ? ERR : byEmail(mail) != null ? NO : OK;
			}
			if (cmd.equals("auth")) {
				return u != null && u.mKey.equals(_p.get("key")) ? OK : NO;
			}
			String key = mSignupKeys.get(id), pw = new String(Base64.getMimeDecoder().decode(_p.getOrDefault("passwd", "")), UTF_8);
			if (!cmd.equals("send") || u != null || key == null || !key.equals(_p.get("key")) || pw.isEmpty() || !mail.matches("[^@;\\s]+@[^@;\\s]+")
					|| byEmail(mail) != null) {
				return NO;
			}
			mSignupKeys.remove(id);
			u = new User();
			u.mId = u.mName = id;
			u.mPwd = pw;
			u.mEmail = u.mVEmail = mail;
			u.mKey = key;
			u.mPhone = _p.getOrDefault("phone", "");
			u.mSnsId = sid(f) && o == null ? f : "";
			mUsers.put(id, u);
			return OK;
		case "auth.jsp":
			return u == null ? ERR : "result:ok;domain:" + mDomain + ";";
		case "facebookid.jsp":
			return o == null ? NO : "result:ok;userid:" + o.mId + ";domain:" + mDomain + ";";
		case "useridname.jsp":
			return u == null ? NO
					: "result:ok;userid:" + u.mId + ";email:" + u.mEmail + ";domain:" + mDomain + ";phone:" + u.mPhone + ";facebookid:" + (sid(u.mSnsId) ? u.mSnsId : "-1")
							+ ";autoadd:" + (u.mAutoAdd ? "Y" : "N") + ";pwd:" + Base64.getEncoder().encodeToString(u.mPwd.getBytes(UTF_8)) + ";";
		case "addfriend.jsp":
			return u == null ? NO : "result:ok;userid:" + u.mId + ";email:" + u.mEmail + ";domain:" + mDomain + ";";
		case "phone.jsp":
			if (u == null || _p.get("phone") == null) {
				return ERR;
			}
			u.mPhone = _p.get("phone").trim();
			return OK;
		case "facebook_reg.jsp":
			if (u == null || !sid(f) || o != null && o != u) {
				return ERR;
			}
			u.mSnsId = f;
			return OK;
		case "autoadd.jsp":
			if (u == null || !cmd.equals("refuse") && !cmd.equals("recover")) {
				return ERR;
			}
			u.mAutoAdd = cmd.equals("recover");
			return OK;
		case "retire.jsp":
			if (u != null) {
				Xmpp.delete(u);
			}
			return OK;
		case "PollingConfig.xml":
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><polling><hour>" + mPollHour + "</hour><minuate>" + mPollMin + "</minuate></polling>";
		case "vcard.jsp":
			return vcard(cmd, u, _p);
		case "friend.jsp":
			StringBuilder b = new StringBuilder();
			for (Object e : list(map(json(_p.get("friendlist"))).get("friend"))) {
				String ph = first(map(e).get("phone")), em = first(map(e).get("email"));
				for (User c : mUsers.values()) {
					if (c.mAutoAdd && (!ph.isEmpty() && ph.equals(c.mPhone) || !em.isEmpty() && em.equalsIgnoreCase(c.mEmail))) {
						b.append(b.length() == 0 ? "" : ",").append(match(c, ph, em));
						break;
					}
				}
			}
			return "{\"friends\":[" + b + "]}";
		}
		return ERR;
	}

	private static String vcard(String _cmd, User _u, Map<String, String> _p) {
		if (_cmd.equals("search")) {
			return _u == null ? NO : "{\"vcard\":[" + vcard(_u) + "]}";
		}
		if (_cmd.equals("update")) {
			List<Object> l = list(map(json(_p.get("vcard"))).get("vcard"));
			if (_u == null || l.isEmpty()) {
				return ERR;
			}
			Map<String, Object> v = map(l.get(l.size() - 1));
			_u.mName = str(v.get("username"));
			_u.mImg = str(v.get("profileImg"));
			_u.mMsg = str(v.get("msg"));
			_u.mSex = str(v.get("sex"));
			_u.mSocial = str(v.get("socialUrl"));
			_u.mVEmail = str(v.get("email"));
			_u.mStamp = stamp();
			return OK;
		}
		StringBuilder b = new StringBuilder();
		for (Object e : list(map(json(_p.get("vcardlist"))).get("vcard"))) {
			User c = mUsers.get(str(map(e).get("userid")).toLowerCase());
			if (c != null && !c.mStamp.equals(map(e).get("vcard_uptdate"))) {
				b.append(b.length() == 0 ? "" : ",").append("{\"userid\":" + q(c.mId) + ",\"vcard\":" + q("{\"vcard\":[" + vcard(c) + "]}") + ",\"vcard_uptdate\":" + q(c.mStamp) + "}");
			}
		}
		return "{\"vcards\":[" + b + "]}";
	}

	private static String vcard(User _u) {
		return "{\"username\":" + q(_u.mName) + ",\"profileImg\":" + q(_u.mImg) + ",\"msg\":" + q(_u.mMsg) + ",\"sex\":" + q(_u.mSex) + ",\"socialUrl\":" + q(_u.mSocial)
				+ ",\"email\":" + q(_u.mVEmail) + "}";
	}

	private static String match(User _u, String _phone, String _email) {
		return "{\"userid\":" + q(_u.mId) + ",\"domain\":" + q(mDomain) + ",\"phone\":" + q(_phone) + ",\"email\":" + q(_email) + ",\"facebookid\":" + q(_u.mSnsId) + "}";
	}

	/** SNS friend match: every user linked to one of the listed SNS ids. */
	private static String snsMatch(String _list) {
		Object ids = map(json(_list)).get("facebookid");
		if (ids == null) {
			return "";
		}
		StringBuilder b = new StringBuilder();
		for (Object f : list(ids)) {
			User c = bySns(str(f));
			if (c != null && c.mAutoAdd) {
				b.append(b.length() == 0 ? "" : ",").append(match(c, "", c.mEmail));
			}
		}
		return "{\"facebookid\":[" + b + "]}";
	}

	private static Map<String, String> form(String _s, Map<String, String> _m) {
		for (String kv : _s == null || _s.isEmpty() ? new String[0] : _s.split("&")) {
			int i = kv.indexOf('=');
			try {
				_m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
			} catch (IllegalArgumentException e) {
				// a malformed pair is left out
			}
		}
		return _m;
	}

	private static void reply(HttpExchange _x, int _code, String _type, String _body) throws IOException {
		reply(_x, _code, _type.contains("charset") || _type.startsWith("image") ? _type : _type + "; charset=UTF-8", _body.getBytes(UTF_8));
	}

	private static void reply(HttpExchange _x, int _code, String _type, byte[] _body) throws IOException {
		_x.getResponseHeaders().set("Content-Type", _type);
		_x.sendResponseHeaders(_code, _body.length == 0 ? -1 : _body.length);
		_x.getResponseBody().write(_body);
	}

	// A small JSON reader: objects become maps, arrays lists, anything else a string (null for null).
	private static int mPos;
	private static String mJson;

	private static Object json(String _s) {
		mJson = _s;
		mPos = 0;
		try {
			return _s == null ? null : val();
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static Object val() {
		while (Character.isWhitespace(mJson.charAt(mPos))) {
			mPos++;
		}
		char c = mJson.charAt(mPos++);
		if (c == '{' || c == '[') {
			Map<String, Object> m = new LinkedHashMap<>();
			List<Object> l = new ArrayList<>();
			while (true) {
				while (Character.isWhitespace(mJson.charAt(mPos)) || mJson.charAt(mPos) == ',') {
					mPos++;
				}
				if (mJson.charAt(mPos) == (c == '{' ? '}' : ']')) {
					mPos++;
					return c == '{' ? m : l;
				}
				Object v = val();
				if (c == '[') {
					l.add(v);
				} else {
					while (mJson.charAt(mPos++) != ':') {
					}
					m.put(String.valueOf(v), val());
				}
			}
		}
		StringBuilder b = new StringBuilder();
		if (c == '"') {
			while ((c = mJson.charAt(mPos++)) != '"') {
				if (c == '\\') {
					c = mJson.charAt(mPos++);
					c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'u' ? (char) Integer.parseInt(mJson.substring(mPos, mPos += 4), 16) : c;
				}
				b.append(c);
			}
			return b.toString();
		}
		for (mPos--; mPos < mJson.length() && ",}] \t\r\n".indexOf(mJson.charAt(mPos)) < 0; mPos++) {
			b.append(mJson.charAt(mPos));
		}
		return b.toString().equals("null") ? null : b.toString();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object _o) {
		return _o instanceof Map ? (Map<String, Object>) _o : Map.of();
	}

	@SuppressWarnings("unchecked")
	private static List<Object> list(Object _o) {
		return _o instanceof List ? (List<Object>) _o : List.of();
	}

	private static String str(Object _o) {
		return _o == null || "null".equals(_o) ? "" : String.valueOf(_o);
	}

	private static String first(Object _o) {
		List<Object> l = list(_o);
		return l.isEmpty() ? str(_o).trim() : str(l.get(0)).trim();
	}
}
