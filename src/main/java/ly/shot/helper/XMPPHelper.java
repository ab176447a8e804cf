/*
 * Owns the one login to the XMPP server and tracks it as a state number. The login methods
 * connect, reusing an unauthenticated connection to the same host, then authenticate and call
 * onLoggedIn. onLoggedIn attaches the message and roster listeners and the event, multi-device and
 * ping managers once per connection, and remembers that connection in mWiredConn. isLoggedIn
 * counts only that wired connection, so sends and notifications go out only after this helper
 * finished a login. The block and favourite calls pass through PrivacyHelper and turn its booleans
 * into "ok" or "fail"; the suggestion marks are kept per account in preferences.
 */
package ly.shot.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

import ly.shot.App;
import ly.shot.db.DBAdapter;
import ly.shot.receiver.MessageEventListener;
import ly.shot.receiver.ReceivePacketListener;
import ly.shot.receiver.RosterAddListener;
import ly.shot.receiver.ShotlyMultiDeviceListener;
import ly.shot.smack.XMPPDateTimeFormat;
import ly.shot.smack.msgevent.TMessageEventManager;
import ly.shot.smack.multidevice.MultiDeviceManager;
import ly.shot.smack.pingpong.PingManager;
import ly.shot.smack.thirdparty.ThirdPartyManager;
import ly.shot.util.EnDecrypt;
import ly.shot.util.PhoneInfo;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.TXMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The XMPP connection hub: login, listener wiring after login, shots and their notifications,
 * block/favourite lists (through PrivacyHelper) and suggestion marks.
 */
public class XMPPHelper {
	private static final String TAG = XMPPHelper.class.getSimpleName();
	private static final String PREFS = "shotly_preference";
	/**
	 * Indexed by the state constants below, so their order must match 0 to 6.
	 */
	private static final String[] STATE_NAMES = { "NONE", "CONNECTING", "CONNECTED", "LOGGING_IN", "LOGGED_IN",
			"DISCONNECTED", "FAILED" };
	private static final int STATE_NONE = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;
	/** a login runs on the connection (an SNS login already has an anonymous user then) */
	public static final int STATE_LOGGING_IN = 3;
	public static final int STATE_LOGGED_IN = 4;
	private static final int STATE_DISCONNECTED = 5;
	public static final int STATE_FAILED = 6;

	/** true while a login runs; ShotlyService sets it before retryLogin, the helper clears it. */
	public static volatile boolean mLoginProcess = false;

	private static XMPPHelper mInstance = null;

	private Context mContext = null;
	private PrivacyHelper mPrivacyHelper = null;
	/**
	 * Written by the login code and by getConnState; volatile because logins run on other threads.
	 */
	private volatile int mConnState = STATE_NONE;
	/**
	 * The connection the listeners and managers were attached to; isLoggedIn compares against it
	 * by identity.
	 */
	private TXMPPConnection mWiredConn = null;
	private TMessageEventManager mEventManager = null;
	private MultiDeviceManager mMultiDeviceManager = null;
	private PingManager mPingManager = null;

	private XMPPHelper(Context _context) {
		// The application context, because this singleton outlives any screen that first asks for
		// it.
		mContext = _context.getApplicationContext();
		mPrivacyHelper = PrivacyHelper.getInstance();
	}

	public static synchronized XMPPHelper getInstance(Context _context) {
		if (mInstance == null) {
			mInstance = new XMPPHelper(_context);
		}
		return mInstance;
	}

	public int getConnState() {
		// Outside a login the state follows the connection (it may drop or be reconnected by smack).
		if (!mLoginProcess && (mConnState == STATE_LOGGED_IN || mConnState == STATE_DISCONNECTED)) {
			mConnState = isLoggedIn(TXMPPConnection.getInstance()) ? STATE_LOGGED_IN : STATE_DISCONNECTED;
		}
		return mConnState;
	}

	public String getConnStateString() {
		int state = getConnState();
		// For example "4 LOGGED_IN".
		return state + " " + STATE_NAMES[state];
	}

	/**
	 * Logs in with id and password on host:5222 (non-SASL).
	 * 
	 * @return "success" or the error text (a wrong password carries "not-allowed(405)").
	 */
	public synchronized String loginByShotlyAccount(String _id, String _pwd, String _host) {
		// Both login methods are synchronized on this helper, so two logins never run at once.
		mLoginProcess = true;
		String result;
		try {
			TXMPPConnection conn = connect(_host);
			mConnState = STATE_LOGGING_IN;
			conn.login(_id, _pwd, getResource());
			onLoggedIn(conn);
			result = "success";
		} catch (Exception e) {
			Log.e(TAG, "loginByShotlyAccount : " + e.toString());
			mConnState = STATE_FAILED;
			// The failure text is the exception's toString, which callers search for the
			// wrong-password marker.
			result = e.toString();
		} finally {
			mLoginProcess = false;
		}
		return result;
	}

	/**
	 * Logs in with an SNS token through the third-party login (Weibo on Chinese SIMs, else
	 * Facebook). Success shows as getConnState() == STATE_LOGGED_IN.
	 */
	public synchronized void loginBySNSAccount(String _host, String _token) {
		mLoginProcess = true;
		try {
			TXMPPConnection conn = connect(_host);
			mConnState = STATE_LOGGING_IN;
			String vendor = PhoneInfo.isMccMncChina(mContext) ? "weibo" : "facebook";
			String result = new ThirdPartyManager(conn).login(vendor, _token, getResource());
			// Success needs both the server's answer and an authenticated connection; either alone
			// counts as a failure.
			if ("SUCCESS".equals(result) && conn.isAuthenticated()) {
				onLoggedIn(conn);
			} else {
				Log.e(TAG, "loginBySNSAccount : refused");
				mConnState = STATE_FAILED;
			}
		} catch (Exception e) {
			Log.e(TAG, "loginBySNSAccount : " + e.toString());
			mConnState = STATE_FAILED;
		} finally {
			mLoginProcess = false;
		}
	}

	/**
	 * Logs in again with the saved login (id/password, else the SNS token). Runs on a new thread
	 * when called on the main thread.
	 */
	public void retryLogin() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			// The flag is set before the thread starts, so getConnState reports a login in
			// progress straight away.
			mLoginProcess = true;
			new Thread() {
				@Override
				public void run() {
					retryLogin();
				}
			}.start();
			return;
		}
		synchronized (this) {
			TXMPPConnection conn = TXMPPConnection.getInstance();
			// Already logged in on the wired connection: onLoggedIn only marks the state, because
			// the listeners are in place.
			if (isLoggedIn(conn)) {
				onLoggedIn(conn);
				mLoginProcess = false;
				return;
			}
			SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			String id = prefs.getString("login_id", "");
			String host = prefs.getString("login_host", "");
			String token = prefs.getString("facebook_token", "");
			String pwd = "";
			try {
				// If decoding fails pwd stays empty, and the saved token is tried instead.
				pwd = EnDecrypt.getDeCodeData(prefs.getString("login_pwd", ""));
			} catch (Exception e) {
				Log.e(TAG, "retryLogin : " + e.toString());
			}
			// A host is needed first; then id and password take priority over the token, and with
			// neither the state is FAILED.
			if (TextUtils.isEmpty(host)) {
				mConnState = STATE_FAILED;
				mLoginProcess = false;
			} else if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(pwd)) {
				loginByShotlyAccount(id, pwd, host);
			} else if (!TextUtils.isEmpty(token)) {
				loginBySNSAccount(host, token);
			} else {
				mConnState = STATE_FAILED;
				mLoginProcess = false;
			}
		}
	}

	/** Sends a shot (body url||seconds||date), asks for opened/captured events and stores the sent row. */
	public void sendMessage(String _to, String _time, String _url) {
		String date = XMPPDateTimeFormat.format(new Date());
		Message message = new Message(_to, Message.Type.chat);
		// The parts are joined with "||", for example url "u", time "5" and the date give
		// "u||5||date".
		message.setBody(_url + "||" + _time + "||" + date);
		TMessageEventManager.addNotificationsRequests(message, true, true);
		String state = "Sent";
		TXMPPConnection conn = TXMPPConnection.getInstance();
		if (isLoggedIn(conn)) {
			conn.sendPacket(message);
		} else {
			Log.e(TAG, "sendMessage : not logged in");
			// The shot is still stored, marked Failed, so it shows in the list.
			state = "Failed";
		}
		String myId = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("login_id", "");
		DBAdapter db = new DBAdapter(mContext);
		// Stored under the bare address; a url containing "mp4" is saved as video, any other as
		// photo.
		db.insertChat(myId, message.getPacketID(), StringUtils.parseBareAddress(_to), _url, _time, date, "to",
				_url.contains("mp4") ? "video" : "photo", state, 1, true);
		db.close();
		mContext.sendBroadcast(new Intent("ACTION_RECEIVED_MESSAGE"));
	}

	public void sendOpenNoti(String _jid, String _messageId) {
		TMessageEventManager manager = getEventManager();
		if (manager != null) {
			manager.sendOpenedNotification(_jid, _messageId, null, null);
		}
	}

	public void sendCaptureNoti(String _jid, String _messageId) {
		TMessageEventManager manager = getEventManager();
		if (manager != null) {
			manager.sendCapturedNotification(_jid, _messageId, null, null);
		}
	}

	/** @return the roster subscription type ("none", "to", "from", "both"); "none" without an entry. */
	public String getFriendsType(String _jid) {
		TXMPPConnection conn = TXMPPConnection.getInstance();
		if (conn != null && conn.isAuthenticated() && conn.getRoster() != null) {
			RosterEntry entry = conn.getRoster().getEntry(StringUtils.parseBareAddress(_jid));
			if (entry != null && entry.getType() != null) {
				// The enum constant's name, for example "both".
				return entry.getType().name();
			}
		}
		return "none";
	}

	public boolean checkBlockUser(String _jid) {
		return mPrivacyHelper.checkUserInBlockList(_jid);
	}

	public ArrayList<String> getBlockList() {
		return mPrivacyHelper.getBlockList();
	}

	public ArrayList<String> getFavoriteList() {
		return mPrivacyHelper.getFavoriteList();
	}

	/** blocks one user */
	public String setBlockUser(String _jid) {
		return toResult(mPrivacyHelper.addUserInBlockList(_jid));
	}

	/** unblocks one user */
	public String updateBlockUser(String _jid) {
		return toResult(mPrivacyHelper.removeUserInBlockList(_jid));
	}

	public String updateBlockList(ArrayList<String> _list) {
		return updateList(_list, true);
	}

	public String updateFavoriteList(ArrayList<String> _list) {
		return updateList(_list, false);
	}

	/** removes one favourite */
	public String updateFavoriteUser(String _jid) {
		return toResult(mPrivacyHelper.removeUserInFavoriteList(_jid));
	}

	/** @return whether a suggestion was already shown for the jid */
	public boolean checkSuggestUser(String _jid) {
		// The key is "login_id/jid", so marks are kept apart per account on a shared device.
		return getSuggestPrefs().getBoolean(getSuggestKey(_jid), false);
	}

	public void setSuggestUser(String _jid) {
		getSuggestPrefs().edit().putBoolean(getSuggestKey(_jid), true).commit();
	}

	private SharedPreferences getSuggestPrefs() {
		// kept apart from shotly_preference, which a logout clears
		return mContext.getSharedPreferences("suggest_user", Context.MODE_PRIVATE);
	}

	private String getSuggestKey(String _jid) {
		return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("login_id", "") + "/" + _jid;
	}

	/** Replaces a privacy list by adding the missing and removing the dropped jids. */
	private String updateList(ArrayList<String> _list, boolean _isBlock) {
		// Adds the jids missing from the current list, then removes the current ones not in _list.
		// For example current [a,b] and _list [b,c] add c and remove a.
		ArrayList<String> current = _isBlock ? getBlockList() : getFavoriteList();
		boolean result = true;
		for (String jid : _list) {
			if (!current.contains(jid)) {
				// Adding to current makes the second loop see c, which is in _list and is
				// therefore kept.
				current.add(jid);
				// &= does not short-circuit, so every change is tried and one failure makes the
				// result "fail".
				result &= _isBlock ? mPrivacyHelper.addUserInBlockList(jid) : mPrivacyHelper.addUserInFavoriteList(jid);
			}
		}
		for (String jid : current) {
			if (!_list.contains(jid)) {
				result &= _isBlock ? mPrivacyHelper.removeUserInBlockList(jid) : mPrivacyHelper.removeUserInFavoriteList(jid);
			}
		}
		return toResult(result);
	}

	private String toResult(boolean _ok) {
		return _ok ? "ok" : "fail";
	}

	/** logged in by this helper (an anonymous password-reset session does not count) */
	private boolean isLoggedIn(TXMPPConnection _conn) {
		// A connection authenticated elsewhere, such as an anonymous one, fails the identity test
		// with mWiredConn.
		return _conn != null && _conn == mWiredConn && _conn.isConnected() && _conn.isAuthenticated();
	}

	private String getResource() {
		String id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		// The resource carries ANDROID_ID, so each device gets its own session under one account.
		return TextUtils.isEmpty(id) ? "android" : "android_" + id;
	}

	/** @return a connected, not yet authenticated connection to _host (SignUpActivity's one is reused). */
	private TXMPPConnection connect(String _host) throws Exception {
		mConnState = STATE_CONNECTING;
		TXMPPConnection conn = TXMPPConnection.getInstance();
		// Reused only when it is still connected, not authenticated and on the same host.
		if (conn != null && conn.isConnected() && !conn.isAuthenticated() && _host.equals(conn.getHost())) {
			mConnState = STATE_CONNECTED;
			return conn;
		}
		if (conn != null && conn.isConnected()) {
			// Any other live connection is dropped before a new one replaces it.
			conn.disconnect();
		}
		ConnectionConfiguration cc = new ConnectionConfiguration(_host, 5222);
		cc.setSASLAuthenticationEnabled(false);
		cc.setDebuggerEnabled(App.isDebuggable);
		// retryLogin makes a new connection; Smack's own reconnect would bring the old one back.
		cc.setReconnectionAllowed(false);
		conn = new TXMPPConnection(cc);
		conn.connect();
		mConnState = STATE_CONNECTED;
		return conn;
	}

	/** Registers listeners once per connection, then marks the state logged in. */
	private void onLoggedIn(final TXMPPConnection _conn) {
		// The same connection is never wired twice, so a repeated login does not add listeners
		// again.
		if (_conn != mWiredConn) {
			destroyManagers();
			String user = _conn.getUser();
			_conn.addPacketListener(new ReceivePacketListener(mContext, user, this), new PacketTypeFilter(Message.class));
			Roster roster = _conn.getRoster();
			if (roster != null) {
				// accept_all takes every subscription request without asking.
				roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
				// getRoster waited for the first load, whose entries may still be reported as added.
				final HashSet<String> known = new HashSet<String>();
				for (RosterEntry entry : roster.getEntries()) {
					known.add(entry.getUser());
				}
				roster.addRosterListener(new RosterListener() {
					@Override
					public void entriesAdded(Collection<String> _addresses) {
						ArrayList<String> added = new ArrayList<String>();
						for (String address : _addresses) {
							// HashSet.add is false for an address already known, so entries from
							// the first load or already reported are skipped.
							if (known.add(address)) {
								added.add(address);
							}
						}
						if (!added.isEmpty()) {
							// The new addresses are passed as one string in List.toString form,
							// for example "[a@x, b@x]".
							new RosterAddListener(mContext, added.toString()).RosterAdd();
						}
					}

					@Override
					public void entriesUpdated(Collection<String> _addresses) {
						Log.v(TAG, "roster updated : " + _addresses);
					}

					@Override
					public void entriesDeleted(Collection<String> _addresses) {
						// Forgetting a deleted address lets it be reported again if it is added
						// back.
						known.removeAll(_addresses);
						Log.v(TAG, "roster deleted : " + _addresses);
					}

					@Override
					public void presenceChanged(Presence _presence) {
						Log.v(TAG, "presence : " + _presence.getFrom());
					}
				});
			}
			// finalize() of a dropped manager would unregister the providers the live one needs, so
			// the managers are destroyed explicitly (destroyManagers) and never by the collector.
			mEventManager = new TMessageEventManager(_conn) {
				@Override
				protected void finalize() {
				}
			};
			mEventManager.addMessageEventNotificationListener(new MessageEventListener(mContext));
			mMultiDeviceManager = new MultiDeviceManager(_conn) {
				@Override
				protected void finalize() {
				}
			};
			mMultiDeviceManager.addMultiDeviceListener(new ShotlyMultiDeviceListener(mContext, user));
			mPingManager = new PingManager(_conn) {
				@Override
				protected void finalize() {
				}
			};
			mPingManager.registerPing();
			// Set only after every listener is attached, so isLoggedIn stays false until the
			// wiring is complete.
			mWiredConn = _conn;
		}
		mConnState = STATE_LOGGED_IN;
	}

	private void destroyManagers() {
		if (mEventManager != null) {
			mEventManager.destroy();
		}
		if (mMultiDeviceManager != null) {
			mMultiDeviceManager.destroy();
		}
		if (mPingManager != null) {
			mPingManager.destroy();
		}
	}

	private TMessageEventManager getEventManager() {
		// Null means no event is sent; the callers above then do nothing.
		if (!isLoggedIn(TXMPPConnection.getInstance())) {
			Log.e(TAG, "event not sent : not logged in");
			return null;
		}
		return mEventManager;
	}
}
