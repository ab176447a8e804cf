/*
 * Runs as a sticky background service that reacts to broadcasts and to changes in the phone's
 * contacts. A connectivity or Wi-Fi broadcast can start an XMPP login retry on its own thread. A
 * contact-update broadcast runs a background refresh when the stored interval has passed. That
 * refresh syncs friend lists, records roster entries as suggestions, registers blocked users, may
 * post a new-friend notification and stores the update time. It then asks the server for a polling
 * interval and re-arms the repeating alarm that sends the same broadcast. The "shotly_preference"
 * file is state shared by every callback, so onCreate must load it before registering them.
 */
package ly.shot.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import java.util.Collection;
import java.util.List;

import ly.shot.App;
import ly.shot.R;
import ly.shot.activity.contact.ContactViewPagerActivity;
import ly.shot.db.DBAdapter;
import ly.shot.helper.XMPPHelper;
import ly.shot.manager.BlockManager;
import ly.shot.manager.ContactManager;
import ly.shot.manager.ProfileManager;
import ly.shot.manager.SnsManager;
import ly.shot.manager.WasManager;
import ly.shot.util.NetworkUtil;
import ly.shot.util.Utils;
import ly.shot.vo.VcardVo;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.TXMPPConnection;
import org.jivesoftware.smack.util.StringUtils;

public class ShotlyService extends Service {
	
	private static final String TAG = ShotlyService.class.getSimpleName();
	/**
	 * Compared with each running service's class name in isServiceRunning, so it must equal this
	 * class's fully qualified name or detection always fails.
	 */
	private static final String SHOTLY_SERVICE_CLASS_NAME = "ly.shot.service.ShotlyService";
	/**
	 * Starts at 600000 ms (10 minutes). It is static and not final because LoadUpdateIntervalTask
	 * overwrites it with any positive server value, and initUpdateContact then uses that value for
	 * the rest of the process.
	 */
	private static long UPDATE_CONTACT_INTERVAL = 1000 * 60 * 10; 
	/**
	 * Serves as both a receiver filter action and the action of the alarm's PendingIntent, so the
	 * alarm ends up calling initUpdateContact.
	 */
	public static final String ACTION_CONTACT_UPDATE = "shotly_action_contact_update";
    /**
     * These match the platform's connectivity and Wi-Fi state broadcasts and are received only
     * while the dynamic registration in onCreate is active.
     */
    private final String ACTION_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
    private final String ACTION_WIFI_STATE_CHANGED = "android.net.wifi.WIFI_STATE_CHANGED";

	/**
	 * Keeps the last login thread so initLogin can skip starting another while one is still alive.
	 */
	private Thread mLoginThread;
	private SharedPreferences mPrefs = null;
	/**
	 * Assigned only when a positive polling interval arrives in
	 * LoadUpdateIntervalTask.onPostExecute.
	 */
	private AlarmManager mAlarmManager = null;
	/**
	 * The three task fields hold the latest instance so each execute method can cancel an
	 * unfinished one before starting a new one.
	 */
	private LoadUpdateIntervalTask mLoadUpdateIntervalTask = null;
	private UpdateContactTask mUpdateContactTask = null;
    private ContactManager mContactManager = null;
    private BlockManager mBlockManager = null;
    private UpdateExpiredMessageTask mUpdateExpiredMessageTask = null;
    
    public ShotlyService() {}
    
    @Override
	public void onCreate() {
        super.onCreate();
		Log.i(TAG, "onCreate");

		// Loaded before the observer and receiver are registered because both callbacks read
		// mPrefs.
		mPrefs = getSharedPreferences("shotly_preference", MODE_PRIVATE);
        // With notifyForDescendants false, only changes reported on this exact URI or its
        // ancestors reach mContactObserver.
        getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, mContactObserver);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_CONNECTIVITY_CHANGE);
        intentFilter.addAction(ACTION_WIFI_STATE_CHANGED);
        intentFilter.addAction(ACTION_CONTACT_UPDATE);
        // A bare string that must match the literal checked in mConnReceiver, because no constant
        // links the two.
        intentFilter.addAction("ACTION_DELETE_EXPIRED_MESSAGE");
        // Registered at runtime, so these actions are handled only between onCreate and onDestroy.
        registerReceiver(mConnReceiver, intentFilter);
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) { 
        super.onStartCommand(intent, flags, startId);
		Log.i(TAG, "onStartCommand");

        // START_STICKY makes the system recreate the service after it is killed, possibly with a
        // null intent. The intent is not read here, so that case is harmless.
        return START_STICKY;
    }
    
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so clients can only start this service.
		return null;
	}
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");

        // Undoes both registrations from onCreate; if either were left out, the receiver or
        // observer would outlive the service.
        unregisterReceiver(mConnReceiver);
        getContentResolver().unregisterContentObserver(mContactObserver);
	}
	
	/**
	 * Called on the main thread for connectivity and Wi-Fi broadcasts and does nothing without a
	 * network. needLogin is true when there is no connection instance or when its user is empty.
	 */
	private void initLogin(){
		if(NetworkUtil.isConnected(getApplicationContext())){
	        TXMPPConnection conn = TXMPPConnection.getInstance();
	        boolean needLogin = false;
	        if(conn == null){
	        	needLogin = true;
	        }else{
	        	String user = conn.getUser();
	        	if(TextUtils.isEmpty(user))
	        		needLogin = true;
	        }
    		int conn_state = XMPPHelper.getInstance(getApplicationContext()).getConnState();
    		Log.v(TAG, "state : "+XMPPHelper.getInstance(getApplicationContext()).getConnStateString());
    		
    		// Continues when the state is anything other than STATE_LOGGING_IN, or when it is that but the
    		// connection is missing or has no user; returns otherwise.
    		if(!((needLogin && conn_state != XMPPHelper.STATE_LOGGED_IN) || conn_state != XMPPHelper.STATE_LOGGING_IN))return;
    		
            // Ensures only one login thread runs at a time; a finished thread is simply replaced.
            if(mLoginThread != null && mLoginThread.isAlive())return;
    		
        	mLoginThread = new Thread(){
        		@Override
        		public void run() {
					// The static flag is set on the new thread before retryLogin starts, so it is
					// already true while the retry runs.
					XMPPHelper.mLoginProcess = true;
        			XMPPHelper.getInstance(getApplicationContext()).retryLogin();
        		}
        	};
        	mLoginThread.start();
		}
	}
	
	/**
	 * Example: with a 600000 ms interval and last_update 1000000, the task runs only once now
	 * passes 1600000. A last_update of 0 means no update has been stored yet and runs at once. An
	 * empty login_id skips the work and leaves last_update untouched.
	 */
	private void initUpdateContact(){
		
		long last_update = mPrefs.getLong("last_update", 0);
		String loginId = mPrefs.getString("login_id", "");
		final long now = System.currentTimeMillis();
		Log.v(TAG, "initUpdateContact : \nlastUpdate = "+last_update+" \nnow="+now+"\ninterval="+UPDATE_CONTACT_INTERVAL+"loginId = "+loginId);
		
        if(last_update == 0 || (now > (last_update + UPDATE_CONTACT_INTERVAL))){
        	if(!TextUtils.isEmpty(loginId))
        		executeUpdateContactTask();
        }

	}
	
	/**
	 * Runs on UpdateContactTask's background thread, in this order: contact friends, SNS friends,
	 * roster suggestions, block list, suggestion notification, timestamp, then rescheduling.
	 */
	private void updateContact(){
		Log.v(TAG, "updateContact!!");

    	ContactManager.getInstance(getApplicationContext()).updateContactFriendsList(getApplicationContext());
		
		SnsManager snsMgr = SnsManager.getInstance(getApplicationContext());
		boolean isSNSLogin = snsMgr.isLogin(getApplicationContext());
        // A missing key counts as true, so friend management is on until it is explicitly
        // disabled.
        boolean isManageFriend = mPrefs.getBoolean("manage_friend", true);
        if(isManageFriend){
            String token = mPrefs.getString("facebook_token", "");
            // SNS friends are fetched only when the SNS login is active and a stored token is
            // non-empty; the roster scan below does not depend on either.
            if(isSNSLogin && !TextUtils.isEmpty(token))
                SnsManager.updateFriendsList(getApplicationContext());
            
            searchRoster();
        }

        //block user 등록
		mBlockManager = BlockManager.getInstance(getApplicationContext());
		mBlockManager.setBlockUser();
		FriendSuggest();
		
        // The timestamp is written only after every step has run, so the next interval check
        // measures from the end of this refresh. commit blocks, which is acceptable on this
        // background thread.
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putLong("last_update", System.currentTimeMillis());
        edit.commit();
        
        // Fetches the server interval, and a positive value re-arms the alarm.
        executeLoadUpdateIntervalTask();

	}

    /**
     * Does nothing unless a connection exists and is connected. For each roster entry whose
     * subscription type prints as "from", it inserts a suggestion row (own name, friend name,
     * friend domain, empty display name, isSend "0") unless that pair is already stored. Errors
     * are printed, and the cursor and database are closed in finally.
     */
    public void searchRoster(){
        DBAdapter db = null;
        Cursor c = null;
        TXMPPConnection conn = TXMPPConnection.getInstance();
        if(conn != null && conn.isConnected()){
            try{
                Roster roster = conn.getRoster();
                db = new DBAdapter(getApplicationContext());
                Collection<RosterEntry> entries = roster.getEntries();
                for(RosterEntry entry : entries){
                    if(entry.getType().toString().equals("from")){
                        // c is reassigned for each matching entry and closed at the end of the
                        // loop body. The finally block only catches a cursor left open when an
                        // exception interrupts the loop.
                        c = db.selectSuggestUser(StringUtils.parseName(conn.getUser()), StringUtils.parseName(entry.getUser()));
                        if(c.getCount() == 0){
                        	String f_user_id = StringUtils.parseName(conn.getUser());
                        	String f_friend_id = StringUtils.parseName(entry.getUser());
                        	String f_friend_domain = StringUtils.parseServer(entry.getUser());
                        	String f_friend_name = "";
                        	String f_isSend = "0";
                            db.insertSuggestContact(f_user_id, f_friend_id, f_friend_domain, f_friend_name, f_isSend);
                        }
                        c.close();
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                if(c != null && !c.isClosed()) {
                    c.close();
                }
                if(db != null) {
                    db.close();
                }
            }
        }
    }

    /**
     * Walks the stored contact friends for login_id and fetches each friend's profile by JID. If a
     * row for that friend id exists, it rewrites it through db.updateContact using that row's _id.
     * Rows are skipped while there is no connected connection, and an empty list returns at once.
     */
    public void updateRoster(){

        DBAdapter db = null;
        Cursor c = null;
        String login_id = mPrefs.getString("login_id", "");
        try{
            db = new DBAdapter(getApplicationContext());
            ProfileManager pManager = ProfileManager.getInstance();
            TXMPPConnection conn = TXMPPConnection.getInstance();
            c = db.selectContactFriendsList(login_id, "","");
            String friend_id = "";
            String domain = "";
            int dbRowId = 0;
            VcardVo vo;
            if(c.getCount() == 0 ) return;
            while(c.moveToNext()){
                if(conn != null && conn.isConnected()){
                    friend_id = c.getString(c.getColumnIndex("friend_id"));
                    domain = c.getString(c.getColumnIndex("domain"));
                    vo = pManager.getProfile(friend_id+"@"+domain);
                    db.deleteContactUser(login_id);
                    Cursor SelectCur = db.selectContactFriendsList(login_id, "",friend_id);
                    if (SelectCur != null && SelectCur.getCount() > 0 ) {
                        SelectCur.moveToFirst();
                        dbRowId = SelectCur.getInt(SelectCur.getColumnIndex("_id"));
                        db.updateContact(login_id, friend_id, domain, vo.getEmail(), vo.getUserName(), vo.getProfileImg(), vo.getMsg(), dbRowId,false);
                    }
                    SelectCur.close();
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(c != null && !c.isClosed()) {
                c.close();
            }
            if(db != null) {
                db.close();
            }
        }
    }

	/**
	 * Requests every running service by passing Integer.MAX_VALUE as the limit. It keeps scanning
	 * after a match and returns true if any entry's class name matched.
	 */
	public static boolean isServiceRunning(Context context) {
		boolean running = false;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningServiceInfo> serviceList = am.getRunningServices(Integer.MAX_VALUE);
		for (int i=0; i<serviceList.size(); i++) {
			if (SHOTLY_SERVICE_CLASS_NAME.equals(serviceList.get(i).service.getClassName()) == true) {
				running = true;
			}
		}
		return running;
	}
	
	@SuppressLint("NewApi")
	private void executeLoadUpdateIntervalTask() {
		cancelLoadUpdateIntervalTask();
		mLoadUpdateIntervalTask = new LoadUpdateIntervalTask();
		try{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				mLoadUpdateIntervalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				mLoadUpdateIntervalTask.execute();
		}catch(Exception e){e.printStackTrace();}
	}

	private void cancelLoadUpdateIntervalTask() {
		// Absent or finished tasks are left alone; cancel(true) may interrupt a running one.
		if (mLoadUpdateIntervalTask == null || mLoadUpdateIntervalTask.getStatus() == AsyncTask.Status.FINISHED) return;
		mLoadUpdateIntervalTask.cancel(true);
	}
	
	@SuppressLint("NewApi")
	private void executeUpdateContactTask() {
		cancelUpdateContactTask();
		mUpdateContactTask = new UpdateContactTask();
		try{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				mUpdateContactTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				mUpdateContactTask.execute();
		}catch(Exception e){e.printStackTrace();}
	}

	private void cancelUpdateContactTask() {
		if (mUpdateContactTask == null || mUpdateContactTask.getStatus() == AsyncTask.Status.FINISHED) return;
		mUpdateContactTask.cancel(true);
	}

	/**
	 * Moves updateContact off the main thread; nothing happens on completion.
	 */
	private class UpdateContactTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			updateContact();
			return null;
		}

		@Override
		protected void onPostExecute(Void _result) {
		}
	}

	
	/**
	 * Any exception from the server request becomes 0. onPostExecute ignores 0, which keeps both
	 * the old interval and the existing alarm.
	 */
	private class LoadUpdateIntervalTask extends AsyncTask<Void, Void, Long> {
		@Override
		protected Long doInBackground(Void... params) {
			Long pollingTime = 0L;
			try {
				pollingTime = WasManager.getInstance().requestPollingTime();
			} catch (Exception e) {
				pollingTime = 0L;
			}
			return pollingTime;
		}

		@Override
		protected void onPostExecute(Long _result) {
			if (_result > 0) {
				UPDATE_CONTACT_INTERVAL = _result;
				
				Intent i = new Intent(ShotlyService.ACTION_CONTACT_UPDATE);
				// Request code 0 and the same action identify the same PendingIntent each time, so
				// cancel removes the earlier alarm before the new one is set. Example: a result of
				// 300000 fires 5 minutes from now and then every 5 minutes. ELAPSED_REALTIME does
				// not wake the device, so an alarm due during sleep is delivered on wake.
				PendingIntent pendingIntent  = PendingIntent.getBroadcast(getApplicationContext(), 0, i, 0);
				
				//기존 alram 취소
				
				mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				mAlarmManager.cancel(pendingIntent);
				
				//새로운 alram 등록
				mAlarmManager.setRepeating(
						AlarmManager.ELAPSED_REALTIME,
						SystemClock.elapsedRealtime() + UPDATE_CONTACT_INTERVAL,
						UPDATE_CONTACT_INTERVAL,
						pendingIntent
						);
			}
		}
	}
	
    /**
     * The database update runs in the background, and Utils.setExpiredAlram runs on the main
     * thread only after that update returns.
     */
    private class UpdateExpiredMessageTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            DBAdapter dbAdapter = new DBAdapter(getApplicationContext());
            dbAdapter.updateExpiredMessage();
            dbAdapter.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Utils.setExpiredAlram(getApplicationContext());
        }
    }
    
    /**
     * For each suggestion row pending notification, it loads the profile and marks the JID as
     * suggested if it is neither blocked nor already suggested. user_nm keeps the name of the last
     * such user, falling back to the id when the name is empty. Example: three rows where only the
     * second and third qualify give a notification naming the third.
     */
    private void FriendSuggest(){
    	
    	DBAdapter db = null;
    	Cursor cur = null;
    	String user_id = "";
    	String domain = "";
    	String jid = "";
    	String user_nm = "";
    	try{
	    	db = new DBAdapter(getApplicationContext());
    		cur = db.getNotiSendSuggestUser();
    		if (cur != null && cur.getCount() > 0) {
    			
    			while(cur.moveToNext()){
    				user_id = cur.getString(cur.getColumnIndex("friend_id"));
    				domain = cur.getString(cur.getColumnIndex("domain"));
    				jid = user_id+"@"+domain;
					//프로필 가져오기
					ProfileManager pManager = ProfileManager.getInstance();
					VcardVo vo = pManager.getProfile(jid);
					
					boolean isBlock = XMPPHelper.getInstance(getApplicationContext()).checkBlockUser(jid);
					boolean isSuggest = XMPPHelper.getInstance(getApplicationContext()).checkSuggestUser(jid);
					if(!isBlock && !isSuggest){
						user_nm = vo.getUserName();
                		if(TextUtils.isEmpty(user_nm))
                			user_nm = user_id;
                		XMPPHelper.getInstance(getApplicationContext()).setSuggestUser(jid);
					}
    			}
    		}
    		// user_nm is still empty only when no row qualified. In that case no notification is
    		// posted and the suggestion rows are not updated.
    		if(!"".equals(user_nm)){
    			App.setNotiJid(user_nm);
    			notiMessage(user_nm);
				db.updateSuggestUser(mPrefs.getString("login_id", ""));
    		}
        }catch(Exception e){
        	e.printStackTrace();
        }finally{
        	if (cur != null && !cur.isClosed()) {
        		cur.close();
        	}if(db != null){
        		db.close();
        	}
        }
    }

    /**
     * Notification id 0 makes each new-friend notice replace the previous one. FLAG_UPDATE_CURRENT
     * refreshes the extras of the existing PendingIntent, which passes position 1 to
     * ContactViewPagerActivity. The light blinks 1000 ms on and 1000 ms off.
     */
    private void notiMessage(String _from){
    	
    	Context ctx = getApplicationContext();
    	NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(ctx);
    	
    	notiBuilder.setTicker(ctx.getString(R.string.new_friends));
    	notiBuilder.setSmallIcon(R.drawable.ico_noti);
    	Bitmap large_icon = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ico_home);
    	notiBuilder.setLargeIcon(large_icon);
    	notiBuilder.setOnlyAlertOnce(true);
    	notiBuilder.setDefaults(getNotiMode());
    	notiBuilder.setLights(ctx.getResources().getColor(R.color.blue_light), 1000, 1000);
    	notiBuilder.setContentTitle(ctx.getString(R.string.new_friends));
    	notiBuilder.setContentText(String.format(ctx.getString(R.string.invite_friend_push_msg),_from));
    	
    	Intent notiIntent = new Intent(ctx, ContactViewPagerActivity.class);
    	notiIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	notiIntent.putExtra("position", 1);
    	PendingIntent pendingNotiIntent = PendingIntent.getActivity(ctx, 0, notiIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	notiBuilder.setContentIntent(pendingNotiIntent).setAutoCancel(true);
    	
    	NotificationManager notiMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    	notiMgr.notify(0, notiBuilder.build());
    }
    
    /**
     * Maps set_notification as follows: 0 or below gives sound and vibration, 1 gives sound only,
     * and any other positive value, such as 2, gives vibration only.
     */
    private int getNotiMode(){
    	SharedPreferences pref = getApplicationContext().getSharedPreferences("shotly_preference", Context.MODE_PRIVATE);
    	int mode = pref.getInt("set_notification", 0);
		return mode > 0 ? mode == 1 ? Notification.DEFAULT_SOUND : Notification.DEFAULT_VIBRATE : Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
    }
    
    @SuppressLint("NewApi")
    private void executeUpdateExpiredMessage() {
        cancelUpdateExpiredmessage();
        mUpdateExpiredMessageTask = new UpdateExpiredMessageTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            mUpdateExpiredMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            mUpdateExpiredMessageTask.execute();
    }

    private void cancelUpdateExpiredmessage() {
        if(mUpdateExpiredMessageTask == null || mUpdateExpiredMessageTask.getStatus() == AsyncTask.Status.FINISHED) return;
        mUpdateExpiredMessageTask.cancel(true);
    }
	
    /**
     * Runs on the main thread and checks each action separately. The slow work is handed to a
     * thread or an AsyncTask, so onReceive returns quickly.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context _context, Intent _intent) {
            String action = _intent.getAction();
            Log.v(TAG,"action : "+action);

            if(ACTION_CONNECTIVITY_CHANGE.equals(action) || ACTION_WIFI_STATE_CHANGED.equals(action)){
            	
                initLogin();
            }
            if(ACTION_CONTACT_UPDATE.equals(action)){
            	
            	initUpdateContact();
            }
            
            if("ACTION_DELETE_EXPIRED_MESSAGE".equals(action)){
            	Log.v("devtag", "action");
            	executeUpdateExpiredMessage();
            }
        }
    };


	/**
	 * The Handler is created when the service is constructed, so onChange runs on that thread's
	 * looper. Phonebook updates are skipped while no login_id is stored.
	 */
	private ContentObserver mContactObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange){
            String login_id = mPrefs.getString("login_id", "");
			if("".equals(login_id))
				return;
			mContactManager = ContactManager.getInstance(getApplicationContext());
			mContactManager.updatePhonebook(mPrefs.getString("login_id", ""), getApplicationContext(), false);
	    }
	};
}
