/*
 * Robolectric tests that drive the account screens as a user would, then check the outcome against
 * the stub servers, the saved preferences, the local database and the live XMPP connection. Every
 * test starts from Host.setUp, and helpers such as signUp, snsFriendStep and freshSettings chain
 * the screens so a test can begin several steps into sign-up. Server state outlives a single test,
 * so sign-up tests take their ids from freshId. System properties choose the account the SNS stubs
 * report, and tearDown clears them after each test.
 */
package ly.shot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import ly.shot.activity.LoginActivity;
import ly.shot.activity.common.ResetPasswordActivity;
import ly.shot.activity.setting.EditProfileActivity;
import ly.shot.activity.setting.SettingActivity;
import ly.shot.activity.shots.ShotsActivity;
import ly.shot.activity.signup.PhoneNumberAgreeActivity;
import ly.shot.activity.signup.SearchContactFriendActivity;
import ly.shot.activity.signup.SearchSnsFriendActivity;
import ly.shot.activity.signup.SignUpActivity;
import ly.shot.db.DBHelper;
import ly.shot.helper.XMPPHelper;
import ly.shot.manager.ProfileManager;
import ly.shot.manager.WasManager;
import ly.shot.util.AesUtil;
import ly.shot.vo.VcardVo;

import org.jivesoftware.smack.TXMPPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J02-J07, J09-J11: log in (id or SNS), reset the password, sign up with its friend steps, log out, leave, change the password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@After
	public void tearDown() {
		// setUp does not clear these, so without this a later test would log in with the SNS
		// account an earlier one chose.
		System.clearProperty("stub.facebook.account");
		System.clearProperty("stub.weibo.account");
	}

	/** The app's string of that name. */
	private static String str(String _name) {
		// Resolves the resource id by name at run time, so test cases can list string names as
		// plain text; an unknown name gives id 0, which getString rejects.
		return Host.app().getString(Host.app().getResources().getIdentifier(_name, "string", Host.app().getPackageName()));
	}

	/** Waits until the local friend list of _me holds _friends (the service's contact sync may be rewriting it). */
	private static void waitForFriends(String _me, String... _friends) {
		// The query is repeated on every poll with a new helper and a closed cursor, because the
		// sync writes rows from another thread while the test waits.
		Host.waitFor(() -> {
			Cursor c = new DBHelper(Host.app()).getReadableDatabase().rawQuery(
					"SELECT friend_id FROM tb_contact_list WHERE user_id = ? AND shotly_user = '1'", new String[] {_me});
			java.util.Set<String> got = new java.util.HashSet<>();
			while (c.moveToNext()) {
				got.add(c.getString(0));
			}
			c.close();
			// containsAll lets extra friends pass; with no names given, the wait ends on the first
			// poll.
			return got.containsAll(java.util.Arrays.asList(_friends));
		});
	}

	@Test
	public void j02LoginWithIdAndPasswordImportsFriends() throws Exception {
		LoginActivity login = Host.loginScreen();
		Host.logIn(login, "alice01", "alice123");
		// Host.next waits until the login screen has started the inbox, so the checks below run
		// after the login has completed.
		Host.next(login, ShotsActivity.class);
		assertEquals("alice01", Host.prefs().getString("login_id", ""));
		assertEquals(Host.DOMAIN, Host.prefs().getString("login_host", ""));
		// Friends arrive through the contact sync after the inbox opens, so they are polled for
		// rather than asserted at once.
		waitForFriends("alice01", "bob02", "carol03");
		assertTrue(login.isFinishing());
	}

	@Test
	public void j02LoginErrorsGiveTheirMessages() throws Exception {
		final LoginActivity login = Host.loginScreen();
		// Each case is id, password and the name of the string the toast must show; the order runs
		// from the empty-field checks to the ones the server answers.
		String[][] cases = {{"", "x", "search_user_edit_no"}, {"alice01", "", "enter_text_to_password"},
				{"nobody99", "secret1", "no_id"}, {"alice01", "wrong999", "password_match_fail"}};
		for (String[] c : cases) {
			// Clearing the toast first keeps the previous case's message from ending the wait
			// early.
			ShadowToast.reset();
			Host.logIn(login, c[0], c[1]);
			Host.waitFor(() -> str(c[2]).equals(ShadowToast.getTextOfLatestToast()));
		}
	}

	/** The phone number the server holds for the user, decrypted. */
	private static String serverPhone(String _id) throws Exception {
		// Takes the fifth ;-separated field of the server's user info and drops its first six
		// characters, the length of "phone:", before decrypting what remains.
		return new AesUtil().decrypt(WasManager.getInstance().requestUserInfo(_id).split(";")[4].substring(6));
	}

	@Test
	public void firstLoginChecksThePhoneNumber() throws Exception {
		TelephonyManager tm = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setLine1Number("+821055501234");
		String id = freshId();
		Host.next(signUp(id, "pass1234", id + "@mail.example"), PhoneNumberAgreeActivity.class).findViewById(R.id.signup_ok).performClick();
		Host.waitFor(() -> "+821055501234".equals(serverPhone(id)));
		for (String number : new String[] {"+821055501234", "+821077707777"}) {
			// A new phone: no local data, nothing saved.
			Host.setUp();
			Host.prefs().edit().clear().commit();
			Host.app().deleteDatabase(DBHelper.DB_NAME);
			shadowOf(tm).setLine1Number(number);
			LoginActivity login = Host.loginScreen();
			Host.logIn(login, id, "pass1234");
			// The first round keeps the registered number and gets no prompt; the second uses a
			// different number, so the app asks before it replaces the number.
			if (!number.equals("+821055501234")) {
				String ask = login.getString(R.string.phonenumber_check_text);
				Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
						&& ask.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
				ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
			Host.next(login, ShotsActivity.class);
			// After the confirmed prompt, the server's copy of the number follows the device.
			assertEquals(number, serverPhone(id));
		}
	}

	@Test
	public void j03FacebookLoginFromLoadingOpensTheInbox() throws Exception {
		System.setProperty("stub.facebook.account", "100001");
		Loading loading = Host.loginPanel();
		loading.findViewById(R.id.btnFacebookLogin).performClick();
		Host.next(loading, ShotsActivity.class);
		assertEquals("alice01", Host.prefs().getString("login_id", ""));
		assertEquals("100001", Host.prefs().getString("facebook_id", ""));
		waitForFriends("alice01", "bob02", "carol03");
	}

	@Test
	public void weiboOnChineseSimAndUnknownSnsIdOpensPrefilledSignUp() throws Exception {
		shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46000");
		System.setProperty("stub.weibo.account", "2000003");
		LoginActivity login = Host.loginScreen();
		assertEquals(login.getString(R.string.login_with_weibo), ((Button) login.findViewById(R.id.btnFacebook)).getText().toString());
		login.findViewById(R.id.btnFacebook).performClick();
		Intent i = Host.waitForStarted(login, SignUpActivity.class);
		assertTrue(i.getBooleanExtra("fbLogin", false));
		SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, i).setup().get();
		// The SNS profile fills the form asynchronously, so the name is polled for; the e-mail is
		// checked only after the name has arrived.
		Host.waitFor(() -> Host.texts(signUp).contains("Gina Zhou"));
		assertTrue(Host.texts(signUp).contains("gina@mail.example"));
	}

	/** Fills the reset form and sends it; waits for the toast wanted. */
	private static void reset(ResetPasswordActivity _a, String _id, String _email, String _toast) {
		((EditText) _a.findViewById(R.id.edtUserName)).setText(_id);
		((EditText) _a.findViewById(R.id.edtEmail)).setText(_email);
		// Reset before the click so the toast that ends the wait belongs to this request and not
		// to an earlier call.
		ShadowToast.reset();
		_a.findViewById(R.id.btnReset).performClick();
		Host.waitFor(() -> _toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void j04ResetForgottenPassword() throws Exception {
		LoginActivity login = Host.loginScreen();
		login.findViewById(R.id.btnResetPasswd).performClick();
		ResetPasswordActivity a = Host.next(login, ResetPasswordActivity.class);
		// The success toast is the literal text "Success", not a string resource, and the reset
		// screen then closes itself.
		reset(a, "bob02", "bob@mail.example", "Success");
		assertTrue(a.isFinishing());
	}

	@Test
	public void resetPasswordErrorsGiveTheirMessages() throws Exception {
		// Built directly, since the error messages need no login screen in front of them.
		ResetPasswordActivity a = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
		reset(a, "", "bob@mail.example", a.getString(R.string.search_user_edit_no));
		reset(a, "bob02", "", a.getString(R.string.enter_text_to_email));
		// The three server-side failures show the server's own text, compared literally, while the
		// two empty-field checks use app strings.
		reset(a, "nobody99", "bob@mail.example", "Fail get user's domain from WAS server");
		reset(a, "bob02", "alice@mail.example", "no match");
		reset(a, "bob02", "nobody@mail.example", "not exist email");
		// None of the five failures may close the screen.
		assertTrue(!a.isFinishing());
	}

	private static int sCount;

	/** A fresh id for a sign-up; server state lives for the whole test JVM. */
	static String freshId() {
		// The remainder keeps at most eight digits of the clock and the counter sets apart ids
		// made in the same millisecond; a clock ending in 12345678 on the first call gives
		// "new123456781".
		return "new" + (System.currentTimeMillis() % 100000000) + (++sCount);
	}

	/** Fills the sign-up form as a user does, picks an album photo and confirms; returns the activity. */
	static SignUpActivity signUp(String _id, String _pwd, String _email) {
		Loading loading = Host.loginPanel();
		loading.findViewById(R.id.btnSignUp).performClick();
		SignUpActivity a = Host.next(loading, SignUpActivity.class);
		EditText id = (EditText) a.findViewById(R.id.edtUsername), pwd = (EditText) a.findViewById(R.id.edtPassword);
		id.setText(_id);
		id.requestFocus();
		pwd.requestFocus();
		Host.waitFor(() -> a.getString(R.string.available_id).equals(ShadowToast.getTextOfLatestToast()));
		pwd.setText(_pwd);
		((EditText) a.findViewById(R.id.fullName)).setText("New Person");
		((EditText) a.findViewById(R.id.user_email)).setText(_email);
		a.findViewById(R.id.user_gender).performClick();
		// Context item 1 picks the gender that j05 later reads back from the profile as "F".
		a.onContextItemSelected(new RoboMenuItem(1));
		a.findViewById(R.id.user_img).performClick();
		// The photo dialog's neutral button starts the album picker; idling the main looper lets
		// the started intents be recorded before forResult looks for them.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		shadowOf(a).receiveResult(forResult(a, Intent.ACTION_PICK), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		ShadowLooper.idleMainLooper();
		shadowOf(a).receiveResult(forResult(a, "com.android.camera.action.CROP"), Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888)));
		a.findViewById(R.id.btnSignUp).performClick();
		// Sign-up ends in the e-mail verification dialog, recognised by its email_valid_text3
		// view; its negative button dismisses it and lets the flow go on.
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.email_valid_text3) != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The caller decides which screen should follow, by passing the returned activity to
		// Host.next.
		return a;
	}

	private static Intent forResult(Activity _a, String _action) {
		// Each call takes the entry off the queue, so intents ahead of the match are discarded,
		// and a second search for the same action finds nothing.
		for (ShadowActivity.IntentForResult r; (r = shadowOf(_a).getNextStartedActivityForResult()) != null; ) {
			if (_action.equals(r.intent.getAction())) {
				return r.intent;
			}
		}
		return null;
	}

	@Test
	public void j05SignUpCreatesTheAccountAndLogsIn() throws Exception {
		shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+821055501234");
		String id = freshId();
		SignUpActivity a = signUp(id, "pass1234", id + "@mail.example");
		PhoneNumberAgreeActivity agree = Host.next(a, PhoneNumberAgreeActivity.class);
		agree.findViewById(R.id.signup_ok).performClick();
		Host.next(agree, SearchContactFriendActivity.class);
		String info = WasManager.getInstance().requestUserInfo(id);
		// The server's info is matched from the start, so the user id and e-mail must come first
		// and in this order.
		assertTrue(info, info.startsWith("result:ok;userid:" + id + ";email:" + id + "@mail.example;"));
		assertTrue(info, !info.contains("phone:;"));
		assertEquals(id, Host.prefs().getString("login_id", ""));
		// After sign-up the app must already hold a logged-in XMPP session, the same state the
		// other tests wait for after a login.
		assertEquals(4, XMPPHelper.getInstance(a).getConnState());
		VcardVo v = ProfileManager.getInstance().getProfile(id + "@" + Host.DOMAIN);
		assertEquals("New Person/F", v.getUserName() + "/" + v.getSex());
		// The uploaded photo's URL starts with the new id and an underscore, which links the
		// upload to this account.
		assertTrue(v.getProfileImg(), v.getProfileImg().startsWith("http://files.shot.example/upload/" + id + "_"));
	}

	@Test
	public void j06SignUpFindsAndAddsPhonebookFriends() throws Exception {
		String id = freshId();
		final SearchContactFriendActivity search = Host.next(signUp(id, "pass1234", id + "@mail.example"), SearchContactFriendActivity.class);
		// The contact search panel is hidden once the phonebook lookup ends, so its going away
		// marks the moment the results can be read.
		Host.waitFor(() -> search.findViewById(R.id.searchContactView).getVisibility() == View.GONE);
		assertTrue(Host.texts(search), Host.texts(search).contains("Bob Lee"));
		// The matched phonebook friend must be on the live roster, not only shown in the list.
		assertTrue(TXMPPConnection.getInstance().getRoster().contains("bob02@" + Host.DOMAIN));
	}

	/** Signs up a fresh user and walks on to the SNS friend step. */
	private static SearchSnsFriendActivity snsFriendStep(String _id) {
		final SearchContactFriendActivity search = Host.next(signUp(_id, "pass1234", _id + "@mail.example"), SearchContactFriendActivity.class);
		Host.waitFor(() -> search.findViewById(R.id.searchContactView).getVisibility() == View.GONE);
		// BtnMove skips the contact step, so the SNS step is reached without adding anyone from
		// the phonebook.
		search.findViewById(R.id.BtnMove).performClick();
		return Host.next(search, SearchSnsFriendActivity.class);
	}

	@Test
	public void j07SignUpFindsAndAddsFacebookFriends() throws Exception {
		System.setProperty("stub.facebook.account", "100004");
		final SearchSnsFriendActivity sns = snsFriendStep(freshId());
		sns.findViewById(R.id.btnFacebookLogin).performClick();
		// The stub account chosen here has exactly one friend who uses the app, hence the count
		// text waited for.
		Host.waitFor(() -> Host.texts(sns).contains("1 friends found"));
		assertTrue(Host.texts(sns), Host.texts(sns).contains("Dave Park"));
		// Adding all friends reports success by toast; the roster check that follows proves the
		// add reached the server.
		sns.findViewById(R.id.alladdBtn).performClick();
		Host.waitFor(() -> sns.getString(R.string.friend_add_ok).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(TXMPPConnection.getInstance().getRoster().contains("dave04@" + Host.DOMAIN));
	}

	@Test
	public void snsAccountOfAnotherUserIsNotLinkedAtSignUp() throws Exception {
		System.setProperty("stub.facebook.account", "100001");
		final SearchSnsFriendActivity sns = snsFriendStep(freshId());
		sns.findViewById(R.id.btnFacebookLogin).performClick();
		// This stub account already belongs to another user, so linking is refused with a toast
		// and the login button stays available.
		Host.waitFor(() -> sns.getString(R.string.sns_no_add).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, sns.findViewById(R.id.btnFacebookLogin).getVisibility());
		// The server still maps the SNS id to its first owner, which shows the refusal left it
		// untouched.
		assertEquals("result:ok;userid:alice01;domain:" + Host.DOMAIN + ";", WasManager.getInstance().requestUserInfoWithSNS("100001"));
	}

	/** Opens settings from the inbox menu. */
	private static SettingActivity settings(ShotsActivity _shots) {
		// The settings screen is reached only through the inbox's menu, as a user would open it.
		shadowOf(_shots).clickMenuItem(R.id.menuSettings);
		return Host.next(_shots, SettingActivity.class);
	}

	/** Settings of a freshly signed-up user, reached by skipping the friend steps to the inbox. */
	private static SettingActivity freshSettings(String _id) {
		SearchSnsFriendActivity sns = snsFriendStep(_id);
		// Skipping the SNS step as well lands on the inbox, from which settings is opened.
		sns.findViewById(R.id.BtnMove).performClick();
		return settings(Host.next(sns, ShotsActivity.class));
	}

	/**
	 * Writes into a field of the dialog shown last; the field must be an EditText in that dialog.
	 */
	private static void dialog(int _field, String _text) {
		((EditText) ShadowDialog.getLatestDialog().findViewById(_field)).setText(_text);
	}

	/** True when the XMPP server takes this id and password. */
	private static boolean xmppLogin(String _id, String _pwd) {
		// Any exception, including one from connecting at all, counts as a refusal, so false alone
		// does not say the password was wrong.
		try {
			Host.peer(_id, _pwd).disconnect();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void j09LogoutReturnsToTheStart() throws Exception {
		ShotsActivity shots = Host.inbox("alice01", "alice123");
		SettingActivity s = settings(shots);
		s.findViewById(R.id.btnLogout).performClick();
		// Logout finishes settings with RESULT_OK and empties the saved login id before the
		// connection is closed asynchronously.
		assertTrue(s.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		assertEquals("", Host.prefs().getString("login_id", ""));
		Host.waitFor(() -> !TXMPPConnection.getInstance().isConnected());
		// Robolectric does not deliver results by itself, so settings' result is handed to the
		// inbox by hand, and the inbox must then start the loading screen.
		shadowOf(shots).receiveResult(new Intent(shots, SettingActivity.class), Activity.RESULT_OK, null);
		Host.waitForStarted(shots, Loading.class);
	}

	@Test
	public void j10LeaveDeletesTheAccount() throws Exception {
		String id = freshId();
		final SettingActivity s = freshSettings(id);
		s.findViewById(R.id.btnDelete).performClick();
		// Leaving asks for the current password in a dialog, and its generic button confirms.
		dialog(R.id.edtPassword, "pass1234");
		ShadowDialog.getLatestDialog().findViewById(R.id.button).performClick();
		Host.waitFor(() -> s.getString(R.string.delete_account_success).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(s.isFinishing());
		assertEquals("result:error;", WasManager.getInstance().requestUserId(id));
		assertTrue(!xmppLogin(id, "pass1234"));
	}

	@Test
	public void j11ChangePassword() throws Exception {
		String id = freshId();
		SettingActivity s = freshSettings(id);
		s.findViewById(R.id.btnEditProfile).performClick();
		final EditProfileActivity edit = Host.next(s, EditProfileActivity.class);
		edit.findViewById(R.id.btnChangePassword).performClick();
		dialog(R.id.edtPresentPassword, "pass1234");
		dialog(R.id.edtNewPassword1, "newpass99");
		dialog(R.id.edtNewPassword2, "newpass99");
		ShadowDialog.getLatestDialog().findViewById(R.id.button).performClick();
		// The password change ends with the pwd_change_error_6 string shown, which this test
		// treats as completion.
		Host.waitFor(() -> edit.getString(R.string.pwd_change_error_6).equals(ShadowToast.getTextOfLatestToast()));
		// The new password must work and the old one must fail, so the change reached the XMPP
		// server and not just local storage.
		assertTrue(xmppLogin(id, "newpass99"));
		assertTrue(!xmppLogin(id, "pass1234"));
	}

	@Test
	public void signUpRefusesBadInput() throws Exception {
		Loading loading = Host.loginPanel();
		loading.findViewById(R.id.btnSignUp).performClick();
		SignUpActivity a = Host.next(loading, SignUpActivity.class);
		EditText id = (EditText) a.findViewById(R.id.edtUsername), pwd = (EditText) a.findViewById(R.id.edtPassword),
				mail = (EditText) a.findViewById(R.id.user_email);
		// The cases are checked in order on the same screen: a three-character id, an id already
		// taken and a fresh one; each answer comes from moving focus off the id field.
		String[][] cases = {{"abc", "enter_text_to_id"}, {"alice01", "unavailable_id"}, {freshId(), "available_id"}};
		for (String[] c : cases) {
			id.setText(c[0]);
			id.requestFocus();
			pwd.requestFocus();
			Host.waitFor(() -> str(c[1]).equals(ShadowToast.getTextOfLatestToast()));
		}
		pwd.setText("abc12");
		((EditText) a.findViewById(R.id.fullName)).setText("New Person");
		a.findViewById(R.id.btnSignUp).performClick();
		assertEquals(a.getString(R.string.enter_text_to_password), ShadowToast.getTextOfLatestToast());
		pwd.setText("abc123");
		// A malformed address is caught before an existing one is reported as unavailable, and
		// each answer clears the previous toast first.
		for (String[] c : new String[][] {{"not-an-email", "email_error"}, {"alice@mail.example", "unavailable_email"}}) {
			mail.setText(c[0]);
			ShadowToast.reset();
			a.findViewById(R.id.btnSignUp).performClick();
			Host.waitFor(() -> str(c[1]).equals(ShadowToast.getTextOfLatestToast()));
		}
		// An address checked when leaving the field, then edited into a malformed one, is checked again.
		mail.setText(freshId() + "@mail.example");
		mail.requestFocus();
		pwd.requestFocus();
		Host.waitFor(() -> str("available_email").equals(ShadowToast.getTextOfLatestToast()));
		mail.requestFocus();
		mail.setText("not-an-email");
		a.findViewById(R.id.btnSignUp).performClick();
		Host.waitFor(() -> str("email_error").equals(ShadowToast.getTextOfLatestToast()));
		// The refused sign-up must not have opened the verification dialog.
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Rule: a Facebook friend added from its row leaves the list only when the list is told (J07). */
	@Test
	public void snsFriendAddedFromItsRowLeavesTheListWhenTheListIsTold() throws Exception {
		// This stub account has one friend who uses the app, so the list is awaited until it shows
		// one row.
		System.setProperty("stub.facebook.account", "100003");
		String id = freshId();
		final SearchSnsFriendActivity sns = snsFriendStep(id);
		sns.findViewById(R.id.btnFacebookLogin).performClick();
		ListView list = (ListView) sns.findViewById(R.id.snsfriendlist);
		Host.waitFor(() -> list.getChildCount() == 1);
		// The rule is checked by FriendsTest, given the list and a read of the stored contact row
		// for the new user.
		FriendsTest.assertCountKeptUntilTold(list, () -> Host.stored(db -> db.selectContactFriendsList(id, "", "alice01")));
	}

	@Test
	public void loginTappedTwiceLeavesNoDialogOpen() throws Exception {
		LoginActivity login = Host.loginScreen();
		Host.logIn(login, "alice01", "alice123");
		// A second tap on login while the first is still running must not leave a progress dialog
		// behind once the inbox has opened.
		login.findViewById(R.id.btnLogin).performClick();
		Host.next(login, ShotsActivity.class);
		Host.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing()));
	}

	@Test
	public void phoneCheckAfterSnsLoginUpdatesTheLoggedInUser() throws Exception {
		shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+821055501234");
		// The account is registered with a different number from the device's line number set
		// above, so the SNS login must ask about it.
		String id = Host.signUp(new AesUtil().encrypt("+821077707777"));
		Host.was("facebook_reg.jsp?cmd=update&userid=" + id + "&facebookid=100005");
		System.setProperty("stub.facebook.account", "100005");
		LoginActivity login = Host.loginScreen();
		login.findViewById(R.id.btnFacebook).performClick();
		String ask = login.getString(R.string.phonenumber_check_text);
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ask.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.next(login, ShotsActivity.class);
		// After confirming, the server holds the device's number for the user the SNS login
		// resolved to.
		assertEquals("+821055501234", serverPhone(id));
	}
}
