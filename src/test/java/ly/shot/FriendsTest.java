/*
 * Drives the app's friends screens end to end under Robolectric against the stub servers that Host
 * starts, checking results through toasts, list contents, stored database rows and the server's
 * roster and privacy lists. Each test logs in with start, opens the friends screen from the inbox
 * menu with friends, and then acts on list rows, profile cards and dialogs. The helpers share
 * mShots: start sets it and friends reads it, so start must run first. Background work is awaited
 * by polling with Host.waitFor. click sleeps one second first so that the app's double-tap guard
 * lets the press through.
 */
package ly.shot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import ly.shot.activity.common.ProfileActivity;
import ly.shot.activity.contact.ContactViewPagerActivity;
import ly.shot.activity.setting.BlockFriendsListActivity;
import ly.shot.activity.setting.ManageFriendActivity;
import ly.shot.activity.setting.SettingActivity;
import ly.shot.activity.shots.ShotsActivity;
import ly.shot.db.DBAdapter;
import ly.shot.helper.PrivacyHelper;
import ly.shot.helper.XMPPHelper;
import ly.shot.service.ShotlyService;
import ly.shot.smack.Privacy.TPrivacyListManager;
import ly.shot.util.AesUtil;
import ly.shot.util.ContryCodeHeadNumber;
import ly.shot.vo.FriendsVo;

import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.TXMPPConnection;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Privacy;
import org.jivesoftware.smack.packet.PrivacyItem;
import org.jivesoftware.smack.packet.RosterPacket;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J21-J30: friends, profiles, favourites, blocks, suggestions, search, SNS import, invitations. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
	/**
	 * The full JID form; the favourite and block lists read through XMPPHelper hold this form, so
	 * contains checks use it.
	 */
	private static final String CAROL = "carol03@" + Host.DOMAIN;
	/**
	 * The inbox of the current login, set by start and used by friends and by the settings path in
	 * j24.
	 */
	private ShotsActivity mShots;

	@Before
	public void setUp() throws Exception {
		// Runs before every test so that singletons, providers and servers left by the previous
		// test start fresh.
		Host.setUp();
	}

	@Test
	public void j21FriendsListShowsFavouritesAndSearchesByName() throws Exception {
		ContactViewPagerActivity cvp = openFriends("alice01", "alice123", 0);
		String texts = Host.texts(cvp);
		// Bob Lee appears twice, once under favourites and once among all friends; the header
		// counts come from the two roster rows start inserts for alice01, with bob02 marked as
		// favourite.
		assertTrue(texts, texts.startsWith("My Favorites (1)\nBob Lee\nMy Friends (2)\nBob Lee\nCarol Wang\n"));
		((EditText) cvp.findViewById(R.id.searchName)).setText("car");
		// Idling the looper lets the filter run before the text is read again.
		ShadowLooper.idleMainLooper();
		// After filtering to "car", only Carol Wang is left between the search box text and the
		// Find entry.
		assertTrue(Host.texts(cvp).startsWith("car\nCarol Wang\nFind"));
	}

	@Test
	public void j22ProfileOfAFriend() throws Exception {
		ContactViewPagerActivity cvp = openFriends("alice01", "alice123", 0);
		final ProfileActivity profile = profile(cvp, "Carol Wang");
		String texts = Host.texts(profile);
		assertTrue(texts, texts.contains("Name: Carol Wang\nID: carol03\n"));
		assertTrue(texts, texts.contains("Send shot"));
	}

	@Test
	public void j23MarkAndUnmarkAFavourite() throws Exception {
		ContactViewPagerActivity cvp = openFriends("alice01", "alice123", 0);
		ShadowToast.reset();
		profile(cvp, "Carol Wang").findViewById(R.id.btnFavorite).performClick();
		// The server round trip runs off the UI thread: its toast comes after the click returns.
		assertNull(ShadowToast.getTextOfLatestToast());
		// waitToast polls until the latest toast has exactly this text.
		waitToast("Added to favorites.");
		assertTrue(XMPPHelper.getInstance(cvp).getFavoriteList().contains(CAROL));
		// Item 1 of the long-press menu toggles the favourite; on a favourite it removes it.
		longPress(cvp, "Carol Wang", 1);
		waitToast("Removed from favorites.");
		assertFalse(XMPPHelper.getInstance(cvp).getFavoriteList().contains(CAROL));
	}

	@Test
	public void j24BlockAFriendThenUnblockFromTheBlockedList() throws Exception {
		final ContactViewPagerActivity cvp = openFriends("alice01", "alice123", 0);
		// Item 2 of the long-press menu is block.
		longPress(cvp, "Carol Wang", 2);
		waitToast("User blocked.");
		// The blocked friend must also drop out of the visible list, not only the server list.
		Host.waitFor(() -> !Host.texts(cvp).contains("Carol"));
		assertTrue(XMPPHelper.getInstance(cvp).getBlockList().contains(CAROL));
		// The path is Settings, then Manage friend, then Blocked list; each Host.next builds the
		// activity the previous one started.
		shadowOf(mShots).clickMenuItem(R.id.menuSettings);
		SettingActivity settings = Host.next(mShots, SettingActivity.class);
		settings.findViewById(R.id.btnManageFriend).performClick();
		ManageFriendActivity manage = Host.next(settings, ManageFriendActivity.class);
		manage.findViewById(R.id.btnManageBlockFriend).performClick();
		final BlockFriendsListActivity blocked = Host.next(manage, BlockFriendsListActivity.class);
		final ListView list = (ListView) blocked.findViewById(R.id.lstBlockFriends);
		// The blocked list fills in the background, so wait for its single row.
		Host.waitFor(() -> list.getChildCount() == 1);
		assertTrue(Host.texts(blocked).contains("Carol Wang"));
		list.getChildAt(0).findViewById(R.id.addBtn).performClick();
		waitToast("User unblocked.");
		// The empty-state view shows only once the last row has left.
		Host.waitFor(() -> blocked.findViewById(R.id.txtNoBlockFriends).isShown());
		assertFalse(XMPPHelper.getInstance(cvp).getBlockList().contains(CAROL));
	}

	/** Rule: Unblock on the card of a blocked user found by ID (no list position) unblocks on the server. */
	@Test
	public void unblockOnTheProfileCardOfAUserFoundById() throws Exception {
		final ContactViewPagerActivity cvp = openFriends("alice01", "alice123", 0);
		longPress(cvp, "Carol Wang", 2);
		waitToast("User blocked.");
		// Navigation item 1 is the Add tab, which holds the search button.
		cvp.getSupportActionBar().setSelectedNavigationItem(1);
		search(cvp, "carol03");
		ProfileActivity profile = Host.next(cvp, ProfileActivity.class);
		// The card loads block state in the background; the left button reads Unblock once it
		// knows.
		Host.waitFor(() -> Host.texts(profile).contains("Unblock"));
		click(profile.findViewById(R.id.btnLeft));
		// The toast is read straight after the click with no waiting, so this path must show it by
		// the time performClick returns.
		assertEquals("User unblocked.", ShadowToast.getTextOfLatestToast());
		assertFalse(XMPPHelper.getInstance(cvp).getBlockList().contains(CAROL));
	}

	@Test
	public void j25SuggestedFriendIsAdded() throws Exception {
		// Fresh accounts are used because these tests change server state that the fixed users
		// rely on.
		String me = Host.signUp(""), peer = Host.signUp("");
		// The peer logs in as a second client before the app starts.
		XMPPConnection p = Host.peer(peer, "secret1");
		start(me, "secret1");
		// The peer adding me to its roster reaches the app as a subscription request.
		addMe(p, me);
		// Wait until the app has stored the peer as a suggestion for me.
		Host.waitFor(() -> suggested(me, peer));
		// Tab 1 holds the suggestion list, addlist.
		ContactViewPagerActivity cvp = friends(1);
		final ListView list = (ListView) cvp.findViewById(R.id.addlist);
		Host.waitFor(() -> list.getChildCount() == 1);
		// The added suggestion leaves the list only when the list is told.
		assertCountKeptUntilTold(list, () -> Host.stored(db -> db.selectFriendAddTime(peer, "")));
		waitToast("Friend added.");
		Host.waitFor(() -> Host.texts(cvp).contains("My Friends (1)\n" + peer));
		// A both-way subscription on the peer's side shows that the app accepted and subscribed
		// back.
		Host.waitFor(() -> p.getRoster().getEntry(me + "@" + Host.DOMAIN).getType() == RosterPacket.ItemType.both);
		// Disconnecting keeps the peer's connection from outliving the test.
		p.disconnect();
	}

	@Test
	public void j26SearchAUserByIdAndAddThem() throws Exception {
		String me = Host.signUp(""), peer = Host.signUp("");
		final ContactViewPagerActivity cvp = openFriends(me, "secret1", 1);
		search(cvp, peer);
		ProfileActivity profile = Host.next(cvp, ProfileActivity.class);
		// btnLeft exists only once the card has loaded the searched user.
		Host.waitFor(() -> profile.findViewById(R.id.btnLeft) != null);
		assertTrue(Host.texts(profile).contains("ID: " + peer));
		profile.findViewById(R.id.btnLeft).performClick();
		// Robolectric does not hand results back by itself; this passes the profile's result to
		// cvp, which then adds the friend.
		shadowOf(cvp).receiveResult(profile.getIntent(), shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
		waitToast("Friend added.");
		Host.waitFor(() -> Host.texts(cvp).contains("My Friends (1)\n" + peer));
		assertNotNull(TXMPPConnection.getInstance().getRoster().getEntry(peer + "@" + Host.DOMAIN));
	}

	@Test
	public void j27LinkFacebookImportsFriendsAsSuggestions() throws Exception {
		final ContactViewPagerActivity cvp = openFriends("alice01", "alice123", 1);
		// The property chooses the account that the stub SNS login returns; finally clears it so
		// later tests do not see it.
		System.setProperty("stub.facebook.account", "100001");
		try {
			cvp.findViewById(R.id.snsAddBtn).performClick();
			// One imported suggestion row is expected.
			Host.waitFor(() -> ((ListView) cvp.findViewById(R.id.addlist)).getChildCount() == 1);
		} finally {
			System.clearProperty("stub.facebook.account");
		}
		assertTrue(Host.texts(cvp).contains("Dave Park"));
		// The link button hides once an account is linked.
		assertFalse(cvp.findViewById(R.id.snsAddBtn).isShown());
	}

	@Test
	public void j28InviteByUrlKakaoLinkAndSms() throws Exception {
		ContactViewPagerActivity cvp = openFriends("alice01", "alice123", 1);
		// A resolver registered for this intent makes the app treat the messenger as installed.
		Intent kakao = new Intent(Intent.ACTION_VIEW, Uri.parse("kakaolink://sendurl"));
		ResolveInfo kakaoTalk = new ResolveInfo();
		kakaoTalk.activityInfo = new ActivityInfo();
		kakaoTalk.activityInfo.packageName = "com.kakao.talk";
		shadowOf(cvp.getPackageManager()).addResolveInfoForIntent(kakao, kakaoTalk);
		// performClick is used because nothing was clicked yet; the later invites go through click
		// to pass the guard.
		invite(cvp, R.id.urlcopyBtn, false);
		ClipboardManager clip = (ClipboardManager) cvp.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Join me on Shot! http://app-site.example/download/", clip.getPrimaryClip().getItemAt(0).getText().toString());
		// A confirm dialog follows the copy.
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.confirm));
		invite(cvp, R.id.kakaoBtn, true);
		String uri = shadowOf(cvp).getNextStartedActivity().getDataString();
		// The message carries the URL-encoded download link followed by the message text.
		assertTrue(uri, uri.startsWith("kakaolink://sendurl?url=http%3A%2F%2Fapp-site.example%2Fdownload%2F&msg=Join+me"));
		invite(cvp, R.id.smsBtn, true);
		// The send button of the SMS dialog starts the messaging activity.
		ShadowDialog.getLatestDialog().findViewById(R.id.send).performClick();
		Intent sms = shadowOf(cvp).getNextStartedActivity();
		assertEquals("smsto:", sms.getDataString());
		assertEquals("Join me on Shot! http://app-site.example/download/", sms.getStringExtra("sms_body"));
	}

	@Test
	public void j29SomeoneInMyPhonebookAddsMeAndIsAddedBack() throws Exception {
		// Row 1 of Host.PHONEBOOK is Zoe Han; her number is converted the way the app converts
		// phonebook numbers.
		String number = ContryCodeHeadNumber.convertCountryNumber(Host.PHONEBOOK[1][2], Host.app());
		// The peer's account carries the encrypted number, so the app can match the phonebook row
		// to the peer.
		String me = Host.signUp(""), peer = Host.signUp(new AesUtil().encrypt(number));
		XMPPConnection p = Host.peer(peer, "secret1");
		start(me, "secret1");
		// Signals a contacts change so the app runs its phonebook sync.
		Host.app().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		// Wait until the app has stored the number as a known user.
		Host.waitFor(() -> Host.stored(db -> db.selectShotlyUserCheck("", number, "", "")));
		addMe(p, me);
		Notification n = notification();
		assertEquals(peer + " added you as a friend.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// This notification opens position 0, while the suggestion notification in j30 opens
		// position 1.
		assertEquals(0, shadowOf(n.contentIntent).getSavedIntent().getIntExtra("position", -1));
		Host.waitFor(() -> p.getRoster().getEntry(me + "@" + Host.DOMAIN).getType() == RosterPacket.ItemType.both);
		p.disconnect();
	}

	@Test
	public void j30SuggestionNotification() throws Exception {
		String me = Host.signUp(""), peer = Host.signUp("");
		XMPPConnection p = Host.peer(peer, "secret1");
		start(me, "secret1");
		addMe(p, me);
		Host.waitFor(() -> suggested(me, peer));
		// The contact-update broadcast makes the service post the suggestion notification.
		Host.app().sendBroadcast(new Intent(ShotlyService.ACTION_CONTACT_UPDATE));
		Notification n = notification();
		assertEquals(peer + " is on Shot. Add them as a friend!", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(1, shadowOf(n.contentIntent).getSavedIntent().getIntExtra("position", -1));
		p.disconnect();
	}

	@Test
	public void searchRefusesEmptyOwnAndUnknownIds() throws Exception {
		ContactViewPagerActivity cvp = openFriends("alice01", "alice123", 1);
		search(cvp, "");
		// An empty ID is refused by a toast and the dialog stays open, so the next steps keep
		// using the latest dialog.
		assertEquals("Please enter an ID.", ShadowToast.getTextOfLatestToast());
		// A second press with the field still empty, then the own ID, on the same dialog.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.searchBtn));
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.SearchId)).setText("alice01");
		click(ShadowDialog.getLatestDialog().findViewById(R.id.searchBtn));
		assertEquals("You cannot search for your own ID.", ShadowToast.getTextOfLatestToast());
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.SearchId)).setText("nobody9");
		click(ShadowDialog.getLatestDialog().findViewById(R.id.searchBtn));
		// An unknown ID is checked on the server, so its toast arrives later and is polled for.
		waitToast("User not found.");
	}

	@Test
	public void weiboAccountOfAnotherUserIsNotLinked() throws Exception {
		// This SIM operator value makes the Add tab offer the other SNS button, checked by its
		// label below.
		shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46000");
		ContactViewPagerActivity cvp = openFriends("alice01", "alice123", 1);
		assertTrue(Host.texts(cvp).contains("Find Weibo friends"));
		System.setProperty("stub.weibo.account", "2000002");
		try {
			cvp.findViewById(R.id.snsAddBtn).performClick();
			// The stub's account for this property belongs to another user.
			waitToast("This SNS account is linked to another user.");
		} finally {
			System.clearProperty("stub.weibo.account");
		}
		// A refused link saves no SNS id in the preferences.
		assertEquals("", Host.prefs().getString("facebook_id", ""));
	}

	@Test
	public void invitationsWithoutKakaoTalkOrSimAndProfileActionsWithoutNetwork() throws Exception {
		ContactViewPagerActivity cvp = openFriends("alice01", "alice123", 0);
		// No resolver is registered in this test, so the messenger counts as not installed.
		invite(cvp, R.id.kakaoBtn, false);
		assertEquals("KakaoTalk is not installed.", ShadowToast.getTextOfLatestToast());
		// Without a SIM, the SMS dialog has no send button.
		shadowOf((TelephonyManager) cvp.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		invite(cvp, R.id.smsBtn, true);
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.send));
		ConnectivityManager cm = (ConnectivityManager) cvp.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network makes the profile actions fail before contacting the server.
		shadowOf(cm).setActiveNetworkInfo(null);
		ProfileActivity profile = profile(cvp, "Carol Wang");
		profile.findViewById(R.id.btnFavorite).performClick();
		assertEquals("Network error. Please try again.", ShadowToast.getTextOfLatestToast());
		click(profile.findViewById(R.id.btnRight));
		assertEquals("Network error. Please try again.", ShadowToast.getTextOfLatestToast());
		// A failed right-button action leaves the card open.
		assertFalse(profile.isFinishing());
	}

	/** Opens the invite dialog of the Add tab (after the double-tap guard when _wait) and presses a button of it. */
	private static void invite(Activity _cvp, int _button, boolean _wait) throws Exception {
		View invite = _cvp.findViewById(R.id.friendsinviteBtn);
		if (_wait) {
			click(invite);
		} else {
			invite.performClick();
		}
		// The latest dialog is the invite dialog just opened.
		ShadowDialog.getLatestDialog().findViewById(_button).performClick();
	}



	private static void addMe(XMPPConnection _peer, String _me) throws Exception {
		// The peer adds me in the group "Friend", which sends the app a subscription request.
		_peer.getRoster().createEntry(_me + "@" + Host.DOMAIN, _me, new String[] {"Friend"});
	}

	private static boolean suggested(String _me, String _id) {
		// True once the database holds a suggestion row pairing _me with _id.
		return Host.stored(db -> db.selectSuggestUser(_me, _id));
	}

	/** Opens the search dialog of the Add tab, types the id and searches. */
	private static void search(Activity _cvp, String _id) throws Exception {
		_cvp.findViewById(R.id.friendsfindBtn).performClick();
		// The latest dialog is the search dialog just opened.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.SearchId)).setText(_id);
		// click waits out the guard started by the press that opened the dialog.
		click(d.findViewById(R.id.searchBtn));
	}

	private static Notification notification() {
		// Waits up to 20 s for any notification and returns the first one posted; the tests expect
		// only one.
		final NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Host.waitFor(() -> shadowOf(nm).getAllNotifications().size() > 0);
		return shadowOf(nm).getAllNotifications().get(0);
	}

	/** A logged-in start of _id; alice01's phone holds what her first login stored (bob02, carol03, bob a favourite). */
	private void start(String _id, String _pwd) throws Exception {
		// Only alice01 is seeded, with the rows her earlier login would leave; fresh accounts
		// start with no friends.
		if ("alice01".equals(_id)) {
			DBAdapter db = new DBAdapter(Host.app());
			db.insertRosterContact(_id, "bob02", "", "Bob Lee", "", "", "", Host.DOMAIN, "", "", "", "1", "0", "1");
			db.insertRosterContact(_id, "carol03", "", "Carol Wang", "", "", "", Host.DOMAIN, "", "", "", "1", "0", "1");
			db.updateFavoriteUser(_id, "bob02", "1");
			db.close();
		}
		// Host.inbox saves the login, launches the app and returns the inbox it opens.
		mShots = Host.inbox(_id, _pwd);
	}

	/** Opens the friends screen from the inbox menu and picks the tab. */
	private ContactViewPagerActivity friends(int _tab) {
		shadowOf(mShots).clickMenuItem(R.id.menuFriends);
		final ContactViewPagerActivity cvp = Host.next(mShots, ContactViewPagerActivity.class);
		// Wait for the first load, either rows or the empty view, so that switching tabs does not
		// race it.
		Host.waitFor(() -> ((ListView) cvp.findViewById(R.id.friendlist)).getCount() > 0 || cvp.findViewById(R.id.nofriend).isShown());
		cvp.getSupportActionBar().setSelectedNavigationItem(_tab);
		// The spinner hides once the chosen tab's content is ready.
		Host.waitFor(() -> !cvp.findViewById(R.id.loadingProgress).isShown());
		return cvp;
	}

	private ContactViewPagerActivity openFriends(String _id, String _pwd, int _tab) throws Exception {
		start(_id, _pwd);
		return friends(_tab);
	}

	/** Clicks after the app's one-second guard against double taps. */
	private static void click(View _v) throws Exception {
		// Real time is slept because the guard measures wall-clock time.
		Thread.sleep(1000);
		_v.performClick();
	}

	private static int position(ListView _list, String _name) {
		// Scans from the end, so with a name listed twice (Bob Lee under favourites and under
		// friends) the later row, in all friends, is returned; only FriendsVo rows count, which
		// skips headers.
		for (int i = _list.getCount() - 1; i >= 0; i--) {
			Object o = _list.getItemAtPosition(i);
			if (o instanceof FriendsVo && _name.equals(((FriendsVo) o).getName())) {
				return i;
			}
		}
		// An absent name fails the test rather than returning a position.
		throw new AssertionError(_name + " not listed");
	}

	private static ProfileActivity profile(Activity _cvp, String _name) {
		ListView list = (ListView) _cvp.findViewById(R.id.friendlist);
		int i = position(list, _name);
		// Position and id are both i; the view is null because the list's listener is not given a
		// row view.
		list.performItemClick(null, i, i);
		final ProfileActivity profile = Host.next(_cvp, ProfileActivity.class);
		// The card is ready once btnLeft exists.
		Host.waitFor(() -> profile.findViewById(R.id.btnLeft) != null);
		return profile;
	}

	/** Long-presses the friend's row and picks an item of its menu (0 send, 1 favourite, 2 block). */
	private static void longPress(Activity _cvp, String _name, int _item) {
		ListView list = (ListView) _cvp.findViewById(R.id.friendlist);
		int i = position(list, _name);
		// The listener is called directly, with no touch event.
		list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
		// The item index picks the entry of the context menu that the long press opened.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(_item);
	}

	private static void waitToast(final String _text) {
		Host.waitFor(() -> _text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Rule: an unblocked user leaves the blocked list only when the list is told (J24). */
	@Test
	public void unblockedRowLeavesTheListWhenTheListIsTold() throws Exception {
		ContactViewPagerActivity cvp = openFriends("alice01", "alice123", 0);
		longPress(cvp, "Carol Wang", 2);
		waitToast("User blocked.");
		// Opens the blocked list directly instead of through settings.
		ListView list = (ListView) Robolectric.setupActivity(BlockFriendsListActivity.class).findViewById(R.id.lstBlockFriends);
		Host.waitFor(() -> list.getChildCount() == 1);
		// Done once the database no longer holds a block row for carol03.
		assertCountKeptUntilTold(list, () -> !Host.stored(db -> db.selectBlockUser("carol03", Host.DOMAIN)));
	}

	/**
	 * Presses the first row's button and, once the background work has reached _done but before the main
	 * looper runs its answer, checks that the list and its adapter still agree on the row count.
	 */
	static void assertCountKeptUntilTold(ListView _list, Callable<Boolean> _done) throws Exception {
		// Sleeps instead of waitFor, so the main looper is not run and the background result stays
		// queued.
		_list.getChildAt(0).findViewById(R.id.addBtn).performClick();
		// Polls _done at most 200 times, 50 ms apart, about 10 s in all.
		for (int i = 0; i < 200 && !_done.call(); i++) {
			Thread.sleep(50);
		}
		// Gives the background work a further 300 ms past _done, still without running the looper.
		Thread.sleep(300);
		// The ListView's cached count must still match its adapter, so the adapter's data has not
		// changed unannounced before the looper delivers the answer.
		assertEquals(_list.getCount(), _list.getAdapter().getCount());
	}

	/** Rule: leaving the friends screen while a block or an SNS link check still runs does not crash the app. */
	@Test
	public void leavingWhileABlockOrAnSnsCheckRuns() throws Exception {
		shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46000");
		start("alice01", "alice123");
		shadowOf(mShots).clickMenuItem(R.id.menuFriends);
		// A controller is kept so the screen can be paused, stopped and destroyed later, unlike
		// with Host.next.
		ActivityController<ContactViewPagerActivity> c = Robolectric.buildActivity(ContactViewPagerActivity.class,
				Host.waitForStarted(mShots, ContactViewPagerActivity.class)).setup();
		Host.waitFor(() -> ((ListView) c.get().findViewById(R.id.friendlist)).getCount() > 0);
		System.setProperty("stub.weibo.account", "2000002");
		try {
			c.get().findViewById(R.id.snsAddBtn).performClick();
			long end = System.currentTimeMillis() + 20000;
			// Runs the main looper one task at a time until the SNS check's progress dialog shows,
			// failing after 20 s.
			while (!(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing())) {
				assertTrue(System.currentTimeMillis() < end);
				shadowOf(Looper.getMainLooper()).runOneTask();
				Thread.sleep(5);
			}
			// The block starts while the SNS check is still running.
			longPress(c.get(), "Carol Wang", 2);
			// The screen is torn down while both tasks are still running.
			c.pause().stop().destroy();
			// The block must still reach the server after the screen is gone.
			Host.waitFor(() -> XMPPHelper.getInstance(Host.app()).getBlockList().contains(CAROL));
			// Lets the background work finish and post its results, then runs them on the main
			// looper against the destroyed screen.
			Thread.sleep(1000);
			ShadowLooper.idleMainLooper();
		} finally {
			System.clearProperty("stub.weibo.account");
			// Runs whether or not the test passed, after clearing the property.
			XMPPHelper.getInstance(Host.app()).updateBlockUser(CAROL);
		}
	}

	@Test
	public void j24BlockListKeepsItsEntriesWhenAFetchFailsAndOrdersThemApart() throws Exception {
		String me = Host.signUp("");
		Host.inbox(me, "secret1");
		PrivacyHelper privacy = PrivacyHelper.getInstance();
		// Both additions must succeed before their order values are compared.
		assertTrue(privacy.addUserInBlockList("bob02@" + Host.DOMAIN) && privacy.addUserInBlockList(CAROL));
		List<PrivacyItem> items = TPrivacyListManager.getInstanceFor(TXMPPConnection.getInstance()).getPrivacyList("block").getItems();
		// Each block item gets its own order value.
		assertNotEquals(items.get(0).getOrder(), items.get(1).getOrder());
		// The reply to the next fetch is lost.
		PacketInterceptor lose = p -> p.setPacketID(((IQ) p).getType() == IQ.Type.GET ? "lost" : p.getPacketID());
		TXMPPConnection.getInstance().addPacketInterceptor(lose, new PacketTypeFilter(Privacy.class));
		// Adding fails when the fetch of the current list fails.
		assertFalse(privacy.addUserInBlockList("dave04@" + Host.DOMAIN));
		TXMPPConnection.getInstance().removePacketInterceptor(lose);
		// After the failed add, the list still holds both earlier entries, in the order they were
		// added.
		assertEquals(Arrays.asList("bob02@" + Host.DOMAIN, CAROL), privacy.getBlockList());
	}
}
