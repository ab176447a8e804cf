// Stands in for the app's servers: one in-memory store, seeded from stubs/seed.txt, behind the XMPP server (Xmpp) and the HTTP/HTTPS backend (Web).
package stubserver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class StubServers {
	private static final String TAG = StubServers.class.getSimpleName();
	static final Object LOCK = new Object();
	static final Random RND = new Random();
	static final String[] SUBS = { "none", "to", "from", "both" };
	static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
	static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneOffset.UTC);

	/** One request that reached a sink. */
	public static final class Rec {
		public final String mMethod, mHost, mUri, mBody;

		Rec(String _method, String _host, String _uri, String _body) {
			mMethod = _method;
			mHost = _host;
			mUri = _uri;
			mBody = _body;
		}

		@Override
		public String toString() {
			return mMethod + " " + mHost + mUri + " " + mBody;
		}
	}

	private static final List<Rec> mAnalytics = Collections.synchronizedList(new ArrayList<>());
	private static final List<Rec> mCrashReports = Collections.synchronizedList(new ArrayList<>());

	/** Analytics hits on fingra.ph, in arrival order; mBody is the decoded q payload. */
	public static List<Rec> analytics() {
		return mAnalytics;
	}

	/** ACRA crash reports (PUT/POST under /acra-shotly/ on any host), in arrival order; mBody is the report. */
	public static List<Rec> crashReports() {
		return mCrashReports;
	}

	/** Closes the XMPP sockets of _user's sessions, as a server that drops a connection does. */
	public static void drop(String _user) {
		synchronized (LOCK) {
			for (Xmpp.Session session : new ArrayList<>(Xmpp.mSessions)) {
				if (_user.equals(session.mUser)) {
					session.close();
				}
			}
		}
	}

	static String mDir = System.getProperty("stub.dir", "stubs");
	static String mDomain = "xmpp.shot.example", mFileHost = "files.shot.example";
	static int mPollHour = 0, mPollMin = 10;
	static final Map<String, User> mUsers = new LinkedHashMap<>();
	static final Map<String, String> mSignupKeys = new HashMap<>();
	static final List<Sns> mSns = new ArrayList<>();
	/** Spam reports and invitations received over XMPP. */
	static final List<String> mReports = new ArrayList<>();
	private static boolean mStarted;

	static class Item {
		final String mJid;
		String mName;
		int mSub; // bit 1: to, bit 2: from
		boolean mAsk;
		List<String> mGroups = new ArrayList<>();

		Item(String _jid) {
			mJid = _jid;
		}
	}

	static class Entry {
		String mDir, mId, mSec, mBody, mStatus = "new";
		long mTime;
	}

	static class Coll {
		String mPeer;
		long mStart;
		final List<Entry> mEntries = new ArrayList<>();
	}

	static class User {
		String mId, mPwd, mEmail, mPhone = "", mSnsId = "", mKey = "", mInitKey;
		boolean mAutoAdd = true;
		String mName = "", mImg = "", mMsg = "", mSex = "", mSocial = "", mVEmail = "", mStamp = stamp();
		final Map<String, Item> mRoster = new LinkedHashMap<>();
		final Map<String, List<Xmpp.El>> mPrivacy = new LinkedHashMap<>();
		final List<Coll> mArchive = new ArrayList<>();
		/** Stanzas kept while offline: {shot id or null, xml}. */
		final List<String[]> mOffline = new ArrayList<>();
		final Map<String, String> mSuggest = new LinkedHashMap<>();

		String jid() {
			return mId + "@" + mDomain;
		}
	}

	static class Sns {
		String mVendor, mId, mToken, mEmail, mColor, mName;
		List<String> mFriends;

		String picture() {
			return "facebook".equals(mVendor) ? "https://graph.facebook.com/" + mId + "/picture" : "http://tp1.sinaimg.cn/" + mId + "/180/0/1";
		}
	}

	public static void main(String[] _args) throws InterruptedException {
		start();
		System.out.println(TAG + ": XMPP on 5222 (" + mDomain + "), HTTP on 80, HTTPS on 443");
		Thread.currentThread().join();
	}

	/** Loads the seed and starts every listener once; returns when they listen. */
	public static synchronized void start() {
		if (mStarted) {
			return;
		}
		try {
			seed(Files.readAllLines(Path.of(mDir, "seed.txt")));
			Xmpp.start();
			Web.start();
		} catch (Exception e) {
			throw new IllegalStateException(TAG + ": cannot start", e);
		}
		mStarted = true;
	}

	private static void seed(List<String> _lines) {
		for (String l : _lines) {
			String[] w = l.trim().split("\\s+");
			String rest = w.length > 1 ? String.join(" ", Arrays.copyOfRange(w, Math.min(w.length, "sns".equals(w[0]) ? 7 : 5), w.length)) : "";
			switch (w[0]) {
			case "domain":
				mDomain = w[1];
				break;
			case "files":
				mFileHost = w[1];
				break;
			case "poll":
				mPollHour = Integer.parseInt(w[1]);
				mPollMin = Integer.parseInt(w[2]);
				break;
			case "user":
				User u = new User();
				u.mId = w[1];
				u.mPwd = w[2];
				u.mEmail = u.mVEmail = w[3];
				u.mSnsId = "-".equals(w[4]) ? "" : w[4];
				u.mName = rest;
				mUsers.put(u.mId, u);
				break;
			case "friend":
				for (int i = 0; i < 2; i++) {
					Item it = new Item(mUsers.get(w[2 - i]).jid());
					it.mSub = 3;
					it.mName = "receiver";
					it.mGroups.add("Friend");
					mUsers.get(w[1 + i]).mRoster.put(it.mJid, it);
				}
				break;
			case "sns":
				Sns s = new Sns();
				s.mVendor = w[1];
				s.mId = w[2];
				s.mToken = w[3];
				s.mEmail = w[4];
				s.mColor = w[5];
				s.mFriends = "-".equals(w[6]) ? List.of() : List.of(w[6].split(","));
				s.mName = rest;
				mSns.add(s);
				break;
			}
		}
		for (User u : mUsers.values()) {
			Sns s = snsById(null, u.mSnsId);
			u.mImg = s == null ? "" : s.picture();
		}
	}

	static String stamp() {
		return STAMP.format(Instant.now());
	}

	static String iso(long _millis) {
		return ISO.format(Instant.ofEpochMilli(_millis));
	}

	/** XEP-0082 time in millis, or null when absent or unreadable. */
	static Long millis(String _iso) {
		try {
			return Instant.parse(_iso).toEpochMilli();
		} catch (Exception e) {
			return null;
		}
	}

	static String hex() {
		return Long.toHexString(RND.nextLong() & 0xffffffffffL);
	}

	/** A real SNS id: never "", null or "-1". */
	static boolean sid(String _id) {
		return _id != null && !_id.isEmpty() && !"-1".equals(_id);
	}

	static User bySns(String _snsId) {
		for (User u : mUsers.values()) {
			if (sid(_snsId) && _snsId.equals(u.mSnsId)) {
				return u;
			}
		}
		return null;
	}

	static User byEmail(String _email) {
		for (User u : mUsers.values()) {
			if (u.mEmail.equalsIgnoreCase(_email)) {
				return u;
			}
		}
		return null;
	}

	/** The vendor's account with that id (any vendor when _vendor is null); the first of the vendor when _id is empty. */
	static Sns snsById(String _vendor, String _id) {
		for (Sns s : mSns) {
			if ((_vendor == null || s.mVendor.equals(_vendor)) && (_id == null || _id.isEmpty() ? _vendor != null : s.mId.equals(_id))) {
				return s;
			}
		}
		return null;
	}

	static Sns snsByToken(String _vendor, String _token) {
		for (Sns s : mSns) {
			if (s.mVendor.equals(_vendor) && s.mToken.equals(_token)) {
				return s;
			}
		}
		return null;
	}

	/** JSON string literal, ASCII only. */
	static String q(String _s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : (_s == null ? "" : _s).toCharArray()) {
			if (c == '"' || c == '\\') {
				b.append('\\').append(c);
			} else if (c < 32 || c > 126) {
				b.append(String.format("\\u%04x", (int) c));
			} else {
				b.append(c);
			}
		}
		return b.append('"').toString();
	}

	/** XML-escaped text or attribute value. */
	static String esc(String _s) {
		return _s == null ? "" : _s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
