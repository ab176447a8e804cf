/*
 * Supplies the device parts Robolectric lacks and the steps the tests share. setUp starts the stub
 * servers, and reset clears the app's singletons by reflection and installs the contacts and media
 * providers; it must run before each test. signUp and was talk HTTP to the stub server, while
 * inbox and launch start the app and the service it requests. waitFor polls a condition while
 * idling the main looper, next builds the activity that was last started, and texts flattens the
 * visible text for assertions.
 */
package ly.shot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Function;

import ly.shot.activity.LoginActivity;
import ly.shot.activity.shots.ShotsActivity;
import ly.shot.db.DBAdapter;
import ly.shot.service.ShotlyService;
import ly.shot.util.EnDecrypt;

import org.acra.ACRA;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.TXMPPConnection;
import org.jivesoftware.smack.XMPPConnection;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServers;

/**
 * The host's part that Robolectric leaves out, shared by the tests and the start: the stub servers,
 * a phonebook, the service the app asks to start, and a clean slate for the app's singletons.
 */
public final class Host {
	/**
	 * The XMPP domain used by both the app and the peers; JIDs are id@DOMAIN.
	 */
	public static final String DOMAIN = "xmpp.shot.example";
	/** Phonebook rows: id, name, number, e-mail. */
	public static final String[][] PHONEBOOK = {
		{"1", "Bob Lee", "010-2000-0002", "bob@mail.example"},
		{"2", "Zoe Han", "010-9000-0009", "zoe@mail.example"},
	};

	/**
	 * Only static members; no instances.
	 */
	private Host() {}

	/** Starts the servers, resets what an earlier test left in the app's statics, adds the phonebook. */
	public static void setUp() throws Exception {
		StubServers.start();
		reset();
	}

	/** Resets what an earlier run left in the app's statics and adds the phonebook. */
	public static void reset() throws Exception {
		// App.onCreate has run ACRA.init; reports go to the sink, never to the address in App.
		ACRA.getConfig().setFormUri("http://was.example/acra-shotly/_design/acra-storage/_update/report");
		TXMPPConnection conn = TXMPPConnection.getInstance();
		// A live connection is closed before its singleton is dropped, so it does not keep running
		// beside the next one.
		if (conn != null && conn.isConnected()) {
			conn.disconnect();
		}
		// Clearing each class's static mInstance makes the next getInstance build a fresh one; a
		// missing class or field makes reflection throw.
		for (String name : new String[] {"org.jivesoftware.smack.TXMPPConnection", "ly.shot.helper.XMPPHelper",
				"ly.shot.helper.PrivacyHelper", "ly.shot.smack.Privacy.TPrivacyListManager", "ly.shot.cache.ImageCache",
				"ly.shot.manager.ContactManager", "ly.shot.manager.FileManager", "ly.shot.manager.WasManager",
				"ly.shot.manager.SnsManager", "ly.shot.manager.BlockManager", "ly.shot.manager.ProfileManager",
				"ly.shot.activity.contact.ContactViewPagerActivity"}) {
			setStatic(Class.forName(name), "mInstance", null);
		}
		setStatic(Class.forName("ly.shot.activity.shots.ShotsActivity"), "mInstanceCount", 0);
		App.mIsShotsCreated = false;
		ly.shot.helper.XMPPHelper.mLoginProcess = false;
		// The providers are registered under the platform authorities so the app's queries reach
		// them.
		Robolectric.setupContentProvider(Phonebook.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
	}

	/** Saves a login the way LoginActivity does, so that the next start logs in by itself. */
	public static void saveLogin(String _id, String _pwd) throws Exception {
		// The password is stored encoded through EnDecrypt, and login_host is set to DOMAIN.
		prefs().edit().putString("login_id", _id).putString("login_pwd", EnDecrypt.getEnCodeData(_pwd))
				.putString("login_host", DOMAIN).commit();
	}

	/** A fresh account made through the sign-up pages of the stand-in WAS, password "secret1"; for tests that change the server. */
	public static String signUp(String _encryptedPhone) throws Exception {
		// The id is "u" plus System.nanoTime in base 36, distinct on each call.
		String id = "u" + Long.toString(System.nanoTime(), 36);
		// The regex keeps the text between "key:" and the next ";"; a reply without it passes
		// through unchanged.
		String key = was("user.jsp?cmd=reg&userid=" + id).replaceAll(".*key:([^;]*);.*", "$1");
		// The second page completes the account with that key; the encrypted phone is URL-encoded
		// because it may contain reserved characters.
		was("mail.jsp?cmd=send&userid=" + id + "&key=" + key + "&email=" + id + "@mail.example&passwd=c2VjcmV0MQ==&phone="
				+ URLEncoder.encode(_encryptedPhone, "UTF-8"));
		return id;
	}

	/** GET of a stand-in WAS page (e.g. "useridname.jsp?userid=bob02"), to read what the server holds. */
	public static String was(String _pageAndQuery) throws Exception {
		// try-with-resources closes the stream, and the whole reply is read as UTF-8.
		try (InputStream in = new URL("http://was.example/app/sync/" + _pageAndQuery).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Logs in from a saved login and returns the inbox the app opens. */
	public static ShotsActivity inbox(String _id, String _pwd) throws Exception {
		saveLogin(_id, _pwd);
		// Waits for the ShotsActivity that the launched Loading screen starts.
		return next(launch(), ShotsActivity.class);
	}

	/** A second client, as a peer or the user's other device would be. */
	public static XMPPConnection peer(String _id, String _pwd) throws Exception {
		ConnectionConfiguration cc = new ConnectionConfiguration(DOMAIN, 5222);
		// SASL is turned off for this client.
		cc.setSASLAuthenticationEnabled(false);
		XMPPConnection c = new XMPPConnection(cc);
		c.connect();
		// The resource "peer" keeps this session apart from the app's own.
		c.login(_id, _pwd, "peer");
		return c;
	}

	public static SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE.
		return app().getSharedPreferences("shotly_preference", 0);
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the app from its launcher and runs the service it asked for. */
	public static Loading launch() {
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		// setup runs create, start and resume.
		Loading loading = (Loading) Robolectric.buildActivity(Loading.class, launcher).setup().get();
		// The service the app asked for must be run for the login to proceed.
		runStartedService();
		return loading;
	}

	/** Starts the app with no saved login and waits for its login panel. */
	public static Loading loginPanel() {
		final Loading loading = launch();
		// The login panel is ready once view_login is visible.
		waitFor(() -> loading.findViewById(R.id.view_login).getVisibility() == View.VISIBLE);
		return loading;
	}

	/** The login screen, opened from the login panel. */
	public static LoginActivity loginScreen() {
		Loading loading = loginPanel();
		loading.findViewById(R.id.btnLogin).performClick();
		return next(loading, LoginActivity.class);
	}

	/** Types the id and password into the login screen and presses its login button. */
	public static void logIn(LoginActivity _login, String _id, String _pwd) {
		((TextView) _login.findViewById(R.id.edtEmail)).setText(_id);
		((TextView) _login.findViewById(R.id.edtPassword)).setText(_pwd);
		_login.findViewById(R.id.btnLogin).performClick();
	}

	/** Builds and starts the service the app asked to start, as the phone would. */
	public static ShotlyService runStartedService() {
		Intent intent = shadowOf(app()).getNextStartedService();
		// No requested service gives null.
		if (intent == null) {
			return null;
		}
		ServiceController<ShotlyService> sc = Robolectric.buildService(ShotlyService.class, intent);
		// startCommand is called with flags 0 and start id 1.
		ShotlyService service = sc.create().startCommand(0, 1).get();
		// The phone's sticky connectivity broadcast reaches every receiver that registers for it.
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling delivers the broadcast to receivers registered on the main looper.
		ShadowLooper.idleMainLooper();
		return service;
	}

	/** The activity the app started last, created and shown. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity _from, Class<T> _type) {
		// The returned activity is a new instance the test builds from the started intent.
		Intent intent = waitForStarted(_from, _type);
		return Robolectric.buildActivity(_type, intent).setup().get();
	}

	public static Intent waitForStarted(final Activity _from, final Class<?> _type) {
		final Intent[] found = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Intent i = shadowOf(_from).getNextStartedActivity();
				// Started intents for other classes are drained and dropped while searching.
				while (i != null && (i.getComponent() == null || !i.getComponent().getClassName().equals(_type.getName()))) {
					i = shadowOf(_from).getNextStartedActivity();
				}
				found[0] = i;
				return i != null;
			}
		});
		return found[0];
	}

	/** Runs the main looper and waits (background tasks, servers) until the condition holds, 20 s at most. */
	public static void waitFor(Callable<Boolean> _condition) {
		// Deadline 20 s ahead, in nanoseconds.
		long end = System.nanoTime() + 20000000000L;
		try {
			while (true) {
				// Idling before each check lets posted UI work run first.
				ShadowLooper.idleMainLooper();
				if (_condition.call()) {
					return;
				}
				if (System.nanoTime() > end) {
					throw new AssertionError("condition not met in time");
				}
				Thread.sleep(50);
			}
		} catch (AssertionError e) {
			// Assertion errors pass through; other exceptions from the condition are wrapped as
			// RuntimeException.
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Whether the app's database has a row the query finds. */
	public static boolean stored(Function<DBAdapter, Cursor> _query) {
		// A new adapter per call, closed together with the cursor.
		DBAdapter db = new DBAdapter(app());
		Cursor c = _query.apply(db);
		boolean found = c.getCount() > 0;
		c.close();
		db.close();
		return found;
	}

	/** The texts of the visible TextViews (and Buttons) of an activity, in layout order. */
	public static String texts(Activity _activity) {
		StringBuilder sb = new StringBuilder();
		collect(_activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collect(View _v, StringBuilder _sb) {
		// Views that are not VISIBLE are skipped together with all their children.
		if (_v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped; each text is followed by a newline, which is why expected
		// strings in the tests end with \n.
		if (_v instanceof TextView && ((TextView) _v).getText().length() > 0) {
			_sb.append(((TextView) _v).getText()).append('\n');
		}
		if (_v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) _v).getChildCount(); i++) {
				collect(((ViewGroup) _v).getChildAt(i), _sb);
			}
		}
	}

	private static void setStatic(Class<?> _class, String _field, Object _value) throws Exception {
		// setAccessible reaches private fields; the target is null because the field is static.
		Field f = _class.getDeclaredField(_field);
		f.setAccessible(true);
		f.set(null, _value);
	}

	/** The phone's media store, as far as the camera needs it: a scanned file gets a content URI that opens it. */
	public static class Media extends Phonebook {
		/**
		 * A file's index in this list is the last segment of its content URI.
		 */
		private final List<File> mFiles = new ArrayList<File>();

		@Override
		public Bundle call(String _method, String _path, Bundle _extras) {
			// _path names the file; _method and _extras are ignored.
			mFiles.add(new File(_path));
			Bundle out = new Bundle();
			// The first file gets segment 0, the second 1, and so on.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + (mFiles.size() - 1)));
			return out;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri _uri, String _mode) throws FileNotFoundException {
			// A non-numeric segment throws NumberFormatException, and an unknown index throws
			// IndexOutOfBoundsException.
			return ParcelFileDescriptor.open(mFiles.get(Integer.parseInt(_uri.getLastPathSegment())), ParcelFileDescriptor.parseMode(_mode));
		}
	}

	/** The phone's contacts provider, holding PHONEBOOK. */
	public static class Phonebook extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri _uri, String[] _projection, String _selection, String[] _args, String _sort) {
			// These columns are used when no projection is given.
			String[] cols = _projection != null ? _projection : new String[] {"_id", "display_name", "has_phone_number", "photo_id", "contact_id", "data1"};
			MatrixCursor c = new MatrixCursor(cols);
			// When the first selection argument mentions "email", data1 carries the e-mail address
			// instead of the number.
			boolean email = _args != null && _args.length > 0 && _args[0].contains("email");
			for (String[] row : PHONEBOOK) {
				Object[] values = new Object[cols.length];
				for (int i = 0; i < cols.length; i++) {
					String col = cols[i];
					// Each column is filled from the row by its name; columns not named here get
					// null, and has_phone_number is always "1".
					values[i] = col.equals("_id") || col.equals("contact_id") ? row[0] : col.equals("display_name") ? row[1]
							: col.equals("has_phone_number") ? "1" : col.equals("data1") ? (email ? row[3] : row[2]) : null;
				}
				c.addRow(values);
			}
			return c;
		}

		@Override
		public String getType(Uri _uri) {
			// Read-only: inserts, deletes and updates change nothing and return null or 0.
			return null;
		}

		@Override
		public Uri insert(Uri _uri, ContentValues _values) {
			return null;
		}

		@Override
		public int delete(Uri _uri, String _selection, String[] _args) {
			return 0;
		}

		@Override
		public int update(Uri _uri, ContentValues _values, String _selection, String[] _args) {
			return 0;
		}
	}
}
