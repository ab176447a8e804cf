/*
 * Pins down, one test at a time, rules the user flows rest on: the ciphers, country-code
 * rewriting, name search, e-mail and date formats, request XML, Weibo login and its failures,
 * photo storage, the expiry alarm, image cache ordering, the progress loop and the database
 * upgrade. Tests that reach the server or the XMPP connection call Host.setUp first, and the image
 * tests call Host.reset. Where work runs in the background, a test waits for its effect, then
 * sleeps and drains the main looper so results posted to the UI thread land before any view is
 * read.
 */
package ly.shot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import ly.shot.adapter.BlockFriendsAdapter;
import ly.shot.adapter.ChooseFriendsAdapter;
import ly.shot.adapter.ContactAddAdapter;
import ly.shot.adapter.SearchContactFriendsAdapter;
import ly.shot.adapter.SearchSnsFriendsAdapter;
import ly.shot.cache.ImageCache;
import ly.shot.custom.ShotlyProgress;
import ly.shot.db.DBAdapter;
import ly.shot.db.DBHelper;
import ly.shot.helper.XMPPHelper;
import ly.shot.manager.FileManager;
import ly.shot.manager.SnsManager;
import ly.shot.smack.XMPPDateTimeFormat;
import ly.shot.smack.userinfo.ChangePWReq;
import ly.shot.util.AesUtil;
import ly.shot.util.ContryCodeHeadNumber;
import ly.shot.util.EmailValidCheck;
import ly.shot.util.EnDecrypt;
import ly.shot.util.ShotlyDateUtils;
import ly.shot.util.SoundSearcher;
import ly.shot.util.Utils;
import ly.shot.vo.AddVo;
import ly.shot.vo.BlockVo;
import ly.shot.vo.ContactVo;
import ly.shot.vo.FriendsVo;

import org.jivesoftware.smack.TXMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;

import cyvidex.Oauth2AccessToken;
import cyvidex.util.AccessTokenKeeper;

/** The rules the jobs rest on, in the helpers, the XMPP extensions and the managers. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void phoneCipherIsStableAndBothCiphersReverse() throws Exception {
		String enc = new AesUtil().encrypt("+821020000002");
		// The phone cipher must be deterministic: the same number encrypted twice gives the same
		// text, and a different number gives a different one.
		assertEquals(enc, new AesUtil().encrypt("+821020000002"));
		// The output must hold no ';' or newline, which would break the ';'-separated fields of
		// the server records seen in SettingsTest, and must not show the plain +82 prefix.
		assertFalse(enc, enc.contains(";") || enc.contains("\n") || enc.contains("+82"));
		assertNotEquals(enc, new AesUtil().encrypt("+821090000009"));
		assertEquals("+821020000002", new AesUtil().decrypt(enc));
		// The password cipher is only checked to change the text and to reverse; nothing here
		// requires it to be deterministic.
		String pwd = EnDecrypt.getEnCodeData("alice123");
		assertNotEquals("alice123", pwd);
		assertEquals("alice123", EnDecrypt.getDeCodeData(pwd));
	}

	@Test
	public void localNumbersTakeTheSimCountryCode() {
		Context app = Host.app();
		ShadowTelephonyManager tm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		tm.setSimCountryIso("kr");
		// With a Korean SIM, the leading 0 of a local number becomes +82, so 01020000002 turns
		// into +821020000002.
		assertEquals("+821020000002", ContryCodeHeadNumber.convertCountryNumber("01020000002", app));
		// A number that already carries +82 only loses its spaces, and an empty number comes back
		// empty.
		assertEquals("+821020000002", ContryCodeHeadNumber.convertCountryNumber("+82 10 2000 0002", app));
		assertEquals("", ContryCodeHeadNumber.convertCountryNumber("", app));
		tm.setLine1Number("010-2000-0002");
		// insertCountryNumber reads the device's own line number and drops its dashes. The flag
		// chooses a space after the country code (true) or none (false).
		assertEquals("+82 1020000002", ContryCodeHeadNumber.insertCountryNumber(app, true));
		assertEquals("+821020000002", ContryCodeHeadNumber.insertCountryNumber(app, false));
		tm.setSimCountryIso("us");
		// With a US SIM, a number with its own leading 1 and one without both end as +1 plus ten
		// digits, with brackets and dashes dropped.
		assertEquals("+12025550123", ContryCodeHeadNumber.convertCountryNumber("1(202)555-0123", app));
		assertEquals("+12025550123", ContryCodeHeadNumber.convertCountryNumber("2025550123", app));
	}

	@Test
	public void nameSearchMatchesPartsAndInitialConsonants() {
		// A name matches on a part of it, on its initial consonants, or on a mix of both, as ㄱ동
		// matches 길동.
		assertTrue(SoundSearcher.matchString("홍길동", "길동"));
		assertTrue(SoundSearcher.matchString("홍길동", "ㅎㄱ"));
		assertTrue(SoundSearcher.matchString("홍길동", "ㄱ동"));
		// Double consonants count as letters of their own: ㄲ matches 까, but plain ㄱ does not.
		assertTrue(SoundSearcher.matchString("까치", "ㄲㅊ"));
		assertFalse(SoundSearcher.matchString("까치", "ㄱ"));
		// A query longer than the name does not match, even though it begins with a matching part.
		assertFalse(SoundSearcher.matchString("홍길동", "길동이"));
	}

	@Test
	public void signUpEmailCheck() {
		// Dots and '+' in the local part and a domain of several parts are accepted.
		assertTrue(EmailValidCheck.isValidEmail("bob.lee+x@mail.co.kr"));
		// Refused here: an empty string, a missing domain, a domain without a dot, and a space in
		// the local part.
		for (String bad : new String[] {"", "bob@", "bob@mail", "bob lee@mail.example"}) {
			assertFalse(bad, EmailValidCheck.isValidEmail(bad));
		}
	}

	@Test
	public void datesReadAndWriteTheirFormats() throws Exception {
		SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		Date now = new Date();
		// A timestamp from today is cut to HH:mm. Each side is formatted from the same Date, so
		// the result does not depend on the clock.
		assertEquals(new SimpleDateFormat("HH:mm", Locale.US).format(now), ShotlyDateUtils.convertDateToTime(local.format(now)));
		// An older timestamp keeps its date and minutes and loses only the seconds.
		assertEquals("2013-09-01 08:05", ShotlyDateUtils.convertDateToTime("2013-09-01 08:05:59"));
		// A string that cannot be parsed comes back unchanged instead of throwing.
		assertEquals("soon", ShotlyDateUtils.convertDateToTime("soon"));
		XMPPDateTimeFormat xmpp = new XMPPDateTimeFormat();
		// The XMPP format is UTC with milliseconds: 1250 ms after the epoch prints as
		// 00:00:01.250Z.
		assertEquals("1970-01-01T00:00:01.250Z", XMPPDateTimeFormat.format(new Date(1250)));
		// Formatting now and parsing the result must give an equal Date, so no millisecond is lost
		// in either direction.
		assertEquals(now, xmpp.parseString(XMPPDateTimeFormat.format(now)));
	}

	@Test
	public void changePasswordWithoutResetIdLeavesItOut() {
		String xml = new ChangePWReq("alice01", "alice123", null).getChildElementXML();
		// With a null reset id, the element carries only username and password, in that order, and
		// no attribute for the id.
		assertEquals("<item xmlns=\"shotly:userinfo:chgpw\" username=\"alice01\" password=\"alice123\"></item>", xml);
	}

	@Test
	public void weiboLoginOnAChineseSimSwitchesToTheLinkedUser() throws Exception {
		Host.setUp();
		XMPPHelper helper = XMPPHelper.getInstance(Host.app());
		// The SIM operator is set so the phone counts as on a Chinese network.
		shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46001");
		helper.loginBySNSAccount(Host.DOMAIN, "wb-token-carol");
		assertEquals(4, helper.getConnState());
		// The Weibo token logs in as carol03, the user it is linked to. startsWith leaves room for
		// the resource after the domain in the connection's user.
		assertTrue(TXMPPConnection.getInstance().getUser().startsWith("carol03@" + Host.DOMAIN));
	}

	@Test
	public void shotPictureIsKeptEncryptedAndAMissingFileIsNotSent() throws Exception {
		Host.setUp();
		File jpg = new File(Host.app().getCacheDir(), "shot.jpg");
		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
		final FileManager files = FileManager.getInstance(Host.app());
		// For a readable file, upload returns an address containing "upload/", which is used below
		// to find the stored copy.
		final String url = files.upload("alice01.jpg", jpg.getPath(), "http://api.photo-app.example/app/upload.do");
		// For a missing path, the only requirement is that the result holds no http address.
		assertFalse(files.upload("alice01.jpg", jpg.getPath() + "x", "http://api.photo-app.example/app/upload.do").contains("http"));
		Host.waitFor(() -> files.download(url) == FileManager.DownloadState.COMPLETE);
		// The kept copy sits under photo/ in the cache dir, named after what follows "upload/" in
		// the address; 7 is the length of "upload/".
		File kept = new File(Host.app().getCacheDir(), "photo/" + url.substring(url.indexOf("upload/") + 7));
		// A plain JPEG carries the JFIF marker, so its absence in the stored bytes shows the
		// picture is not kept as plain JPEG.
		assertFalse(new String(Files.readAllBytes(kept.toPath()), StandardCharsets.ISO_8859_1).contains("JFIF"));
	}

	@Test
	public void expiryAlarmBroadcastsTheSweepOnce() {
		Utils.setExpiredAlram(Host.app());
		// A second call must not add a second alarm: the size check below requires exactly one
		// scheduled alarm after two calls.
		Utils.setExpiredAlram(Host.app());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The trigger time must lie ahead of elapsedRealtime at the moment of the check.
		assertTrue(alarm.getTriggerAtMs() > SystemClock.elapsedRealtime());
		assertTrue(shadowOf(alarm.operation).isBroadcastIntent());
		// The alarm fires a broadcast rather than starting an activity, and the broadcast carries
		// the sweep action.
		assertEquals("ACTION_DELETE_EXPIRED_MESSAGE", shadowOf(alarm.operation).getSavedIntent().getAction());
	}

	/** Rule: a recycled row rebound to an entry without a photo is not given the earlier entry's photo when it arrives. */
	@Test
	public void recycledRowWithoutAPhotoKeepsThePlaceholder() throws Exception {
		Host.reset();
		Activity a = Robolectric.setupActivity(Activity.class);
		String url = png(8, 8).toString();
		// Entry 0 of each adapter has the photo address and entry 1 has none, so rebinding row 0
		// to entry 1 checks whether entry 0's load leaks in.
		BlockVo b1 = new BlockVo(), b2 = new BlockVo();
		b1.setId("a1");
		b1.setName("A");
		b1.setPhotoUrl(url);
		b2.setId("b2");
		b2.setName("B");
		FriendsVo f1 = new FriendsVo("A", ""), f2 = new FriendsVo("B", "");
		f1.setPhotoUrl(url);
		Adapter[] adapters = {new BlockFriendsAdapter(a, R.layout.block_friends_row, new ArrayList<>(Arrays.asList(b1, b2)), new Handler()),
			new ChooseFriendsAdapter(a, R.layout.choose_friends_row, new ArrayList<>(Arrays.asList(f1, f2))),
			new SearchContactFriendsAdapter(a, new ArrayList<>(Arrays.asList(new ContactVo("A", "A", "a1", "d", url), new ContactVo("B", "B", "b2", "d", ""))), R.layout.search_friend_row),
			new SearchSnsFriendsAdapter(a, new ArrayList<>(Arrays.asList(new AddVo("A", "A", "a1", "d", url, "", ""), new AddVo("B", "B", "b2", "d", "", "", ""))), R.layout.search_sns_friend_row),
			new ContactAddAdapter(a, R.layout.contact_add_row, new ArrayList<>(Arrays.asList(new AddVo("A", "A", "a1", "d", url, "", ""), new AddVo("B", "B", "b2", "d", "", "", ""))), new Handler())};
		// The cache is a single instance shared by all five adapters.
		ImageCache cache = ImageCache.getInstance(a);
		for (Adapter adapter : adapters) {
			// Cleared before each adapter so the wait below sees this adapter's own load, not a
			// bitmap left by the previous one.
			cache.clearMemoryCache();
			// The row built for entry 0, which started loading the photo, is passed back as
			// convertView for entry 1.
			View row = adapter.getView(1, adapter.getView(0, null, new ListView(a)), new ListView(a));
			Host.waitFor(() -> cache.getBitmapFromMemory(cache.getKey(Uri.parse(url), 100, 100)) != null);
			Thread.sleep(300);
			// The sleep lets a late result be posted, and draining the main looper applies it
			// before the row is read.
			ShadowLooper.idleMainLooper();
			// The rows use one of two ids for the photo view, so whichever is present is picked.
			ImageView photo = row.findViewById(row.findViewById(R.id.userInfoPhoto) != null ? R.id.userInfoPhoto : R.id.imgPhoto);
			// The adapter's toString is the failure message, naming which adapter broke. The row
			// must not hold the very bitmap that was cached for entry 0.
			assertNotSame(adapter.toString(), cache.getBitmapFromMemory(cache.getKey(Uri.parse(url), 100, 100)), ((BitmapDrawable) photo.getDrawable()).getBitmap());
		}
	}

	/** Rule: an image view shows the address it was asked for last, though an earlier address loads later. */
	@Test
	public void imageViewShowsTheLastAddressAskedFor() throws Exception {
		Host.reset();
		ImageCache cache = ImageCache.getInstance(Host.app());
		Uri first = png(8, 8), last = png(9, 9);
		// The last address is loaded first and synchronously, so its bitmap is already in the
		// cache and can be compared by identity.
		Bitmap shown = cache.getImage(last, 0, 0);
		ImageView view = new ImageView(Host.app());
		cache.setBitmap(first, view);
		// Both requests go to one view, first then last. The wait is on the earlier address, so
		// its late load has finished before the view is read.
		cache.setBitmap(last, view);
		Host.waitFor(() -> cache.getBitmapFromMemory(cache.getKey(first, 0, 0)) != null);
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		// The view must hold last's bitmap even though first's load completed after it.
		assertSame(shown, ((BitmapDrawable) view.getDrawable()).getBitmap());
	}

	/** Rule: a download cut off partway leaves no cache file to be read later as the whole image. */
	@Test
	public void downloadCutOffPartwayLeavesNoCacheFile() throws Exception {
		Host.reset();
		ImageCache cache = ImageCache.getInstance(Host.app());
		// The stream yields 100 zero bytes and then throws, as a dropped connection would.
		// putInputStreamToDisk must not pass the IOException on, or the assert is never reached.
		cache.putInputStreamToDisk("cut", new SequenceInputStream(new ByteArrayInputStream(new byte[100]), new InputStream() {
			public int read() throws IOException {
				throw new IOException("connection reset");
			}
		}));
		// Nothing may remain under the key "cut", so a later read cannot take the partial bytes
		// for an image.
		assertFalse(cache.isExist("cut"));
	}

	/** Rule: the progress view stops its loop when it leaves its window. */
	@Test
	public void progressLeavingItsWindowStopsSpinning() {
		Activity a = Robolectric.setupActivity(Activity.class);
		ShotlyProgress progress = new ShotlyProgress(a, Robolectric.buildAttributeSet().build());
		a.setContentView(progress, new ViewGroup.LayoutParams(100, 100));
		// start puts the animation loop on the main looper, and draining it once gets the loop
		// running.
		progress.start();
		ShadowLooper.idleMainLooper();
		((ViewGroup) progress.getParent()).removeView(progress);
		// After removal, a second of looper time runs any step that was still queued.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		// Duration.ZERO means no task is left scheduled, so the loop did not repost itself.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	/** An opaque image of the given size in a new file, by its file address. */
	private static Uri png(int _width, int _height) throws Exception {
		// Each call makes a file with a new name in the cache dir, so two images never share an
		// address, and the loader reads it by file Uri.
		File file = File.createTempFile("img", ".png", Host.app().getCacheDir());
		ImageIO.write(new BufferedImage(_width, _height, BufferedImage.TYPE_INT_RGB), "png", file);
		return Uri.fromFile(file);
	}

	@Test
	public void weiboRequestsThatFailReportTheFailureAlone() throws Exception {
		Host.setUp();
		shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46000");
		// A stored Weibo token whose expiry is "0" makes every request below fail.
		AccessTokenKeeper.keepAccessToken(Host.app(), new Oauth2AccessToken("expired", "0"));
		final List<Integer> what = new ArrayList<Integer>();
		SnsManager.getInstance(Host.app()).setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message _msg) {
				what.add(_msg.what);
			}
		});
		// getMyUid, the login task given only a uid, and the user-info task given empty JSON must
		// each send exactly one message.
		SnsManager.getMyUid();
		Host.waitFor(() -> what.size() == 1);
		new SnsManager.WeiboLoginAsyncTask("{\"uid\":2000002}").execute();
		Host.waitFor(() -> what.size() == 2);
		AsyncTask<String, Void, String> info = new SnsManager.WeiboUserInfoAsyncTask("{}").execute();
		// This waits on the task's status, not on the message count, so a missing or extra message
		// shows up in the final list check.
		Host.waitFor(() -> info.getStatus() == AsyncTask.Status.FINISHED);
		// All three failures are reported with what equal to 2, and nothing else reaches the
		// handler.
		assertEquals(Arrays.asList(2, 2, 2), what);
	}

	@Test
	public void databaseOfAnOlderVersionIsRebuiltAndMissingOrPartialRowsAreHandled() throws Exception {
		File file = Host.app().getDatabasePath(DBHelper.DB_NAME);
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		// A version 4 file with a cut-down tb_message is made before DBAdapter opens it, so
		// opening must go through the upgrade and rebuild the tables. Otherwise the inserts below
		// hit the old schema.
		old.execSQL("CREATE TABLE tb_message (_id INTEGER PRIMARY KEY, loginid TEXT)");
		old.setVersion(4);
		old.close();
		// The login id is saved before the adapter is created.
		Host.prefs().edit().putString("login_id", "alice01").commit();
		DBAdapter db = new DBAdapter(Host.app());
		// A positive return is the new row id; a failed insert would not give one.
		assertTrue(db.insertFriendAddTime("bob02", "2013-09-01") > 0);
		// Marking a message id that does not exist changes no rows and returns 0 instead of
		// throwing.
		assertEquals(0, db.updateRead("none", "Destructed", 1));
		// no phone number and no screen name, only an e-mail address
		assertTrue(db.insertContact("alice01", "zoe09", "", "Zoe Han", null, "zoe@mail.example", "", Host.DOMAIN, "", "", "", "1", "0", "1", true) > 0);
		// Closed here so the database file is not left open for the next test.
		db.close();
	}
}
