// Stands in for the app's servers: one in-memory store, seeded from stubs/seed.txt, behind the XMPP server (Xmpp)
// and the HTTP/HTTPS backend (Web).
package stubserver;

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
	static final Random RANDOM = new Random();
	static final String[] SUBSCRIPTIONS = { "none", "to", "from", "both" };
	static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
	static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneOffset.UTC);

	/** One request that reached a sink. */
	public static final class Rec {
		public final String mMethod;
		public final String mHost;
		public final String mUri;
		public final String mBody;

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

	/** Analytics hits on fingra.ph, in arrival order; mHost has the scheme, mBody is the decoded q payload. */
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
	static String mDomain = "xmpp.shot.example";
	static String mFileHost = "files.shot.example";
	static int mPollHour = 0;
	static int mPollMinute = 10;
	static final Map<String, User> mUsers = new LinkedHashMap<>();
	static final Map<String, String> mSignupKeys = new HashMap<>();
	static final List<Sns> mSns = new ArrayList<>();
	private static boolean mStarted;

	static class Item {
		final String mJid;
		String mName;
		int mSubscription; // bit 1: to, bit 2: from
		boolean mAsk;
		List<String> mGroups = new ArrayList<>();

		Item(String _jid) {
			mJid = _jid;
		}
	}

	static class Entry {
		String mDirection;
		String mId;
		String mSeconds;
		String mBody;
		String mStatus = "new";
		long mTime;
	}

	static class Chat {
		String mPeer;
		long mStart;
		final List<Entry> mEntries = new ArrayList<>();
	}

	static class User {
		String mId;
		String mPwd;
		String mEmail;
		String mPhone = "";
		String mSnsId = "";
		String mKey = "";
		boolean mAutoAdd = true;
		String mName = "";
		String mImg = "";
		String mMsg = "";
		String mSex = "";
		String mSocialUrl = "";
		String mVcardEmail = "";
		String mStamp = stamp();
		final Map<String, Item> mRoster = new LinkedHashMap<>();
		final Map<String, List<Xmpp.Element>> mPrivacy = new LinkedHashMap<>();
		final List<Chat> mArchive = new ArrayList<>();
		/** Stanzas kept while offline: {shot id or null, xml}. */
		final List<String[]> mOffline = new ArrayList<>();

		String jid() {
			return mId + "@" + mDomain;
		}
	}

	static class Sns {
		String mVendor;
		String mId;
		String mToken;
		String mEmail;
		String mColor;
		String mName;
		List<String> mFriends;

		String picture() {
			if ("facebook".equals(mVendor)) {
				return "https://graph.facebook.com/" + mId + "/picture";
			}
			return "http://tp1.sinaimg.cn/" + mId + "/180/0/1";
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
		for (String line : _lines) {
			String[] words = line.trim().split("\\s+");
			int nameStart = Math.min(words.length, "sns".equals(words[0]) ? 7 : 5);
			String name = String.join(" ", Arrays.copyOfRange(words, nameStart, words.length));
			switch (words[0]) {
			case "domain":
				mDomain = words[1];
				break;
			case "files":
				mFileHost = words[1];
				break;
			case "poll":
				mPollHour = Integer.parseInt(words[1]);
				mPollMinute = Integer.parseInt(words[2]);
				break;
			case "user":
				User user = new User();
				user.mId = words[1];
				user.mPwd = words[2];
				user.mEmail = words[3];
				user.mVcardEmail = words[3];
				user.mSnsId = "-".equals(words[4]) ? "" : words[4];
				user.mName = name;
				mUsers.put(user.mId, user);
				break;
			case "friend":
				for (int i = 0; i < 2; i++) {
					Item item = new Item(mUsers.get(words[2 - i]).jid());
					item.mSubscription = 3;
					item.mName = "receiver";
					item.mGroups.add("Friend");
					mUsers.get(words[1 + i]).mRoster.put(item.mJid, item);
				}
				break;
			case "sns":
				Sns account = new Sns();
				account.mVendor = words[1];
				account.mId = words[2];
				account.mToken = words[3];
				account.mEmail = words[4];
				account.mColor = words[5];
				account.mFriends = "-".equals(words[6]) ? List.of() : List.of(words[6].split(","));
				account.mName = name;
				mSns.add(account);
				break;
			}
		}
		for (User user : mUsers.values()) {
			Sns account = snsById(null, user.mSnsId);
			user.mImg = account == null ? "" : account.picture();
		}
	}

	static String stamp() {
		return STAMP.format(Instant.now());
	}

	static String isoTime(long _millis) {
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

	static String randomHex() {
		return Long.toHexString(RANDOM.nextLong() & 0xffffffffffL);
	}

	/** A real SNS id: never "", null or "-1". */
	static boolean isSnsId(String _id) {
		return _id != null && !_id.isEmpty() && !"-1".equals(_id);
	}

	static User bySns(String _snsId) {
		for (User user : mUsers.values()) {
			if (isSnsId(_snsId) && _snsId.equals(user.mSnsId)) {
				return user;
			}
		}
		return null;
	}

	static User byEmail(String _email) {
		for (User user : mUsers.values()) {
			if (user.mEmail.equalsIgnoreCase(_email)) {
				return user;
			}
		}
		return null;
	}

	/** The vendor's account with that id (any vendor when _vendor is null); the first of the vendor when _id is empty. */
	static Sns snsById(String _vendor, String _id) {
		for (Sns account : mSns) {
			boolean idMatches = _id == null || _id.isEmpty() ? _vendor != null : account.mId.equals(_id);
			if ((_vendor == null || account.mVendor.equals(_vendor)) && idMatches) {
				return account;
			}
		}
		return null;
	}

	static Sns snsByToken(String _vendor, String _token) {
		for (Sns account : mSns) {
			if (account.mVendor.equals(_vendor) && account.mToken.equals(_token)) {
				return account;
			}
		}
		return null;
	}

	/** JSON string literal, ASCII only. */
	static String quote(String _text) {
		StringBuilder builder = new StringBuilder("\"");
		for (char character : (_text == null ? "" : _text).toCharArray()) {
			if (character == '"' || character == '\\') {
				builder.append('\\').append(character);
			} else if (character < 32 || character > 126) {
				builder.append(String.format("\\u%04x", (int) character));
			} else {
				builder.append(character);
			}
		}
		return builder.append('"').toString();
	}

	/** XML-escaped text or attribute value. */
	static String escape(String _text) {
		if (_text == null) {
			return "";
		}
		return _text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
