// Stands in for the app's XMPP server: plain TCP on 5222, non-SASL jabber:iq:auth, roster, presence, messages (offline store, archive), privacy lists, jabber:iq:register, the shotly:* extensions and pings.
package stubserver;

import static java.nio.charset.StandardCharsets.UTF_8;
import static stubserver.StubServers.*;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Xmpp {
	static final List<Session> mSessions = new ArrayList<>();
	private static int mSeq;

	static void start() throws IOException {
		ServerSocket ss = new ServerSocket(5222, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			while (true) {
				try {
					daemon(new Session(ss.accept()));
				} catch (IOException e) {
					return;
				}
			}
		});
		daemon(() -> {
			while (true) {
				try {
					Thread.sleep(60000);
				} catch (InterruptedException e) {
					return;
				}
				synchronized (LOCK) {
					for (Session s : new ArrayList<>(mSessions)) {
						if (s.mFull != null) {
							s.send("<iq from='" + mDomain + "' to='" + esc(s.mFull) + "' id='ping" + (++mSeq) + "' type='get'><ping xmlns='urn:xmpp:ping'/></iq>");
						}
					}
				}
			}
		});
	}

	static void daemon(Runnable _r) {
		Thread t = new Thread(_r);
		t.setDaemon(true);
		t.start();
	}

	/** A parsed XML element; content holds text (String) and child elements in order. */
	static class El {
		final String mName;
		boolean mEnd, mEmpty;
		final Map<String, String> mAttrs = new LinkedHashMap<>();
		final List<Object> mContent = new ArrayList<>();

		El(String _name) {
			mName = _name;
		}

		String a(String _key) {
			return mAttrs.get(_key);
		}

		List<El> kids(String _name) {
			List<El> r = new ArrayList<>();
			for (Object o : mContent) {
				if (o instanceof El && (_name == null || ((El) o).mName.equals(_name))) {
					r.add((El) o);
				}
			}
			return r;
		}

		El kid(String _name) {
			List<El> k = kids(_name);
			return k.isEmpty() ? null : k.get(0);
		}

		String kidText(String _name) {
			El e = kid(_name);
			return e == null ? null : e.text();
		}

		String text() {
			StringBuilder b = new StringBuilder();
			for (Object o : mContent) {
				if (o instanceof String) {
					b.append(o);
				}
			}
			return b.toString();
		}

		@Override
		public String toString() {
			StringBuilder b = new StringBuilder("<").append(mName);
			mAttrs.forEach((k, v) -> b.append(' ').append(k).append("='").append(esc(v)).append('\''));
			if (mContent.isEmpty()) {
				return b.append("/>").toString();
			}
			b.append('>');
			for (Object o : mContent) {
				b.append(o instanceof El ? o.toString() : esc((String) o));
			}
			return b.append("</").append(mName).append('>').toString();
		}
	}

	/** Reads a stream of XML tags one at a time, without waiting for more input than a stanza needs. */
	static class Parser {
		private final Reader mIn;

		Parser(InputStream _in) {
			mIn = new BufferedReader(new InputStreamReader(_in, UTF_8));
		}

		private int rd() throws IOException {
			int c = mIn.read();
			if (c < 0) {
				throw new EOFException();
			}
			return c;
		}

		private String ent() throws IOException {
			StringBuilder b = new StringBuilder();
			for (int c; (c = rd()) != ';';) {
				b.append((char) c);
			}
			String n = b.toString();
			switch (n) {
			case "lt":
				return "<";
			case "gt":
				return ">";
			case "amp":
				return "&";
			case "quot":
				return "\"";
			case "apos":
				return "'";
			}
			return n.startsWith("#") ? new String(Character.toChars(n.startsWith("#x") ? Integer.parseInt(n.substring(2), 16) : Integer.parseInt(n.substring(1)))) : "";
		}

		/** The next start or end tag; the text before it goes to _text (dropped when null). */
		El tag(StringBuilder _text) throws IOException {
			int c;
			while (true) {
				c = rd();
				if (c != '<') {
					if (_text != null) {
						_text.append(c == '&' ? ent() : String.valueOf((char) c));
					}
					continue;
				}
				c = rd();
				if (c != '?' && c != '!') {
					break;
				}
				while (rd() != '>') {
				}
			}
			boolean end = c == '/';
			StringBuilder n = new StringBuilder();
			if (!end) {
				n.append((char) c);
			}
			while (!Character.isWhitespace(c = rd()) && c != '>' && c != '/') {
				n.append((char) c);
			}
			El e = new El(n.toString());
			e.mEnd = end;
			while (c != '>') {
				if (c == '/') {
					e.mEmpty = true;
				} else if (!Character.isWhitespace(c)) {
					StringBuilder k = new StringBuilder().append((char) c), v = new StringBuilder();
					while ((c = rd()) != '=') {
						if (!Character.isWhitespace(c)) {
							k.append((char) c);
						}
					}
					int quote;
					while ((quote = rd()) != '"' && quote != '\'') {
					}
					while ((c = rd()) != quote) {
						v.append(c == '&' ? ent() : String.valueOf((char) c));
					}
					e.mAttrs.put(k.toString(), v.toString());
				}
				c = rd();
			}
			return e;
		}

		/** Completes the element _start opened. */
		El elem(El _start) throws IOException {
			StringBuilder t = new StringBuilder();
			while (!_start.mEmpty) {
				El x = tag(t);
				if (t.length() > 0) {
					_start.mContent.add(t.toString());
					t.setLength(0);
				}
				if (x.mEnd) {
					break;
				}
				_start.mContent.add(elem(x));
			}
			return _start;
		}
	}

	static String bare(String _jid) {
		int i = _jid.indexOf('/');
		return (i < 0 ? _jid : _jid.substring(0, i)).trim().toLowerCase();
	}

	/** The user id of a JID of this domain, else null. */
	static String node(String _jid) {
		String b = bare(_jid);
		int i = b.indexOf('@');
		return i < 0 || !b.substring(i + 1).equals(mDomain.toLowerCase()) ? null : b.substring(0, i);
	}

	static User user(String _jid) {
		String n = node(_jid);
		return n == null ? null : mUsers.get(n);
	}

	static List<Session> sessions(String _user, boolean _avail) {
		List<Session> r = new ArrayList<>();
		for (Session s : mSessions) {
			if (s.mUser != null && s.mUser.equals(_user) && (s.mAvail || !_avail)) {
				r.add(s);
			}
		}
		return r;
	}

	static String pres(String _from, String _to, String _type) {
		return "<presence from='" + esc(_from) + "' to='" + esc(_to) + "' type='" + _type + "'/>";
	}

	/** Sends to every available resource of the user; keeps it for the next login when none is (if _store). */
	static void deliver(User _u, String _xml, boolean _store) {
		List<Session> a = sessions(_u.mId, true);
		for (Session s : a) {
			s.send(_xml);
		}
		if (a.isEmpty() && _store) {
			_u.mOffline.add(new String[] { null, _xml });
		}
	}

	static String itemXml(Item _i, String _sub) {
		StringBuilder b = new StringBuilder("<item jid='").append(esc(_i.mJid)).append('\'');
		if (_i.mName != null) {
			b.append(" name='").append(esc(_i.mName)).append('\'');
		}
		b.append(" subscription='").append(_sub != null ? _sub : SUBS[_i.mSub]).append(_i.mAsk && _sub == null ? "' ask='subscribe'>" : "'>");
		for (String g : _i.mGroups) {
			b.append("<group>").append(esc(g)).append("</group>");
		}
		return b.append("</item>").toString();
	}

	/** Roster push to every resource of the user. */
	static void push(User _u, Item _i, String _sub) {
		for (Session s : sessions(_u.mId, false)) {
			s.send("<iq type='set' id='push" + (++mSeq) + "' to='" + esc(s.mFull) + "'><query xmlns='jabber:iq:roster'>" + itemXml(_i, _sub) + "</query></iq>");
		}
	}

	/** Drops _jid from _me's roster and cancels the subscriptions both ways. */
	static void unfriend(User _me, String _jid) {
		Item i = _me.mRoster.remove(_jid);
		if (i == null) {
			return;
		}
		push(_me, i, "remove");
		User c = user(_jid);
		Item ci = c == null ? null : c.mRoster.get(_me.jid());
		if (ci == null) {
			return;
		}
		if ((i.mSub & 1) != 0) {
			ci.mSub &= ~2;
			deliver(c, pres(_me.jid(), _jid, "unsubscribe"), true);
		}
		if ((i.mSub & 2) != 0) {
			ci.mSub &= ~1;
			deliver(c, pres(_me.jid(), _jid, "unsubscribed"), true);
		}
		push(c, ci, null);
	}

	/** Deletes the account with its roster, lists, archive and offline store, and drops it from other rosters. */
	static void delete(User _u) {
		mUsers.remove(_u.mId);
		for (User c : mUsers.values()) {
			Item ci = c.mRoster.remove(_u.jid());
			if (ci != null) {
				push(c, ci, "remove");
				deliver(c, pres(_u.jid(), c.jid(), "unavailable"), false);
			}
		}
	}

	static void archive(User _u, String _peer, String _dir, String _id, String _body, long _time) {
		Coll c = null;
		for (Coll k : _u.mArchive) {
			if (k.mPeer.equals(_peer) && _time - k.mStart < 86400000L) {
				c = k;
			}
		}
		if (c == null) {
			c = new Coll();
			c.mPeer = _peer;
			c.mStart = _time;
			for (Coll k : new ArrayList<>(_u.mArchive)) {
				if (k.mStart >= c.mStart) {
					c.mStart = k.mStart + 1; // starts stay unique per owner
				}
			}
			_u.mArchive.add(c);
		}
		Entry e = new Entry();
		e.mDir = _dir;
		e.mId = _id;
		e.mBody = _body;
		e.mTime = _time;
		String[] p = _body.split("[|][|]");
		e.mSec = p.length == 3 ? p[1] : "";
		c.mEntries.add(e);
	}

	static String entries(Coll _c, boolean _dated) {
		StringBuilder b = new StringBuilder();
		for (Entry e : _c.mEntries) {
			b.append('<').append(e.mDir).append(" secs='").append(_dated ? 0 : (e.mTime - _c.mStart) / 1000).append("' jid='").append(esc(_c.mPeer))
					.append("' status='").append(e.mStatus).append("' msgid='").append(esc("{\"id\":" + q(e.mId) + ",\"sec\":" + q(e.mSec) + "}")).append('\'');
			if (_dated) {
				b.append(" sentDate='").append(iso(e.mTime)).append('\'');
			}
			b.append("><body>").append(esc(e.mBody)).append("</body></").append(e.mDir).append('>');
		}
		return b.toString();
	}

	static String nul(String _s) {
		return _s == null || _s.isEmpty() || "null".equals(_s) ? null : _s;
	}

	static class Session implements Runnable {
		private final Socket mSock;
		private Writer mOut;
		String mUser, mRes, mFull;
		boolean mAvail;
		El mPres;
		/** Ids of the shots this resource received. */
		final Set<String> mGot = new HashSet<>();

		Session(Socket _sock) {
			mSock = _sock;
		}

		@Override
		public void run() {
			try (Socket s = mSock) {
				s.setSoTimeout(300000);
				mOut = new OutputStreamWriter(s.getOutputStream(), UTF_8);
				Parser p = new Parser(s.getInputStream());
				while (!p.tag(null).mName.endsWith("stream")) {
				}
				send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' id='" + hex() + "' from='" + mDomain
						+ "' version='1.0'><stream:features><auth xmlns='http://jabber.org/features/iq-auth'/><register xmlns='http://jabber.org/features/iq-register'/></stream:features>");
				synchronized (LOCK) {
					mSessions.add(this);
				}
				for (El x; !(x = p.tag(null)).mEnd;) {
					El e = p.elem(x);
					synchronized (LOCK) {
						e.mAttrs.remove("from");
						if (mFull != null) {
							e.mAttrs.put("from", mFull);
						}
						try {
							if ("iq".equals(e.mName)) {
								iq(e);
							} else if ("message".equals(e.mName)) {
								message(e);
							} else if ("presence".equals(e.mName)) {
								presence(e);
							}
						} catch (RuntimeException ex) {
							ex.printStackTrace(); // a bad stanza costs only itself
						}
					}
				}
				send("</stream:stream>");
			} catch (Exception e) {
				// connection gone
			} finally {
				synchronized (LOCK) {
					mSessions.remove(this);
					User me = me();
					if (mAvail && me != null) {
						mAvail = false;
						El u = new El("presence");
						u.mAttrs.put("from", mFull);
						u.mAttrs.put("type", "unavailable");
						presence(u);
					}
				}
			}
		}

		void send(String _xml) {
			synchronized (this) {
				try {
					mOut.write(_xml);
					mOut.flush();
				} catch (IOException e) {
					close();
				}
			}
		}

		void close() {
			try {
				mSock.close();
			} catch (IOException e) {
				// already closed
			}
		}

		User me() {
			return mUser == null ? null : mUsers.get(mUser);
		}

		void bind(String _user, String _res) {
			String full = _user + "@" + mDomain + "/" + _res;
			for (Session s : new ArrayList<>(mSessions)) {
				if (s != this && full.equals(s.mFull)) {
					s.mAvail = false;
					s.send("<stream:error><conflict xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
					s.close();
				}
			}
			mUser = _user;
			mRes = _res;
			mFull = full;
			mAvail = false;
		}

		String to(El _e, String _to) {
			_e.mAttrs.put("to", _to);
			return _e.toString();
		}

		void result(El _e, String _child) {
			send("<iq type='result' id='" + esc(_e.a("id")) + (_child == null ? "'/>" : "'>" + _child + "</iq>"));
		}

		void error(El _e, El _q, String _code, String _type, String _cond) {
			send("<iq type='error' id='" + esc(_e.a("id")) + "'>" + (_q == null ? "" : _q) + "<error code='" + _code + "' type='" + _type + "'><" + _cond
					+ " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
		}

		/** A shotly:* reply: the request's element echoed, holding the result code. */
		void code(El _e, El _q, String _attrs, String _code, String _display, String _more) {
			result(_e, "<" + _q.mName + " xmlns='" + _q.a("xmlns") + "'" + _attrs + "><result code='" + _code + "' display='" + esc(_display) + "'/>" + _more + "</"
					+ _q.mName + ">");
		}

		void iq(El _e) {
			String type = _e.a("type"), to = _e.a("to"), tn = to == null ? null : node(to);
			El q = _e.kid(null);
			String ns = q == null ? "" : String.valueOf(q.a("xmlns"));
			boolean get = "get".equals(type), reply = "result".equals(type) || "error".equals(type);
			if (reply || tn != null && mUser != null && !tn.equals(mUser)) {
				List<Session> t = new ArrayList<>();
				for (Session s : sessions(tn, false)) {
					if (to.equals(s.mFull) || to.indexOf('/') < 0) {
						t.add(s);
					}
				}
				for (Session s : t) {
					s.send(_e.toString());
				}
				if (t.isEmpty() && !reply) {
					error(_e, q, "503", "cancel", "service-unavailable");
				}
				return;
			}
			if (mUser == null && !ns.equals("jabber:iq:auth")) {
				error(_e, q, "401", "auth", "not-authorized");
				return;
			}
			User me = me();
			String my = me == null ? "" : me.jid(), f = q == null ? null : nul(q.a("friend"));
			switch (ns) {
			case "jabber:iq:auth":
				String u = q.kidText("username"), pw = q.kidText("password"), r = q.kidText("resource");
				if (get) {
					result(_e, "<query xmlns='jabber:iq:auth'><username>" + esc(u) + "</username><password/><resource/></query>");
					return;
				}
				if (u == null || u.isBlank()) {
					String a = "anon-" + hex();
					bind(a, a);
				} else {
					User us = mUsers.get(u.trim().toLowerCase());
					if (us == null) {
						error(_e, q, "401", "auth", "not-authorized");
						return;
					}
					if (!us.mPwd.equals(pw)) {
						error(_e, q, "405", "cancel", "not-allowed");
						return;
					}
					bind(us.mId, r == null || r.isBlank() ? "Smack" : r.trim());
				}
				send("<iq type='result' id='" + esc(_e.a("id")) + "' to='" + esc(mFull) + "'/>");
				return;
			case "jabber:iq:roster":
				if (get) {
					StringBuilder b = new StringBuilder("<query xmlns='jabber:iq:roster'>");
					if (me != null) {
						for (Item i : me.mRoster.values()) {
							b.append(itemXml(i, null));
						}
					}
					result(_e, b + "</query>");
					return;
				}
				El it = q.kid("item");
				if (me == null || it == null || it.a("jid") == null) {
					error(_e, q, "400", "modify", "bad-request");
					return;
				}
				String j = bare(it.a("jid"));
				if ("remove".equals(it.a("subscription"))) {
					unfriend(me, j);
				} else {
					Item i = me.mRoster.computeIfAbsent(j, Item::new);
					i.mName = it.a("name");
					i.mGroups = new ArrayList<>();
					for (El g : it.kids("group")) {
						i.mGroups.add(g.text());
					}
					push(me, i, null);
				}
				result(_e, null);
				return;
			case "jabber:iq:privacy":
				El l = q.kid("list");
				Map<String, List<El>> pv = me == null ? new LinkedHashMap<>() : me.mPrivacy;
				if (!get) {
					if (l != null && l.a("name") != null) {
						pv.put(l.a("name"), l.kids("item"));
					}
					result(_e, null);
					return;
				}
				StringBuilder b = new StringBuilder("<query xmlns='jabber:iq:privacy'>");
				if (l == null) {
					for (String n : pv.keySet()) {
						b.append("<list name='").append(esc(n)).append("'/>");
					}
				} else {
					b.append("<list name='").append(esc(l.a("name"))).append("'>");
					for (El i : pv.getOrDefault(l.a("name"), List.of())) {
						b.append(i);
					}
					b.append("</list>");
				}
				result(_e, b + "</query>");
				return;
			case "jabber:iq:register":
				if (me == null) {
					error(_e, q, "405", "cancel", "not-allowed");
				} else if (get) {
					result(_e, "<query xmlns='jabber:iq:register'><registered/><username>" + mUser + "</username><password/></query>");
				} else if (q.kid("remove") != null) {
					result(_e, null);
					delete(me);
				} else {
					String p = q.kidText("password"), n = q.kidText("username");
					if (p == null || p.isEmpty() || n != null && !n.trim().equalsIgnoreCase(mUser)) {
						error(_e, q, "400", "modify", "bad-request");
						return;
					}
					me.mPwd = p;
					result(_e, null);
				}
				return;
			case "urn:xmpp:ping":
				result(_e, null);
				return;
			case "urn:xmpp:archive":
				archiveIq(_e, q, me);
				return;
			case "shotly:chathist:remove":
				Long s = millis(q.a("start")), en = millis(q.a("end"));
				if (me != null && f != null) {
					for (Iterator<Coll> k = me.mArchive.iterator(); k.hasNext();) {
						Coll c = k.next();
						if (c.mPeer.equals(bare(f))) {
							c.mEntries.removeIf(x -> (s == null || x.mTime >= s) && (en == null || x.mTime <= en));
							if (c.mEntries.isEmpty()) {
								k.remove();
							}
						}
					}
				}
				code(_e, q, " friend='" + esc(f) + "'", f == null ? "100" : "000", f == null ? "friend" : "removed", "");
				return;
			case "shotly:chathist:removeall":
				if (me != null) {
					me.mArchive.clear();
				}
				code(_e, q, "", "000", "", "");
				return;
			case "shotly:thirdparty:login":
				String v = q.a("vendor"), t = q.a("vtoken"), res = nul(q.a("resource"));
				Sns sn = snsByToken(v, t);
				User su = sn == null ? null : bySns(sn.mId);
				if (su != null) {
					bind(su.mId, res == null ? mRes : res);
				}
				code(_e, q, "", v == null || t == null ? "100" : !"facebook".equals(v) && !"weibo".equals(v) ? "003" : su == null ? "001" : "000",
						su != null ? "ok" : sn == null ? "token" : "user", su == null ? "" : "<userinfo username='" + su.mId + "' domain='" + mDomain + "'/>");
				return;
			case "shotly:userinfo:initpw":
				String n = nul(q.a("username")), m = nul(q.a("email"));
				User iu = n == null ? null : mUsers.get(n.toLowerCase());
				String c = n == null || m == null ? "100" : iu == null ? "001" : iu.mEmail.equalsIgnoreCase(m) ? "000" : byEmail(m) == null ? "001" : "002";
				if (c.equals("000")) {
					iu.mInitKey = hex();
				}
				code(_e, q, "", c, iu == null ? "username" : c.equals("001") ? "email" : "", "");
				return;
			case "shotly:userinfo:chgpw":
				String cn = nul(q.a("username")), cp = nul(q.a("password")), ck = nul(q.a("initkey"));
				User cu = cn == null ? null : mUsers.get(cn.toLowerCase());
				String cc = cn == null || cp == null ? "100" : cu == null ? "001" : (ck != null ? ck.equals(cu.mInitKey) : cu == me) ? "000" : "002";
				if (cc.equals("000")) {
					cu.mPwd = cp;
					cu.mInitKey = null;
				}
				code(_e, q, "", cc, cc.equals("001") ? "username" : "", "");
				return;
			case "shotly:userinfo:exit":
				code(_e, q, "", me == null ? "001" : "000", "", "");
				if (me != null) {
					delete(me);
				}
				return;
			case "shotly:roster:remove":
				if (me != null && f != null) {
					unfriend(me, bare(f));
				}
				code(_e, q, "", f == null ? "100" : "000", "", "");
				return;
			case "shotly:roster:suggest":
				if (!get && me != null && f != null) {
					me.mSuggest.put(bare(f), String.valueOf(nul(q.a("nickname"))));
				}
				StringBuilder sb = new StringBuilder();
				int k = 0;
				if (me != null) {
					for (User o : mUsers.values()) {
						Item oi = o.mRoster.get(my), mi = me.mRoster.get(o.jid());
						if (oi != null && (oi.mSub & 1) != 0 && (mi == null || (mi.mSub & 1) == 0)) {
							sb.append("<item id='").append(++k).append("' username='").append(o.mId).append("' jid='").append(o.jid()).append("' type='roster' nick='")
									.append(esc(o.mName)).append("'/>");
						}
					}
					for (Map.Entry<String, String> e : me.mSuggest.entrySet()) {
						sb.append("<item id='").append(++k).append("' username='").append(esc(e.getKey().replaceAll("@.*", ""))).append("' jid='").append(esc(e.getKey()))
								.append("' type='suggest' nick='").append(esc("null".equals(e.getValue()) ? "" : e.getValue())).append("'/>");
					}
				}
				code(_e, q, "", me == null ? "001" : "000", "", sb.toString());
				return;
			case "shotly:spam":
				String sj = nul(q.a("spamjid"));
				if (sj != null) {
					mReports.add("spam " + mFull + " " + sj);
				}
				code(_e, q, "", sj == null ? "100" : "000", "", "");
				return;
			case "shotly:invite":
				boolean any = q.a("friend") != null || q.a("phone") != null || q.a("email") != null;
				if (any) {
					mReports.add("invite " + mFull + " friend=" + q.a("friend") + " phone=" + q.a("phone") + " email=" + q.a("email"));
				}
				code(_e, q, "", any ? "000" : "100", "", "");
				return;
			default:
				if (!reply) {
					error(_e, q, "501", "cancel", "feature-not-implemented");
				}
			}
		}

		void archiveIq(El _e, El _q, User _me) {
			List<Coll> all = _me == null ? List.of() : _me.mArchive;
			String w = _q.a("with"), peer = w == null || _me == null || bare(w).equals(_me.jid()) ? null : bare(w), my = esc(w);
			Long s = millis(_q.a("start")), en = millis(_q.a("end"));
			int max = 3000;
			try {
				max = Integer.parseInt(_q.kid("set").kidText("max").trim());
			} catch (Exception e) {
				// no page size given
			}
			StringBuilder b = new StringBuilder();
			String first = null;
			for (Coll c : all) {
				if (peer != null && !peer.equals(c.mPeer)) {
					continue;
				}
				if (_q.mName.equals("list") && (s == null || c.mStart >= s) && (en == null || c.mStart <= en) && max-- > 0) {
					b.append("<chat with='").append(esc(c.mPeer)).append("' start='").append(iso(c.mStart)).append("'/>");
				} else if (_q.mName.equals("retrieve") && s != null && c.mStart == s) {
					result(_e, "<chat xmlns='urn:xmpp:archive' with='" + esc(c.mPeer) + "' start='" + iso(c.mStart) + "' subject='' version='1'>" + entries(c, false) + "</chat>");
					return;
				} else if (_q.mName.equals("history")) {
					first = first == null ? iso(c.mStart) : first;
					b.append(entries(c, true));
				}
			}
			if (_q.mName.equals("history")) {
				result(_e, "<history xmlns='urn:xmpp:archive' with='" + my + "' start='" + (first == null ? iso(0) : first) + "'>" + b + "</history>");
			} else if (_q.mName.equals("list")) {
				result(_e, "<list xmlns='urn:xmpp:archive'>" + b + "</list>");
			} else {
				result(_e, "<chat xmlns='urn:xmpp:archive' with='" + my + "' start='" + esc(_q.a("start")) + "' subject='' version='1'/>");
			}
		}

		void presence(El _e) {
			User me = me();
			String type = _e.a("type"), to = _e.a("to");
			if (type == null || "unavailable".equals(type)) {
				if (to != null) {
					for (Session s : sessions(node(to), true)) {
						s.send(_e.toString());
					}
					return;
				}
				boolean first = type == null && !mAvail;
				mAvail = type == null;
				mPres = _e;
				if (me == null) {
					return;
				}
				List<Session> watch = sessions(mUser, true);
				for (Item i : me.mRoster.values()) {
					if ((i.mSub & 2) != 0) {
						watch.addAll(sessions(node(i.mJid), true));
					}
				}
				for (Session s : watch) {
					if (s != this) {
						s.send(to(_e, s.mFull));
					}
				}
				if (first) {
					List<Session> seen = sessions(mUser, true);
					for (Item i : me.mRoster.values()) {
						if ((i.mSub & 1) != 0) {
							seen.addAll(sessions(node(i.mJid), true));
						}
					}
					for (Session s : seen) {
						if (s != this) {
							send(to(s.mPres, mFull));
						}
					}
					for (String[] o : me.mOffline) {
						if (o[0] != null) {
							mGot.add(o[0]);
						}
						send(o[1]);
					}
					me.mOffline.clear();
				}
				return;
			}
			if (me == null || to == null) {
				return;
			}
			String j = bare(to), my = me.jid();
			User c = user(j);
			Item i = me.mRoster.get(j), ci = c == null ? null : c.mRoster.get(my);
			switch (type) {
			case "subscribe":
				i = me.mRoster.computeIfAbsent(j, Item::new);
				if ((i.mSub & 1) == 0) {
					i.mAsk = true;
					push(me, i, null);
				}
				if (c != null) {
					deliver(c, pres(my, j, type), true);
				}
				break;
			case "subscribed":
				if (ci == null || !ci.mAsk && (ci.mSub & 1) == 0) {
					break; // nothing was asked
				}
				i = me.mRoster.computeIfAbsent(j, Item::new);
				i.mSub |= 2;
				push(me, i, null);
				ci.mSub |= 1;
				ci.mAsk = false;
				push(c, ci, null);
				deliver(c, pres(my, j, type), true);
				for (Session s : sessions(mUser, true)) {
					for (Session t : sessions(c.mId, true)) {
						t.send(to(s.mPres, t.mFull));
					}
				}
				break;
			case "unsubscribe":
			case "unsubscribed":
				int bit = type.equals("unsubscribe") ? 1 : 2;
				if (i != null) {
					i.mSub &= ~bit;
					i.mAsk &= bit == 2;
					push(me, i, null);
				}
				if (ci != null) {
					ci.mSub &= ~(3 - bit);
					ci.mAsk &= bit == 1;
					push(c, ci, null);
				}
				if (c != null) {
					deliver(c, pres(my, j, type), true);
				}
			}
		}

		void message(El _e) {
			User me = me(), c = _e.a("to") == null ? null : user(_e.a("to"));
			if (me == null || c == null || c == me) {
				return;
			}
			String my = me.jid(), j = c.jid(), id = _e.a("id");
			for (El b : c.mPrivacy.getOrDefault("block", List.of())) {
				if (my.equals(b.a("value")) && "deny".equals(b.a("action"))) {
					return;
				}
			}
			El x = null;
			for (El k : _e.kids("x")) {
				if ("shotly:message:event".equals(k.a("xmlns"))) {
					x = k;
				}
			}
			String ev = x == null ? null : x.kidText("id"), body = _e.kidText("body"), xml = _e.toString();
			List<Session> a = sessions(c.mId, true);
			for (Session t : a) {
				t.send(xml);
				if (ev == null && id != null) {
					t.mGot.add(id);
				}
			}
			if (a.isEmpty()) {
				c.mOffline.add(new String[] { ev == null ? id : null, xml });
			}
			if (ev != null) {
				String kind = x.kid("opened") != null ? "opened" : x.kid("captured") != null ? "captured" : null;
				if (kind == null) {
					return;
				}
				status(me, ev, "from", kind);
				status(c, ev, "to", kind);
				for (Session t : sessions(mUser, true)) {
					if (t != this && t.mGot.contains(ev)) {
						t.send(multi(t, kind, ev, j));
					}
				}
			} else if (body != null) {
				long now = System.currentTimeMillis();
				archive(me, j, "to", id, body, now);
				archive(c, my, "from", id, body, now);
				for (Session t : sessions(mUser, true)) {
					if (t != this && id != null) {
						t.send(multi(t, "sented", id, j));
					}
				}
			}
		}

		void status(User _u, String _id, String _dir, String _status) {
			for (Coll c : _u.mArchive) {
				for (Entry e : c.mEntries) {
					if (_id.equals(e.mId) && _dir.equals(e.mDir)) {
						e.mStatus = _status;
					}
				}
			}
		}

		String multi(Session _t, String _kind, String _id, String _to) {
			return "<message from='" + mUser + "@" + mDomain + "' to='" + esc(_t.mFull) + "' id='md" + (++mSeq) + "'><x xmlns='shotly:multidevice'><" + _kind + " id='" + esc(_id)
					+ "' origFrom='" + esc(mFull) + "' origTo='" + esc(_to) + "'/></x></message>";
		}
	}
}
