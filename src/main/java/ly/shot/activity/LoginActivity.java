/*
 * Signs a user in, either with an id and password or with the SNS account button (Weibo on Chinese
 * networks, Facebook elsewhere), then syncs contacts and checks the phone number before it opens
 * ShotsActivity. The id path goes from login to LoginByShotlyAccountTask, which resolves the
 * user's domain and logs into XMPP, and then to CheckLoginTask. The SNS path starts with
 * SnsManager, whose message 0 runs CheckSNSIDToWASTask and then either LoginBySNSAccountTask or
 * sign-up. Both paths may upload the phonebook through ContactManager; its message 4 runs
 * ContactInsertTask, which copies the roster, favorites and blocks into the local database. All
 * tasks share mProgressDialog, mPrefs and mResultPhoneNumber, and each step ends in
 * goShotsActivity, showPhoneNumberDialog or a toast.
 */
package ly.shot.activity;

import android.annotation.SuppressLint;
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
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import obdadex.android.ObdadexAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import ly.shot.App;
import ly.shot.R;
import ly.shot.activity.common.ResetPasswordActivity;
import ly.shot.activity.shots.ShotsActivity;
import ly.shot.activity.signup.SignUpActivity;
import ly.shot.db.DBAdapter;
import ly.shot.handler.WeakReferenceHandler;
import ly.shot.helper.XMPPHelper;
import ly.shot.manager.ContactManager;
import ly.shot.manager.ProfileManager;
import ly.shot.manager.SnsManager;
import ly.shot.manager.WasManager;
import ly.shot.smack.chathist.ChatHistoryManager;
import ly.shot.smack.chathist.ChatHistoryRes;
import ly.shot.util.AesUtil;
import ly.shot.util.ContryCodeHeadNumber;
import ly.shot.util.EnDecrypt;
import ly.shot.util.NetworkUtil;
import ly.shot.util.PhoneInfo;
import ly.shot.util.Utils;
import ly.shot.vo.VcardVo;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.TXMPPConnection;
import org.jivesoftware.smack.util.StringUtils;

public class LoginActivity extends SherlockActivity {
    private final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Time of the last click that checkDoubleClick accepted; 0 means no click has been accepted
     * yet.
     */
    private long mEntryTime = 0;
    private Context mContext;
    private ProfileManager mProfileManager;
    private SharedPreferences mPrefs;

    private EditText mEdtId;
    private EditText mEdtPwd;
    private TextView mResetPasswd;

    /**
     * The phone number the server holds for the logged-in user, taken from the fifth ';'-separated
     * field of a user info reply. It is written on background threads and read by handler message
     * 4.
     */
    private String mResultPhoneNumber = "";
    /**
     * The device's own number, in plain form. Every server number is decrypted and compared
     * against it.
     */
    private String mPhoneNumber = "";
    /**
     * Filled from the "facebook_id" preference when message 0 arrives, then sent to the server as
     * the SNS id.
     */
    private String mFbId = "";
    private String mSnsToken = "";

    private SharedPreferences.Editor mEditor;
    private SnsManager mSnsManager = null;
    private ContactManager mContactManager = null;
    
    /**
     * Each task field holds the latest instance, so that its execute method can cancel any run
     * still pending before it starts a new one.
     */
    private LoginByShotlyAccountTask mLoginByShotlyTask = null;
    private LoginBySNSAccountTask mLoginBySNSTask = null;
    private UpdatePhoneNumberToWasTask mUpdatePhoneNumberToWasTask = null;
    private CheckSNSIDToWASTask mCheckSNSIDToWASTask = null;
    private ContactInsertTask mContactInsertTask;
    
    private ArrayList<String> mFavoriteList = null;
    private ArrayList<String> mBlockList = null;
    private AesUtil mAesUtil = null;
    /**
     * Shared by all tasks; each onPreExecute that shows a dialog overwrites it. CheckLoginTask and
     * ContactInsertTask show none and dismiss whatever an earlier task left here.
     */
    private ProgressDialog mProgressDialog = null;
    /**
     * Row count of the device's contacts provider, taken in onCreate. Zero skips the phonebook
     * upload and runs ContactInsertTask directly.
     */
    private int mContactCount = 0;
    
 private SNSLoginHandler mSNSLoginHandler = new SNSLoginHandler(this);
    
    /**
     * Static, so it holds no implicit reference to the activity. Each message is forwarded to the
     * parent instance passed in by WeakReferenceHandler.
     */
    private static class SNSLoginHandler extends WeakReferenceHandler<LoginActivity> {

        public SNSLoginHandler(LoginActivity _parent) {
            super(_parent);
        }

        @Override
        protected void handleMessage(Message _msg, LoginActivity _parent) {
            _parent.onMessageReceived(_msg);
        }
    }
    
    /**
     * Code 0 means the SNS login finished: the id and token are read back from preferences and
     * checked on the server. Code 3 shows a timeout toast. Code 4 continues after the phonebook
     * upload, passing the server's number, which is normally encrypted, to ContactInsertTask.
     * Other codes are ignored.
     */
    private void onMessageReceived(Message _msg) {
        switch(_msg.what) {
            // SNS login finished
            case 0:
                mFbId = mPrefs.getString("facebook_id", "");
                mSnsToken = mPrefs.getString("facebook_token", "");
                executeCheckSNSIDToWASTask(mFbId);
                break;
                
            case 3:
                Toast.makeText(mContext, getString(R.string.network_timeout), Toast.LENGTH_SHORT).show();
                break;
                
            // phonebook sent to the server
            case 4:
                executeContactInsertTask(mResultPhoneNumber);
                break;
                
            default :
                break;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar();
        setContentView(R.layout.login);
        mContext = this;
        ObdadexAgent.onPageView(mContext);
        mSnsManager = SnsManager.getInstance(this);
        // Only the number of rows is needed here, so the cursor is closed right after counting.
        Cursor c = LoginActivity.this.getContentResolver()
                .query(ContactsContract.Contacts.CONTENT_URI, null,  null, null, null);
        
        mContactCount = c.getCount();
        c.close();
        mProfileManager = ProfileManager.getInstance();
        mPrefs = mContext.getSharedPreferences("shotly_preference", Context.MODE_PRIVATE);
        mContactManager = ContactManager.getInstance(LoginActivity.this);
        // This handler must be set before any sendPhonebookToWasServer call, because its message 4
        // is what continues the login after the upload.
        mContactManager.setHandler(mSNSLoginHandler);
        
        mPhoneNumber = ContryCodeHeadNumber.insertCountryNumber(mContext, false);
        
        mEditor = mPrefs.edit();
        mAesUtil = new AesUtil();
        Button snsBtn = (Button) findViewById(R.id.btnFacebook);
        // Only the label changes with the network; the click handler is the same for both SNS
        // services.
        if(PhoneInfo.isMccMncChina(this)){
            snsBtn.setText(R.string.login_with_weibo);
        } else {
            snsBtn.setText(R.string.login_with_facebook);
        }
        snsBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if(!checkDoubleClick()) {
                    // The handler is registered before loginConnect so that the SNS result comes
                    // back to onMessageReceived as message 0.
                    mSnsManager.setHandler(mSNSLoginHandler);
                    mSnsManager.loginConnect(LoginActivity.this);
                }
            }
        });
        mEdtId = (EditText) findViewById(R.id.edtEmail);
        mEdtPwd = (EditText) findViewById(R.id.edtPassword);
        mResetPasswd = (TextView) findViewById(R.id.btnResetPasswd);
        mResetPasswd.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(LoginActivity.this, ResetPasswordActivity.class);
                startActivity(intent);
                
            }
        });

        Button btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                login();
            }
        });
    }


    /**
     * Returns true for a click less than 1000 ms after the last accepted one, and a rejected click
     * does not move the timer. Example: a click at 5000 ms is accepted and stored. A click at 5600
     * ms is 600 ms later, so it is rejected. A click at 6200 ms is 1200 ms after 5000, so it is
     * accepted and stored.
     */
    private boolean checkDoubleClick() {
        if(mEntryTime == 0) {
            mEntryTime = System.currentTimeMillis();
        }else {
            if(System.currentTimeMillis() - mEntryTime < 1000) {
                return true;
            }
            mEntryTime = System.currentTimeMillis();
        }
        return false;
    }

    /**
     * Checks run in order: empty id, then empty password, then no network; the first failure shows
     * its toast and stops. TextUtils.isEmpty checks only length, so whitespace passes.
     */
    private void login() {
        String strId = mEdtId.getText().toString();
        String strPwd = mEdtPwd.getText().toString();

        if (TextUtils.isEmpty(strId)) {
            Toast.makeText(mContext, getString(R.string.search_user_edit_no), Toast.LENGTH_SHORT).show();
        }else if(TextUtils.isEmpty(strPwd)) {
            Toast.makeText(mContext, getString(R.string.enter_text_to_password), Toast.LENGTH_SHORT).show();
        }else {
            NetworkUtil.NET_STATE netState = NetworkUtil.checkStatus(mContext);
            if(netState == NetworkUtil.NET_STATE.NETWORK_NONE) {
                Toast.makeText(mContext, getString(R.string.network_fail), Toast.LENGTH_SHORT).show();
            } else {
                executeLoginByShotlyTask(strId, strPwd); 
            }
        }
    }
    
    private void initActionBar() {
        getSupportActionBar().setDisplayShowHomeEnabled(false);

    }
    
    /**
     * Fills the local message table from the server's chat history, but only when the table is
     * empty, so existing messages are never duplicated. Any exception is logged and swallowed; the
     * finally block closes the cursor and the adapter in every case. This runs on
     * ContactInsertTask's background thread.
     */
    private void checkHistory() {
        DBAdapter dbAdapter = null;
        Cursor cursor =null;
        
        try {
            dbAdapter = new DBAdapter(LoginActivity.this);
            cursor = dbAdapter.selectAllMessage();
            if (cursor != null) {
                int count = cursor.getCount();
                if (count == 0) {
                    List<ChatHistoryRes.Chat> chatList = getHistory();
                    if(chatList != null) {
                        dbAdapter.insertChatList(chatList);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if(dbAdapter != null && dbAdapter.isOpened()) {
                dbAdapter.close();
            }
        }
        
    }
    
    /**
     * Asks the server for the chat history of the bare address of the connected user. With no
     * connected connection, hisMgr stays null and the calls in the try fail, so the method returns
     * null, as it does for any other exception.
     */
    public List<ChatHistoryRes.Chat> getHistory() {
        Log.v(TAG, "History");
        TXMPPConnection conn = TXMPPConnection.getInstance();
        ChatHistoryManager hisMgr = null;
        if (conn != null && conn.isConnected()) {
            hisMgr = new ChatHistoryManager(conn);
        }
        List<ChatHistoryRes.Chat> chatList = null;
        try {
            String my = StringUtils.parseBareAddress(conn.getUser());
            chatList = hisMgr.getHistory(my);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return null;
        }

        // An empty list is turned into null, so callers only have to test for null.
        if (chatList.size() > 0)
            return chatList;
        else
            return null;

    }
    
    @SuppressLint("NewApi")
    private void executeLoginByShotlyTask(String _id, String _pwd) {
        cancelLoginByShotlyTask();
        mLoginByShotlyTask = new LoginByShotlyAccountTask(_id, _pwd);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mLoginByShotlyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                mLoginByShotlyTask.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cancelLoginByShotlyTask() {
        if(mLoginByShotlyTask != null && !mLoginByShotlyTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            // Not interrupted: a login cut off while it waits for the server's answer leaves the
            // connection half logged in for the next one. Its result is dropped.
            mLoginByShotlyTask.cancel(false);
            // Its dialog is closed now: its onCancelled only runs once doInBackground returns.
            Utils.dismissProgressDialog(mProgressDialog);
        }
    }
    
    @SuppressLint("NewApi")
    private void executeLoginBySNSTask(String _host) {
        cancelLoginBySNSTask();
        mLoginBySNSTask = new LoginBySNSAccountTask(_host);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mLoginBySNSTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                mLoginBySNSTask.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cancelLoginBySNSTask() {
        // With cancel(false), doInBackground still runs to its end; afterwards onCancelled runs
        // instead of onPostExecute, and here it only calls super.
        if(mLoginBySNSTask != null && !mLoginBySNSTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            // Not interrupted, as for the id login.
            mLoginBySNSTask.cancel(false);
        }
    }
    
    /**
     * The text depends on whether the server has a number at all. The dialog cannot be dismissed,
     * so the user must pick Yes, which sends the device number to the server, or No, which goes
     * straight to the main screen.
     */
    private void showPhoneNumberDialog(String _phone, boolean isContact) {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        String txt = "";
        if(_phone.equals(""))
            txt = getString(R.string.phonenumber_update_text);
        else
            txt = getString(R.string.phonenumber_check_text);
        
        alt_bld.setMessage(txt)
        .setCancelable(false).setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Sends the device number for the logged-in id (an SNS login leaves the id field empty).
                executeUpdatePhoneNumberToWasTask(mPrefs.getString("login_id", ""));
            }
        }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                goShotsActivity();
            }
        });
        alt_bld.show();
    }
    
    @SuppressLint("NewApi")
    private void executeUpdatePhoneNumberToWasTask( String _id){
        cancelUpdatePhoneNumberToWasTask();
        mUpdatePhoneNumberToWasTask = new UpdatePhoneNumberToWasTask(_id);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            mUpdatePhoneNumberToWasTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else{
            mUpdatePhoneNumberToWasTask.execute();
        }
    }

    private void cancelUpdatePhoneNumberToWasTask(){
        if(mUpdatePhoneNumberToWasTask != null && mUpdatePhoneNumberToWasTask.getStatus() != AsyncTask.Status.FINISHED){
            mUpdatePhoneNumberToWasTask.cancel(true);
        }
    }
    
    /**
     * Looks up the friend's vCard at friendId@domain and replaces any null field with "". It
     * inserts a local contact row for (login id, friend) when none exists, or else updates the
     * first existing row by its _id. It then records a friend add date when none is stored, and
     * finally calls deleteContactUser with the user's own id.
     */
    private void settingUser(DBAdapter _db, String _friendId, String _domain, String _phoneNum) {
        String myId = mPrefs.getString("login_id", "");
        VcardVo vcard = new VcardVo();
        vcard = mProfileManager.getProfile(_friendId + "@" + _domain);
        String name = "";
        String email = "";
        String url = "";
        String profile = "";
        
        if(vcard != null) {
            name = vcard.getUserName();
            email = vcard.getEmail();
            url = vcard.getProfileImg();
            profile = vcard.getMsg();
        }
        Cursor c = _db.selectContactFriendsList(myId, "", _friendId);
        if(name == null)
            name = "";
        if(email == null)
            email = "";
        if(url == null)
            url = "";
        if(profile == null)
            profile = "";
        int rowId = 0;
        if(c != null) {
            if (c.getCount() == 0) {
                _db.insertContact(myId, _friendId, "", name,
                        _phoneNum, email, "", _domain, url, profile, "", "0", "", "1", false);
            } else {
                c.moveToFirst();
                rowId = c.getInt(c.getColumnIndex("_id"));
                _db.updateContact(myId, _friendId, _domain, email, name, url,
                        profile, rowId, true);
            }

            // The add date is one day before the current date, in yyyy-MM-dd form in the default
            // locale. It is stored only when the friend has no add date yet.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            GregorianCalendar cal = new GregorianCalendar();
            cal.add(GregorianCalendar.DATE, -1);
            Date date = cal.getTime();
            String addDate = dateFormat.format(date);
            Cursor addTimeCursor = _db.selectFriendAddTime(_friendId, "");

            if(addTimeCursor != null) {
                if (addTimeCursor.getCount() == 0) {
                    _db.insertFriendAddTime(_friendId, addDate);

                }
            }
            addTimeCursor.close();
            c.close();
            _db.deleteContactUser(myId);
        }
    }
    
    @SuppressLint("NewApi")
    private void executeCheckSNSIDToWASTask(String _id) {
        cancelCheckSNSIDToWASTask();
        mCheckSNSIDToWASTask = new CheckSNSIDToWASTask(_id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mCheckSNSIDToWASTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mCheckSNSIDToWASTask.execute();
        }
    }

    private void cancelCheckSNSIDToWASTask() {
        if (mCheckSNSIDToWASTask != null && mCheckSNSIDToWASTask.getStatus() != AsyncTask.Status.FINISHED) {
            mCheckSNSIDToWASTask.cancel(true);
        }
    }
    
    @SuppressLint("NewApi")
    private void executeContactInsertTask(String _phoneNum) {
        cancelContactInsertTask();
        mContactInsertTask = new ContactInsertTask(_phoneNum);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mContactInsertTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                mContactInsertTask.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cancelContactInsertTask() {
        if (mContactInsertTask != null && mContactInsertTask.getStatus() != AsyncTask.Status.FINISHED) {
            mContactInsertTask.cancel(true);
        }
    }
    
    /**
     * ShotsActivity is started only when App.mIsShotsCreated is false, after a
     * "shotly_action_contact_update" broadcast. The activity is started with CLEAR_TOP. This
     * screen finishes in both cases, so an existing ShotsActivity below it comes back into view.
     */
    private void goShotsActivity() {
        if(!App.mIsShotsCreated) {
            Intent bcIntent = new Intent("shotly_action_contact_update");
            sendBroadcast(bcIntent);
            Intent intent = new Intent(LoginActivity.this, ShotsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    
    /**
     * Runs after a successful id login and is started with plain execute(), so it uses the serial
     * default executor. It fetches the server's phone number for the id and then decides between a
     * contact import and a number check.
     */
    class CheckLoginTask extends AsyncTask<Void, Void, String> {
        String mMyId = "";

        public CheckLoginTask(String _id) {
            mMyId = _id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            // For an "result:ok" reply whose fifth ';'-separated field is "phone:X", X becomes the
            // result. An ok reply whose fifth field lacks "phone" leaves the earlier value of
            // mResultPhoneNumber in place. Any other reply gives "".
            String result = WasManager.getInstance().requestUserInfo(mMyId);
            String[] temp = result.split(";");
            if (temp[0].equals("result:ok")) {
                if (temp[4].contains("phone")) {
                    mResultPhoneNumber = temp[4].replace("phone:", "");
                }
            } else
                mResultPhoneNumber = "";

            return mResultPhoneNumber;
        }

        @Override
        protected void onPostExecute(final String result) {
            DBAdapter db = new DBAdapter(LoginActivity.this);
            db.openToRead();
            // A local friend list that is empty for this id means a first login on this device:
            // the contact, add and add-time tables are cleared and a full sync starts. The
            // progress dialog stays open for ContactInsertTask to dismiss.
            Cursor mCursor = db.selectContactFriendsList(mMyId, "", "");
            if(mCursor != null) {
                Log.v(TAG, "mCursor = null");
                if (mCursor.getCount() == 0) {
                    db.deleteAllContact();
                    db.deleteAllAdd();
                    db.deleteAllFriendAddTime();
                    // With no device contacts there is nothing to upload, so the import runs at
                    // once with the device number. Its onPostExecute then matches that number
                    // directly and goes on.
                    if(mContactCount == 0)
                        executeContactInsertTask(mPhoneNumber);
                    else
                        mContactManager.sendPhonebookToWasServer(mPrefs.getString("login_id", ""), mContext, true);
                    
                } else {
                    // Without a device number there is nothing to compare, so the login goes
                    // straight on.
                    if (mPhoneNumber.equals("")) {
                        goShotsActivity();
                    } else {
                        String decResult = "";
                        try {
                            // If decryption fails, decResult stays "", which cannot match the
                            // non-empty mPhoneNumber checked just above.
                            decResult = mAesUtil.decrypt(result);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.v("midone", "res=" + result + ", dec=" + decResult + ", phone=" + mPhoneNumber);

                        if (decResult.equals(mPhoneNumber)) {
                            goShotsActivity();
                        } else {
                            // An empty server number also goes straight on; any other mismatch
                            // asks the user whether to replace the server's number.
                            if (result.equals(""))
                                goShotsActivity();
                            else
                                showPhoneNumberDialog(result, false);
                        }

                    }
                    Utils.dismissProgressDialog(mProgressDialog);
                }
            }
            mCursor.close();
            db.close();

        }
    }
    
    /**
     * Sends the device number for the given id. On exactly "result:ok;" a toast is shown and the
     * main screen opens. On "result:error;", or on any other reply, only a failure toast is shown,
     * the user stays on this screen and the dialog is closed.
     */
    private class UpdatePhoneNumberToWasTask extends AsyncTask<Void, Void, String>{
        String id;
        public UpdatePhoneNumberToWasTask(String _id){
            id = _id;
        }
        @Override 
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = Utils.showProgressDialog(mContext, null, getString(R.string.phonenumber_add));
        }
        @Override
        protected String doInBackground(Void... _params) {
            String phone = mPhoneNumber;
            if (!TextUtils.isEmpty(phone)) {
                try {
                    // Only the copy sent is encrypted; mPhoneNumber keeps the plain device number
                    // for later comparisons and retries. If encryption throws, the plain number
                    // is sent.
                    phone = mAesUtil.encrypt(phone);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return WasManager.getInstance().updateUserPhoneNumber(id, phone);
        }
        @Override
        protected void onPostExecute(String _result) {
            super.onPostExecute(_result);
            if(_result.equals("result:ok;")) {
                Toast.makeText(mContext, getString(R.string.phone_update_ok), Toast.LENGTH_SHORT).show();
                goShotsActivity();
            } else if(_result.equals("result:error;")) {
                Toast.makeText(mContext, getString(R.string.network_fail), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, getString(R.string.phonenumber_fail), Toast.LENGTH_SHORT).show();
            }
            Utils.dismissProgressDialog(mProgressDialog);
        }
    }
    
    private class ContactInsertTask extends AsyncTask<Void, Void, String>{
        String mPhoneNum ="";
        
        public ContactInsertTask(String _phoneNum){
            mPhoneNum = _phoneNum;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... _params) {
            DBAdapter dbAdapter = null;
            try {
                checkHistory();
                
                dbAdapter = new DBAdapter(LoginActivity.this);
                TXMPPConnection conn = TXMPPConnection.getInstance();
                if (conn != null) {
                    if (conn.isConnected()) {
                        
                        Roster roster = conn.getRoster();
                        Collection<RosterEntry> entries = roster.getEntries();
                        
                        Log.v(TAG, "엔트리 사이즈 " + entries.size());
                        for (RosterEntry entry : entries) {
                            Log.v(TAG, "entry : " + entry.toString());
                            // Entries with subscription type "from" are skipped; in XMPP this
                            // means the contact receives this user's presence but not the other
                            // way round. Every other entry is looked up on the server and written
                            // through settingUser.
                            if (!entry.getType().toString().equals("from")) {
                                String name = StringUtils.parseName(entry.getUser());
                                String host = StringUtils.parseServer(entry.getUser());
                                String result = WasManager.getInstance().requestUserInfo(name);
                                String tempPhoneNum = "";
                                // A null reply, or one with no ';', leaves the phone number empty
                                // instead of being split.
                                if(result != null && result.contains(";")) {
                                    String[] temp = result.split(";");
                                    if(temp[0].equals("result:ok") && temp[4].contains("phone")) {
                                        tempPhoneNum = temp[4].replace("phone:", "");
                                    }
                                }
                                
                                settingUser(dbAdapter, name, host, tempPhoneNum);
                            }
                        }
                    }
                }
                mFavoriteList = new ArrayList<String>();
                mFavoriteList = XMPPHelper.getInstance(LoginActivity.this).getFavoriteList();
                // Each favorite JID is reduced to its local part and flagged "1" for the logged-in
                // id.
                for (int i = 0; i < mFavoriteList.size(); i++) {
                    dbAdapter.updateFavoriteUser(
                            mPrefs.getString("login_id", ""),
                            StringUtils.parseName(mFavoriteList.get(i)), "1");
                }

                mBlockList = new ArrayList<String>();
                mBlockList = XMPPHelper.getInstance(LoginActivity.this).getBlockList();
                // Each blocked JID is stored as its local part and its server part.
                for (int i = 0; i < mBlockList.size(); i++) {
                    dbAdapter.insertBlockUser(StringUtils.parseName(mBlockList.get(i)),
                            StringUtils.parseServer(mBlockList.get(i)));
                }
                
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                if(dbAdapter != null)
                    dbAdapter.close();
            }
            
            // The number passed in is returned unchanged, whatever happened above, so
            // onPostExecute can always compare it.
            return mPhoneNum;
        }
        
        @Override
        protected void onPostExecute(String result) {
            // Matching the device number (the server's comes encrypted), or an empty number, goes
            // straight to the main screen. Anything else asks the user about the phone number.
            String decResult = "";
            try {
                decResult = mAesUtil.decrypt(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A raw match covers a call made with mPhoneNumber itself, when the device has no
            // contacts. A decrypted match covers the encrypted server number passed from message
            // 4.
            if (result.equals(mPhoneNumber) || decResult.equals(mPhoneNumber)) {
                goShotsActivity();
            } else {
                if(result.equals(""))
                    goShotsActivity();
                else
                    showPhoneNumberDialog(result, true);
            }   
            Utils.dismissProgressDialog(mProgressDialog);
            super.onPostExecute(result);
        }
        
        
    }
    
    /**
     * Asks the server whether the SNS id already belongs to an account. The reply decides between
     * logging in, signing up and showing a network error.
     */
    private class CheckSNSIDToWASTask extends AsyncTask<Void, Void, String> {
        String id;

        public CheckSNSIDToWASTask(String _id) {
            id = _id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = Utils.showProgressDialog(mContext, null,
                    getString(R.string.loading));
        }

        @Override
        protected String doInBackground(Void... _params) {
            return WasManager.getInstance().requestUserInfoWithSNS(id);
        }

        @Override
        protected void onPostExecute(String _result) {
            super.onPostExecute(_result);
            // A null reply, or one without ';', is treated as a network failure.
            if (_result != null && _result.contains(";")) {
                String[] temp = _result.split(";");

                if (temp[0].equals("result:ok")) {
                    String host = "";
                    // The domain is the third ';'-separated field; if that field lacks "domain",
                    // the host stays "" and the login is still attempted.
                    if (temp[2].contains("domain"))
                        host = temp[2].replace("domain:", "");
                    executeLoginBySNSTask(host);
                } else if(temp[0].equals("result:no")) {
                    Intent intent = new Intent(mContext, SignUpActivity.class);
                    intent.putExtra("fbLogin", true);
                    startActivity(intent);
                    finish();
                } else if(temp[0].equals("result:net_error")) {
                    Toast.makeText(mContext, getString(R.string.network_fail), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, getString(R.string.network_fail), Toast.LENGTH_SHORT).show();
                }
            }else {
                Toast.makeText(mContext, getString(R.string.network_fail), Toast.LENGTH_SHORT).show();
            }
            Utils.dismissProgressDialog(mProgressDialog);
        }
    }
    
    /**
     * Logs into XMPP with the stored SNS token and records the SNS id and phone number on the
     * server. On success it either starts a first-time contact sync or goes straight to the main
     * screen.
     */
    private class LoginBySNSAccountTask extends AsyncTask<Void, Void, String> {
        ProgressDialog mProgressDlg;
        String mHost;
        String mUser;
        
        public LoginBySNSAccountTask(String _host){
            mHost = _host;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = Utils.showProgressDialog(LoginActivity.this, null,
                    getString(R.string.loading));
        }
        
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
        
        @Override
        protected String doInBackground(Void... _params) {
            // The login call's own return value is not used; success is read back from the
            // connection state afterwards.
            XMPPHelper.getInstance(mContext).loginBySNSAccount(mHost, mSnsToken);

            int state = XMPPHelper.getInstance(mContext).getConnState();
            // Only STATE_LOGGED_IN counts as a successful login.
            if (state == XMPPHelper.STATE_LOGGED_IN) {
                String user = StringUtils.parseName(TXMPPConnection.getInstance().getUser());
                // Links the SNS id to the account that has just logged in.
                WasManager.getInstance().updateUserSNSId(user, mFbId);
                
                // As in CheckLoginTask, the fifth field "phone:X" sets mResultPhoneNumber, which
                // message 4 later passes on. mUser is set only on an ok reply.
                String[] temp = WasManager.getInstance().requestUserInfo(user).split(";");
                if (temp[0].equals("result:ok")) {
                    mUser = user;
                    if (temp[4].contains("phone"))
                        mResultPhoneNumber = temp[4].replace("phone:", "");
                }     
                return "success";
            } else {
                return "fail";
            }
        }
        
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("success")) {
                // The host and id are committed before the sync starts, because
                // sendPhonebookToWasServer reads "login_id" back from the preferences.
                mEditor.putString("login_host", mHost);
                mEditor.putString("login_id", mUser);
                mEditor.commit();
                DBAdapter db = new DBAdapter(LoginActivity.this);
                db.openToRead();
                Cursor cursor = db.selectContactFriendsList(mUser, "", "");
                if(cursor != null) {
                    // As in CheckLoginTask, an empty local friend list clears the tables and
                    // syncs. Unlike it, a non-empty list goes straight to the main screen without
                    // a phone number check.
                    if (cursor.getCount() == 0) {
                        db.deleteAllContact();
                        db.deleteAllAdd();
                        db.deleteAllFriendAddTime();
                        if(mContactCount == 0)
                            executeContactInsertTask(mPhoneNumber);
                        else
                            mContactManager.sendPhonebookToWasServer(mPrefs.getString("login_id", ""), mContext, true);
                    } else {
                        Utils.dismissProgressDialog(mProgressDialog);
                        goShotsActivity();
                    }
                }
                db.close();
            } else {
                Utils.dismissProgressDialog(mProgressDialog);
                Toast.makeText(mContext, getString(R.string.login_fail), Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Resolves the id's domain on the server and then logs into XMPP there. The final result
     * string, whether from a reply or an exception message, selects the branch in onPostExecute.
     */
    private class LoginByShotlyAccountTask extends AsyncTask<Void, Void, String>{
        String mId;
        String mPassword;
        
        public LoginByShotlyAccountTask(String _id, String _pwd){
            mId = _id;
            mPassword = _pwd;
        }
        @Override
        protected void onPreExecute() {
            mProgressDialog = Utils.showProgressDialog(LoginActivity.this, null,
                    getString(R.string.loading));
            super.onPreExecute();
        }
        
        @Override
        protected void onCancelled() {
            super.onCancelled();
            Utils.dismissProgressDialog(mProgressDialog);
        }
        
        @Override
        protected String doInBackground(Void... params) {
            String result = "";
            try {
                // An ok reply's second field gives the domain; for example "result:ok;domain:H"
                // gives host H. That host and a "SYNC" flag are committed before the XMPP login. A
                // non-ok reply is returned unchanged.
                result = WasManager.getInstance().requestUserId(mId);

                String[] temp = result.split(";");
                if (temp[0].equals("result:ok")) {
                    String host = "";
                    if (temp[1].contains("domain"))
                        host = temp[1].replace("domain:", "");
                    mEditor.putString("login_host", host);
                    mEditor.putString("login_sync", "SYNC");
                    mEditor.commit();
                    // From here on the result is whatever string the XMPP login returns, and
                    // "success" is the only one treated as a login.
                    result = XMPPHelper.getInstance(mContext).loginByShotlyAccount(mId, mPassword, host);
                }
            } catch (Exception e) {
                Log.e(TAG, "LoginByShotlyAccountTask : " + e.toString());
                // The exception message becomes the result string and is matched by onPostExecute
                // like any reply; an exception without a message gives "null".
                result = String.valueOf(e.getMessage());
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if ("success".equals(result)) {
                String encPwd = "";
                try {
                    // If encoding throws, "" is stored as the password.
                    encPwd = EnDecrypt.getEnCodeData(mPassword);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mEditor.putString("login_id", mId);
                mEditor.putString("login_pwd", encPwd);
                mEditor.commit();

                new CheckLoginTask(mId).execute();
            } else if (result.contains("result:error")) {
                Utils.dismissProgressDialog(mProgressDialog);
                mEditor.remove("login_id");
                mEditor.remove("login_pwd");
                mEditor.remove("login_sync");
                mEditor.commit();
                Toast.makeText(mContext, R.string.no_id, Toast.LENGTH_SHORT)
                        .show();
            } else if (result.startsWith("result:net_error")) {
                Utils.dismissProgressDialog(mProgressDialog);
                Toast.makeText(mContext, getString(R.string.network_fail), Toast.LENGTH_SHORT).show();
            } else if (result.contains("not-allowed(405)")) {
                Utils.dismissProgressDialog(mProgressDialog);
                Toast.makeText(mContext, getString(R.string.password_match_fail), Toast.LENGTH_SHORT).show();
            } else {
                Utils.dismissProgressDialog(mProgressDialog);
                mEditor.remove("login_id");
                mEditor.remove("login_pwd");
                mEditor.remove("login_sync");
                mEditor.commit();
                Toast.makeText(mContext,
                        getString(R.string.login_fail), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
