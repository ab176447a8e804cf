/*
 * Drives the shot screens end to end under Robolectric against live servers. Each test logs Alice
 * in through Host, then uses peer XMPP connections to send her shots built by send. Those peers
 * are Bob, Carol, Dave and Alice's own second device. The test then waits for screen text and
 * checks the packets the peers collect. A shot is a chat message whose body is
 * URL||seconds||timestamp, with event requests attached. Opened and captured replies travel as the
 * x extension in the shotly:message:event namespace. Every peer is recorded in mPeers and closed
 * in tearDown, and tests that befriend Dave remove him again at the end.
 */
package ly.shot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kankan.wheel.widget.WheelView;

import ly.shot.activity.LoginActivity;
import ly.shot.activity.camera.CameraActivity;
import ly.shot.activity.camera.CameraView;
import ly.shot.activity.common.ChooseFriendListActivity;
import ly.shot.activity.common.ShotViewActivity;
import ly.shot.activity.contact.ContactViewPagerActivity;
import ly.shot.activity.setting.SettingActivity;
import ly.shot.activity.shots.HistoryActivity;
import ly.shot.activity.shots.ShotsActivity;
import ly.shot.custom.ShotlyProgress;
import ly.shot.helper.XMPPHelper;
import ly.shot.manager.FileManager;
import ly.shot.smack.XMPPDateTimeFormat;
import ly.shot.smack.msgevent.TMessageEvent;
import ly.shot.smack.msgevent.TMessageEventManager;
import ly.shot.vo.FriendsVo;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.TXMPPConnection;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/** J12-J20: shots, from the inbox, the history and the viewer to the camera and the receipts. */
@RunWith(RobolectricTestRunner.class)
public class ShotsTest {
	/**
	 * Bare JIDs on Host.DOMAIN, compared with roster entries, block lists and the intent's jid
	 * extra; peer() logs in with the local part only.
	 */
	private static final String ALICE = "alice01@" + Host.DOMAIN, BOB = "bob02@" + Host.DOMAIN, DAVE = "dave04@" + Host.DOMAIN;
	/**
	 * Every connection opened through peer(); an instance field is enough because JUnit builds a
	 * new instance per test.
	 */
	private final List<XMPPConnection> mPeers = new ArrayList<XMPPConnection>();

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		App.setHistoryJid("");
		App.setNotiJid("");
	}

	@After
	public void tearDown() {
		// @After runs even when a test fails, so peer sessions opened by a failed test are still
		// closed before the next one logs the same users in.
		for (XMPPConnection c : mPeers) {
			c.disconnect();
		}
	}

	@Test
	public void j12InboxListsDeletesAndOpensScreens() throws Exception {
		ShotsActivity shots = inbox();
		send(peer("carol03", "carol123"), ALICE, 3);
		final ListView list = (ListView) shots.findViewById(R.id.lstShots);
		// The row counts as loaded only once photo() reads the fixed colour 0xffa83b5f; until the
		// sender's picture arrives, the row shows a resource and photo() returns 0.
		Host.waitFor(() -> list.getChildCount() == 1 && photo(list.getChildAt(0)) == 0xffa83b5f);
		View row = list.getChildAt(0);
		assertEquals("Carol Wang", text(row, R.id.txtName));
		assertEquals("New", text(row, R.id.txtState));
		assertTrue(text(row, R.id.txtDate).length() > 0);
		// Menus and screens are paired by index: Settings opens SettingActivity, Friends opens
		// ContactViewPagerActivity and Camera opens CameraActivity.
		int[] menus = {R.id.menuSettings, R.id.menuFriends, R.id.menuCamera};
		Class<?>[] screens = {SettingActivity.class, ContactViewPagerActivity.class, CameraActivity.class};
		for (int i = 0; i < 3; i++) {
			shadowOf(shots).clickMenuItem(menus[i]);
			assertNotNull(Host.waitForStarted(shots, screens[i]));
		}
		// Manage mode reveals each row's delete button; deleting the only row empties the list,
		// which shows txtNoShots.
		shadowOf(shots).clickMenuItem(R.id.menuManage);
		Host.waitFor(() -> list.getChildAt(0).findViewById(R.id.btnDelete).getVisibility() == View.VISIBLE);
		list.getChildAt(0).findViewById(R.id.btnDelete).performClick();
		Host.waitFor(() -> shots.findViewById(R.id.txtNoShots).getVisibility() == View.VISIBLE);
	}

	@Test
	public void j13HistoryAddsBlocksUnblocksAndClears() throws Exception {
		ShotsActivity shots = inbox();
		send(peer("dave04", "dave1234"), ALICE, 3);
		HistoryActivity history = history(shots);
		// Dave is not on Alice's roster yet, so the history shows the no-friend panel, whose
		// btnLeft adds him.
		assertEquals(View.VISIBLE, history.findViewById(R.id.layoutNoFriend).getVisibility());
		history.findViewById(R.id.btnLeft).performClick();
		Host.waitFor(() -> history.findViewById(R.id.layoutNoFriend).getVisibility() == View.GONE);
		assertEquals("Friend added.", ShadowToast.getTextOfLatestToast());
		// The roster is read from a second login of Alice, so the check sees what the server
		// stored, not the app's cache.
		Roster roster = peer("alice01", "alice123").getRoster();
		assertNotNull(roster.getEntry(DAVE));
		// The same menu item toggles: the first click blocks Dave, the second unblocks him, and
		// the block list goes from [DAVE] to empty.
		shadowOf(history).clickMenuItem(R.id.block);
		Host.waitFor(() -> "User blocked.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Arrays.asList(DAVE), XMPPHelper.getInstance(history).getBlockList());
		shadowOf(history).clickMenuItem(R.id.block);
		Host.waitFor(() -> "User unblocked.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, XMPPHelper.getInstance(history).getBlockList().size());
		shadowOf(history).clickMenuItem(R.id.clearHistory);
		// clearHistory finishes the screen at once, which is why no wait comes before this check.
		assertTrue(history.isFinishing());
		Host.waitFor(() -> shots.findViewById(R.id.txtNoShots).getVisibility() == View.VISIBLE);
		// Removed here so later tests start with Dave not a friend; this line does not run if an
		// earlier assertion fails.
		roster.removeEntry(roster.getEntry(DAVE));
	}

	@Test
	public void j14ViewAShotOnceThenItIsDestroyed() throws Exception {
		ShotsActivity shots = inbox();
		XMPPConnection bob = peer("bob02", "bob12345");
		// The collector is created before the shot is sent, so the opened event cannot arrive
		// before anyone listens for it.
		PacketCollector events = bob.createPacketCollector(new PacketExtensionFilter("x", "shotly:message:event"));
		String url = send(bob, ALICE, 1);
		HistoryActivity history = history(shots);
		Host.waitFor(() -> Host.texts(history).contains("New shot (1 sec)"));
		shadowOf((ListView) history.findViewById(R.id.lstHistory)).performItemClick(0);
		ShotViewActivity view = Host.next(history, ShotViewActivity.class);
		assertNotNull(((ImageView) view.findViewById(R.id.imgShot)).getDrawable());
		assertTrue(((ShotlyProgress) view.findViewById(R.id.progress_cnt)).isRunning());
		// The shot lasts 1 second; advancing the main looper by 2 seconds lets its countdown run
		// out, so the viewer finishes without a tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(view.isFinishing());
		Message opened = (Message) events.nextResult(10000);
		assertTrue(opened.toXML(), opened.toXML().contains("<opened"));
		Host.waitFor(() -> Host.texts(history).contains("Shot destroyed"));
		// The cached photo is named after the URL part following upload/; for …/upload/abc.jpg,
		// indexOf + 7 skips upload/ and gives cacheDir/photo/abc.jpg, which must be gone.
		assertFalse(new File(shots.getCacheDir(), "photo/" + url.substring(url.indexOf("upload/") + 7)).exists());
	}

	@Test
	@Config(shadows = Lens.class)
	public void j15TakeDecorateAndSendToChosenFriends() throws Exception {
		// Logging in from the login screen imports Alice's friends, so Bob and Carol appear in the
		// chooser.
		ShotsActivity shots = login();
		PacketCollector toBob = collect(peer("bob02", "bob12345")), toCarol = collect(peer("carol03", "carol123"));
		shadowOf(shots).clickMenuItem(R.id.menuCamera);
		CameraView view = shoot(Host.next(shots, CameraActivity.class));
		View paint = decorate(view);
		// Opening the timer and setting the wheel to index 2 makes the button read 3, and that
		// value becomes the second field of the sent body.
		view.findViewById(R.id.camera_view_timer).performClick();
		((WheelView) view.findViewById(R.id.wheelView)).setCurrentItem(2);
		assertEquals("3", ((Button) view.findViewById(R.id.camera_view_timer)).getText().toString());
		view.findViewById(R.id.camera_view_send).performClick();
		ChooseFriendListActivity choose = Host.next(view, ChooseFriendListActivity.class);
		ListView list = (ListView) choose.findViewById(R.id.listview);
		Host.waitFor(() -> list.getAdapter() != null);
		Set<String> chosen = new HashSet<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			String id = ((FriendsVo) list.getAdapter().getItem(i)).getId();
			// Each of bob02 and carol03 is clicked at most once, even if the adapter lists one of
			// them twice.
			if (id.matches("bob02|carol03") && chosen.add(id)) {
				shadowOf(list).performItemClick(i);
			}
		}
		assertTrue(Host.texts(choose).contains("To (2) : "));
		choose.findViewById(R.id.sendBtn).performClick();
		Host.waitFor(() -> choose.isFinishing());
		assertEquals("Shot sent.", ShadowToast.getTextOfLatestToast());
		// The body is split on || (escaped, because | is regex alternation), giving URL, seconds
		// and timestamp.
		String[] body = ((Message) toBob.nextResult(10000)).getBody().split("\\|\\|");
		// Both friends receive the same URL, so one upload serves every recipient.
		assertEquals(body[0], ((Message) toCarol.nextResult(10000)).getBody().split("\\|\\|")[0]);
		// Bob gets exactly one message for the send.
		assertNull(toBob.nextResult(500));
		assertEquals("3", body[1]);
		Bitmap sent = BitmapFactory.decodeStream(new URL(body[0]).openStream());
		// The uploaded image has the drawing view's width, so it is rendered at the size of the
		// view that took the stroke.
		assertEquals(paint.getWidth(), sent.getWidth());
	}

	@Test
	@Config(shadows = Lens.class)
	public void j16SendStraightToOneFriend() throws Exception {
		inbox();
		PacketCollector toBob = collect(peer("bob02", "bob12345"));
		// With mUserID set, send skips the chooser and goes straight to Bob; the timer is left
		// untouched, so the body carries the default 5.
		Intent intent = new Intent(Host.app(), CameraActivity.class).putExtra("mUserID", BOB);
		CameraView view = shoot(Robolectric.buildActivity(CameraActivity.class, intent).setup().get());
		view.findViewById(R.id.camera_view_send).performClick();
		Host.waitFor(() -> view.isFinishing());
		assertEquals("Shot sent.", ShadowToast.getTextOfLatestToast());
		assertTrue(((Message) toBob.nextResult(10000)).getBody().contains("||5||"));
	}

	@Test
	@Config(shadows = Lens.class)
	public void j17SaveADecoratedPhotoToTheGallery() throws Exception {
		CameraView view = shoot(Robolectric.buildActivity(CameraActivity.class).setup().get());
		decorate(view);
		view.findViewById(R.id.camera_view_save).performClick();
		assertEquals("Saved.", ShadowToast.getTextOfLatestToast());
		// The save's last broadcast asks the media scanner to index the new file; its data URI
		// gives the saved path.
		Intent scan = shadowOf(Host.app()).getBroadcastIntents().get(shadowOf(Host.app()).getBroadcastIntents().size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		File saved = new File(scan.getData().getPath());
		assertTrue(saved.getPath(), saved.getParent().endsWith("DCIM/Camera/Shotly"));
		// There was no DCIM/Camera folder: the save made it.
		assertTrue(saved.length() > 0);
		assertNotNull(BitmapFactory.decodeFile(saved.getPath()));
	}

	@Test
	public void j18ReceiveAShot() throws Exception {
		final ShotsActivity shots = inbox();
		String url = send(peer("bob02", "bob12345"), ALICE, 3);
		final ListView list = (ListView) shots.findViewById(R.id.lstShots);
		// The row alone is not enough: the wait also covers the download of the photo into
		// cacheDir/photo, named after the part of the URL after upload/.
		Host.waitFor(() -> list.getChildCount() == 1 && new File(shots.getCacheDir(), "photo/" + url.substring(url.indexOf("upload/") + 7)).exists());
		assertEquals("Bob Lee", text(list.getChildAt(0), R.id.txtName));
		NotificationManager nm = (NotificationManager) shots.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("New shot from Bob Lee", n.extras.getString(Notification.EXTRA_TEXT));
		// Tapping the notification opens the conversation with the sender, whose JID is carried as
		// the jid extra.
		assertEquals(BOB, shadowOf(n.contentIntent).getSavedIntent().getStringExtra("jid"));
	}

	@Test
	public void j19ReceiptsChangeTheStateOfMySentShot() throws Exception {
		ShotsActivity shots = inbox();
		XMPPConnection bob = peer("bob02", "bob12345");
		PacketCollector got = bob.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		// send(null, null, 0) only uploads and returns the URL, so Alice's own app sends the shot
		// with a 3-second timer.
		XMPPHelper.getInstance(shots).sendMessage(BOB, "3", send(null, null, 0));
		// Bob's copy supplies the packet id that his receipts must name.
		Message shot = (Message) got.nextResult(10000);
		HistoryActivity history = history(shots);
		Host.waitFor(() -> Host.texts(history).contains("Sent to Bob Lee"));
		// The same message is marked opened first, then captured; each receipt changes both the
		// history line and the inbox state.
		event(bob, ALICE, shot.getPacketID(), true);
		Host.waitFor(() -> Host.texts(history).contains("Bob Lee opened your shot") && Host.texts(shots).contains("Opened"));
		event(bob, ALICE, shot.getPacketID(), false);
		Host.waitFor(() -> Host.texts(history).contains("Bob Lee captured your shot!") && Host.texts(shots).contains("Captured"));
		// The inbox row shows the state of the newest shot.
		XMPPHelper.getInstance(shots).sendMessage(BOB, "3", send(null, null, 0));
		ListView list = (ListView) shots.findViewById(R.id.lstShots);
		Host.waitFor(() -> "Sent".equals(text(list.getChildAt(0), R.id.txtState)));
	}

	@Test
	public void j20EventsFromMyOtherDevice() throws Exception {
		ShotsActivity shots = inbox();
		// phone is a second login of Alice; the app must reflect what she does there.
		XMPPConnection phone = peer("alice01", "alice123"), bob = peer("bob02", "bob12345");
		PacketCollector got = phone.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		// A shot sent from the other device still shows in the app's history as sent to Bob.
		send(phone, BOB, 3);
		HistoryActivity history = history(shots);
		Host.waitFor(() -> Host.texts(history).contains("Sent to Bob Lee"));
		send(bob, ALICE, 3);
		// Bob's shot also reaches phone, whose collector yields the packet id the device's receipt
		// must refer to.
		Message shot = (Message) got.nextResult(10000);
		Host.waitFor(() -> Host.texts(history).contains("New shot (3 sec)"));
		// An opened receipt from Alice's other device destroys the shot in this app as well.
		event(phone, BOB, shot.getPacketID(), true);
		Host.waitFor(() -> Host.texts(history).contains("Shot destroyed"));
		send(bob, ALICE, 3);
		Message captured = (Message) got.nextResult(10000);
		Host.waitFor(() -> Host.texts(history).contains("New shot (3 sec)"));
		// A captured receipt from the other device also removes the New shot line.
		event(phone, BOB, captured.getPacketID(), false);
		Host.waitFor(() -> !Host.texts(history).contains("New shot"));
	}

	@Test
	public void viewerBackAsksFirstAndAScreenshotSendsCaptured() throws Exception {
		ShotsActivity shots = inbox();
		XMPPConnection bob = peer("bob02", "bob12345");
		PacketCollector events = bob.createPacketCollector(new PacketExtensionFilter("x", "shotly:message:event"));
		// A 10-second shot keeps the viewer open while the test drives it.
		send(bob, ALICE, 10);
		HistoryActivity history = history(shots);
		Host.waitFor(() -> Host.texts(history).contains("New shot (10 sec)"));
		shadowOf((ListView) history.findViewById(R.id.lstHistory)).performItemClick(0);
		ShotViewActivity view = Host.next(history, ShotViewActivity.class);
		// mFileObserver is private, so reflection fetches it to fire the same CLOSE_WRITE event
		// the system would send when a screenshot file is written.
		Field observer = ShotViewActivity.class.getDeclaredField("mFileObserver");
		observer.setAccessible(true);
		((FileObserver) observer.get(view)).onEvent(FileObserver.CLOSE_WRITE, "Screenshot_1.png");
		view.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Close this shot? It will be destroyed.", shadowOf(dialog).getMessage().toString());
		// Confirming closes the viewer; because a screenshot was seen, Bob receives captured
		// instead of opened.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> view.isFinishing());
		Message captured = (Message) events.nextResult(10000);
		assertTrue(captured.toXML(), captured.toXML().contains("<captured"));
		Host.waitFor(() -> Host.texts(history).contains("Shot destroyed"));
	}

	@Test
	public void malformedShotsAreDroppedAndAnOpenConversationIsNotNotified() throws Exception {
		ShotsActivity shots = inbox();
		XMPPConnection bob = peer("bob02", "bob12345");
		// None of these counts as a shot: plain text, a non-http URL, and a body with only two
		// fields.
		for (String body : new String[] {"hello", "ftp://x/upload/a.jpg||3||2020-01-01T00:00:00.000Z", "http://x||3"}) {
			Message m = new Message(ALICE, Message.Type.chat);
			m.setBody(body);
			bob.sendPacket(m);
		}
		send(bob, ALICE, 3);
		HistoryActivity history = history(shots);
		Host.waitFor(() -> Host.texts(history).contains("New shot (3 sec)"));
		ListView list = (ListView) history.findViewById(R.id.lstHistory);
		// Only the valid shot made it into the history; the three malformed bodies left no rows.
		assertEquals(1, list.getAdapter().getCount());
		NotificationManager nm = (NotificationManager) shots.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).size());
		// This second shot arrives while Bob's conversation is open; it adds a row, but the
		// notification count stays 0.
		send(bob, ALICE, 3);
		Host.waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	@Config(shadows = Lens.class)
	public void replyOnlyToAFriendWhoIsThenPreselected() throws Exception {
		ShotsActivity shots = inbox();
		send(peer("dave04", "dave1234"), ALICE, 1);
		HistoryActivity history = history(shots);
		ListView list = (ListView) history.findViewById(R.id.lstHistory);
		Host.waitFor(() -> Host.texts(history).contains("New shot (1 sec)"));
		shadowOf(list).performItemClick(0);
		Host.next(history, ShotViewActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Host.waitFor(() -> Host.texts(history).contains("Shot destroyed"));
		// Dave is not a friend, so replying is refused with a toast instead of opening the camera.
		list.getChildAt(0).findViewById(R.id.btnResend).performClick();
		assertEquals("You can only reply to friends.", ShadowToast.getTextOfLatestToast());
		history.findViewById(R.id.btnLeft).performClick();
		Host.waitFor(() -> "Friend added.".equals(ShadowToast.getTextOfLatestToast()));
		list.getChildAt(0).findViewById(R.id.btnResend).performClick();
		// Once Dave is added, the same button opens the camera, and the chooser later starts with
		// him as the single recipient.
		CameraActivity camera = Host.next(history, CameraActivity.class);
		CameraView edit = shoot(camera);
		edit.findViewById(R.id.camera_view_send).performClick();
		ChooseFriendListActivity choose = Host.next(edit, ChooseFriendListActivity.class);
		Host.waitFor(() -> Host.texts(choose).contains("To (1) : Dave Park,"));
		Roster roster = peer("alice01", "alice123").getRoster();
		roster.removeEntry(roster.getEntry(DAVE));
	}

	@Test
	public void deleteWithoutConnectionFailsAndKeepsTheRow() throws Exception {
		ShotsActivity shots = inbox();
		send(peer("carol03", "carol123"), ALICE, 3);
		ListView list = (ListView) shots.findViewById(R.id.lstShots);
		Host.waitFor(() -> list.getChildCount() == 1);
		// Closing the app's shared connection makes the delete request fail, so the row must
		// survive and the failure is announced.
		TXMPPConnection.getInstance().disconnect();
		shadowOf(shots).clickMenuItem(R.id.menuManage);
		Host.waitFor(() -> list.getChildAt(0).findViewById(R.id.btnDelete).getVisibility() == View.VISIBLE);
		list.getChildAt(0).findViewById(R.id.btnDelete).performClick();
		Host.waitFor(() -> "Update failed.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, list.getAdapter().getCount());
	}

	/** Presses the shutter of the camera screen and returns the editing screen it opens. */
	private static CameraView shoot(CameraActivity _camera) {
		// With Lens in place, the picture callback runs during the click, so the editing screen
		// has already been started when Host.next looks for it.
		_camera.findViewById(R.id.btn_capture).performClick();
		return Host.next(_camera, CameraView.class);
	}

	/** Tints the pen, draws a stroke and types a caption; returns the drawing view. */
	private static View decorate(CameraView _view) {
		// Turns paint on; the 100 ms idle lets whatever the toggle posts run before the first
		// touch.
		_view.findViewById(R.id.camera_paint_edit).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// A tap at (40, 5) on the hue bar is a DOWN followed by an UP at the same point, which
		// picks the pen colour.
		touch(_view.findViewById(R.id.hueBar), 40, 5, 40, 5);
		ViewGroup layout = (ViewGroup) _view.findViewById(R.id.fingerPanintLayout);
		// The drawing view is the last child of the layout, on top of the photo.
		View paint = layout.getChildAt(layout.getChildCount() - 1);
		touch(paint, 10, 10, 60, 40, 120, 80);
		_view.findViewById(R.id.camera_view_text).performClick();
		((EditText) _view.findViewById(R.id.textEdit)).setText("Hi there");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return paint;
	}

	/**
	 * Reads the coordinates in pairs. The first pair is DOWN, the last is UP and any between are
	 * MOVE. For example, (10,10,60,40,120,80) gives DOWN at 10,10, MOVE at 60,40 and UP at 120,80.
	 * A single pair gives only DOWN, because the first test wins.
	 */
	private static void touch(View _view, float... _xy) {
		for (int i = 0; i < _xy.length; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == _xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			_view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, _xy[i], _xy[i + 1], 0));
		}
	}

	private static PacketCollector collect(XMPPConnection _peer) {
		// Keeps chat messages only; receipts built by event() use the Message(_to) constructor
		// without Type.chat, so they are not collected here.
		return _peer.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
	}

	/** Sends the opened (or captured) event of a shot, as ShotViewActivity does. */
	private static void event(XMPPConnection _from, String _to, String _id, boolean _opened) {
		TMessageEvent e = new TMessageEvent();
		// Opened and captured are exclusive: true marks the shot opened, false marks it captured;
		// _id is the packet id of the shot's message.
		e.setOpened(_opened);
		e.setCaptured(!_opened);
		e.setPacketID(_id);
		Message m = new Message(_to);
		m.addExtension(e);
		_from.sendPacket(m);
	}

	/** Alice, logged in from the login screen; the first login imports her friends. */
	private static ShotsActivity login() {
		LoginActivity login = Host.loginScreen();
		Host.logIn(login, "alice01", "alice123");
		return Host.next(login, ShotsActivity.class);
	}

	private static ShotsActivity inbox() throws Exception {
		return Host.inbox("alice01", "alice123");
	}

	private static HistoryActivity history(ShotsActivity _shots) {
		ListView list = (ListView) _shots.findViewById(R.id.lstShots);
		// Expects exactly one conversation in the inbox and opens the first.
		Host.waitFor(() -> list.getChildCount() == 1);
		shadowOf(list).performItemClick(0);
		return Host.next(_shots, HistoryActivity.class);
	}

	/** The middle pixel of a row's photo (0 while it shows a resource). */
	private static int photo(View _row) {
		Drawable d = ((ImageView) _row.findViewById(R.id.imgPhoto)).getDrawable();
		// getPixel(30, 30) needs a bitmap at least 31 pixels on each side; a drawable that is not
		// a bitmap reads as 0.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getPixel(30, 30) : 0;
	}

	private static String text(View _row, int _id) {
		return ((TextView) _row.findViewById(_id)).getText().toString();
	}

	private XMPPConnection peer(String _id, String _pwd) throws Exception {
		XMPPConnection c = Host.peer(_id, _pwd);
		mPeers.add(c);
		return c;
	}

	/** Uploads a small JPEG as the app does, sends it as XMPPHelper.sendMessage does; returns its URL. */
	private static String send(XMPPConnection _from, String _to, int _seconds) throws Exception {
		File file = new File(Host.app().getCacheDir(), "peer.jpg");
		Files.write(file.toPath(), jpeg());
		String url = FileManager.getInstance(Host.app()).upload("peer.jpg", file.getPath(), "http://api.photo-app.example/app/upload.do");
		if (_from == null) {
			return url;
		}
		Message m = new Message(_to, Message.Type.chat);
		m.setBody(url + "||" + _seconds + "||" + XMPPDateTimeFormat.format(new Date()));
		TMessageEventManager.addNotificationsRequests(m, true, true);
		_from.sendPacket(m);
		return url;
	}

	static byte[] jpeg() {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// An 8×8 bitmap compressed at quality 90; each call returns a new byte array.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, b);
		return b.toByteArray();
	}

	/** The phone's camera: it focuses at once and takes a small JPEG (Robolectric's hands over none). */
	@Implements(Camera.class)
	public static class Lens extends ShadowCamera {
		@Implementation
		protected void autoFocus(Camera.AutoFocusCallback _callback) {
			// Reports focus success at once and synchronously, so capture goes ahead within the
			// click.
			_callback.onAutoFocus(true, null);
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback _shutter, Camera.PictureCallback _raw, Camera.PictureCallback _jpeg) {
			// The shutter and raw callbacks are never called; only the JPEG callback gets bytes.
			_jpeg.onPictureTaken(jpeg(), null);
		}
	}

	/** Rule: with paint off the pen takes no strokes, and a save that cannot write says so. */
	@Test
	@Config(shadows = Lens.class)
	public void paintOffTakesNoStrokesAndAFailedSaveFails() throws Exception {
		CameraView view = shoot(Robolectric.buildActivity(CameraActivity.class).setup().get());
		View paint = decorate(view);
		// A second click on the paint toggle turns it off, so the drawing view no longer consumes
		// the DOWN and returns false.
		view.findViewById(R.id.camera_paint_edit).performClick();
		assertFalse(paint.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
		File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/Shotly");
		// Creates DCIM/Camera and then a plain file named Shotly, so the save cannot make its
		// folder there. mkdirs returns false if DCIM/Camera already exists, so the external
		// storage must start without it.
		assertTrue(folder.getParentFile().mkdirs() && folder.createNewFile());
		view.findViewById(R.id.camera_view_save).performClick();
		assertEquals("Failed", ShadowToast.getTextOfLatestToast());
	}
}
