/*
 * Keeps the app's social login and friend sync for two services behind one singleton, using Weibo
 * when PhoneInfo.isMccMncChina is true and Facebook otherwise. Login runs as a chain of callbacks
 * and AsyncTasks that store the account id, name, email and token under the shared facebook_*
 * preference keys, report the id to WasManager and finish by sending a Message to the Handler
 * given to setHandler. Friend sync turns the service's friend ids into a JSON list, posts it to
 * the sync server and merges the matched users into the local suggestion tables through DBAdapter.
 * All of this relies on static context, preferences and handler fields, so an instance must be
 * built and a handler set before any flow starts.
 */
package ly.shot.manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import facebook.android.AsyncFacebookRunner;
import facebook.android.BaseRequestListener;
import facebook.android.DialogError;
import facebook.android.Facebook;
import facebook.android.FacebookError;
import facebook.android.SessionEvents;
import facebook.android.SessionStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import ly.shot.R;
import ly.shot.db.DBAdapter;
import ly.shot.util.PhoneInfo;
import ly.shot.util.Utils;
import ly.shot.vo.VcardVo;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cyvidex.Oauth2AccessToken;
import cyvidex.Weibo;
import cyvidex.WeiboAuthListener;
import cyvidex.WeiboDialogError;
import cyvidex.WeiboException;
import cyvidex.api.AccountAPI;
import cyvidex.api.FriendshipsAPI;
import cyvidex.api.UsersAPI;
import cyvidex.net.RequestListener;
import cyvidex.util.AccessTokenKeeper;

/**
 * The static tasks and helpers read mContext, mPrefs, mPrefEditor and mHandler directly, so they
 * only work after the constructor has run at least once.
 */
public class SnsManager {
	private static final String TAG = SnsManager.class.getSimpleName();

	/**
	 * Created by the first getInstance call; the context passed on later calls is ignored.
	 */
	private static SnsManager mInstance = null;
	/**
	 * One Facebook session object is shared by every instance and task; SessionStore restores into
	 * it and saves from it.
	 */
	private static Facebook mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	private static Context mContext = null;
	/**
	 * Receives the outcome of each flow: what 0 after a completed login, 1 when a friend search
	 * ends, 2 on login failure and 3 when the Facebook login reply reports a network error.
	 */
	private static Handler mHandler = null;
	/**
	 * Holds the shotly_preference file; login_id is read from it before every server call.
	 */
	static SharedPreferences mPrefs = null;
	private static ProfileManager mProfileManager;

	private static String mMyId = "";

	/**
	 * A single editor shared by all callbacks; every write is followed by commit, so values are on
	 * disk before the next step reads them.
	 */
	static SharedPreferences.Editor mPrefEditor = null;

	/**
	 * The Weibo token every Weibo API object is built from; it is replaced on each authorization
	 * and emptied on logout.
	 */
	private static Oauth2AccessToken mAccessToken = null;
	private static AccountAPI mAccountAPI = null;
	private static UsersAPI mUsersAPI = null;
	private static FriendshipsAPI mFriendshipsAPI = null;
	private SessionListener mSessionListener = new SessionListener();

	private Weibo mWeibo = null;

	/**
	 * Only updated by isLogin; the other methods check the token or session themselves.
	 */
	private boolean mIsLogin = false;

	/**
	 * Loads the saved login id and restores whichever service session is stored, so isLogin and
	 * loginConnect can see an earlier login without a new dialog.
	 */
	public SnsManager(Context _context) {
		mContext = _context;
		mPrefs = mContext.getSharedPreferences("shotly_preference", Context.MODE_PRIVATE);
		mPrefEditor = mPrefs.edit();
		mMyId = mPrefs.getString("login_id", "");
		if(PhoneInfo.isMccMncChina(mContext)) {
			mWeibo = Weibo.getInstance("YOUR_WEIBO_APP_KEY", "http://sns.example/wbconnect_suc.jsp");
			mAccessToken = AccessTokenKeeper.readAccessToken(mContext);
		} else {
			// Facebook setting
			SessionEvents.addAuthListener(mSessionListener);
			SessionEvents.addLogoutListener(mSessionListener);
			// Fills the shared mFacebook with any saved token so isSessionValid can be checked
			// right away.
			SessionStore.restore(mFacebook, mContext);
		}
	}

	/**
	 * Creates the instance lazily from the first context; there is no way to replace it later.
	 */
	public static SnsManager getInstance(Context _context) { 

		if(mInstance==null) {

			mInstance = new SnsManager(_context);
		}
		return mInstance; 
	}

	/**
	 * Must be called before any login, logout or search, since every result is sent through this
	 * handler.
	 */
	public void setHandler(Handler _handler) {
		mHandler = _handler;
	}

	/**
	 * Re-reads the stored Weibo token or restores the Facebook session on each call, so a login
	 * made through another instance is still detected.
	 */
	@SuppressLint("NewApi")
	public boolean isLogin(Context _context) {
		if(PhoneInfo.isMccMncChina(_context)) { // Weibo
			mWeibo = Weibo.getInstance("YOUR_WEIBO_APP_KEY", "http://sns.example/wbconnect_suc.jsp");
			mAccessToken = AccessTokenKeeper.readAccessToken(_context);
			// A stored Weibo token counts as logged in when its text is not empty; expiry is not
			// checked here.
			if(!mAccessToken.getToken().isEmpty()) {
				mIsLogin = true;
			} else {
				mIsLogin = false;
			}

		} else { //Facebook
			SessionEvents.addAuthListener(mSessionListener);
			SessionEvents.addLogoutListener(mSessionListener);
			SessionStore.restore(mFacebook, _context);

			// For Facebook the session's own validity check decides the result.
			if(mFacebook.isSessionValid()) {
				mIsLogin = true;
			} else {
				mIsLogin = false;
			}
		}
		return mIsLogin;
	}



	/**
	 * Both paths end in FriendsListAsyncTask: Weibo first fetches the friend ids through
	 * getFriendsList with mode S, while Facebook reads its friends inside the task.
	 */
	public void searchSNSFriends() {
		if(PhoneInfo.isMccMncChina(mContext)) { // Weibo
			getFriendsList("S", mContext);
		} else { //Facebook
			new FriendsListAsyncTask("").execute();
		}
	}

	/**
	 * Same sync as searchSNSFriends but through UpdateFriendsListAsyncTask with mode U, which
	 * sends no message to the handler when done.
	 */
	public static void updateFriendsList(Context _context) {
		if(PhoneInfo.isMccMncChina(_context)) { // Weibo
			getFriendsList("U", _context);
		} else { //Facebook
			new UpdateFriendsListAsyncTask(_context, "").execute();
		}
	}

	/**
	 * Opens the authorization dialog only when no token or valid session exists; otherwise it goes
	 * straight to loading the account, so either way the chain ends in a handler message.
	 */
	@SuppressLint("NewApi")
	public void loginConnect(Activity _activity) {
		try {
			if(PhoneInfo.isMccMncChina(mContext)) { // Weibo
				mWeibo = Weibo.getInstance("YOUR_WEIBO_APP_KEY", "http://sns.example/wbconnect_suc.jsp");
				mAccessToken = AccessTokenKeeper.readAccessToken(mContext);
				// An empty token means no earlier Weibo login, so the dialog is shown; a stored
				// token skips to getMyUid.
				if(mAccessToken.getToken().isEmpty()) {
					mWeibo.authorize(_activity, new WeiboAuthorizeListener());
				} else {
					getMyUid();
				}
 			} else { // Facebook
				SessionEvents.addAuthListener(mSessionListener);
				// The requested scopes are passed as a single comma-separated string inside the
				// array.
				String[] permission = {"publish_stream,offline_access,user_photos,email,read_friendlists"};
				if (mFacebook.isSessionValid()) {
					new FaceBookLoginAsyncTask().execute();
				}
				else {
					mFacebook.authorize(_activity,permission, new AuthorizeListener());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes to a separate FacebookToken preference file, not the shotly_preference file used
	 * elsewhere in this class.
	 */
	public static void setAppPreferences(Activity context, String key, String value) { 
		SharedPreferences prefs = context.getSharedPreferences("FacebookToken", Context.MODE_PRIVATE); 
		SharedPreferences.Editor prefEditor = prefs.edit(); 
		prefEditor.putString(key, value); 
		prefEditor.commit(); 
	} 

	/**
	 * Returns an empty string when the key was never stored.
	 */
	public static String getAppPreferences(Activity context, String key){ 
		SharedPreferences prefs = context.getSharedPreferences("FacebookToken", Context.MODE_PRIVATE); 
		return prefs.getString(key, ""); 
	} 


	////// Facebook Callback Listener ////
	private class AuthorizeListener implements Facebook.DialogListener {
		/**
		 * A completed dialog fires the session events, which save the session through
		 * SessionListener, then loads the user's profile.
		 */
		@Override
		public void onComplete(Bundle values) {
			SessionEvents.onLoginSuccess();
			new FaceBookLoginAsyncTask().execute();
		}
		@Override
		public void onFacebookError(FacebookError error) {
			// Every failed or cancelled Facebook dialog reports what 2 to the handler.
			SessionEvents.onLoginError(error.getMessage());
			Message.obtain(mHandler, 2).sendToTarget();
		}
		@Override
		public void onError(DialogError error) {
			SessionEvents.onLoginError(error.getMessage());
			Message.obtain(mHandler, 2).sendToTarget();
		}
		@Override
		public void onCancel() {
			SessionEvents.onLoginError("Action Canceled");
			Message.obtain(mHandler, 2).sendToTarget();
		}
	}

	/**
	 * Sends the user's friend ids to the sync server and writes the returned matches into the
	 * suggestion tables; the handler gets what 1 when it ends, even if a step threw.
	 */
	public static class FriendsListAsyncTask extends AsyncTask<Void, Void, Void> {

		/**
		 * For Weibo this is the ready-made friend id JSON from getFriendsList; for Facebook it is
		 * ignored and the list is fetched here.
		 */
		String jsonInfo = "";
		public FriendsListAsyncTask(String _result) {
			jsonInfo = _result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			DBAdapter dbAdapter = null;
			try	{
				mProfileManager = ProfileManager.getInstance();
				// Re-read because the login id may have changed since the constructor ran.
				mMyId = mPrefs.getString("login_id", "");
				String friendIdsJson = "";

				if(PhoneInfo.isMccMncChina(mContext)) { //Weibo


					friendIdsJson = jsonInfo;



				} else { //Facebook
					// A blocking Graph request, which is why it runs in doInBackground.
					String strFriends = mFacebook.request("me/friends");

					JSONObject json = new JSONObject(strFriends);
					JSONArray fslist = json.getJSONArray("data");

					if(fslist != null)
					{
						// Builds the id list by hand; ids 11 and 22 give {"facebookid":
						// ["11","22"]}.
						friendIdsJson = "{\"facebookid\": [\"";
						for(int i=0; i < fslist.length(); i++)
						{
							if (i > 0)
							{
								friendIdsJson += ",\"";
							}
							JSONObject friend = (JSONObject)fslist.get(i);
							friendIdsJson += friend.getString("id") +"\"";
						}
						// With no friends the opening quote is closed on its own, giving
						// {"facebookid": [""]}, an array with one empty id.
						if(fslist.length() == 0) {
							friendIdsJson += "\"]}";
						}else
						{
							friendIdsJson += "]}";
						}
					}

				}


				// Friends List 
				HttpClient client = new DefaultHttpClient();
				// Registers the platform SSL socket factory for https on port 443 on this client.
				client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
				HttpPost post = new HttpPost("https://api.sns.example/svc/sync/facebook.jsp");

				List<NameValuePair> mParams = new ArrayList<NameValuePair>();
				// The request is a form post with cmd=auth and the JSON id list as the friendlist
				// field.
				mParams.add(new BasicNameValuePair("cmd", "auth"));
				mParams.add(new BasicNameValuePair("friendlist", friendIdsJson));

				UrlEncodedFormEntity ent = new UrlEncodedFormEntity(mParams, "UTF-8");
				post.setEntity(ent);
				HttpEntity resEntity = client.execute(post).getEntity();
				if (resEntity != null) {    

					String result = EntityUtils.toString(resEntity);

					// An empty reply means no matches and leaves the tables untouched.
					if(result.equals("")) {

					} else {
						JSONObject friendjson = new JSONObject(result);
						// The reply's facebookid array holds objects with phone, email, userid,
						// domain and facebookid fields, each read with getString, so a missing
						// field ends the whole loop in the catch.
						JSONArray friendlist = friendjson.getJSONArray("facebookid");

						if(friendlist != null)
						{
							dbAdapter = new DBAdapter(mContext);

							for(int i=0; i < friendlist.length(); i++) {

								JSONObject friend = (JSONObject)friendlist.get(i);
								// Looks the matched user up among local contacts by phone, email
								// or user id.
								Cursor c = dbAdapter.selectShotlyUserCheck(mMyId, friend.getString("phone"), friend.getString("email"), friend.getString("userid"));
								c.moveToFirst();
								String mContactUser = "";
								String shotlyUser = "";
								// A local match marks the user as a contact (1) and refreshes the
								// suggestion row with the profile fetched for userid@domain,
								// tagged F; without a match both flags are 0.
								if (c.getCount() > 0)
								{
									mContactUser = "1";
									shotlyUser = c.getString(c.getColumnIndex("shotly_user"));
									int id = c.getInt(c.getColumnIndex("_id"));

									VcardVo vcard = new VcardVo();
									vcard = mProfileManager.getProfile(friend.getString("userid")+"@"+friend.getString("domain"));
									// The profile lookup runs on this background thread for each
									// matched friend.
									dbAdapter.updateSuggestUser(mMyId, friend.getString("userid"), friend.getString("domain"), vcard.getEmail(), friend.getString("facebookid"), "F", vcard.getUserName(), vcard.getProfileImg(), vcard.getMsg());
								}else
								{
									mContactUser = "0";
									shotlyUser = "0";
								}

								Cursor c1 = dbAdapter.selectSuggestUser(mMyId, friend.getString("userid"));
								Cursor c2 = dbAdapter.selectContactFriendsList(mMyId, "", friend.getString("userid"));

								// A suggestion that is not yet a friend gets its service id and
								// contact flag updated.
								if(c1.getCount() > 0 && c2.getCount() == 0) {

									dbAdapter.updateSuggestContact(mMyId, friend.getString("userid"), friend.getString("facebookid"), mContactUser);

								}else if(c1.getCount() > 0 && c2.getCount() > 0) {

									// A user who is both suggested and already a friend is removed
									// from suggestions.
									dbAdapter.deleteSuggestUser(mMyId, friend.getString("userid"));
								}else {
									// With no suggestion row, a new one is inserted only when the
									// user is not marked in the local contact row, so contacts
									// with that mark are never re-suggested here.
									if(shotlyUser.equals("0")) {
										dbAdapter.insertSuggestContact(mMyId, friend.getString("userid"), friend.getString("domain"), friend.getString("facebookid"), mContactUser);
									}
								}


								// Cursors are closed at the end of each iteration so one loop does
								// not hold open a cursor per friend.
								if (c != null && !c.isClosed()) {
									c.close();
								}
								if(c1 != null && !c1.isClosed()) {
									c1.close();
								}
								if(c2 != null && !c2.isClosed()) {
									c2.close();
								}
							}
						}
					}
				}
			}	
			catch(Exception e)	{
				e.printStackTrace();
			}
			finally {
				if(dbAdapter != null) {
					dbAdapter.close();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Sent whatever happened in doInBackground, so what 1 only means the search has ended.
			Message.obtain(mHandler, 1).sendToTarget();
		}
	}

	/**
	 * Weibo logout is done at once; Facebook logout runs asynchronously and its preferences are
	 * cleared later by LogoutRequestListener.
	 */
	public void logout() {
		try{

			if(PhoneInfo.isMccMncChina(mContext)) { // Weibo
				WeiboLogout(mContext);
			} else { //Facebook
				SessionEvents.onLogoutBegin();
				AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFacebook);
				asyncRunner.logout(mContext, new LogoutRequestListener());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Persists the Facebook session on login success and removes it on logout finish; the other
	 * events are ignored.
	 */
	private class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener {
		@Override
		public void onAuthSucceed() {
			SessionStore.save(mFacebook, mContext);
		}
		@Override
		public void onAuthFail(String error) {
		}
		@Override
		public void onLogoutBegin() {
		}
		@Override
		public void onLogoutFinish() {
			SessionStore.clear(mContext);
		}
	}

	/**
	 * Fetches the Facebook profile, stores id, token, email and name, then reports the id to the
	 * server through WasManager, showing a progress dialog meanwhile.
	 */
	private class FaceBookLoginAsyncTask extends AsyncTask<Void, Void, String> {

		ProgressDialog mProgressDlg;
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground so the dialog appears before any network
			// call.
			mProgressDlg = Utils.showProgressDialog(mContext, null, mContext.getString(R.string.loading));
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(Void... params) {

			String result = "";
			try	{
				String strMe = mFacebook.request("me");
				JSONObject me = new JSONObject(strMe);
				String myId = me.getString("id");
				String myEmail = me.getString("email");
				String myName = me.getString("name");

				// Preferences are only written when an id came back, but the server update below
				// runs either way.
				if(myId != null && !"".equals(myId)) {
					mPrefEditor.putString("facebook_id", myId);
					mPrefEditor.putString("facebook_token", mFacebook.getAccessToken());
					mPrefEditor.putString("facebook_email", myEmail);
					mPrefEditor.putString("facebook_name", myName);
					mPrefEditor.commit();
				}

				// The server reply string decides the message in onPostExecute.
				result = WasManager.getInstance().updateUserSNSId(mPrefs.getString("login_id", ""), myId);
			}
			catch (Exception e) {
				e.printStackTrace();
				result = "fail";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			Utils.dismissProgressDialog(mProgressDlg);
			// The network error check comes first; any other reply containing fail, including the
			// fail set by the catch, reports what 2, and everything else counts as success.
			if(result.contains("result:net_error")) { // Connection Error 
				Message.obtain(mHandler, 3).sendToTarget();
			} else if(result.contains("fail")) {
				Message.obtain(mHandler, 2).sendToTarget();
			} else {
				Message.obtain(mHandler, 0).sendToTarget();
			}
			super.onPostExecute(result);
		}
	}



	/**
	 * Clears the stored Facebook identity once the logout request completes.
	 */
	private class LogoutRequestListener extends BaseRequestListener {
		@Override
		public void onComplete(String response, final Object state) {
			// Posts the cleanup to mHandler so it runs on that handler's thread instead of the
			// listener's.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mPrefEditor.remove("facebook_id");
					mPrefEditor.remove("facebook_email");
					mPrefEditor.remove("facebook_name");
					mPrefEditor.remove("facebook_token");
					mPrefEditor.commit();
					SessionEvents.onLogoutFinish();
				}
			});
		}
	}



	////// End Facebook Callback Listener ////



	////// WeiBo Callback Listener / Methods ////



	private class WeiboAuthorizeListener implements WeiboAuthListener {
		/**
		 * Builds and keeps the new token, stores it under facebook_token as well, then starts the
		 * uid lookup.
		 */
		@Override
		public void onComplete(Bundle values) {
			// get Token
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			mAccessToken = new Oauth2AccessToken(token, expires_in);
			AccessTokenKeeper.keepAccessToken(mContext, mAccessToken);
			
			try {
				mPrefEditor.putString("facebook_token", token);
				mPrefEditor.commit();

				// A RejectedExecutionException raised while starting the follow-up tasks is only
				// logged.
				getMyUid();
			} catch(RejectedExecutionException re) {
				Log.w(TAG, "WeiboAuthorizeListener\n" + re.toString());
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		@Override
		public void onError(WeiboDialogError e) {
		}
		@Override
		public void onCancel() {
		}
		@Override
		public void onWeiboException(WeiboException e) {
		}
	}

	/**
	 * Parses the uid from the getUid reply and hands it to getMyUserInfo.
	 */
	public static class WeiboLoginAsyncTask extends AsyncTask<String, Void, String> {

		String weiboId = "";
		public WeiboLoginAsyncTask(String _id) {
			weiboId = _id;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			String myUId = "";
			try	{

				JSONObject me = new JSONObject(weiboId);
				myUId = me.getString("uid");

			}
			catch (Exception e) {
				e.printStackTrace();
				// Failure is reported here from the background thread, and the empty return keeps
				// onPostExecute from going on.
				Message.obtain(mHandler, 2).sendToTarget();
			}

			return myUId;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// the failure has already been reported when no uid could be read
			if(!"".equals(result)) {
				// Called on the UI thread; the uid is parsed as a long inside getMyUserInfo.
				getMyUserInfo(result);
			}
		}
	}

	/**
	 * Clears the saved token and every facebook_* key, then removes all WebView cookies.
	 */
	public void WeiboLogout(Context context) { 
		AccessTokenKeeper.clear(context);
		// Emptying the in-memory token as well makes later token checks in this process see a
		// logged-out state.
		mAccessToken.setToken("");  

		mPrefEditor.remove("facebook_id");
		mPrefEditor.remove("facebook_email");
		mPrefEditor.remove("facebook_name");
		mPrefEditor.remove("facebook_token");
		mPrefEditor.commit();

		// The cookie sync manager is created before CookieManager is used.
		CookieSyncManager.createInstance(context);  
		CookieManager cookieManager = CookieManager.getInstance();  
		cookieManager.removeAllCookie();
	} 

	/**
	 * Step one of the Weibo login chain after a token exists; API errors report what 2, success
	 * starts WeiboLoginAsyncTask with the raw reply.
	 */
	public static void getMyUid() {
		mAccountAPI = new AccountAPI(mAccessToken);
		mAccountAPI.getUid(new RequestListener() {
			@Override
			public void onIOException(IOException _result) {
				Message.obtain(mHandler, 2).sendToTarget();
			}

			@Override
			public void onError(WeiboException _result) {
				Message.obtain(mHandler, 2).sendToTarget();
			}

			@Override
			public void onComplete(String _result) {
				new WeiboLoginAsyncTask(_result).execute();
			}
		});
		 
	}

	/**
	 * Loads the profile of the given uid and passes the raw reply to WeiboUserInfoAsyncTask;
	 * errors report what 2.
	 */
	private static void getMyUserInfo(String _uid) {

		mUsersAPI = new UsersAPI(mAccessToken);
		mUsersAPI.show(Long.parseLong(_uid), new RequestListener() {
			@Override
			public void onIOException(IOException _result) {
				Message.obtain(mHandler, 2).sendToTarget();
			}
 
			@Override
			public void onError(WeiboException _result) {
				Message.obtain(mHandler, 2).sendToTarget();
			}

			@Override
			public void onComplete(String _result) {
				new WeiboUserInfoAsyncTask(_result).execute();
			}
		});
	}



	/**
	 * Last step of the Weibo login: stores id and name, reports the id to the server and sends
	 * what 0 on success.
	 */
	public static class WeiboUserInfoAsyncTask extends AsyncTask<String, Void, String> {

		String myInfo = "";
		public WeiboUserInfoAsyncTask(String _result) {
			myInfo = _result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {

			String result = "";
			try	{
				// Starts the email request without waiting for it; facebook_email is written
				// whenever that callback arrives, possibly after this task has ended.
				getMyEmail();

				JSONObject me = new JSONObject(myInfo);
				String myId = me.getString("id");
				String myName = me.getString("name");

				if (myId != null && !"".equals(myId)) {
					mPrefEditor.putString("facebook_id", myId);
					mPrefEditor.putString("facebook_name", myName);
					mPrefEditor.commit();
				}

				// Uses the id just read from the profile, even if it was empty.
				result = WasManager.getInstance().updateUserSNSId(mPrefs.getString("login_id", ""), myId);

			}
			catch (Exception e) {
				e.printStackTrace();
				Message.obtain(mHandler, 2).sendToTarget();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Unlike the Facebook path, a network error here is reported as what 2.
			if(result.contains("result:net_error")) { // Connection Error 
				Message.obtain(mHandler, 2).sendToTarget();
			} else if(!"".equals(result)) { // the failure has already been reported when the profile could not be read
				// A non-empty reply is treated as success; an empty one means the catch already
				// reported what 2.
				Message.obtain(mHandler, 0).sendToTarget();
			}
		}
	}

	/**
	 * Saves the account email into facebook_email; a reply without an email field stores an empty
	 * string, and request errors are only printed.
	 */
	public static void getMyEmail() {

		mAccountAPI = new AccountAPI(mAccessToken);
		mAccountAPI.getEmail(new RequestListener() {

			@Override
			public void onIOException(IOException e) {
				e.printStackTrace();
			}

			@Override
			public void onError(WeiboException e) {
				e.printStackTrace();
			}

			@Override
			public void onComplete(String _result) {

				String myEmail = "";
				try {
					myEmail = new JSONObject(_result).getString("email");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				mPrefEditor.putString("facebook_email", myEmail);
				mPrefEditor.commit();
			}
		});

	}

	/**
	 * Fetches the Weibo friend ids and hands them to FriendsListAsyncTask for mode S or
	 * UpdateFriendsListAsyncTask for any other mode.
	 */
	private static void getFriendsList(final String _update,	final Context _context) {
		mFriendshipsAPI = new FriendshipsAPI(mAccessToken);
		// The Weibo uid is read from facebook_id, where WeiboUserInfoAsyncTask stored it.
		String snsId = mPrefs.getString("facebook_id", "");
		mFriendshipsAPI.friendsIds(snsId, new RequestListener() {

			@Override
			public void onIOException(IOException _result) {
				// In search mode a failed request still sends what 1 so the waiting screen ends;
				// update mode stays silent.
				if("S".equals(_update)) {    // Basic Search
					Message.obtain(mHandler, 1).sendToTarget();
				}
			}

			@Override
			public void onError(WeiboException _result) {
				if("S".equals(_update)) {    // Basic Search
					Message.obtain(mHandler, 1).sendToTarget();
				}
			}

			@Override
			public void onComplete(String _result) {
				try {
					// Builds the same id list format as the Facebook path, for example two users
					// with ids 5 and 7 give {"facebookid": ["5","7"]}.
					JSONArray fslist = new JSONObject(_result).getJSONArray("users");
					String friendIdsJson = "";
					if(fslist != null)
					{
						friendIdsJson = "{\"facebookid\": [\"";
						for(int i=0; i < fslist.length(); i++)
						{
							if (i > 0)
							{
								friendIdsJson += ",\"";
							}
							JSONObject friend = (JSONObject)fslist.get(i);
							friendIdsJson += friend.getString("id") +"\"";
						}
						if(fslist.length() == 0) {
							friendIdsJson += "\"]}";
						} else {
							friendIdsJson += "]}";
						}
					}
					
					if("S".equals(_update)) {    // Basic Search
						new FriendsListAsyncTask(friendIdsJson).execute();
					} else {
						new UpdateFriendsListAsyncTask(_context, friendIdsJson).execute();
					}

				} catch (JSONException e) {
					e.printStackTrace();
					// When the reply cannot be parsed, the sync task still runs with an empty
					// list.
					if("S".equals(_update)) {    // Basic Search
						new FriendsListAsyncTask("").execute();
					} else {
						new UpdateFriendsListAsyncTask(_context, "").execute();
					}
				}
			}
		});
	}

	/**
	 * Same sync as FriendsListAsyncTask but with an extra merge rule and no handler message;
	 * cursors are also closed in finally so an exception mid-loop does not leave them open.
	 */
	public static class UpdateFriendsListAsyncTask extends AsyncTask<Void, Void, Void> {
		Context context;
		String jsonInfo = "";
		public UpdateFriendsListAsyncTask(Context _context, String _result) {
			context = _context;
			jsonInfo = _result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... params) {
			DBAdapter dbAdapter = null;
			Cursor c = null;
			Cursor c1 = null;
			Cursor c2 = null;
			try	{
				mProfileManager = ProfileManager.getInstance();
				mMyId = mPrefs.getString("login_id", "");
				mProfileManager = ProfileManager.getInstance();

				ArrayList<String> al = new ArrayList<String>();

				String friendIdsJson = "";
				// Weibo ids arrive ready-made from getFriendsList; Facebook friends are fetched
				// here.
				if(PhoneInfo.isMccMncChina(context)) { //Weibo
					friendIdsJson = jsonInfo;

				} else { //Facebook
					String strFriends = mFacebook.request("me/friends");

					JSONObject json = new JSONObject(strFriends);
					JSONArray fslist = json.getJSONArray("data");

					if(fslist != null)
					{
						friendIdsJson = "{\"facebookid\": [\"";
						for(int i=0; i < fslist.length(); i++)
						{
							if (i > 0)
							{
								friendIdsJson += ",\"";
							}
							JSONObject friend = (JSONObject)fslist.get(i);
							friendIdsJson += friend.getString("id") +"\"";
							al.add(friend.getString("id")+"@"+friend.getString("name"));
						}
						if(fslist.length() == 0) {
							friendIdsJson += "\"]}";
						}else
						{
							friendIdsJson += "]}";
						}
					}
				}
				// Friends List 
				HttpClient client = new DefaultHttpClient();
				client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
				HttpPost post = new HttpPost("https://api.sns.example/svc/sync/facebook.jsp");

				List<NameValuePair> mParams = new ArrayList<NameValuePair>();
				mParams.add(new BasicNameValuePair("cmd", "auth"));
				mParams.add(new BasicNameValuePair("friendlist", friendIdsJson));

				UrlEncodedFormEntity ent = new UrlEncodedFormEntity(mParams, "UTF-8");
				post.setEntity(ent);
				HttpEntity resEntity = client.execute(post).getEntity();

				if (resEntity != null) {    
					String mResult = EntityUtils.toString(resEntity);

					if(mResult.equals("")) {

					} else {
						JSONObject friendjson = new JSONObject(mResult);
						JSONArray friendlist = friendjson.getJSONArray("facebookid");

						if(friendlist != null)
						{
							dbAdapter = new DBAdapter(context);

							for(int i=0; i < friendlist.length(); i++) {

								JSONObject friend = (JSONObject)friendlist.get(i);
								// Each cursor is reassigned per friend, so the finally block only
								// has the last iteration's cursors left to close.
								c = dbAdapter.selectShotlyUserCheck(mMyId, friend.getString("phone"), friend.getString("email"), friend.getString("userid"));
								c.moveToFirst();
								String mContactUser = "";
								String shotlyUser = "";
								if (c.getCount() > 0)
								{
									mContactUser = "1";
									shotlyUser = c.getString(c.getColumnIndex("shotly_user"));
									int id = c.getInt(c.getColumnIndex("_id"));
									VcardVo vcard = new VcardVo();
									vcard = mProfileManager.getProfile(friend.getString("userid")+"@"+friend.getString("domain"));
									dbAdapter.updateSuggestUser(mMyId, friend.getString("userid"), friend.getString("domain"), vcard.getEmail(), friend.getString("facebookid"), "F", vcard.getUserName(), vcard.getProfileImg(), vcard.getMsg());
								}else
								{
									mContactUser = "0";
									shotlyUser = "0";
								}

								c1 = dbAdapter.selectSuggestUser(mMyId, friend.getString("userid"));
								c2 = dbAdapter.selectContactFriendsList(mMyId, "", friend.getString("userid"));
								c2.moveToFirst();

								// Merge rules: suggested but not a friend updates the suggestion,
								// suggested and a friend deletes it, a friend without a suggestion
								// refreshes the suggestion row from the profile, and neither
								// inserts one only when the user is not marked in the contact row.
								if(c1.getCount() > 0 && c2.getCount() == 0) {
									c1.moveToFirst();
									dbAdapter.updateSuggestContact(mMyId, friend.getString("userid"), friend.getString("facebookid"), mContactUser);

								} else if(c1.getCount() > 0 && c2.getCount() > 0) {
									dbAdapter.deleteSuggestUser(mMyId, friend.getString("userid"));

								} else if(c1.getCount() == 0 && c2.getCount() > 0) {
									// This case is only in the update task; the search task skips
									// friends already in the contact list with no suggestion row.
									VcardVo vcard = new VcardVo();
									vcard = mProfileManager.getProfile(friend.getString("userid")+"@"+friend.getString("domain"));
									dbAdapter.updateSuggestUser(mMyId, friend.getString("userid"), friend.getString("domain"), vcard.getEmail(), friend.getString("facebookid"), "F", vcard.getUserName(), vcard.getProfileImg(), vcard.getMsg());

								}else {
									if(shotlyUser.equals("0")) {
										dbAdapter.insertSuggestContact(mMyId, friend.getString("userid"), friend.getString("domain"), friend.getString("facebookid"), mContactUser);
									}
								}

								if (c != null && !c.isClosed()) {
									c.close();
								}
								if(c1 != null && !c1.isClosed()) {
									c1.close();
								}
								if(c2 != null && !c2.isClosed()) {
									c2.close();
								}
							}
						}
					}
				}
			}	
			catch(Exception e)	{
				e.printStackTrace();
			}
			finally {
				// Catches cursors left open when an exception broke the loop before its own close
				// calls.
				if (c != null && !c.isClosed()) {
					c.close();
				}
				if(c1 != null && !c1.isClosed()) {
					c1.close();
				}
				if(c2 != null && !c2.isClosed()) {
					c2.close();
				}
				if(dbAdapter != null) {
					dbAdapter.close();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// No handler message is sent, so callers of updateFriendsList get no completion
			// signal.
			super.onPostExecute(result);
		}
	}



	////// End WeiBo Callback Listener / Methods ////

}
