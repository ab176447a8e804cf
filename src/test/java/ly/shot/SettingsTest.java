/*
 * Drives the settings screen and the screens it opens by clicks, as a user would. Each test logs
 * in through Host, opens settings from the inbox menu, and checks the UI, shared preferences,
 * toasts and the server records that Host.was returns for a request path. Dialogs and context
 * menus are answered through Robolectric shadows. Results of started activities are fed back with
 * receiveResult, since no other activity sends them. ShadowToast is reset where a test waits twice
 * for the same toast text.
 */
package ly.shot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.OutputStream;

import ly.shot.activity.coach.CoachMarkActivity;
import ly.shot.activity.setting.BlockFriendsListActivity;
import ly.shot.activity.setting.EditProfileActivity;
import ly.shot.activity.setting.EditSNSActivity;
import ly.shot.activity.setting.ManageFriendActivity;
import ly.shot.activity.setting.SettingActivity;
import ly.shot.activity.setting.TestActivity;
import ly.shot.activity.shots.ShotsActivity;
import ly.shot.helper.XMPPHelper;

import org.jivesoftware.smack.TXMPPConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

/** J31-J39: the settings screen and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	/** Logs in, waits for the inbox and opens settings from its menu, as a user would. */
	private SettingActivity settings(String _id, String _pwd) throws Exception {
		ShotsActivity shots = Host.inbox(_id, _pwd);
		// The settings menu item of the inbox opens SettingActivity, which Host.next then returns.
		shadowOf(shots).clickMenuItem(R.id.menuSettings);
		final SettingActivity s = Host.next(shots, SettingActivity.class);
		// The wait holds until txtUserId is filled, so the profile has loaded before a test reads
		// or changes the screen.
		Host.waitFor(() -> ((TextView) s.findViewById(R.id.txtUserId)).getText().length() > 0);
		return s;
	}

	@Test
	public void j31SettingsShowsProfileAndChangesPhoto() throws Exception {
		// signUp with an empty argument makes a new account that is then logged in with secret1.
		// The nickname defaults to the user id, as the next check shows.
		String id = Host.signUp("");
		SettingActivity s = settings(id, "secret1");
		assertEquals(id, ((TextView) s.findViewById(R.id.txtNickName)).getText().toString());
		s.findViewById(R.id.imgPhoto).performClick();
		// The positive button of the photo dialog chooses the camera.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The camera writes the picture where it was asked to, then the crop app returns the square inline.
		Intent camera = shadowOf(s).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// A 40 by 30 JPEG is written to the EXTRA_OUTPUT Uri that the camera intent names, as the
		// camera would.
		try (OutputStream out = s.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(s).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(s).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop request points at the camera file, so decoding its path returns the picture
		// written above. That bitmap goes back inline in the "data" extra.
		Bitmap photo = BitmapFactory.decodeFile(crop.getData().getPath());
		shadowOf(s).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		// The upload is confirmed on the server vcard: the photo address must name the user id
		// followed by an underscore.
		Host.waitFor(() -> Host.was("vcard.jsp?cmd=search&userid=" + id).contains("files.shot.example/upload/" + id + "_"));
	}

	@Test
	public void j32EditProfileAndPhoneNumber() throws Exception {
		String id = Host.signUp("");
		ShadowTelephonyManager tm = shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE));
		tm.setSimCountryIso("kr");
		// With a Korean SIM and this line number, the number offered is +821055550001, the leading
		// 0 replaced by +82.
		tm.setLine1Number("010-5555-0001");
		SettingActivity s = settings(id, "secret1");
		EditProfileActivity e = editProfile(s, id);
		e.findViewById(R.id.edtPhoneNumber).performClick();
		confirm("Register +821055550001 as your phone number?");
		Host.waitFor(() -> "Phone number updated.".equals(ShadowToast.getTextOfLatestToast()));
		// The server record must now hold a non-empty phone field between semicolons.
		assertTrue(Host.was("useridname.jsp?userid=" + id).matches(".*;phone:[^;]+;.*"));
		assertEquals("+821055550001", ((TextView) e.findViewById(R.id.edtPhoneNumber)).getText().toString());
		// Reset so the wait below sees the toast for the deletion, not the one already shown for
		// registering.
		ShadowToast.reset();
		e.findViewById(R.id.btnDeletePhone).performClick();
		confirm("Delete phone number +821055550001?");
		Host.waitFor(() -> "Phone number updated.".equals(ShadowToast.getTextOfLatestToast()));
		// After deletion, the phone field stays in the record but is empty.
		assertTrue(Host.was("useridname.jsp?userid=" + id).contains(";phone:;"));
		((TextView) e.findViewById(R.id.edtNickName)).setText("Neo");
		((TextView) e.findViewById(R.id.edtComment)).setText("hello there");
		// Gender is picked from a context menu, and the vcard stores Female as F.
		contextItem(e.findViewById(R.id.txtGender), "Female");
		e.findViewById(R.id.btnSave).performClick();
		Host.waitFor(() -> e.isFinishing());
		assertEquals("Saved.", ShadowToast.getTextOfLatestToast());
		String v = Host.was("vcard.jsp?cmd=search&userid=" + id);
		assertTrue(v, v.contains("\"username\":\"Neo\"") && v.contains("\"msg\":\"hello there\"") && v.contains("\"sex\":\"F\""));
		// The edit screen's result code is handed back to settings by hand. Settings then reloads
		// and shows the new nickname.
		shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivityForResult().intent, shadowOf(e).getResultCode(), null);
		Host.waitFor(() -> ((TextView) s.findViewById(R.id.txtNickName)).getText().toString().equals("Neo"));
	}

	@Test
	public void j33EditSnsAndHomepageUrls() throws Exception {
		String id = Host.signUp("");
		EditProfileActivity e = editProfile(settings(id, "secret1"), id);
		e.findViewById(R.id.btnEditSNS).performClick();
		// EditSNSActivity is started from the edit profile screen, so its result goes back to that
		// screen.
		EditSNSActivity sns = Host.next(e, EditSNSActivity.class);
		((TextView) sns.findViewById(R.id.edtHomePage)).setText("http://home.example/neo");
		ViewGroup rows = (ViewGroup) sns.findViewById(R.id.container);
		for (String url : new String[] {"http://blog.example/neo", "", "http://old.example"}) {
			sns.findViewById(R.id.btnAdd).performClick();
			((TextView) ((ViewGroup) rows.getChildAt(rows.getChildCount() - 1)).getChildAt(0)).setText(url);
		}
		((ViewGroup) rows.getChildAt(3)).getChildAt(1).performClick();
		sns.findViewById(R.id.btnSave).performClick();
		Host.waitFor(() -> sns.isFinishing());
		// The saved list puts the homepage first and joins the rest with commas. The empty row and
		// the removed row are left out.
		assertTrue(Host.was("vcard.jsp?cmd=search&userid=" + id).contains("\"socialUrl\":\"http://home.example/neo,http://blog.example/neo\""));
		shadowOf(e).receiveResult(shadowOf(e).getNextStartedActivityForResult().intent, shadowOf(sns).getResultCode(), null);
		Host.waitFor(() -> ((TextView) e.findViewById(R.id.txtPageUrl)).getText().toString().equals("http://home.example/neo"));
	}

	@Test
	public void j34LinkAndUnlinkFacebook() throws Exception {
		final SettingActivity s = settings("alice01", "alice123");
		final ToggleButton toggle = (ToggleButton) s.findViewById(R.id.toggleButton1);
		// alice01 starts with the Facebook toggle off.
		assertFalse(toggle.isChecked());
		toggle.performClick();
		Host.waitFor(() -> toggle.isChecked() && "SNS account linked.".equals(ShadowToast.getTextOfLatestToast()));
		// Linking stores Facebook id 100001 in preferences.
		assertEquals("100001", Host.prefs().getString("facebook_id", ""));
		toggle.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("SNS account disconnected.", ShadowToast.getTextOfLatestToast());
		// Unlinking clears the stored token.
		assertEquals("", Host.prefs().getString("facebook_token", ""));
		// The server record checked afterwards still carries facebookid:100001.
		assertTrue(Host.was("useridname.jsp?userid=alice01").contains(";facebookid:100001;"));
	}

	@Test
	public void j35WhoMaySendAndNotificationStyle() throws Exception {
		SettingActivity s = settings("alice01", "alice123");
		// The who-may-send menu starts with Everyone checked.
		assertTrue(contextItem(s.findViewById(R.id.btnMessageFrom), "Everyone").isChecked());
		contextItem(s.findViewById(R.id.btnMessageFrom), "Friends only");
		// Friends only is stored as 1.
		assertEquals(1, Host.prefs().getInt("set_message_from", 0));
		contextItem(s.findViewById(R.id.btnNotify), "Sound only");
		// Sound only is stored as 1 and Vibration only as 2 under set_notification.
		assertEquals(1, Host.prefs().getInt("set_notification", 0));
		contextItem(s.findViewById(R.id.btnNotify), "Vibration only");
		assertEquals(2, Host.prefs().getInt("set_notification", 0));
		// Reopened, the menus show the choices made.
		assertTrue(contextItem(s.findViewById(R.id.btnMessageFrom), "Friends only").isChecked());
		assertTrue(contextItem(s.findViewById(R.id.btnNotify), "Vibration only").isChecked());
	}

	@Test
	public void j36FriendManagementOptions() throws Exception {
		String id = Host.signUp("");
		SettingActivity s = settings(id, "secret1");
		s.findViewById(R.id.btnManageFriend).performClick();
		ManageFriendActivity m = Host.next(s, ManageFriendActivity.class);
		// The management screen shows a dialog while it loads, and clicks are made only after the
		// dialog closes.
		Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		m.findViewById(R.id.chkManageFriend).performClick();
		Host.waitFor(() -> !Host.prefs().getBoolean("manage_friend", true));
		// Turning manage-friend off reaches the server record as autoadd:N.
		assertTrue(Host.was("useridname.jsp?userid=" + id).contains(";autoadd:N;"));
		m.findViewById(R.id.chkAutoAddFriend).performClick();
		// The auto-add checkbox is checked in preferences at once, with no wait.
		assertFalse(Host.prefs().getBoolean("auto_add_friend", true));
		m.findViewById(R.id.btnManageBlockFriend).performClick();
		// The block button opens BlockFriendsListActivity.
		Host.waitForStarted(m, BlockFriendsListActivity.class);
	}

	@Test
	public void j37OfficialPagesOpenInTheBrowser() throws Exception {
		SettingActivity s = settings("alice01", "alice123");
		s.findViewById(R.id.fbBtn).performClick();
		// Each official page opens as a started activity whose data is the page address.
		assertEquals("http://facebook.com/exampleapp", shadowOf(s).getNextStartedActivity().getDataString());
		s.findViewById(R.id.twitterBtn).performClick();
		assertEquals("http://twitter.com/exampleapp", shadowOf(s).getNextStartedActivity().getDataString());
	}

	/** The application as a debuggable install has it: the flag is set before App.onCreate reads it. */
	public static class DebugApp extends App {
		@Override
		public void onCreate() {
			// |= keeps the application's other flags while adding the debuggable one.
			getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
			super.onCreate();
		}
	}

	@Test
	@Config(application = DebugApp.class)
	public void j38TestScreenInDebuggableBuilds() throws Exception {
		SettingActivity s = settings("alice01", "alice123");
		s.findViewById(R.id.btnTest).performClick();
		TestActivity t = Host.next(s, TestActivity.class);
		// Open store asks for the market page of the package.
		button(t, "Open store").performClick();
		assertEquals("market://details?id=ly.shot", shadowOf(t).getNextStartedActivity().getDataString());
		button(t, "Update friends").performClick();
		// Update friends stamps last_update in preferences when it completes.
		Host.waitFor(() -> Host.prefs().getLong("last_update", 0) > 0);
		// The debuggable login came up, and the test screen reconnects it.
		assertEquals(4, XMPPHelper.getInstance(t).getConnState());
		// The connection is held so the wait below checks the one that was up before the click.
		final TXMPPConnection first = TXMPPConnection.getInstance();
		button(t, "Disconnect and reconnect").performClick();
		Host.waitFor(() -> !first.isConnected());
		// After the connectivity broadcast, the helper is waited on until it is back in state 4.
		Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.waitFor(() -> XMPPHelper.getInstance(t).getConnState() == 4);
		button(t, "Simulate network error").performClick();
		assertEquals("\uc5f0\uacb0\ub04a\uae40", ShadowToast.getTextOfLatestToast());
		// Simulate network error shows its toast and leaves the connection closed.
		assertFalse(TXMPPConnection.getInstance().isConnected());
	}

	@Test
	public void j39CoachMarkShowsOnce() throws Exception {
		Host.saveLogin("alice01", "alice123");
		ShotsActivity shots = Host.next(Host.launch(), ShotsActivity.class);
		// A login right after launch opens the coach mark over the inbox.
		CoachMarkActivity coach = Host.next(shots, CoachMarkActivity.class);
		coach.findViewById(R.id.root).performClick();
		assertTrue(coach.isFinishing());
		// A click anywhere on the root finishes it with result code 5.
		assertEquals(5, shadowOf(coach).getResultCode());
		ShotsActivity again = Robolectric.buildActivity(ShotsActivity.class).setup().get();
		// A second inbox built afterwards starts no activity, so the coach mark is not shown
		// again.
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	/** Error paths: an SNS account of another user is refused; no test button in a release build; no SIM, no number. */
	@Test
	public void snsOfAnotherUserIsRefusedAndReleaseHidesTests() throws Exception {
		SettingActivity s = settings("alice01", "alice123");
		// Without DebugApp, the test button is hidden.
		assertEquals(View.GONE, s.findViewById(R.id.btnTest).getVisibility());
		final ToggleButton toggle = (ToggleButton) s.findViewById(R.id.toggleButton1);
		// The property makes the Facebook login return account 100002. It is cleared in finally so
		// later tests get the normal account even if the wait fails.
		System.setProperty("stub.facebook.account", "100002");
		try {
			toggle.performClick();
			Host.waitFor(() -> "This SNS account is linked to another user.".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			System.clearProperty("stub.facebook.account");
		}
		assertFalse(toggle.isChecked());
		// After the refusal, the toggle stays off and the server record keeps alice01's own id
		// 100001.
		assertTrue(Host.was("useridname.jsp?userid=alice01").contains(";facebookid:100001;"));
		// The wait is for the nickname "Alice Kim", the name stored for alice01.
		EditProfileActivity e = editProfile(s, "Alice Kim");
		e.findViewById(R.id.edtPhoneNumber).performClick();
		// With no SIM set up here, tapping the phone field shows this toast instead of a
		// confirmation dialog.
		assertEquals("No SIM card, so the phone number is unavailable.", ShadowToast.getTextOfLatestToast());
	}

	private static EditProfileActivity editProfile(SettingActivity _s, String _name) {
		_s.findViewById(R.id.btnEditProfile).performClick();
		final EditProfileActivity e = Host.next(_s, EditProfileActivity.class);
		Host.waitFor(() -> ((TextView) e.findViewById(R.id.edtNickName)).getText().toString().equals(_name));
		return e;
	}

	private static View button(Activity _a, String _text) {
		// Only the direct children of the content view's first child are searched, and each is
		// cast to TextView, so the screen's buttons must all sit at that one level.
		ViewGroup g = (ViewGroup) ((ViewGroup) _a.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < g.getChildCount(); i++) {
			if (_text.equals(((TextView) g.getChildAt(i)).getText().toString())) {
				return g.getChildAt(i);
			}
		}
		throw new AssertionError("no button " + _text);
	}

	/** Clicks the positive button of the alert showing _message. */
	private static void confirm(String _message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The message is compared before clicking, so a different dialog fails the test instead of
		// being answered.
		assertEquals(_message, shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The looper is drained so work posted by the click has run when this returns.
		ShadowLooper.idleMainLooper();
	}

	/** Opens the context menu of _view by a click and picks the item titled _title. */
	private static android.view.MenuItem contextItem(View _view, String _title) {
		_view.performClick();
		// The click posts the menu, so the looper is drained before the dialog is read.
		ShadowLooper.idleMainLooper();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = d.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The dialog's list items are the MenuItems themselves, so each is cast and matched by
			// title.
			android.view.MenuItem item = (android.view.MenuItem) list.getAdapter().getItem(i);
			if (_title.equals(String.valueOf(item.getTitle()))) {
				shadowOf(list).performItemClick(i);
				ShadowLooper.idleMainLooper();
				// The item is returned so callers can read isChecked, as j35 does to see a choice
				// kept when the menu is opened again.
				return item;
			}
		}
		throw new AssertionError("no menu item " + _title);
	}
}
