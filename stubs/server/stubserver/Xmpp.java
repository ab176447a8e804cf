// Stands in for the app's XMPP server: plain TCP on 5222, non-SASL jabber:iq:auth, roster, presence, messages (offline
// store, archive), privacy lists, jabber:iq:register, the shotly:* extensions and pings.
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

/**
 * Runs an XMPP listener on the loopback address. Each accepted socket gets its own daemon Session
 * thread, and a second daemon sends a ping to every bound resource once a minute. A Session reads
 * tags through Parser and builds each stanza into an Element tree. It then sets the stanza's from
 * to the session's full JID and dispatches iq, message or presence while holding the shared LOCK,
 * so sessions change users, rosters and mSessions one at a time. Replies are built as strings and
 * written through send, which locks the session so that writes from other threads do not
 * interleave. Roster subscriptions are two bits mirrored on both users' items: bit 1 means the
 * owner sees the contact's presence and bit 2 means the contact sees the owner's; stored offline
 * stanzas are sent on the first available presence.
 */
class Xmpp {
	static final List<Session> mSessions = new ArrayList<>();
	private static int mSequence;

	static void start() throws IOException {
		ServerSocket server = new ServerSocket(5222, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			while (true) {
				try {
					daemon(new Session(server.accept()));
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
					for (Session session : new ArrayList<>(mSessions)) {
						if (session.mFullJid != null) {
							session.send("<iq from='" + mDomain + "' to='" + escape(session.mFullJid) + "' id='ping" + (++mSequence)
									+ "' type='get'><ping xmlns='urn:xmpp:ping'/></iq>");
						}
					}
				}
			}
		});
	}

	static void daemon(Runnable _runnable) {
		Thread thread = new Thread(_runnable);
		thread.setDaemon(true);
		thread.start();
	}

	/** A parsed XML element; content holds text (String) and child elements in order. */
	static class Element {
		final String mName;
		boolean mEnd;
		boolean mEmpty;
		final Map<String, String> mAttributes = new LinkedHashMap<>();
		final List<Object> mContent = new ArrayList<>();

		Element(String _name) {
			mName = _name;
		}

		String attribute(String _key) {
			return mAttributes.get(_key);
		}

		List<Element> children(String _name) {
			List<Element> children = new ArrayList<>();
			for (Object content : mContent) {
				if (content instanceof Element && (_name == null || ((Element) content).mName.equals(_name))) {
					children.add((Element) content);
				}
			}
			return children;
		}

		Element child(String _name) {
			List<Element> children = children(_name);
			return children.isEmpty() ? null : children.get(0);
		}

		String childText(String _name) {
			Element child = child(_name);
			return child == null ? null : child.text();
		}

		String text() {
			StringBuilder builder = new StringBuilder();
			for (Object content : mContent) {
				if (content instanceof String) {
					builder.append(content);
				}
			}
			return builder.toString();
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder("<").append(mName);
			mAttributes.forEach((key, value) -> builder.append(' ').append(key).append("='").append(escape(value)).append('\''));
			if (mContent.isEmpty()) {
				return builder.append("/>").toString();
			}
			builder.append('>');
			for (Object content : mContent) {
				builder.append(content instanceof Element ? content.toString() : escape((String) content));
			}
			return builder.append("</").append(mName).append('>').toString();
		}
	}

	/** Reads a stream of XML tags one at a time, without waiting for more input than a stanza needs. */
	static class Parser {
		private final Reader mIn;

		Parser(InputStream _in) {
			mIn = new BufferedReader(new InputStreamReader(_in, UTF_8));
		}

		private int read() throws IOException {
			int character = mIn.read();
			if (character < 0) {
				throw new EOFException();
			}
			return character;
		}

		private String entity() throws IOException {
			StringBuilder builder = new StringBuilder();
			for (int character; (character = read()) != ';';) {
				builder.append((char) character);
			}
			String name = builder.toString();
			switch (name) {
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
			if (name.startsWith("#x")) {
				return new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
			}
			if (name.startsWith("#")) {
				return new String(Character.toChars(Integer.parseInt(name.substring(1))));
			}
			// An entity name that is neither predefined nor numeric gives an empty string in this
			// stub, whereas XML 1.0 treats a reference to an undeclared entity as a fatal
			// well-formedness error.
			return "";
		}

		/** The next start or end tag; the text before it goes to _text (dropped when null). */
		Element tag(StringBuilder _text) throws IOException {
			int character;
			while (true) {
				character = read();
				if (character != '<') {
					if (_text != null) {
						_text.append(character == '&' ? entity() : String.valueOf((char) character));
					}
					continue;
				}
				character = read();
				if (character != '?' && character != '!') {
					break;
				}
				while (read() != '>') {
				}
			}
			boolean end = character == '/';
			StringBuilder name = new StringBuilder();
			if (!end) {
				name.append((char) character);
			}
			while (!Character.isWhitespace(character = read()) && character != '>' && character != '/') {
				name.append((char) character);
			}
			Element element = new Element(name.toString());
			element.mEnd = end;
			while (character != '>') {
				if (character == '/') {
					element.mEmpty = true;
				} else if (!Character.isWhitespace(character)) {
					StringBuilder key = new StringBuilder().append((char) character);
					StringBuilder value = new StringBuilder();
					while ((character = read()) != '=') {
						if (!Character.isWhitespace(character)) {
							key.append((char) character);
						}
					}
					int quote;
					while ((quote = read()) != '"' && quote != '\'') {
					}
					while ((character = read()) != quote) {
						value.append(character == '&' ? entity() : String.valueOf((char) character));
					}
					element.mAttributes.put(key.toString(), value.toString());
				}
				character = read();
			}
			return element;
		}

		/** Completes the element _start opened. */
		Element element(Element _start) throws IOException {
			StringBuilder text = new StringBuilder();
			while (!_start.mEmpty) {
				Element next = tag(text);
				if (text.length() > 0) {
					_start.mContent.add(text.toString());
					text.setLength(0);
				}
				if (next.mEnd) {
					break;
				}
				_start.mContent.add(element(next));
			}
			return _start;
		}
	}

	static String bare(String _jid) {
		int slash = _jid.indexOf('/');
		return (slash < 0 ? _jid : _jid.substring(0, slash)).trim().toLowerCase();
	}

	/** The user id of a JID of this domain, else null. */
	static String node(String _jid) {
		String bare = bare(_jid);
		int at = bare.indexOf('@');
		if (at < 0 || !bare.substring(at + 1).equals(mDomain.toLowerCase())) {
			return null;
		}
		return bare.substring(0, at);
	}

	static User user(String _jid) {
		String node = node(_jid);
		return node == null ? null : mUsers.get(node);
	}

	static List<Session> sessions(String _user, boolean _available) {
		List<Session> sessions = new ArrayList<>();
		for (Session session : mSessions) {
			if (session.mUser != null && session.mUser.equals(_user) && (session.mAvailable || !_available)) {
				sessions.add(session);
			}
		}
		return sessions;
	}

	static String presenceXml(String _from, String _to, String _type) {
		return "<presence from='" + escape(_from) + "' to='" + escape(_to) + "' type='" + _type + "'/>";
	}

	/** Sends to every available resource of the user; keeps it for the next login when none is (if _store). */
	static void deliver(User _user, String _xml, boolean _store) {
		List<Session> available = sessions(_user.mId, true);
		for (Session session : available) {
			session.send(_xml);
		}
		if (available.isEmpty() && _store) {
			_user.mOffline.add(new String[] { null, _xml });
		}
	}

	static String itemXml(Item _item, String _subscription) {
		StringBuilder builder = new StringBuilder("<item jid='").append(escape(_item.mJid)).append('\'');
		if (_item.mName != null) {
			builder.append(" name='").append(escape(_item.mName)).append('\'');
		}
		builder.append(" subscription='").append(_subscription != null ? _subscription : SUBSCRIPTIONS[_item.mSubscription]);
		builder.append(_item.mAsk && _subscription == null ? "' ask='subscribe'>" : "'>");
		for (String group : _item.mGroups) {
			builder.append("<group>").append(escape(group)).append("</group>");
		}
		return builder.append("</item>").toString();
	}

	/** Roster push to every resource of the user. */
	static void push(User _user, Item _item, String _subscription) {
		for (Session session : sessions(_user.mId, false)) {
			session.send("<iq type='set' id='push" + (++mSequence) + "' to='" + escape(session.mFullJid)
					+ "'><query xmlns='jabber:iq:roster'>" + itemXml(_item, _subscription) + "</query></iq>");
		}
	}

	/** Drops _jid from _me's roster and cancels the subscriptions both ways. */
	static void unfriend(User _me, String _jid) {
		Item item = _me.mRoster.remove(_jid);
		if (item == null) {
			return;
		}
		push(_me, item, "remove");
		User contact = user(_jid);
		Item contactItem = contact == null ? null : contact.mRoster.get(_me.jid());
		if (contactItem == null) {
			return;
		}
		if ((item.mSubscription & 1) != 0) {
			contactItem.mSubscription &= ~2;
			deliver(contact, presenceXml(_me.jid(), _jid, "unsubscribe"), true);
		}
		if ((item.mSubscription & 2) != 0) {
			contactItem.mSubscription &= ~1;
			deliver(contact, presenceXml(_me.jid(), _jid, "unsubscribed"), true);
		}
		push(contact, contactItem, null);
	}

	/** Deletes the account with its roster, lists, archive and offline store, and drops it from other rosters. */
	static void delete(User _user) {
		mUsers.remove(_user.mId);
		for (User contact : mUsers.values()) {
			Item contactItem = contact.mRoster.remove(_user.jid());
			if (contactItem != null) {
				push(contact, contactItem, "remove");
				deliver(contact, presenceXml(_user.jid(), contact.jid(), "unavailable"), false);
			}
		}
	}

	static void archive(User _user, String _peer, String _direction, String _id, String _body, long _time) {
		Chat chat = null;
		for (Chat known : _user.mArchive) {
			if (known.mPeer.equals(_peer) && _time - known.mStart < 86400000L) {
				chat = known;
			}
		}
		if (chat == null) {
			chat = new Chat();
			chat.mPeer = _peer;
			chat.mStart = _time;
			for (Chat known : _user.mArchive) {
				if (known.mStart >= chat.mStart) {
					chat.mStart = known.mStart + 1; // starts stay unique per owner
				}
			}
			_user.mArchive.add(chat);
		}
		Entry entry = new Entry();
		entry.mDirection = _direction;
		entry.mId = _id;
		entry.mBody = _body;
		entry.mTime = _time;
		String[] parts = _body.split("[|][|]");
		entry.mSeconds = parts.length == 3 ? parts[1] : "";
		chat.mEntries.add(entry);
	}

	static String entries(Chat _chat) {
		StringBuilder builder = new StringBuilder();
		for (Entry entry : _chat.mEntries) {
			String messageId = "{\"id\":" + quote(entry.mId) + ",\"sec\":" + quote(entry.mSeconds) + "}";
			builder.append('<').append(entry.mDirection).append(" secs='").append((entry.mTime - _chat.mStart) / 1000).append("' jid='")
					.append(escape(_chat.mPeer)).append("' status='").append(entry.mStatus).append("' msgid='").append(escape(messageId))
					.append("'><body>").append(escape(entry.mBody)).append("</body></").append(entry.mDirection).append('>');
		}
		return builder.toString();
	}

	static String nullIfEmpty(String _text) {
		return _text == null || _text.isEmpty() || "null".equals(_text) ? null : _text;
	}

	static class Session implements Runnable {
		private final Socket mSocket;
		private Writer mOut;
		String mUser;
		String mRes;
		String mFullJid;
		boolean mAvailable;
		Element mPresence;
		/** Ids of the shots this resource received. */
		final Set<String> mReceived = new HashSet<>();

		Session(Socket _socket) {
			mSocket = _socket;
		}

		@Override
		public void run() {
			try (Socket socket = mSocket) {
				socket.setSoTimeout(300000);
				mOut = new OutputStreamWriter(socket.getOutputStream(), UTF_8);
				Parser parser = new Parser(socket.getInputStream());
				while (!parser.tag(null).mName.endsWith("stream")) {
				}
				// The stream features offer only legacy iq-auth and in-band registration, with no
				// STARTTLS, SASL or resource binding, although RFC 6120 requires servers to
				// support those on a version 1.0 stream.
				send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' id='"
						+ randomHex() + "' from='" + mDomain + "' version='1.0'><stream:features>"
						+ "<auth xmlns='http://jabber.org/features/iq-auth'/><register xmlns='http://jabber.org/features/iq-register'/>"
						+ "</stream:features>");
				synchronized (LOCK) {
					mSessions.add(this);
				}
				for (Element start; !(start = parser.tag(null)).mEnd;) {
					Element stanza = parser.element(start);
					synchronized (LOCK) {
						stanza.mAttributes.remove("from");
						if (mFullJid != null) {
							stanza.mAttributes.put("from", mFullJid);
						}
						try {
							if ("iq".equals(stanza.mName)) {
								iq(stanza);
							} else if ("message".equals(stanza.mName)) {
								message(stanza);
							} else if ("presence".equals(stanza.mName)) {
								presence(stanza);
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
					if (mAvailable && me() != null) {
						mAvailable = false;
						Element unavailable = new Element("presence");
						unavailable.mAttributes.put("from", mFullJid);
						unavailable.mAttributes.put("type", "unavailable");
						presence(unavailable);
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
				mSocket.close();
			} catch (IOException e) {
				// already closed
			}
		}

		User me() {
			return mUser == null ? null : mUsers.get(mUser);
		}

		void bind(String _user, String _resource) {
			String full = _user + "@" + mDomain + "/" + _resource;
			for (Session session : new ArrayList<>(mSessions)) {
				if (session != this && full.equals(session.mFullJid)) {
					session.mAvailable = false;
					session.send("<stream:error><conflict xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
					session.close();
				}
			}
			mUser = _user;
			mRes = _resource;
			mFullJid = full;
			mAvailable = false;
		}

		String to(Element _stanza, String _to) {
			_stanza.mAttributes.put("to", _to);
			return _stanza.toString();
		}

		void result(Element _stanza, String _child) {
			send("<iq type='result' id='" + escape(_stanza.attribute("id")) + (_child == null ? "'/>" : "'>" + _child + "</iq>"));
		}

		void error(Element _stanza, Element _query, String _code, String _type, String _condition) {
			send("<iq type='error' id='" + escape(_stanza.attribute("id")) + "'>" + (_query == null ? "" : _query) + "<error code='" + _code
					+ "' type='" + _type + "'><" + _condition + " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
		}

		/** A shotly:* reply: the request's element echoed, holding the result code. */
		void code(Element _stanza, Element _query, String _attributes, String _code, String _display, String _more) {
			result(_stanza, "<" + _query.mName + " xmlns='" + _query.attribute("xmlns") + "'" + _attributes + "><result code='" + _code
					+ "' display='" + escape(_display) + "'/>" + _more + "</" + _query.mName + ">");
		}

		void iq(Element _stanza) {
			String type = _stanza.attribute("type");
			String to = _stanza.attribute("to");
			String toUser = to == null ? null : node(to);
			Element query = _stanza.child(null);
			String namespace = query == null ? "" : String.valueOf(query.attribute("xmlns"));
			boolean get = "get".equals(type);
			boolean reply = "result".equals(type) || "error".equals(type);
			if (reply || toUser != null && mUser != null && !toUser.equals(mUser)) {
				List<Session> targets = new ArrayList<>();
				for (Session session : sessions(toUser, false)) {
					if (to.equals(session.mFullJid) || to.indexOf('/') < 0) {
						targets.add(session);
					}
				}
				for (Session session : targets) {
					session.send(_stanza.toString());
				}
				if (targets.isEmpty() && !reply) {
					error(_stanza, query, "503", "cancel", "service-unavailable");
				}
				return;
			}
			if (mUser == null && !namespace.equals("jabber:iq:auth")) {
				error(_stanza, query, "401", "auth", "not-authorized");
				return;
			}
			User me = me();
			switch (namespace) {
			case "jabber:iq:auth":
				String username = query.childText("username");
				String password = query.childText("password");
				String resource = query.childText("resource");
				if (get) {
					result(_stanza, "<query xmlns='jabber:iq:auth'><username>" + escape(username)
							+ "</username><password/><resource/></query>");
					return;
				}
				if (username == null || username.isBlank()) {
					String anonymous = "anon-" + randomHex();
					bind(anonymous, anonymous);
				} else {
					User user = mUsers.get(username.trim().toLowerCase());
					if (user == null) {
						error(_stanza, query, "401", "auth", "not-authorized");
						return;
					}
					if (!user.mPwd.equals(password)) {
						error(_stanza, query, "405", "cancel", "not-allowed");
						return;
					}
					bind(user.mId, resource == null || resource.isBlank() ? "Smack" : resource.trim());
				}
				send("<iq type='result' id='" + escape(_stanza.attribute("id")) + "' to='" + escape(mFullJid) + "'/>");
				return;
			case "jabber:iq:roster":
				if (get) {
					StringBuilder roster = new StringBuilder("<query xmlns='jabber:iq:roster'>");
					if (me != null) {
						for (Item item : me.mRoster.values()) {
							roster.append(itemXml(item, null));
						}
					}
					result(_stanza, roster + "</query>");
					return;
				}
				Element item = query.child("item");
				if (me == null || item == null || item.attribute("jid") == null) {
					error(_stanza, query, "400", "modify", "bad-request");
					return;
				}
				String jid = bare(item.attribute("jid"));
				if ("remove".equals(item.attribute("subscription"))) {
					unfriend(me, jid);
				} else {
					Item rosterItem = me.mRoster.computeIfAbsent(jid, Item::new);
					rosterItem.mName = item.attribute("name");
					rosterItem.mGroups = new ArrayList<>();
					for (Element group : item.children("group")) {
						rosterItem.mGroups.add(group.text());
					}
					push(me, rosterItem, null);
				}
				result(_stanza, null);
				return;
			case "jabber:iq:privacy":
				Element list = query.child("list");
				Map<String, List<Element>> lists = me == null ? new LinkedHashMap<>() : me.mPrivacy;
				if (!get) {
					if (list != null && list.attribute("name") != null) {
						lists.put(list.attribute("name"), list.children("item"));
					}
					result(_stanza, null);
					return;
				}
				StringBuilder privacy = new StringBuilder("<query xmlns='jabber:iq:privacy'><list name='");
				privacy.append(escape(list.attribute("name"))).append("'>");
				for (Element listItem : lists.getOrDefault(list.attribute("name"), List.of())) {
					privacy.append(listItem);
				}
				result(_stanza, privacy + "</list></query>");
				return;
			case "jabber:iq:register":
				if (me == null) {
					error(_stanza, query, "405", "cancel", "not-allowed");
				} else if (query.child("remove") != null) {
					result(_stanza, null);
					delete(me);
				} else {
					String newPassword = query.childText("password");
					String name = query.childText("username");
					if (newPassword == null || newPassword.isEmpty() || name != null && !name.trim().equalsIgnoreCase(mUser)) {
						error(_stanza, query, "400", "modify", "bad-request");
						return;
					}
					me.mPwd = newPassword;
					result(_stanza, null);
				}
				return;
			case "urn:xmpp:ping":
				result(_stanza, null);
				return;
			case "urn:xmpp:archive":
				archiveIq(_stanza, query, me);
				return;
			case "shotly:chathist:remove":
				String friend = nullIfEmpty(query.attribute("friend"));
				Long start = millis(query.attribute("start"));
				Long end = millis(query.attribute("end"));
				if (me != null && friend != null) {
					for (Iterator<Chat> chats = me.mArchive.iterator(); chats.hasNext();) {
						Chat chat = chats.next();
						if (chat.mPeer.equals(bare(friend))) {
							chat.mEntries.removeIf(entry -> (start == null || entry.mTime >= start) && (end == null || entry.mTime <= end));
							if (chat.mEntries.isEmpty()) {
								chats.remove();
							}
						}
					}
				}
				String removed = friend == null ? "friend" : "removed";
				code(_stanza, query, " friend='" + escape(friend) + "'", friend == null ? "100" : "000", removed, "");
				return;
			case "shotly:thirdparty:login":
				String vendor = query.attribute("vendor");
				String token = query.attribute("vtoken");
				String loginResource = nullIfEmpty(query.attribute("resource"));
				Sns account = snsByToken(vendor, token);
				User linked = account == null ? null : bySns(account.mId);
				String loginCode = "000";
				String loginDisplay = "ok";
				String userInfo = "";
				if (linked == null) {
					loginCode = "001";
					loginDisplay = account == null ? "token" : "user";
				} else {
					bind(linked.mId, loginResource == null ? mRes : loginResource);
					userInfo = "<userinfo username='" + linked.mId + "' domain='" + mDomain + "'/>";
				}
				if (vendor == null || token == null) {
					loginCode = "100";
				} else if (!"facebook".equals(vendor) && !"weibo".equals(vendor)) {
					loginCode = "003";
				}
				code(_stanza, query, "", loginCode, loginDisplay, userInfo);
				return;
			case "shotly:userinfo:initpw":
				String resetName = nullIfEmpty(query.attribute("username"));
				String email = nullIfEmpty(query.attribute("email"));
				User named = resetName == null ? null : mUsers.get(resetName.toLowerCase());
				String resetCode;
				String resetDisplay = "";
				if (resetName == null || email == null) {
					resetCode = "100";
				} else if (named != null && named.mEmail.equalsIgnoreCase(email)) {
					resetCode = "000";
				} else if (named != null && byEmail(email) != null) {
					resetCode = "002";
				} else {
					resetCode = "001";
					resetDisplay = "email";
				}
				if (named == null) {
					resetDisplay = "username";
				}
				code(_stanza, query, "", resetCode, resetDisplay, "");
				return;
			default:
				if (!reply) {
					error(_stanza, query, "501", "cancel", "feature-not-implemented");
				}
			}
		}

		void archiveIq(Element _stanza, Element _query, User _me) {
			List<Chat> all = _me == null ? List.of() : _me.mArchive;
			String with = _query.attribute("with");
			String peer = with == null || _me == null || bare(with).equals(_me.jid()) ? null : bare(with);
			Long start = millis(_query.attribute("start"));
			Long end = millis(_query.attribute("end"));
			int max = 3000;
			try {
				max = Integer.parseInt(_query.child("set").childText("max").trim());
			} catch (Exception e) {
				// no page size given
			}
			StringBuilder list = new StringBuilder();
			for (Chat chat : all) {
				if (peer != null && !peer.equals(chat.mPeer)) {
					continue;
				}
				String chatStart = isoTime(chat.mStart);
				boolean inRange = (start == null || chat.mStart >= start) && (end == null || chat.mStart <= end);
				if (_query.mName.equals("list") && inRange && max-- > 0) {
					list.append("<chat with='").append(escape(chat.mPeer)).append("' start='").append(chatStart).append("'/>");
				} else if (_query.mName.equals("retrieve") && start != null && chat.mStart == start) {
					result(_stanza, "<chat xmlns='urn:xmpp:archive' with='" + escape(chat.mPeer) + "' start='" + chatStart
							+ "' subject='' version='1'>" + entries(chat) + "</chat>");
					return;
				}
			}
			if (_query.mName.equals("list")) {
				result(_stanza, "<list xmlns='urn:xmpp:archive'>" + list + "</list>");
			} else {
				result(_stanza, "<chat xmlns='urn:xmpp:archive' with='" + escape(with) + "' start='" + escape(_query.attribute("start"))
						+ "' subject='' version='1'/>");
			}
		}

		void presence(Element _stanza) {
			User me = me();
			String type = _stanza.attribute("type");
			String to = _stanza.attribute("to");
			if (type == null || "unavailable".equals(type)) {
				if (to != null) {
					// Directed presence goes to every available session of the addressed user in
					// this stub, even when the address carries a resource, whereas RFC 6121
					// delivers presence sent to a full JID only to that resource.
					for (Session session : sessions(node(to), true)) {
						session.send(_stanza.toString());
					}
					return;
				}
				boolean first = type == null && !mAvailable;
				mAvailable = type == null;
				mPresence = _stanza;
				if (me == null) {
					return;
				}
				List<Session> watchers = sessions(mUser, true);
				for (Item item : me.mRoster.values()) {
					if ((item.mSubscription & 2) != 0) {
						watchers.addAll(sessions(node(item.mJid), true));
					}
				}
				for (Session session : watchers) {
					if (session != this) {
						session.send(to(_stanza, session.mFullJid));
					}
				}
				if (first) {
					List<Session> watched = sessions(mUser, true);
					for (Item item : me.mRoster.values()) {
						if ((item.mSubscription & 1) != 0) {
							watched.addAll(sessions(node(item.mJid), true));
						}
					}
					for (Session session : watched) {
						if (session != this) {
							send(to(session.mPresence, mFullJid));
						}
					}
					for (String[] offline : me.mOffline) {
						if (offline[0] != null) {
							mReceived.add(offline[0]);
						}
						send(offline[1]);
					}
					me.mOffline.clear();
				}
				return;
			}
			if (me == null || to == null) {
				return;
			}
			String jid = bare(to);
			String myJid = me.jid();
			User contact = user(jid);
			Item item = me.mRoster.get(jid);
			Item contactItem = contact == null ? null : contact.mRoster.get(myJid);
			switch (type) {
			case "subscribe":
				item = me.mRoster.computeIfAbsent(jid, Item::new);
				if ((item.mSubscription & 1) == 0) {
					item.mAsk = true;
					push(me, item, null);
				}
				if (contact != null) {
					deliver(contact, presenceXml(myJid, jid, type), true);
				}
				break;
			case "subscribed":
				if (contactItem == null || !contactItem.mAsk && (contactItem.mSubscription & 1) == 0) {
					break; // nothing was asked
				}
				item = me.mRoster.computeIfAbsent(jid, Item::new);
				item.mSubscription |= 2;
				push(me, item, null);
				contactItem.mSubscription |= 1;
				contactItem.mAsk = false;
				push(contact, contactItem, null);
				deliver(contact, presenceXml(myJid, jid, type), true);
				for (Session session : sessions(mUser, true)) {
					for (Session target : sessions(contact.mId, true)) {
						target.send(to(session.mPresence, target.mFullJid));
					}
				}
				break;
			case "unsubscribe":
			case "unsubscribed":
				int bit = type.equals("unsubscribe") ? 1 : 2;
				if (item != null) {
					item.mSubscription &= ~bit;
					item.mAsk &= bit == 2;
					push(me, item, null);
				}
				if (contactItem != null) {
					contactItem.mSubscription &= ~(3 - bit);
					contactItem.mAsk &= bit == 1;
					push(contact, contactItem, null);
				}
				if (contact != null) {
					deliver(contact, presenceXml(myJid, jid, type), true);
				}
			}
		}

		void message(Element _stanza) {
			User me = me();
			User contact = _stanza.attribute("to") == null ? null : user(_stanza.attribute("to"));
			if (me == null || contact == null || contact == me) {
				return;
			}
			String myJid = me.jid();
			String jid = contact.jid();
			String id = _stanza.attribute("id");
			for (Element blocked : contact.mPrivacy.getOrDefault("block", List.of())) {
				if (myJid.equals(blocked.attribute("value")) && "deny".equals(blocked.attribute("action"))) {
					return;
				}
			}
			Element event = null;
			for (Element extension : _stanza.children("x")) {
				if ("shotly:message:event".equals(extension.attribute("xmlns"))) {
					event = extension;
				}
			}
			String eventId = event == null ? null : event.childText("id");
			String body = _stanza.childText("body");
			String xml = _stanza.toString();
			List<Session> available = sessions(contact.mId, true);
			for (Session target : available) {
				target.send(xml);
				if (eventId == null && id != null) {
					target.mReceived.add(id);
				}
			}
			if (available.isEmpty()) {
				contact.mOffline.add(new String[] { eventId == null ? id : null, xml });
			}
			if (eventId != null) {
				String kind;
				if (event.child("opened") != null) {
					kind = "opened";
				} else if (event.child("captured") != null) {
					kind = "captured";
				} else {
					return;
				}
				status(me, eventId, "from", kind);
				status(contact, eventId, "to", kind);
				for (Session target : sessions(mUser, true)) {
					if (target != this && target.mReceived.contains(eventId)) {
						target.send(multiDevice(target, kind, eventId, jid));
					}
				}
			} else if (body != null) {
				long now = System.currentTimeMillis();
				archive(me, jid, "to", id, body, now);
				archive(contact, myJid, "from", id, body, now);
				for (Session target : sessions(mUser, true)) {
					if (target != this && id != null) {
						target.send(multiDevice(target, "sented", id, jid));
					}
				}
			}
		}

		void status(User _user, String _id, String _direction, String _status) {
			for (Chat chat : _user.mArchive) {
				for (Entry entry : chat.mEntries) {
					if (_id.equals(entry.mId) && _direction.equals(entry.mDirection)) {
						entry.mStatus = _status;
					}
				}
			}
		}

		String multiDevice(Session _target, String _kind, String _id, String _to) {
			return "<message from='" + mUser + "@" + mDomain + "' to='" + escape(_target.mFullJid) + "' id='md" + (++mSequence)
					+ "'><x xmlns='shotly:multidevice'><" + _kind + " id='" + escape(_id) + "' origFrom='" + escape(mFullJid)
					+ "' origTo='" + escape(_to) + "'/></x></message>";
		}
	}
}
