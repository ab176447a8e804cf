/*
 * Robolectric tests of the app's background work: the service started at launch and at boot,
 * reconnection after a dropped connection, periodic contact sync, expiry of old shots, history
 * import, profile refresh, ping answers, analytics and crash reports. Alarms are fired by hand
 * through fireAlarm, broadcasts are sent to the app as the system would send them, and other
 * accounts talk to the app through separate XMPP connections from Host.peer. Stored state is read
 * back through DBAdapter, and the stub servers record what reached them.
 */
package ly.shot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.provider.ContactsContract;
import android.widget.ListView;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import ly.shot.activity.LoginActivity;
import ly.shot.activity.camera.CameraActivity;
import ly.shot.activity.shots.ShotsActivity;
import ly.shot.db.DBAdapter;
import ly.shot.helper.XMPPHelper;
import ly.shot.service.ShotlyService;
import ly.shot.smack.XMPPDateTimeFormat;
import ly.shot.smack.chathist.ChatHistoryManager;
import ly.shot.smack.pingpong.Ping;
import ly.shot.vo.MessageVo;

import org.acra.ACRA;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.TXMPPConnection;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServers;

/** J40-J46: what the app does with no screen of its own. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}


	/** Fires the scheduled alarm whose broadcast has _action, as the phone's alarm service would. */
	private static void fireAlarm(String _action) throws Exception {
		// Only the first alarm whose pending broadcast has this action is fired; idling the main
		// looper lets the receiver run before the caller checks anything.
		for (ScheduledAlarm a : shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (_action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				a.operation.send();
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		// A missing alarm fails the test here rather than leaving a later wait to time out.
		throw new AssertionError("no alarm for " + _action);
	}

	private static boolean hasAlarm(String _action) {
		for (ScheduledAlarm a : shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (_action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				return true;
			}
		}
		return false;
	}

	private static ArrayList<MessageVo> history(String _jid) {
		DBAdapter db = new DBAdapter(Host.app());
		ArrayList<MessageVo> list = db.selectHistoryWithJid(_jid);
		db.close();
		// An absent history is turned into an empty list, so callers can compare sizes without a
		// null check.
		return list == null ? new ArrayList<MessageVo>() : list;
	}

	private static void sendShot(XMPPConnection _from, String _to, long _age) {
		Message m = new Message(_to + "@" + Host.DOMAIN, Message.Type.chat);
		// The body is a file URL, a fixed 5 and a timestamp moved back by _age milliseconds, so a
		// test can send a shot that looks as old as it needs.
		m.setBody("http://files.shot.example/upload/none.jpg||5||" + XMPPDateTimeFormat.format(new Date(System.currentTimeMillis() - _age)));
		_from.sendPacket(m);
	}

	@Test
	public void j40ServiceStartsWithAppAndAtBootAndReconnects() throws Exception {
		assertEquals(ShotlyService.class.getName(), shadowOf(Host.app()).peekNextStartedService().getComponent().getClassName());
		shadowOf(Host.app()).clearStartedServices();
		Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertEquals(ShotlyService.class.getName(), shadowOf(Host.app()).peekNextStartedService().getComponent().getClassName());
		// Three fresh accounts are used: the one logged in, one to block and one to send to it.
		String me = Host.signUp(""), blocked = Host.signUp(""), friend = Host.signUp("");
		Host.inbox(me, "secret1");
		XMPPHelper helper = XMPPHelper.getInstance(Host.app());
		assertEquals("ok", helper.setBlockUser(blocked + "@" + Host.DOMAIN));
		// The server drops the connection; the phone reports the network back.
		final TXMPPConnection lost = TXMPPConnection.getInstance();
		StubServers.drop(me);
		Host.waitFor(() -> !lost.isConnected());
		// Reporting the network back is what makes the app reconnect; the wait ends only on a new,
		// authenticated connection in the logged-in state.
		Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.waitFor(() -> TXMPPConnection.getInstance() != lost && TXMPPConnection.getInstance().isAuthenticated()
				&& helper.getConnState() == 4);
		// Smack's own reconnection would bring the old session back 5 to 15 s after the drop.
		Thread.sleep(16000);
		// The state has not changed after the window in which Smack could have restored the old
		// session.
		assertEquals(4, helper.getConnState());
		XMPPConnection peer = Host.peer(friend, "secret1");
		// The peer's ping is answered by the new session, and its shot is stored exactly once.
		assertEquals(IQ.Type.RESULT, ping(peer).getType());
		sendShot(peer, me, 0);
		Host.waitFor(() -> history(friend + "@" + Host.DOMAIN).size() == 1);
		peer.disconnect();
		// J41: the sync after the reconnect keeps the server's blocks.
		Host.prefs().edit().putLong("last_update", 0).commit();
		Host.app().sendBroadcast(new Intent(ShotlyService.ACTION_CONTACT_UPDATE));
		Host.waitFor(() -> Host.prefs().getLong("last_update", 0) > 0);
		assertTrue(Host.stored(db -> db.selectBlockUser(blocked, Host.DOMAIN)));
		// The sync must not store the shot a second time.
		assertEquals(1, history(friend + "@" + Host.DOMAIN).size());
	}

	/** Pings the app's resource from _peer and returns the answer (null if none). */
	private static IQ ping(XMPPConnection _peer) {
		Ping ping = new Ping();
		ping.setType(IQ.Type.GET);
		ping.setTo(TXMPPConnection.getInstance().getUser());
		// The collector is created before the ping is sent, so an answer that comes back at once
		// cannot be missed.
		PacketCollector answers = _peer.createPacketCollector(new PacketIDFilter(ping.getPacketID()));
		_peer.sendPacket(ping);
		// The result is null when no answer arrives within 5000 ms.
		return (IQ) answers.nextResult(5000);
	}

	/** Rule: a boot broadcast while the service already runs starts nothing and asks for a restart instead. */
	@Test
	public void bootWithServiceRunningOnlyAsksForRestart() throws Exception {
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(Host.app(), ShotlyService.class);
		// Robolectric is told the service is already running, so the boot receiver sees it in the
		// running-service list.
		shadowOf((ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		shadowOf(Host.app()).clearStartedServices();
		Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(Host.app()).peekNextStartedService());
		List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
		// Only the last broadcast sent is checked, which must be the restart request.
		assertEquals("ly.shot.action.RESTART", sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void j41PeriodicSyncAndPhonebookTracking() throws Exception {
		String id = Host.signUp("");
		Host.inbox(id, "secret1");
		// Auto-add is turned off before the sync, so matched phonebook users are stored as
		// suggestions rather than added.
		Host.prefs().edit().putBoolean("auto_add_friend", false).commit();
		Host.app().sendBroadcast(new Intent(ShotlyService.ACTION_CONTACT_UPDATE));
		// The first sync schedules the alarm that the test fires later.
		Host.waitFor(() -> hasAlarm(ShotlyService.ACTION_CONTACT_UPDATE));
		// The phonebook changes: its rows reach the app's contacts, to be matched at the next sync.
		Host.app().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		ShadowLooper.idleMainLooper();
		// Ten minutes later the alarm goes off.
		Host.prefs().edit().putLong("last_update", System.currentTimeMillis() - 11 * 60000).commit();
		fireAlarm(ShotlyService.ACTION_CONTACT_UPDATE);
		// Auto-add is off, so the phonebook's Bob, an app user, becomes a suggestion.
		Host.waitFor(() -> Host.stored(db -> db.selectSuggestUser(id, "bob02")));
	}

	@Test
	public void j42ExpireOldShots() throws Exception {
		String me = Host.signUp(""), other = Host.signUp("");
		Host.inbox(me, "secret1");
		XMPPConnection peer = Host.peer(other, "secret1");
		// One shot is sent 11 × 86400000 ms, eleven days, back and one only a minute back, so the
		// expiry pass has one of each to sort.
		sendShot(peer, me, 11 * 86400000L);
		sendShot(peer, me, 60000);
		peer.disconnect();
		final String jid = other + "@" + Host.DOMAIN;
		Host.waitFor(() -> history(jid).size() == 2);
		fireAlarm("ACTION_DELETE_EXPIRED_MESSAGE");
		// The history row at index 1 must be marked Destructed and the one at index 0 must stay
		// New.
		Host.waitFor(() -> "Destructed".equals(history(jid).get(1).getMstate()));
		assertEquals("New", history(jid).get(0).getMstate());
		// The expiry alarm is scheduled again after it fires.
		assertTrue(hasAlarm("ACTION_DELETE_EXPIRED_MESSAGE"));
	}

	@Test
	public void j43ImportHistoryAtFirstLogin() throws Exception {
		String me = Host.signUp(""), other = Host.signUp("");
		XMPPConnection mine = Host.peer(me, "secret1"), peer = Host.peer(other, "secret1");
		// Opening a second session of the recipient and collecting the packet by its id proves the
		// server delivered the shot before any app login.
		PacketCollector got = mine.createPacketCollector(new PacketIDFilter("h1"));
		Message m = new Message(me + "@" + Host.DOMAIN, Message.Type.chat);
		m.setPacketID("h1");
		m.setBody("http://files.shot.example/upload/none.jpg||5||" + XMPPDateTimeFormat.format(new Date()));
		peer.sendPacket(m);
		assertNotNull(got.nextResult(5000));
		mine.disconnect();
		peer.disconnect();
		LoginActivity l = Host.loginScreen();
		// This is the first login on this host for the account, and the inbox must show the
		// delivered shot imported from the server's history.
		Host.logIn(l, me, "secret1");
		final ShotsActivity shots = Host.next(l, ShotsActivity.class);
		Host.waitFor(() -> ((ListView) shots.findViewById(R.id.lstShots)).getCount() == 1);
		MessageVo row = history(other + "@" + Host.DOMAIN).get(0);
		// An imported shot is stored as already destructed and read.
		assertEquals("Destructed", row.getMstate());
		assertEquals(1, row.getMread());
		// Paging back from the month just fetched goes on before it, to the oldest month, and finds nothing more.
		ChatHistoryManager pages = new ChatHistoryManager(TXMPPConnection.getInstance());
		assertEquals(1, pages.getHistory(me + "@" + Host.DOMAIN).size());
		assertTrue(pages.getHistoryBackword(me + "@" + Host.DOMAIN).isEmpty());
	}

	@Test
	public void j44RefreshFriendsProfilesAtLaunch() throws Exception {
		Host.saveLogin("alice01", "alice123");
		DBAdapter db = new DBAdapter(Host.app());
		// A stored friend row with a stale display name is seeded before launch; the launch must
		// replace it with the name the server holds.
		db.insertContact("alice01", "bob02", "", "Bobby", "", "", "", Host.DOMAIN, "", "", "", "0", "", "1", false);
		db.close();
		Host.next(Host.launch(), ShotsActivity.class);
		Host.waitFor(() -> {
			DBAdapter d = new DBAdapter(Host.app());
			Cursor c = d.selectContactFriendsList("alice01", "", "bob02");
			c.moveToFirst();
			// Polls until the refreshed name appears, reading through a new adapter and closing
			// the cursor and adapter every time.
			boolean done = "Bob Lee".equals(c.getString(c.getColumnIndex("user_name")));
			c.close();
			d.close();
			return done;
		});
	}

	@Test
	public void j45AnswersPings() throws Exception {
		Host.inbox("alice01", "alice123");
		XMPPConnection bob = Host.peer("bob02", "bob12345");
		IQ pong = ping(bob);
		bob.disconnect();
		// Null means the app gave no answer within the ping helper's timeout.
		assertNotNull("no answer to the ping", pong);
		assertEquals(IQ.Type.RESULT, pong.getType());
	}

	@Test
	public void j46CrashReportsAndAnalyticsReachTheirServers() throws Exception {
		// Old records are cleared so the checks below see only hits from this login.
		StubServers.analytics().clear();
		Host.inbox("alice01", "alice123");
		Host.waitFor(() -> StubServers.analytics().toString().contains("2PAGEVIEW"));
		assertTrue(StubServers.analytics().toString().contains("shot-app-key"));
		// Hits go over TLS, and the Wi-Fi MAC placeholder that every app gets is not taken for the device id.
		String start = StubServers.analytics().stream().filter(r -> r.mBody.contains("1START")).findFirst().get().toString();
		// The placeholder MAC is MD5-hashed and printed as 32 zero-padded hex digits, the form in
		// which the start hit must not contain it.
		String placeholder = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("02:00:00:00:00:00".getBytes())));
		assertTrue(start, start.contains("https://fingra.ph/") && !start.contains(placeholder));
		// Opening the camera sends its event and the first step of the sending trace.
		Robolectric.buildActivity(CameraActivity.class).setup();
		Host.waitFor(() -> StubServers.analytics().toString().contains("3EVENT") && StubServers.analytics().toString().contains("4TRACE"));
		// The count is taken first so the wait ends only on the report for this exception.
		int before = StubServers.crashReports().size();
		ACRA.getErrorReporter().handleException(new IllegalStateException("j46 crash"));
		Host.waitFor(() -> StubServers.crashReports().size() > before);
		StubServers.Rec r = StubServers.crashReports().get(StubServers.crashReports().size() - 1);
		// The crash report reaches its server as a PUT whose body carries the exception's message.
		assertEquals("PUT", r.mMethod);
		assertTrue(r.mBody.contains("j46 crash"));
	}

	@Test
	public void j41DestroyedServiceNoLongerWatchesThePhonebook() {
		// Creating and then destroying the service must leave no observer registered on the
		// contacts URI.
		Robolectric.buildService(ShotlyService.class).create().destroy();
		assertTrue(shadowOf(Host.app().getContentResolver()).getContentObservers(ContactsContract.Contacts.CONTENT_URI).isEmpty());
	}
}
