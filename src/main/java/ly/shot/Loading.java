/*
 * Startup screen that decides whether the user is already signed in, waits for the chat-server
 * login to settle, and then opens ShotsActivity; if no login id is stored, it shows the login
 * buttons instead. The SNS path runs as a chain of AsyncTasks: mFacebookHandler message 0 starts
 * CheckSNSIDToWASTask. That task asks the server about the SNS id and then starts
 * LoginBySNSAccountTask, which signs in, stores login_id and login_host, and then either imports
 * the roster (ContactInsertTask), uploads the phonebook, or goes straight to the main screen. All
 * steps share mPrefs and mEditor on the "shotly_preference" file and a single mProgressDialog,
 * which each task's final branch dismisses. On the way out, ProfileUpdate, throttled to once per
 * five minutes, sends each friend's last vcard date and writes the returned profiles locally.
 */
package ly.shot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import obdadex.android.ObdadexAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import ly.shot.activity.LoginActivity;
import ly.shot.activity.shots.ShotsActivity;
import ly.shot.activity.signup.SignUpActivity;
import ly.shot.db.DBAdapter;
import ly.shot.helper.XMPPHelper;
import ly.shot.manager.ContactManager;
import ly.shot.manager.ProfileManager;
import ly.shot.manager.SnsManager;
import ly.shot.manager.WasManager;
import ly.shot.smack.chathist.ChatHistoryManager;
import ly.shot.smack.chathist.ChatHistoryRes;
import ly.shot.util.NetworkUtil;
import ly.shot.util.PhoneInfo;
import ly.shot.util.Utils;
import ly.shot.vo.VcardVo;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.TXMPPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loading processing Class<br>
 * Login PROCESS --> Contact Friend List Insert Processing.<br>
 * Display login button<br>
 *         Facebook, SignUp, Login<br>
 *<br>
 * LoginActivity, SignUpActivity As needed , Input the process is<br>
 * This is the process ShotsActivity .<br>
 *         <br>
 */
public class Loading extends Activity implements View.OnClickListener {
	/**
	 * Broadcast once ContactInsertTask has finished writing roster, favorite and block data, so
	 * receivers can reload contacts.
	 */
	public static final String ACTION_CONTACT_UPDATE = "shotly_action_contact_update";

	private final String TAG = Loading.class.getSimpleName();

	private Context mContext;
	/**
	 * Static handle set in onCreate; it is what LoginBySNSAccountTask passes to
	 * ContactManager.sendPhonebookToWasServer.
	 */
	public static Loading mActivity;
	private SharedPreferences mPrefs;
	private SharedPreferences.Editor mEditor;
	/**
	 * 300000 ms is five minutes; ProfileUpdate skips the server call until this long has passed
	 * since the stored "profile_update" time.
	 */
	private static long UPDATE_PROFILE_INTERVAL = 300000;

	private String mFacebookId = "";
	private String mSnsToken = "";
	/**
	 * Each execute* method cancels the unfinished previous instance of its task before replacing
	 * it in these fields.
	 */
	private LoginBySNSAccountTask mLoginBySNSTask 	= null;
	private CheckSNSIDToWASTask mCheckSNSIDToWASTask= null;
	private ContactInsertTask mContactInsertTask 	= null;
	private LoginTask mLoginTask 					= null;
	/**
	 * Shared by all tasks: LoginTask and CheckSNSIDToWASTask create it in onPreExecute, and
	 * whichever later branch ends the flow dismisses it.
	 */
	private ProgressDialog mProgressDialog 			= null;
	
	/**
	 * Number of device contacts counted in onCreate; LoginBySNSAccountTask uses zero to skip the
	 * phonebook upload and go straight to ContactInsertTask.
	 */
	private int mContactCount = 0;

	/**
	 * Time of the last accepted click, 0 until the first click; see checkDoubleClick.
	 */
	private long mEntryTime = 0;

	private SnsManager mSnsManager = null;
	private ContactManager mContactManager = null;

	private ArrayList<String> mFavoriteList = null;
	private ArrayList<String> mBlockList = null;

	private ProFileUpdateTask mProFileUpdateTask=null;
	private ProfileManager mProfileManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.loading);
	    ObdadexAgent.onStartSession(this, getString(R.string.obdadex_app_key));

	    mContext = this;
	    mActivity = this;

	    Utils.setExpiredAlram(mContext);

        // The device contacts provider is counted once, on the main thread, before any task
        // starts.
        Cursor c = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        mContactCount = c.getCount();
        c.close();

        mProfileManager = ProfileManager.getInstance();
        
		mPrefs = mContext.getSharedPreferences("shotly_preference", Context.MODE_PRIVATE);
		mEditor = mPrefs.edit();
		
		// The removal is only queued in the editor; it takes effect at the next mEditor.commit(),
		// in LoginBySNSAccountTask or ProfileUpdate.
		mEditor.remove("add_roster");
		
		// The stored token is read up front so it is present even if handler message 0 never
		// arrives; case 0 re-reads it.
		mSnsToken = mPrefs.getString("facebook_token", "");
		
		mContactManager 	= ContactManager.getInstance(this);
		// Both managers report back through mFacebookHandler, so its message codes cover SNS login
		// results and the contact-insert trigger.
		mContactManager.setHandler(mFacebookHandler);
		mSnsManager 		= SnsManager.getInstance(this);
		mSnsManager.setHandler(mFacebookHandler);

	    // Without a network no task starts; the alert's only button finishes the activity.
	    if(NetworkUtil.isConnected(Loading.this)) {
	        executeLoginTask();
        } else {
            new AlertDialog.Builder(Loading.this)
				.setTitle("Alert")
				.setMessage("network not available")
				.setPositiveButton("ok",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						Loading.this.finish();
					}
				})
				.show();
        }
	}

	// 채팅 히스토리를 db에 저장
	private void checkHistory(){
		// Server history is fetched only when the local message table is empty, so a device that
		// already holds messages never imports again; getHistory returns null on error or on an
		// empty history, which skips the insert.
		DBAdapter db = new DBAdapter(Loading.this);
		Cursor c = db.selectAllMessage();
		int cc = c.getCount();
		Log.v("index", "cursor count = " + cc);
		if (cc == 0){
			List<ChatHistoryRes.Chat> history = getHistory();
			if (history != null){
				db.insertChatList(history);
			}
		}
		db.close();
		c.close();
	}

	private void checkFriendAddTime() {
        DBAdapter db = null;
        Cursor cf = null;
        Cursor cc = null;
		Cursor c;

		try
		{
			// Empty when nobody has logged in, in which case the friend list query is run with an
			// empty owner id.
			String myId = mPrefs.getString("login_id", "");

			db = new DBAdapter(this);

			cf = db.selectFriendAddTime("", "");

			cc = db.selectContactFriendsList(myId, "", "");

			if(cf!=null && cc!=null)
			{
				// With no add-time rows, every friend in the contact list gets one using its own
				// "date" column.
				if(cf.getCount() == 0)  { // 디비 없음.
					while( cc.moveToNext() ) {
						String id = cc.getString(cc.getColumnIndex("friend_id"));
						String date  = cc.getString(cc.getColumnIndex("date"));
						db.insertFriendAddTime(id, date);
					}
				} else if(cc.getCount() > cf.getCount()) { // 디비 row수가 변경 되었으면.
					while( cc.moveToNext() ) {
						String id = cc.getString(cc.getColumnIndex("friend_id"));
						String date  = cc.getString(cc.getColumnIndex("date"));
						c = db.selectFriendAddTime(id, "");
						if(c!=null) {
							if(c.getCount() == 0 ) {
								db.insertFriendAddTime(id, date);
							}
						}
						c.close();
					}
				} else {
					Log.v("moon", "작업안함..............");
				}
			}
		}
		catch( Exception e) {
			e.printStackTrace();
		}
		finally
		{
			if(cf!=null&&!cf.isClosed()) cf.close();
			if(cc!=null&&!cc.isClosed()) cc.close();

			if(db!=null) db.close();
		}

	}

    /**
     * Created as a field of the activity, so the Handler binds to the main looper and
     * handleMessage can touch views and start tasks.
     */
    private final Handler mFacebookHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
            case 0:
                // Case 0 means the SNS login succeeded; the id and token are taken from
                // preferences, so the sender must have stored them before posting the message.
                mFacebookId = mPrefs.getString("facebook_id", "");
                mSnsToken 	= mPrefs.getString("facebook_token", "");

                executeCheckSNSIDToWASTask(mFacebookId);

                break;
            case 2:
                Toast.makeText(mContext, getString(R.string.login_fail), Toast.LENGTH_SHORT).show();

                break;
            case 3: //네트워크 타임아웃
                Toast.makeText(mContext, getString(R.string.network_timeout), Toast.LENGTH_SHORT).show();
                break;
            // Case 4 is the contact-import trigger; it starts ContactInsertTask, which ends by
            // opening ShotsActivity.
            case 4:
                executeContactInsertTask();
                break;
            default:
                break;
            }
        }
    };

    	@Override
    	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Returns a non-empty list or null. Null covers any exception, including the case where no
	 * connected connection produced a manager, and an empty history, so callers only need a null
	 * check.
	 */
	public List<ChatHistoryRes.Chat> getHistory(){
		Log.v(TAG, "History" );
		TXMPPConnection conn = TXMPPConnection.getInstance();
		ChatHistoryManager historyManager = null;
		if(conn != null && conn.isConnected()){
			historyManager = new ChatHistoryManager(conn);
		}
		List<ChatHistoryRes.Chat> list = null;
		List<ChatHistoryRes.Chat> h = null;
		try
		{
			// parseBareAddress drops the resource part, so "name@host/res" becomes "name@host",
			// which is the key the history lookup uses.
			String user = StringUtils.parseBareAddress(conn.getUser());
			h = historyManager.getHistory(user);
		}
		catch(Exception e)
		{
			Log.e(TAG,  e.toString());
			return list;
		}
		if( h.size() > 0)
			list = h;
		return list;
	}

	private void showLoginLayout()
	{
		// The login panel slides up first, and only then are the three buttons wired, so they do
		// nothing before this runs.
		LinearLayout ll = (LinearLayout) findViewById(R.id.view_login);
		ll.startAnimation( AnimationUtils.loadAnimation(this, R.anim.slide_up) );
		ll.setVisibility(View.VISIBLE);

		initButtons();
	}

    private void initButtons()
    {
        Button btnFacebookLogin = (Button) findViewById(R.id.btnFacebookLogin);
        Button btnSignUp = (Button) findViewById(R.id.btnSignUp);
        Button btnLogin = (Button) findViewById(R.id.btnLogin);

        // On a China MCC/MNC the same button is only relabelled for Weibo; its click still goes to
        // mSnsManager.loginConnect.
        if(PhoneInfo.isMccMncChina(this)) {
            btnFacebookLogin.setText(R.string.login_with_weibo);
        } else {
            btnFacebookLogin.setText(R.string.login_with_facebook);
        }
        btnFacebookLogin.setOnClickListener(this);
        btnSignUp.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        // Any click within one second of the last accepted click is dropped, so a double tap
        // cannot start two logins or two activities.
        if(checkDoubleClick()) return;

        switch(v.getId())
        {
        case R.id.btnFacebookLogin:
            mSnsManager.loginConnect(this);
            break;
        case R.id.btnSignUp:
            Intent itSignUp = new Intent(this, SignUpActivity.class);
            startActivity(itSignUp);
            // Sign-up finishes this screen, while the Login button leaves it in the back stack.
            finish();
            break;
        case R.id.btnLogin:
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            break;
        }
    }

    /**
     * The first click records the time. A later click is rejected without updating the time if it
     * comes under 1000 ms after the last accepted one. For example, clicks at T, T+600 and T+1200
     * are accepted, rejected and accepted, because 1200 − 0 ≥ 1000.
     */
    private boolean checkDoubleClick() {
        if(mEntryTime == 0) {
            mEntryTime = System.currentTimeMillis();
        } else {
            long entryTime = System.currentTimeMillis();
            if((entryTime-mEntryTime) < 1000){
                return true;
            }
            mEntryTime = System.currentTimeMillis();
        }
        return false;
    }

    @SuppressLint("NewApi")
    private void executeCheckSNSIDToWASTask(String _snsId) {
        cancelCheckSNSIDToWASTask();
        mCheckSNSIDToWASTask = new CheckSNSIDToWASTask(_snsId);
        // From Honeycomb on, plain execute() runs AsyncTasks one after another;
        // THREAD_POOL_EXECUTOR lets this server check run alongside other tasks instead of
        // queueing behind them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mCheckSNSIDToWASTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mCheckSNSIDToWASTask.execute();
        }
    }

    private void cancelCheckSNSIDToWASTask() {
        // cancel(true) also interrupts the worker thread; a finished task is left alone, because
        // cancelling it has no effect.
        if(mCheckSNSIDToWASTask != null && mCheckSNSIDToWASTask.getStatus() != AsyncTask.Status.FINISHED) {
            mCheckSNSIDToWASTask.cancel(true);
        }
    }

    @SuppressLint("NewApi")
    private void executeLoginBySNSTask(String _host) {
        // Cancelling first keeps at most one SNS login running, since the field is overwritten
        // right after.
        cancelLoginBySNSTask();
        mLoginBySNSTask = new LoginBySNSAccountTask(_host);
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mLoginBySNSTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                mLoginBySNSTask.execute();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private void cancelLoginBySNSTask() {
        if(mLoginBySNSTask != null && mLoginBySNSTask.getStatus() != AsyncTask.Status.FINISHED) {
            mLoginBySNSTask.cancel(true);
        }
    }

    /**
     * DB에 user정보 할당 함.
     */
    public void settingUser(final String _id, final String _host, final String _phoneNum) {
    	// Looks up the profile by the full "id@host" JID, then inserts or updates the local
    	// contact row for that id.
    	String id = _id;
        Cursor c;
        String loginId = mPrefs.getString("login_id", "");
        VcardVo vcard = new VcardVo();
        vcard = mProfileManager.getProfile(_id + "@" + _host);
        DBAdapter db = new DBAdapter(mContext);

        c = db.selectContactFriend(id);
        if(c!=null)
        {
        	// No row for this friend yet, so one is inserted with the profile fields and the phone
        	// number from the server; otherwise the first matching row is updated by its _id.
        	if(c.getCount() == 0)
        	{
        		db.insertContact(loginId, id, "", vcard.getUserName(), _phoneNum,
        						vcard.getEmail(), "", _host,
        						vcard.getProfileImg(), vcard.getMsg(), "", "0", "", "1", false);

        	}
        	else
        	{
        		c.moveToFirst();
        		int contactId = c.getInt(c.getColumnIndex("_id"));

                db.updateContact(loginId, id, _host, vcard.getEmail(),
                        vcard.getUserName(), vcard.getProfileImg(),
                        vcard.getMsg(), contactId, true);

        	}

        	c.close();
        }

		// The add time is one day before now, formatted yyyy-MM-dd in the default locale.
		SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy-MM-dd",Locale.getDefault());
		GregorianCalendar cal = new GregorianCalendar();
		cal.add(GregorianCalendar.DAY_OF_MONTH, -1);

		Date date = cal.getTime();
		String addDate = dateFormat.format(date);
		c = db.selectFriendAddTime(id, "");

		if(c!=null)
		{
			// Only inserted when the friend has no add-time row, so an existing add time is never
			// moved.
			if(c.getCount() == 0) {
				db.insertFriendAddTime(id, addDate);
			}
		}

		c.close();

		db.deleteContactUser(loginId);

		db.close();
    }

    /**
     * Imports the server-side roster, favorites and block list into the local DB, then broadcasts
     * ACTION_CONTACT_UPDATE and opens ShotsActivity.
     */
    private class ContactInsertTask extends AsyncTask<Void, Void, String>
    {
        String mPhoneNum = "";

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected void onCancelled()
        {
            // A cancelled import still removes the shared progress dialog.
            Utils.dismissProgressDialog(mProgressDialog);
            super.onCancelled();
        }

        @Override
        protected String doInBackground(Void... _params)
        {
        	DBAdapter db = null;
				try
				{
					// History is imported before the roster, so the main screen opens with
					// messages already stored.
					checkHistory();
		        	// 친구 입력
		        	TXMPPConnection conn = TXMPPConnection.getInstance();
		        	if(conn != null && conn.isConnected())
		        	{
		        		Roster roster = conn.getRoster();

		        		Collection<RosterEntry> entries = roster.getEntries();
		             	Log.v(TAG, "엔트리 사이즈 " +entries.size());
		             	for (RosterEntry entry : entries) {
		             		Log.v(TAG, "entry : " + entry.toString());
		             		// Entries whose subscription type is "from" are skipped; only entries
		             		// of other types become local contacts.
		             		if(!entry.getType().toString().equals("from"))
		             		{
		             			String name = StringUtils.parseName(entry.getUser().toString());
		             			String phoneNumber = "";

		             			// The reply is a semicolon-separated list: params[0] must be
		             			// "result:ok" and params[4] is read as "phone:<number>". For
		             			// example, "phone:123" gives "123". Any other reply leaves the
		             			// number empty.
		             			String response = WasManager.getInstance().requestUserInfo(name);
		             			if(response != null && response.contains(";")) {
		             				String[] params = response.split(";");

		             				if(params[0].equals("result:ok")) {
		             					// 전화번호
		             					if(params[4].contains("phone")) {
		             						phoneNumber = params[4].replace("phone:", "");
		             					}
		             				} else {
		             					phoneNumber = "";
		             				}
		             			} else {
		             				phoneNumber = "";
		             			}

		             			// The server part of the roster JID becomes the host stored with
		             			// the contact.
		             			String host = StringUtils.parseServer(entry.getUser().toString());
		             			settingUser(name, host, phoneNumber);
		             		}
		             	}
	        		}

	             	mFavoriteList = new ArrayList<String>();
	             	// Each favorite JID's name part gets flag "1" on the current login id's
	             	// contact row.
	             	mFavoriteList = XMPPHelper.getInstance(Loading.this).getFavoriteList();

	             	db = new DBAdapter(Loading.this);

	             	for (int i = 0; i < mFavoriteList.size(); i++) {
	             		db.updateFavoriteUser(mPrefs.getString("login_id", ""), StringUtils.parseName(mFavoriteList.get(i)), "1");
					}

	             	mBlockList = new ArrayList<String>();
	             	mBlockList = XMPPHelper.getInstance(Loading.this).getBlockList();

	             	for (int i = 0; i < mBlockList.size(); i++) {
	             		// Each blocked JID is stored split into name and server parts.
	             		db.insertBlockUser(StringUtils.parseName(mBlockList.get(i)), StringUtils.parseServer(mBlockList.get(i)));
					}

					// Runs after the roster import so newly inserted friends get add-time rows.
					checkFriendAddTime();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
			       if(db!=null)
			       {
			    	   db.close();
			       }
				}

            return mPhoneNum;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            // The broadcast, dialog dismissal, throttled profile sync, navigation and finish all
            // happen on the main thread after the import, in that order.
            Intent bcIntent = new Intent(ACTION_CONTACT_UPDATE);
            sendBroadcast(bcIntent);

            Utils.dismissProgressDialog(mProgressDialog);

            ProfileUpdate();
            
            Intent intent = new Intent(Loading.this, ShotsActivity.class);
			startActivity(intent);
			finish();

        }
    }

    @SuppressLint("NewApi")
    private void executeContactInsertTask() {
        cancelContactInsertTask();
        mContactInsertTask = new ContactInsertTask();
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mContactInsertTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                mContactInsertTask.execute();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private void cancelContactInsertTask() {
        if(mContactInsertTask != null && mContactInsertTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            mContactInsertTask.cancel(true);
        }
    }

    /**
     * Asks the server about the SNS id and routes the flow: a known account goes to the SNS login,
     * an unknown one to sign-up, and errors to a toast.
     */
    class CheckSNSIDToWASTask extends AsyncTask<Void, Void, String>
    {
        String snsId = "";

        public CheckSNSIDToWASTask(String _snsId) {
            super();
            snsId = _snsId;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // The dialog created here stays up across the later LoginBySNSAccountTask on the ok
            // path.
            mProgressDialog = Utils.showProgressDialog(mContext, null, getString(R.string.loading));
        }

        @Override
        protected String doInBackground(Void... params)
        {
            String result = "";
            try {
                // Any exception leaves result empty, which onPostExecute treats as a server error.
                result = WasManager.getInstance().requestUserInfoWithSNS(snsId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Utils.dismissProgressDialog(mProgressDialog);
        }

        @Override
        protected void onPostExecute(String result)
        {
            // A null or empty reply becomes "result:error;" so params[0] exists and the error
            // branch runs.
            if(result == null || TextUtils.isEmpty(result)) {
                result = "result:error;";
            }
            String[] params = result.split(";");

            // params[2] is read as "domain:<host>". For example, "domain:h1" gives host "h1";
            // otherwise the host stays empty. The dialog is not dismissed here because the login
            // continues.
            if(params[0].equals("result:ok")) {
                String host = "";
                if(params[2].contains("domain")) {
                    host = params[2].replace("domain:", "");
                }

                // xmpp login.
                executeLoginBySNSTask(host);

            } else if(params[0].equals("result:no")) {
                // An unregistered SNS id opens sign-up with fbLogin set, and this screen is
                // finished.
                Intent intent = new Intent(mContext, SignUpActivity.class);
                intent.putExtra("fbLogin", true);
                startActivity(intent);
                finish();
                Utils.dismissProgressDialog(mProgressDialog);
            } else if(params[0].equals("result:error")) {
                Toast.makeText(mContext, getString(R.string.signup_server_error), Toast.LENGTH_SHORT).show();
                Utils.dismissProgressDialog(mProgressDialog);
            } else if(params[0].equals("result:net_error")) {
                Toast.makeText(mContext, getString(R.string.network_fail), Toast.LENGTH_SHORT).show();
                Utils.dismissProgressDialog(mProgressDialog);
            } else {
                Toast.makeText(mContext, getString(R.string.signup_server_error), Toast.LENGTH_SHORT).show();
                Utils.dismissProgressDialog(mProgressDialog);
            }
            super.onPostExecute(result);

        }
    }

    /**
     * Signs in to the chat server with the SNS token for the given host, then stores the resulting
     * id and decides whether contacts must be imported.
     */
    private class LoginBySNSAccountTask extends AsyncTask<Void, Void, String>
    {
        String host;

        public LoginBySNSAccountTask(String _host)
        {
            super();
            host = _host;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected String doInBackground(Void... params)
        {
            // The connection state is read right after this call returns, so the result reflects
            // whatever state the helper reached by then.
            XMPPHelper.getInstance(mContext).loginBySNSAccount(host, mSnsToken);

            String result = null;
            // The SNS id is written to the server only after the connection reaches STATE_LOGGED_IN.
            // Otherwise the result stays null and onPostExecute shows login_fail.
            if(XMPPHelper.getInstance(mContext).getConnState()==XMPPHelper.STATE_LOGGED_IN)
            {
                // The full JID of the logged-in user; only its name part is sent with the SNS id.
                result = TXMPPConnection.getInstance().getUser();

                String userName = StringUtils.parseName(result);

                // update snsId to WAS.
                WasManager.getInstance().updateUserSNSId(userName, mFacebookId);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            // A non-empty result means the login succeeded; the name and server parts of the JID
            // become login_id and login_host.
            if(!TextUtils.isEmpty(result)) {
                String myId = StringUtils.parseName(result);
                String host = StringUtils.parseServer(result);

                mEditor.putString("login_host", host);
                mEditor.putString("login_id", myId);
                // This commit also applies the "add_roster" removal queued in onCreate.
                mEditor.commit();

                DBAdapter db = new DBAdapter(Loading.this);

                Cursor cursor = db.selectContactFriendsList(myId, "", "");

                if(cursor!=null) {
                    // With no local friends, a device with no contacts goes straight to
                    // ContactInsertTask. Otherwise the contact and add tables are cleared and the
                    // phonebook is sent through ContactManager, whose handler is mFacebookHandler.
                    if(cursor.getCount() == 0) {
                        if(mContactCount == 0)
                            executeContactInsertTask(); // 초기 서비스 입수시 연락처가 없을때.
                        else {
                            db.deleteAllContact();
                            db.deleteAllAdd();

                            mContactManager.sendPhonebookToWasServer(myId, mActivity, true);
                        }
                    } else {
                        // already contact DB.
                        Utils.dismissProgressDialog(mProgressDialog);
                        // The local DB already has friends, so only history, profiles and add
                        // times are synced before the main screen opens.
                        checkHistory();
                        ProfileUpdate();
                        checkFriendAddTime();
                        Intent intent = new Intent(Loading.this, ShotsActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                }

                cursor.close();
                db.close();
            } else {
                Utils.dismissProgressDialog(mProgressDialog);
                Toast.makeText(mContext, getString(R.string.login_fail), Toast.LENGTH_SHORT).show();
            }

        }
    }

    @SuppressLint("NewApi")
    private void executeLoginTask() {
        cancelLoginTask();
        mLoginTask = new LoginTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mLoginTask.execute();
        }
    }

    private void cancelLoginTask() {
        if(mLoginTask != null && mLoginTask.getStatus() != AsyncTask.Status.FINISHED) {
            mLoginTask.cancel(true);
        }
    }

    /**
     * Decides at startup whether a login is needed: false when an id is stored, after waiting for
     * an ongoing login, and true when no id is stored.
     */
    class LoginTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            mProgressDialog = Utils.showProgressDialog(mContext, null, getString(R.string.loading));
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean needLogin = true;
            String id = getSharedPreferences("shotly_preference", Context.MODE_PRIVATE).getString("login_id",
                    "");
            Log.v(TAG,"SharedPreferences : id =" + id);

            // With a stored id, the task sleeps 1 s and then polls every 500 ms while
            // XMPPHelper.mLoginProcess is true and the state is not STATE_LOGGED_IN. For example,
            // a login finishing at 1.8 s is seen at the 2.0 s poll.
            if(!TextUtils.isEmpty(id))
            {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {}

                Log.v(TAG, "XMPPHelper.mLoginProcess : " + XMPPHelper.mLoginProcess);
                int i = XMPPHelper.getInstance(mContext).getConnState();
                while(XMPPHelper.mLoginProcess && i != XMPPHelper.STATE_LOGGED_IN)
                {
                    try
                    {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    i = XMPPHelper.getInstance(mContext).getConnState();
                    // STATE_FAILED ends the wait early; needLogin is still set to false, so a
                    // stored id always leads to ShotsActivity.
                    if(i == XMPPHelper.STATE_FAILED) break;
                }
                needLogin = false;
            }
            return needLogin;
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            Utils.dismissProgressDialog(mProgressDialog);
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);

            Utils.dismissProgressDialog(mProgressDialog);
            if(result)
            {
                // no saved login id, show login layout
                showLoginLayout();

            }
            else
            {
                // The stored-login path syncs add times and profiles and then clears the stack
                // down to ShotsActivity.
                checkFriendAddTime();
                ProfileUpdate();
                Intent intent = new Intent(Loading.this, ShotsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();

            }
        }
    }


    public void ProfileUpdate() {
        // The throttle compares wall-clock times. For example, with a stored 1,000,000, a call at
        // 1,200,000 is skipped (it is not past 1,300,000) and a call at 1,400,000 runs. A stored 0
        // always runs.
        long lastinterval = mPrefs.getLong("profile_update", 0);
        String myId = mPrefs.getString("login_id", "");
        long system = System.currentTimeMillis();
        
    	if( lastinterval==0 || system > lastinterval+UPDATE_PROFILE_INTERVAL ) {
    		if(!TextUtils.isEmpty(myId)) {
        		// The timestamp is saved before the request is sent, and nothing happens at all
        		// without a login id.
        		mEditor.putLong("profile_update", System.currentTimeMillis());
        		mEditor.commit();
        		FriendsProfileUpdate(myId);
    		}
    	}
    	else
    	{
    		Log.v("moon", "시간안됨");
    	}
    }

    /**
     * Builds a request by concatenating strings, then starts ProFileUpdateTask with it.
     */
    public void FriendsProfileUpdate( String _myId )
    {
		DBAdapter dbAdapter = null;
    	Cursor cursor = null;
    	String update_date = "";
    	String friendId = "";
    	String jsonRequest = "";
		try 
		{
			dbAdapter = new DBAdapter(getApplicationContext());
			dbAdapter.openToRead();
			
			// The shape is {"vcard":[{"id":1,"userid":"a","vcard_uptdate":"..."},...]}, with
			// 1-based ids. With no friends, "{\"vcard\":[]}" is still sent.
			jsonRequest += "{\"vcard\":[";
			cursor = dbAdapter.selectContactFriendsList(_myId, "", "");
			if( cursor.getCount() != 0) { 
				int index = 0;
				while(cursor.moveToNext()) {
					friendId = cursor.getString(cursor.getColumnIndex("friend_id"));
					update_date = cursor.getString(cursor.getColumnIndex("profile_update"));
					// A missing date, stored as null or as the text "null", is sent as an empty
					// string.
					if(update_date == null || update_date.equals("null"))
						update_date = "";
					
					if(index > 0) {
						jsonRequest += ",";
					}
					jsonRequest += "\n{\"id\":"+(index+1)+","+
					"\"userid\":\""+ friendId + "\"," +
					"\"vcard_uptdate\":\"" + update_date +"\"}";
					
					index ++;
				}
			}
			jsonRequest += "]}";
			executeProFileUpdateTask(jsonRequest);
		}
		catch( Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(cursor != null && !cursor.isClosed() )
				cursor.close();
			
			if(dbAdapter!=null)
				dbAdapter.close();
		}
    }
    
    

	@SuppressLint("NewApi")
	private void executeProFileUpdateTask(String _jsonRequest)
	{
        mProFileUpdateTask = new ProFileUpdateTask(_jsonRequest);
        try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				// Runs on the thread pool so the network call does not wait behind other
				// AsyncTasks.
				mProFileUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else
			{
				mProFileUpdateTask.execute();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}


	}

    private class ProFileUpdateTask extends AsyncTask<String, Void, String>
    {
		String jsonData;

		public ProFileUpdateTask(String _jsonData)
		{
			super();
			jsonData = _jsonData;
		}

		@Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
        	String result = "";
			try
			{
				// Any exception turns into the literal "fail", which onPostExecute checks before
				// parsing.
				result = WasManager.getInstance().requestProfileUpdate(jsonData);

			} catch (Exception e)
			{
				e.printStackTrace();
				result = "fail";
			}
        	return result;
        }

        
        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
			// The reply must be an object with a "vcards" array. Each entry's "vcard" field is
			// itself a JSON string holding a "vcard" array, and the last element of that inner
			// array becomes the profile.
			boolean isFail = "fail".equals(result);
			DBAdapter dbAdapter = null;
			String myId = mPrefs.getString("login_id", "");
        	try {
        		if(!isFail){

			  		JSONObject json = new JSONObject(result);
				    JSONArray fslist = json.getJSONArray("vcards");
				    for(int i=0;i<fslist.length();i++){
				    	JSONObject friend = (JSONObject) fslist.get(i);
				    	String jid = friend.getString("userid");
				    	String vcard = friend.getString("vcard");
				    	String updateDate = friend.getString("vcard_uptdate");
				    	JSONObject vcardjson = new JSONObject(vcard);
				    	JSONArray vcardlist = vcardjson.getJSONArray("vcard");
				    	VcardVo vcardVo = null;
				        if(vcardlist != null){
						for(int j=0;j<vcardlist.length();j++){
							JSONObject info = (JSONObject) vcardlist.get(j);
		                    vcardVo = new VcardVo(
		                            info.optString("username"), //닉네임
		                            info.optString("profileImg"), //프로필 사진 uri
		                            info.optString("sex"), //성별
		                            info.optString("msg"),  //소개글
		                            info.optString("email"), //이메일
		                            info.optString("socialUrl")); //소셜 URL
						}
					}
						ProfileManager profileManager =  ProfileManager.getInstance();
						// Each returned profile is stored in ProfileManager under the friend's JID
						// and then written to the local row for (login id, jid) with the server's
						// update date.
						profileManager.setMyprofile(jid, vcardVo);
						
						try
						{
							dbAdapter = new DBAdapter(mContext);
							dbAdapter.updateProfile(myId, jid, vcardVo.getEmail(), vcardVo.getUserName(), vcardVo.getProfileImg(), vcardVo.getMsg(), updateDate);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
						finally
						{
							if(dbAdapter!=null)
								dbAdapter.close();
						}
				           } 
				    }
        		} catch (Exception e) { e.printStackTrace(); }
        	}
    }
}
