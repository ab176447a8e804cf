/*
 * Shows the shot history with one contact, named by the "jid" intent extra, and lets the user add
 * that contact as a friend, block or unblock them, or clear the history. onCreate calls init to
 * read the friend state from the local database, then starts LoadHistoryListTask. That task
 * fetches the block state, profile and message list off the main thread, then fills the list,
 * title and icon. An "ACTION_RECEIVED_MESSAGE" broadcast restarts the load, and clearing history
 * sends the same broadcast. The block and add-friend tasks share one progress dialog and end by
 * invalidating the options menu, so onPrepareOptionsMenu re-reads the block table and friend state
 * to set the menu and the button tag.
 */
package ly.shot.activity.shots;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import obdadex.android.ObdadexAgent;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import ly.shot.App;
import ly.shot.R;
import ly.shot.activity.coach.CoachMarkActivity;
import ly.shot.activity.common.ShotViewActivity;
import ly.shot.adapter.HistoryAdapter;
import ly.shot.cache.ImageCache;
import ly.shot.db.DBAdapter;
import ly.shot.helper.XMPPHelper;
import ly.shot.manager.ProfileManager;
import ly.shot.smack.chathist.ChatHistoryManager;
import ly.shot.util.Utils;
import ly.shot.vo.MessageVo;
import ly.shot.vo.VcardVo;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.TXMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Implements ImageCache.OnLoadedListener so that a profile image delivered by the cache can still
 * set the action bar icon. Implements View.OnClickListener for the two buttons in the no-friend
 * bar.
 */
public class HistoryActivity extends SherlockActivity implements ImageCache.OnLoadedListener, View.OnClickListener {
	

	private final String TAG = HistoryActivity.class.getSimpleName();

	private Context mContext = null;

	private ListView mListView = null;
	private HistoryAdapter mAdapter = null;
	/**
	 * Filled by the load task and indexed by position in the item click listener, so the adapter
	 * must be built from this same list.
	 */
	private ArrayList<MessageVo> mList = null;

	private String mJid = null;
	/**
	 * Starts empty, and the load task fetches the profile only while the user name is empty. Once
	 * a fetched profile has a name, later reloads reuse it.
	 */
	private VcardVo mVCard = null;
	
	/**
	 * Written by the load task from the server check and by the block menu item from the local
	 * block table.
	 */
	private boolean mIsBlock = false;


	private SharedPreferences mPrefs = null;
	private ProfileManager mProfileManager = null;
	private ImageCache mCache = null;
	private BlockFriendTask mBlockFriendTask = null;
	private AddFriendTask mAddFriendTask = null;
	private ProgressDialog mProgressDialog = null;
	
	
	private TextView mTextView = null;
	private String mNoFriendText = "";
	private Button mLeftBtn, mRightBtn;
	private LinearLayout mNoFriendLayout = null;

	private LoadHistoryListTask mLoadHistoryListTask = null;

	/**
	 * Any message arrival reloads the whole history for this contact, whichever contact the
	 * message came from.
	 */
	private BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ACTION_RECEIVED_MESSAGE".equals(action)) {
				executeLoadHistoryListTask();
			}
		}

	};

	/**
	 * Called by the image cache with a bitmap requested in loadPhoto, and replaces the action bar
	 * icon with it.
	 */
	@Override
	public synchronized void onLoad(long _id, Uri _imageUri, Bitmap _bitmap) {
		Drawable drawable = new BitmapDrawable(getResources(), _bitmap);
		getSupportActionBar().setIcon(drawable);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.history);
		ObdadexAgent.onPageView(this);
		init();
		// Registered after init so that mJid is set before any reload the broadcast triggers. It
		// is unregistered in onDestroy.
		registerReceiver(mRefreshReceiver, new IntentFilter("ACTION_RECEIVED_MESSAGE"));
		executeLoadHistoryListTask();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mRefreshReceiver);
		// An empty history jid marks that no history screen is open.
		App.setHistoryJid("");
	}

	/**
	 * 초기화
	 */
	private void init() {
		mContext = this;
		// The "jid" extra is required: a null value would throw at the equals check below.
		mJid = getIntent().getStringExtra("jid");
		initActionBar(mJid);

		// 현재 접속 아이디 , 노티 아이디 저장 
		App.setHistoryJid(mJid);
		// If the pending notification came from this contact, every notification of the app is
		// cancelled and the noti jid cleared.
		if (mJid.equals(App.getNotiJid())) {
			NotificationManager notiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notiManager.cancelAll();
			App.setNotiJid("");
		}

		mPrefs = getApplicationContext().getSharedPreferences("shotly_preference", MODE_PRIVATE);
		mCache = ImageCache.getInstance(this);
		mProfileManager = ProfileManager.getInstance();
		mVCard = new VcardVo();
		mListView = (ListView) findViewById(R.id.lstHistory);
		mTextView = (TextView)findViewById(R.id.nofriendTxt);
		mNoFriendLayout =	(LinearLayout)findViewById(R.id.layoutNoFriend);
		mLeftBtn = (Button)findViewById(R.id.btnLeft);
		mRightBtn = (Button)findViewById(R.id.btnRight);
		mLeftBtn.setOnClickListener(this);
		mRightBtn.setOnClickListener(this);
		DBAdapter db = null;
		Cursor c = null;

		//친구 상태 여부 확인 
		try {
			db = new DBAdapter(mContext);
			db.openToRead();

			// An empty result means the contact is not in the local friend list, so the no-friend
			// bar is shown. A null cursor leaves the bar's visibility as it was.
			c = db.selectContactFriendsList(mPrefs.getString("login_id",""), "", StringUtils.parseName(mJid));
			if(c != null) {
				if(c.getCount() == 0) {
					mNoFriendLayout.setVisibility(View.VISIBLE);
				}else {
					mNoFriendLayout.setVisibility(View.GONE);
				}
			}

		} catch(Exception e) {
			e.printStackTrace();
		}finally {
			if (c != null && !c.isClosed())
				c.close();
			if (db != null) 
				db.close();
		}
		// Runs on every call to init, including the calls that BlockFriendTask makes.
		initCoach();
	}


	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			executeAddFriendTask(mJid);
			break;
			
		case R.id.btnRight:
			// The tag is set only in onPrepareOptionsMenu. True means the contact is not blocked
			// yet, so the press blocks, and false means it unblocks.
			boolean isBlock = (Boolean)(v.getTag());
			executeBlockFriendTask(mJid,isBlock);
		}
	}


	/**
	 * 전체 보기 인트로 화면 
	 */
	private void initCoach() {
		// The coach screen opens whenever this preference is true or absent.
		boolean isShow = mPrefs.getBoolean("coach_type1",true);
		if(isShow){
			Intent it = new Intent(this,CoachMarkActivity.class);
			it.putExtra("coach_type",1);
			startActivity(it);
		}

	}

	/**
	 * Action Bar 초기화
	 */
	private void initActionBar(String jid) {
		ColorDrawable cd = new ColorDrawable(getResources().getColor(R.color.red_light));

		ActionBar bar = getSupportActionBar();
		bar.setBackgroundDrawable(cd);
		bar.setIcon(getResources().getDrawable(R.drawable.ico_thumb));
		bar.setDisplayHomeAsUpEnabled(true);
		// The title starts as the local part of the jid, so "alice@host" shows "alice". The load
		// task replaces it with the vCard user name.
		bar.setTitle(StringUtils.parseName(jid));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_history, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.v(TAG, "onPrepareOptionsMenu()");
		// Relies on the first item of menu_history holding a submenu, with block at index 0 and
		// add-friend at index 1.
		SubMenu subMenu = menu.getItem(0).getSubMenu();
		MenuItem menuBlock = subMenu.getItem(0);
		MenuItem menuFriendAdd = subMenu.getItem(1);

		// 블록 , 블록 해제 
		DBAdapter db = new DBAdapter(this);
		db.openToRead();
		Cursor c = db.selectBlockUser(StringUtils.parseName(mJid), StringUtils.parseServer(mJid));
		if (c != null) {
			// No row in the local block table means the contact is not blocked, so both the menu
			// and the button offer to block.
			if (c.getCount() == 0) {
				menuBlock.setTitle(getString(R.string.block));
				if(mRightBtn != null) {
					mRightBtn.setText(getString(R.string.block));
					mRightBtn.setTag(true);
				}
				
			} else {
				menuBlock.setTitle(getString(R.string.block_clear));
				if(mRightBtn != null) {
					mRightBtn.setText(getString(R.string.block_clear));
					mRightBtn.setTag(false);
				}
			}
		}
		c.close();

		// 친구 추가 , 친구 보기 
		String rosterType = XMPPHelper.getInstance(this).getFriendsType(mJid);
		Cursor cursor = db.selectContactFriendsList(mPrefs.getString("login_id",""), "", StringUtils.parseName(mJid));
		// The add item shows when the roster subscription is "from", meaning the contact receives
		// the user's presence but not the reverse, or when no local friend row exists.
		// AddFriendTask checks the same condition.
		if (  ((rosterType.equals("from")) || cursor.getCount() == 0 ) ) {
			menuFriendAdd.setVisible(true);
		} else {
			menuFriendAdd.setVisible(false);

		}
		cursor.close();
		db.close();

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		DBAdapter dbAdapter = new DBAdapter(this);
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;

		case R.id.addToFriends: // 친구 추가 
			executeAddFriendTask(mJid);
			supportInvalidateOptionsMenu();
			break;

		case R.id.block: // 차단
			Cursor cursor = dbAdapter.selectBlockUser(StringUtils.parseName(mJid), StringUtils.parseServer(mJid));
			if (cursor != null) {
				// The server list below must follow the same direction.
				mIsBlock = cursor.getCount() > 0;
				// No local block row starts a block; a row starts an unblock.
				if (cursor.getCount() == 0) {
					executeBlockFriendTask(mJid,true);
				} else {
					executeBlockFriendTask(mJid,false);
				}
				cursor.close();
			}
			
			//로컬 리스트 parsing
			if(!mIsBlock){
				ArrayList<String> bList = XMPPHelper.getInstance(this).getBlockList();
				if(bList != null){
					bList.add(mJid);
					XMPPHelper.getInstance(this).updateBlockList(bList);
				}
			}else{
				XMPPHelper.getInstance(this).updateBlockUser(mJid);
			}
			
			supportInvalidateOptionsMenu();
			break;


		case R.id.clearHistory: // 삭제
			// Server-side history is removed only when the local delete succeeds. The broadcast
			// and finish happen either way, so listening screens reload.
			if (dbAdapter.deleteShotWithJID(mJid)) {
				TXMPPConnection conn = TXMPPConnection.getInstance();
				ChatHistoryManager chm = new ChatHistoryManager(conn);
				chm.removeHistory(mJid);

			}
			Intent it = new Intent("ACTION_RECEIVED_MESSAGE");
			sendBroadcast(it);
			finish();
			break;

		}
		// Closed on every path, whichever item was chosen.
		dbAdapter.close();
		return super.onOptionsItemSelected(item);
	}

	private void loadPhoto(String _url) {
		try {
			// Each request gets a fresh cache ID. This activity is passed in as the listener, and
			// its onLoad sets the same icon.
			long imageID = mCache.getNewID();
			Bitmap bitmap = mCache.getBitmap(imageID, Uri.parse(_url), 100, 100, this);

			// A non-null bitmap is available at once and is shown now.
			if (bitmap != null) {
				Drawable drawable = new BitmapDrawable(getResources(), bitmap);
				getSupportActionBar().setIcon(drawable);
			}
		} catch (Resources.NotFoundException e) {
			Log.w(TAG, "setItemIconBitmap()\n" + e.toString());
		} catch (IOException e) {
			Log.w(TAG, "setItemIconBitmap()\n" + e.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Copies the contact's profile into the local contact table. If no row exists for this login
	 * and id, one is inserted; otherwise the existing row is updated by its "_id". AddFriendTask
	 * calls it on a background thread. A null cursor writes nothing.
	 */
	public void settingUser(String _jid ,String _domain) {
		String loginId = mPrefs.getString("login_id", "");
		VcardVo vo = new VcardVo();
		vo = mProfileManager.getProfile(_jid+"@"+_domain);
		DBAdapter db = new DBAdapter(this);
		Cursor c = db.selectContactFriendsList(loginId, "", _jid);
		if(c != null) {
			if(c.getCount() == 0) {
				db.insertContact(loginId, _jid, "", vo.getUserName(),"", vo.getEmail(), "", _domain, vo.getProfileImg(), vo.getMsg(), "", "0","", "1",true);

			}else {
				c.moveToFirst();
				int rowId =	c.getInt(c.getColumnIndex("_id"));
				db.updateContact(loginId, _jid, _domain, vo.getEmail(), vo.getUserName(), vo.getProfileImg(), vo.getMsg(), rowId,true);
			}
		}

		db.close();

	}

	/**
	 * One dialog is shared by all three tasks: the first call creates it and later calls show it
	 * again.
	 */
	private void showProgressDialog() {
		if (mProgressDialog == null)
			mProgressDialog = Utils.showProgressDialog(this,
					null,
					getString(R.string.loading));
		else
			mProgressDialog.show();
	}

	@SuppressLint("NewApi")
	private void executeLoadHistoryListTask() {
		// Cancelling the running load first means that when broadcasts come in fast, only the
		// latest load finishes. A cancelled task's onCancelled dismisses the dialog.
		cancelLoadHistoryListTask();
		mLoadHistoryListTask = new LoadHistoryListTask();
		// From Honeycomb on, a plain execute runs tasks one at a time, so the thread pool lets
		// this load run beside the block and add tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mLoadHistoryListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			mLoadHistoryListTask.execute(new Void[0]);
		}
	}

	private void cancelLoadHistoryListTask() {
		if (mLoadHistoryListTask != null &&	mLoadHistoryListTask.getStatus() != AsyncTask.Status.FINISHED)
			mLoadHistoryListTask.cancel(true);
	}

	@SuppressLint("NewApi")
	private void executeAddFriendTask(String _id) {
		// Starting a new add cancels one still running, so at most one add task writes at a time.
		cancelAddFriendTask();
		mAddFriendTask = new AddFriendTask(_id);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mAddFriendTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
			} else {
				mAddFriendTask.execute(new String[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void cancelAddFriendTask() {
		if (mAddFriendTask != null && mAddFriendTask.getStatus() != AsyncTask.Status.FINISHED) {
			mAddFriendTask.cancel(true);
		}
	}


	@SuppressLint("NewApi")
	private void executeBlockFriendTask(String _id,boolean _isBlock) {
		// As with adding, a block request still running is cancelled before the new one starts.
		cancelBlockFriendTask();
		mBlockFriendTask = new BlockFriendTask(_id,_isBlock);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mBlockFriendTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
			} else {
				mBlockFriendTask.execute(new String[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	private void cancelBlockFriendTask() {
		if (mBlockFriendTask != null && mBlockFriendTask.getStatus() != AsyncTask.Status.FINISHED) {
			mBlockFriendTask.cancel(true);
		}
	}

	private class LoadHistoryListTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			Log.v(TAG,"task end pre");
			showProgressDialog();
		}

		@Override
		protected void onCancelled() {
			Log.v(TAG,"task cancel");
			Utils.dismissProgressDialog(mProgressDialog);
			super.onCancelled();
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			// The results go into activity fields rather than the return value, and onPostExecute
			// reads them on the UI thread.
			mIsBlock = XMPPHelper.getInstance(mContext).checkBlockUser(mJid);
			if (TextUtils.isEmpty(mVCard.getUserName())) {
				mVCard = mProfileManager.getProfile(StringUtils.parseBareAddress(mJid));
			}
			DBAdapter db = new DBAdapter(HistoryActivity.this);
			db.openToRead();
			mList = db.selectHistoryWithJid(mJid);
			db.close();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Utils.dismissProgressDialog(mProgressDialog);

			// The adapter is built even for an empty list, so BlockFriendTask's
			// notifyDataSetChanged finds one once any load has finished.
			mAdapter = new HistoryAdapter(HistoryActivity.this, mList, mVCard.getUserName());
			if (mList != null && mList.size() > 0)
				mListView.setAdapter(mAdapter);
			else
				mListView.setAdapter(null);

			/* history Item Click Listener */
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> _adapter, View _view, int _position, long _id) {																																																			
					MessageVo vo = mList.get(_position);
					// Only an unread item whose state is "New" opens ShotViewActivity; clicks on
					// any other item are ignored.
					if(vo.getMread() == 0) {
						if("New".equals(vo.getMstate())){
							Log.v(TAG,"list click");
							Intent itShow = new Intent(HistoryActivity.this,ShotViewActivity.class);
							itShow.putExtra("vo", vo);
							startActivity(itShow);
						}
					}

				}
			});

			if (mVCard.getUserName() != null) {
				getSupportActionBar().setTitle(mVCard.getUserName());
				// Uses the user name, or the jid's local part when the name is empty. For
				// "bob@host" with an empty name, the text is formatted with "bob".
				mNoFriendText = String.format(mContext.getString(R.string.no_friends),mVCard.getUserName().length()> 0 ? mVCard.getUserName():StringUtils.parseName(mJid));
				mTextView.setText(mNoFriendText);
			}


			// The icon from initActionBar stays until a profile image loads.
			if (mVCard.getProfileImg() != null)
				loadPhoto(mVCard.getProfileImg());

			// Invalidating the menu makes onPrepareOptionsMenu re-read the block and friend state
			// after the reload.
			supportInvalidateOptionsMenu();
			Log.v(TAG,"task : end post");
		}

	}
	
	private class BlockFriendTask extends AsyncTask<String, Void, String> {
		/**
		 * True asks the server to block friendId, false to unblock; onPostExecute uses the same
		 * flag to choose the table change and the message.
		 */
		boolean isBlock = false;
		String friendId;
		public BlockFriendTask(String _id,boolean _isBlock) {
			friendId = _id;
			isBlock = _isBlock;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
			// Cancelling the shared dialog cancels this task, and its onCancelled dismisses the
			// dialog.
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface _dialog) {
					cancelBlockFriendTask();
				}
			});
			super.onPreExecute();
		} 
		
		@Override
		protected void onCancelled() {
			Utils.dismissProgressDialog(mProgressDialog);
			super.onCancelled();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			if(isBlock){
				result =  XMPPHelper.getInstance(HistoryActivity.this).setBlockUser(friendId);
			}else{
				result =  XMPPHelper.getInstance(HistoryActivity.this).updateBlockUser(friendId);
			}
			return result;

		}

		@Override
		protected void onPostExecute(String result) {
			Utils.dismissProgressDialog(mProgressDialog);
			// The local block table follows the server only when the call returned "ok". init()
			// then runs again to re-read the friend state and refresh the bar, and the reload
			// brings back the profile, title and icon that init() reset.
			if ("ok".equals(result)) {
				DBAdapter dbAdapter = new DBAdapter(HistoryActivity.this);
				if(isBlock){
					dbAdapter.insertBlockUser(StringUtils.parseName(friendId), StringUtils.parseServer(friendId));
					Toast.makeText(HistoryActivity.this, getString(R.string.user_block_add_ok_msg), Toast.LENGTH_SHORT).show();	
				}else{
					dbAdapter.deleteBlockUser(StringUtils.parseName(friendId), StringUtils.parseServer(friendId));
					Toast.makeText(HistoryActivity.this, getString(R.string.user_block_cancel_msg), Toast.LENGTH_SHORT).show();
				}
				
				dbAdapter.close();
				// Refreshes the rows on screen after the block table has changed.
				mAdapter.notifyDataSetChanged();
			} else {
				if(isBlock){
					Toast.makeText(HistoryActivity.this, getString(R.string.user_block_fail_msg), Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(HistoryActivity.this, getString(R.string.user_block_clear_fail_msg), Toast.LENGTH_SHORT).show();
				}
				
			}
			init();
			executeLoadHistoryListTask();
			supportInvalidateOptionsMenu();

			super.onPostExecute(result);
		}

	}

	private class AddFriendTask extends AsyncTask<String, Void, String> {
		String jid;
		public AddFriendTask(String _id) {
			jid = _id;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface _dialog) {
					cancelAddFriendTask();
				}
			});
			super.onPreExecute();
		} 
		
		@Override
		protected void onCancelled() {
			Utils.dismissProgressDialog(mProgressDialog);
			super.onCancelled();
		}

		@Override
		protected String doInBackground(String... params) {
			// Read before the local query, so the condition below matches the one that shows the
			// add menu item.
			String rosterType = XMPPHelper.getInstance(HistoryActivity.this).getFriendsType(jid);
			DBAdapter dbAdapter = null;
			Cursor c = null;
			Cursor c1 = null;
			String result = "fail";
			String myId = mPrefs.getString("login_id", "");
			String friendId = StringUtils.parseName(jid);
			String domain = StringUtils.parseServer(jid);

			SimpleDateFormat dateFormat= new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			Date currentTime =  new Date();
			String dDate = dateFormat.format(currentTime);

			try{
				dbAdapter = new DBAdapter(HistoryActivity.this);
				c = dbAdapter.selectContactFriendsList(myId, "", friendId);
				// When the contact is already a mutual friend with a local row, nothing is written
				// and the result is still "ok".
				if ((rosterType.equals("from")) || c.getCount() == 0) {
					TXMPPConnection conn = TXMPPConnection.getInstance();
					// With no live connection the roster step is skipped, but the local rows are
					// still written and the result is "ok".
					if (conn != null && conn.isConnected()) {
						Roster roster = conn.getRoster();
						// accept_all makes the roster accept incoming subscription requests
						// automatically. The contact is added under the name "receiver" in the
						// group "Friend".
						roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
						roster.createEntry(jid, "receiver", new String[]{"Friend"});
					}

					// Once added, the contact is removed from this login's suggested users.
					dbAdapter.deleteSuggestUser(myId, friendId);
					settingUser(friendId,domain); 

					// The friend-add date, a day-only "yyyy-MM-dd" string, is recorded only the
					// first time this contact is added.
					c1 = dbAdapter.selectFriendAddTime(friendId, "");
					if(c1 != null){
						if(c1.getCount() == 0) {
							dbAdapter.insertFriendAddTime(friendId, dDate);
						}
					}
				}
				// Reached only when nothing above threw; any exception leaves the result "fail".
				result = "ok";

			}catch(XMPPException e) {
				Log.e(TAG,e.toString());
				e.printStackTrace();
			}catch (Exception err) {
				Log.e(TAG,err.toString());
				err.printStackTrace();
			}finally {
				if(c != null && !c.isClosed())
					c.close();
				if(c1 != null && !c1.isClosed())
					c1.close();
				if(dbAdapter!= null)
					dbAdapter.close();
			}



			return result;

		}

		@Override
		protected void onPostExecute(String result) {
			Utils.dismissProgressDialog(mProgressDialog);
			if ("ok".equals(result)) {
				// Hides the no-friend bar at once, without waiting for a reload.
				mNoFriendLayout.setVisibility(View.GONE);
				Toast.makeText(HistoryActivity.this, getString(R.string.friend_add_ok), Toast.LENGTH_SHORT).show();	
								
			} else {
				Toast.makeText(HistoryActivity.this, getString(R.string.phonenumber_fail), Toast.LENGTH_SHORT).show();	
			}
			supportInvalidateOptionsMenu();
			super.onPostExecute(result);
		}

	}

}
