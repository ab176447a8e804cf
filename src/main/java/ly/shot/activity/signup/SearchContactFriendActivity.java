/*
 * Finds which phonebook contacts are already users and shows them as friends during signup. On
 * start a progress view runs and a background task uploads the phonebook through ContactManager,
 * which reports back by posting messages to this activity's handler. Message 0x04 starts a second
 * task that reads contact friends from the local database and, if the XMPP connection is up, adds
 * each contact user to the roster with automatic subscription acceptance. It builds a display
 * entry from the vCard profile, falling back to database values, and records the date each friend
 * was first added. init then shows the list or a no-friend message and stops the progress view;
 * the move button continues to SNS friend search, and back is ignored.
 */
package ly.shot.activity.signup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import ly.shot.R;
import ly.shot.adapter.SearchContactFriendsAdapter;
import ly.shot.custom.ShotlyProgress;
import ly.shot.db.DBAdapter;
import ly.shot.manager.ContactManager;
import ly.shot.manager.ProfileManager;
import ly.shot.vo.ContactVo;
import ly.shot.vo.VcardVo;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.TXMPPConnection;
import org.jivesoftware.smack.XMPPException;

public class SearchContactFriendActivity extends Activity {
	
	private ShotlyProgress mShotlyProgress;
	private Context mContext;
	private LinearLayout mSearchView;
	private SearchContactFriendsTask mSearchContactFriendsTask = null;
	private ContactManager mContactManager = null;
	private SearchContactFriendsAdapter mAdapter;
	private ListView mListView = null;
	private TextView mNofriend;
	/**
	 * Replaced with a fresh list each time the search task reaches the connected branch; init
	 * reads whatever it holds when called.
	 */
	private ArrayList<ContactVo> mList = null;
	private String mLoginId = "";
	private Activity mActivity;
	private ProfileManager mProfileManager;
	private SharedPreferences mPrefs;
	private ImageButton mMove;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_contact_friends);
		mActivity = this;
		mContext = this;
		mPrefs = mContext.getSharedPreferences("shotly_preference", Context.MODE_PRIVATE);
		mLoginId = mPrefs.getString("login_id", "");

		mShotlyProgress = (ShotlyProgress)findViewById(R.id.contact_count);
		mContactManager = ContactManager.getInstance(mContext);
		mProfileManager = ProfileManager.getInstance();
		// Registered before the upload task starts, so messages ContactManager posts back during
		// the upload reach this handler.
		mContactManager.setHandler(handler);

		mSearchView = (LinearLayout)findViewById(R.id.searchContactView);
		mNofriend = (TextView)findViewById(R.id.nofriend);
		mListView = (ListView)findViewById(R.id.friendlist);
		mList = new ArrayList<ContactVo>();
		
		mMove = (ImageButton)findViewById(R.id.BtnMove);
		mMove.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View _view) {
				Intent intent = new Intent(mContext, SearchSnsFriendActivity.class);
				startActivity(intent);
				finish();
			}
		});
		
		mShotlyProgress.start();
		// Plain execute(), unlike the search task, which uses the thread pool explicitly from
		// Honeycomb on.
		new ContactInsertTask().execute();
	}
	
	@SuppressLint("NewApi")
	private void executeSearchContactFriendsTask(){
		cancelSearchContactFriendsTask();
		mSearchContactFriendsTask = new SearchContactFriendsTask();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mSearchContactFriendsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			mSearchContactFriendsTask.execute();
		}
	}	
	
	private void cancelSearchContactFriendsTask(){
		if(mSearchContactFriendsTask != null && mSearchContactFriendsTask.getStatus() != AsyncTask.Status.FINISHED){
			mSearchContactFriendsTask.cancel(true);
		}
	}
	
	private class ContactInsertTask extends AsyncTask<Void, Void, String>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(Void... _params) {
			String result = null;
			// Runs on the background thread; the task always returns null, and the screen advances
			// only through the messages ContactManager posts.
			mContactManager.sendPhonebookToWasServer(mLoginId, mActivity, true);
			return result;
		}

		@Override
		protected void onPostExecute(String _result) {
			super.onPostExecute(_result);
		}
	}
	 
	
	class SearchContactFriendsTask extends AsyncTask<Void, Void, String> { 
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			DBAdapter db = null;
			Cursor c = null;
			try {
					try {
						db = new DBAdapter(mContext); 
						
						// Contact-user rows are deleted for this login id just before the friend
						// list is queried.
						db.deleteContactUser(mLoginId);
					    c = db.selectContactFriendsList(mLoginId, "", ""); 
					    
						TXMPPConnection conn = TXMPPConnection.getInstance();
						// With no live connection the task returns null before touching mList, yet
						// onPostExecute still runs init with whatever mList held.
						if (conn != null && conn.isConnected()) {
							Roster roster = conn.getRoster(); 

							VcardVo vcard = new VcardVo();

							// Only rows whose contact_user column is "1" become list entries; the
							// others are read and skipped.
							mList = new ArrayList<ContactVo>();
							if (c != null) { 
								while (c.moveToNext()) {
									String friendID = c.getString(c.getColumnIndex("friend_id"));
									String domain = c.getString(c.getColumnIndex("domain"));
									String screenName = c.getString(c.getColumnIndex("screen_name"));
									String userPic = c.getString(c.getColumnIndex("user_pic"));
									String isContactUser = c.getString(c.getColumnIndex("contact_user"));
									
									//자동인증
									if (isContactUser.equals("1")) {
										// A failed roster entry ends the whole task with null;
										// entries already added stay in mList, and the finally
										// block still closes the cursor and database.
										try {
											roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
											roster.createEntry(friendID + "@" + domain, "receiver", new String[] {"Friend"});
										} catch (XMPPException e) { 
											e.printStackTrace();
											return null;
										}  
										ContactVo contactVo = new ContactVo();
										vcard = mProfileManager.getProfile(friendID+"@"+domain);
										// The vCard name wins when it is neither null nor empty;
										// otherwise the database screen name is used, and the
										// image URL follows the same rule.
										if(!"".equals(vcard.getUserName())&&vcard.getUserName()!=null){
											contactVo.setFullName(vcard.getUserName());
										}
										else{
											contactVo.setFullName(screenName);
										}
										if(!"".equals(vcard.getProfileImg())&&vcard.getProfileImg()!=null){
											contactVo.setImageUrl(vcard.getProfileImg());
										}
										else{
											contactVo.setImageUrl(userPic);
										}
											
										// The date is kept as text such as year-month-day digits
										// joined by hyphens, formatted with the device's default
										// locale.
										SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
								        Date currentTime = new Date();
								        String addDate = dateFormat.format( currentTime );
								        
								        Cursor addTimeCursor = db.selectFriendAddTime(friendID,"");
								        // A date is inserted only when no add-time row exists for
								        // this friend, so the first recorded date is kept on later
								        // runs.
								        if(addTimeCursor!=null && addTimeCursor.getCount() == 0) {
								        	db.insertFriendAddTime(friendID,addDate);
								        }
								        addTimeCursor.close();
										
										mList.add(contactVo);
									}
								}
							}
						} else {
							return null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
			} finally {
				if (c != null && !c.isClosed()) {
					c.close();
				}
				if (db != null) {
					db.close();
				}
			}
			return "success";
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(String _result) {  
			super.onPostExecute(_result);
			// init is called whatever the result, including null from an abort, so the progress
			// view is always stopped.
			init();
		}
	}
	
	public void init() {
		// A null or empty list shows the no-friend text and hides the list; the adapter is created
		// only for a non-empty list.
		if (mList != null && mList.size() > 0) {
			mAdapter = new SearchContactFriendsAdapter(getApplicationContext(), mList,
					R.layout.search_friend_row);
			mListView.setAdapter(mAdapter);
		}  else {
			mNofriend.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			mListView.setAdapter(null);
		}
		// The search view is hidden in both branches once the result is shown.
		mSearchView.setVisibility(View.GONE);
		mShotlyProgress.stop();
	}
	
	// Back navigation is disabled on this signup step
	@Override
	public void onBackPressed() {
	}
	
	// Messages sent by ContactManager
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 0x04 starts the database search task, and 0x05 goes straight to init with the
			// current mList, skipping the search.
			case 0x04:
				executeSearchContactFriendsTask();
				break;
			case 0x05:
				init();
				break;
			default:
				break;
			}
		}
	};
	

}
