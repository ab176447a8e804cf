/*
 * Shows a user's profile and, depending on how that user relates to the logged-in account, offers
 * actions to edit, send a shot, block, unblock, favourite, or return a choice to the caller.
 * onCreate reads the intent extras and starts LoadProfileTask. That task loads the vcard through
 * ProfileManager and, for another user's jid, sorts the relationship out by rewriting mProfileType
 * from the local contact and block tables. The layout is inflated and setupProfile runs only after
 * that task finishes, so the view fields stay null until then. Favourite and block changes run in
 * their own tasks, call the server through XMPPHelper, mirror the result in the local database and
 * report back through setResult.
 */
package ly.shot.activity.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import obdadex.android.ObdadexAgent;

import java.util.ArrayList;

import ly.shot.R;
import ly.shot.activity.camera.CameraActivity;
import ly.shot.activity.setting.EditProfileActivity;
import ly.shot.cache.ImageCache;
import ly.shot.db.DBAdapter;
import ly.shot.helper.XMPPHelper;
import ly.shot.manager.ProfileManager;
import ly.shot.util.NetworkUtil;
import ly.shot.util.NetworkUtil.NET_STATE;
import ly.shot.util.Utils;
import ly.shot.vo.VcardVo;

import org.jivesoftware.smack.util.StringUtils;

public class ProfileActivity extends Activity{
	private final String TAG = ProfileActivity.class.getSimpleName();
	
	/**
	 * Profile kind: 0 for the user's own profile, 1 for a contact, 2 for someone not in the
	 * contact list, 3 for a blocked contact. It starts from the "profile_type" extra, and for any
	 * value but 0 LoadProfileTask overwrites it once its database lookups succeed.
	 */
	private int mProfileType = -1;
	private VcardVo mProfileVo = null;
	private String mJid = null;
	/**
	 * Time of the last accepted click, or 0 before the first one. checkDoubleClick reads and
	 * updates it for every button.
	 */
	private long mEntryTime = 0;
	/**
	 * List position passed by the caller, or -1 when absent. When it is set, unblocking is handed
	 * back to the caller instead of being done here.
	 */
	private int mPosition = -1;
	private LinearLayout mButtonLayout = null;
	private ImageView mImgPhoto = null;
	private TextView mTvNickName = null;
	private TextView mTvUserId = null;
	private TextView mTvHomePage = null;
	private TextView mTvComment = null;
	private LoadProfileTask mLoadProfileTask = null;
	private Button mBtnLeft = null;
	private Button mBtnRight = null;
	private Button mBtnFavorite = null;
	private ProfileManager mProfileManager = null;
	private SharedPreferences mPrefs = null;
	private BlockFriendTask mBlockFriendTask;
	private ImageCache mCache = null;
	private String mLoginId = "";
	/**
	 * Sampled once in onCreate, so every network check in the click handlers sees the state from
	 * launch.
	 */
	private NET_STATE mNetState;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window is set up before super.onCreate, because requestWindowFeature has to happen
		// before any content is set; setContentView only runs later, in initContentView.
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		ObdadexAgent.onPageView(this);  
		mNetState = NetworkUtil.checkStatus(this);
		mProfileManager = ProfileManager.getInstance();
		mProfileVo = new VcardVo();
		mPrefs = getSharedPreferences("shotly_preference",Context.MODE_PRIVATE);
		mLoginId = mPrefs.getString("login_id", "");	
		mCache = ImageCache.getInstance(this);
		mProfileType = getIntent().getIntExtra("profile_type", -1);
		mJid = getIntent().getStringExtra("jid");
		mPosition = getIntent().getIntExtra("position", -1);
		// No layout is set here. Until the load finishes, only the progress dialog is visible over
		// the transparent window.
		executeLoadProfileTask();
	}
	
	/**
	 * Has to run before setupProfile, which uses every view found here.
	 */
	private void initContentView(){
		setContentView(R.layout.profile);
		mButtonLayout = (LinearLayout)findViewById(R.id.layout_bottom);	
		mImgPhoto = (ImageView)findViewById(R.id.imgPhoto);
		mTvNickName = (TextView)findViewById(R.id.txtNickName);
		mTvUserId = (TextView)findViewById(R.id.txtUserId);
		mTvHomePage = (TextView)findViewById(R.id.txtHomePage);
		mTvComment = (TextView)findViewById(R.id.txtComment);
		mBtnLeft = (Button)findViewById(R.id.btnLeft);
		mBtnRight = (Button)findViewById(R.id.btnRight);
		mBtnFavorite = (Button)findViewById(R.id.btnFavorite);	
	}
	
	@SuppressLint("NewApi")
	private void executeLoadProfileTask(){
		// Any earlier load still running is cancelled first, so two tasks never both write
		// mProfileVo and mProfileType.
		cancelLoadProfileTaskIfNotFinished();
		mLoadProfileTask = new LoadProfileTask();
		try {
			// From Honeycomb on, plain execute() runs tasks one after another on a single thread.
			// The thread pool lets this load run alongside other tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mLoadProfileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				mLoadProfileTask.execute();
			}
		} catch (Exception e) {
	         e.printStackTrace();
		}	 
	}
	
	private void cancelLoadProfileTaskIfNotFinished() {
		if (mLoadProfileTask != null && mLoadProfileTask.getStatus()!= Status.FINISHED) {
			mLoadProfileTask.cancel(true);
		}	
	}
	
	private class LoadProfileTask extends AsyncTask<Void, Void, Void>{
		ProgressDialog mProgressDlg = null;
		
		@Override
		protected void onPreExecute() {				
			// Cancelling the dialog finishes the activity. onDestroy then cancels this task, so
			// onCancelled runs instead of onPostExecute.
			mProgressDlg = Utils.showProgressDialog(ProfileActivity.this, null , getString(R.string.loading));
			mProgressDlg.setCancelable(true);
	        mProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
                public void onCancel(DialogInterface _dialog) {
	                finish();     
                }
			});
			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			// Only the dialog is cleaned up here; no profile is shown.
			Utils.dismissProgressDialog(mProgressDlg);
			super.onCancelled();
		}

		@Override
		protected Void doInBackground(Void... params) {
			DBAdapter dbAdapter = null;
			Cursor cursorContact = null;
			Cursor cursorBlock = null;
			String myId = mPrefs.getString("login_id", "");
			String myHost = mPrefs.getString("login_host", "");
			String myJid = myId + "@" + myHost;
			try {
				// For the user's own profile only the vcard is fetched, and mProfileType stays 0.
				if (mProfileType == 0) {			
					mProfileVo = mProfileManager.getProfile(myJid);
				} else {
					mProfileVo = mProfileManager.getProfile(mJid);
					String userName = StringUtils.parseName(mJid);
					String userHost = StringUtils.parseServer(mJid);
					dbAdapter = new DBAdapter(ProfileActivity.this);				
					dbAdapter.openToRead();
					// No contact row gives 2, whatever the block table holds. A contact row plus a
					// block row gives 3, and a contact row alone gives 1. If getProfile or a query
					// throws, the catch keeps the incoming mProfileType. mProfileVo then keeps
					// whatever it held, at first the empty VcardVo from onCreate.
					cursorContact = dbAdapter.selectContactFriendsList(myId, "", userName);
					cursorBlock = dbAdapter.selectBlockUser(userName, userHost);
					if (cursorContact.getCount() == 0) {					
						mProfileType = 2;
						Log.v(TAG,"친구 아님");				
					} else {
						if (cursorBlock.getCount() > 0) {
							mProfileType = 3;
						} else {
							mProfileType = 1;						
						}
					}	
				}	
			} catch (Exception e){
				e.printStackTrace();
			} finally{
				// The cursors and the adapter are closed whether or not a query failed.
				if (cursorContact != null && !cursorContact.isClosed()) {
					cursorContact.close();
				}
				
				if (cursorBlock != null && !cursorBlock.isClosed()) {
					cursorBlock.close();
				}
				
				if (dbAdapter != null) {
					dbAdapter.close();
				}				
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			Utils.dismissProgressDialog(mProgressDlg);
			// A null vcard leaves the activity with no content view, so only the transparent
			// window remains.
			if (mProfileVo != null) {
				initContentView();
				setupProfile();
			}		
			super.onPostExecute(result);
		}
	}
	
	private void setupProfile() {
		if (mProfileVo != null) {			
			if (!TextUtils.isEmpty(mProfileVo.getUserName())) {
				mTvNickName.setText(getString(R.string.my_name) + " " + mProfileVo.getUserName());	
			}			
			String userId;
			// The own profile takes its id from preferences and hides the star. Other profiles
			// show the local part of the jid.
			if (mProfileType == 0) {					
				if (mPrefs == null) {		
					mPrefs = getSharedPreferences("shotly_preference",Context.MODE_PRIVATE);
				}
				userId = mPrefs.getString("login_id", "");
				mBtnFavorite.setVisibility(View.INVISIBLE);
			} else {
				userId = StringUtils.parseName(mJid);
				mBtnFavorite.setVisibility(View.VISIBLE);
				// Holds "0" (not a favourite), "1" (favourite) or "2" (lookup failed, star
				// hidden). The click handler keeps this value, but FavoriteTask re-runs
				// setupProfile, which installs a fresh listener.
				final String favoriteState = getFavoriteUser(mJid);
				if ("0".equals(favoriteState)) {
					mBtnFavorite.setBackgroundResource(R.drawable.btn_star_empty);
				} else if ("1".equals(favoriteState)){
					mBtnFavorite.setBackgroundResource(R.drawable.btn_star_fill);
				} else {
					mBtnFavorite.setVisibility(View.GONE);
				}
				
				mBtnFavorite.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!checkDoubleClick()) {
							if (mNetState == NET_STATE.NETWORK_NONE) {
								Toast.makeText(ProfileActivity.this, getString(R.string.network_fail), Toast.LENGTH_SHORT).show();	
							} else {
								new FavoriteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, favoriteState);
							}					
						}
					}			
				});	
			}	
			
			if (!TextUtils.isEmpty(userId)) {
				mTvUserId.setText(getString(R.string.my_id) + " " + userId);		
			}	
			mTvComment.setText(mProfileVo.getMsg());
			// Entries are shown one per line, with empty ones dropped. Example: ",a,,c" becomes
			// "a\nc". The last entry gets no trailing newline.
			String arrPage[] = mProfileVo.getSocialUrl().split(",");
			// split drops trailing empty strings, so a value made only of commas gives an empty
			// array. This guard keeps arrPage.length - 1 from being -1.
			if (arrPage.length > 0) {
				StringBuffer sb = new StringBuffer();
				for (int i =0; i < (arrPage.length - 1); i++) {
					if (arrPage[i].length() > 0) {
						sb.append(arrPage[i] + "\n");
					}				
				}
				if (arrPage[arrPage.length - 1].length() > 0) {
					sb.append(arrPage[arrPage.length - 1]);
				}
				mTvHomePage.setText(sb.toString());		
			}
			
			switch(mProfileType) {
				case 0:
					mBtnLeft.setText(getString(R.string.edit_profile));	
					// Own profile: only the left button is used. It opens the profile editor and
					// closes this screen.
					mBtnRight.setVisibility(View.GONE);
					mBtnLeft.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {					
							Intent intent = new Intent(ProfileActivity.this, EditProfileActivity.class);
							startActivity(intent);
							finish();
						}					
					});
					break;
				case 1:
					// Contact: the left button opens the camera for this jid, and the right one
					// blocks after a network check. The right button's label is not set here.
					mBtnLeft.setText(getText(R.string.send_shot));		
					mBtnLeft.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!checkDoubleClick()) {
								goCamera(mJid);
							}
						}							
					});
					
					mBtnRight.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!checkDoubleClick()) {
								if (mNetState == NET_STATE.NETWORK_NONE) {
									Toast.makeText(ProfileActivity.this, getString(R.string.network_fail), Toast.LENGTH_SHORT).show();	
								} else {
									executeBlockFriendTask(mJid);
								}							
							}
						}						
					});	
					
					break;
				case 2:
					// Non-contact: the star shown earlier is hidden again. Left returns result
					// code 2 with the jid, and right returns RESULT_CANCELED with the jid.
					mBtnFavorite.setVisibility(View.GONE);
					mBtnLeft.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!checkDoubleClick()) {
								// The left button sends back the launching intent itself, so its
								// original extras return to the caller along with the jid.
								Intent it = getIntent();
								it.putExtra("jid", mJid);
								setResult(2, it);
								finish();
							}						
						}					
					});
					
					mBtnRight.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!checkDoubleClick()) {
								Intent it = new Intent();
								it.putExtra("jid", mJid);
								setResult(Activity.RESULT_CANCELED, it);
								finish();						
							}
						}							
					});
					break;
				case 3:
					mBtnLeft.setText(getText(R.string.block_clear));
					// INVISIBLE keeps the right button's space, so the left button stays where it
					// was.
					mBtnRight.setVisibility(View.INVISIBLE);
					mBtnLeft.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (!checkDoubleClick()) {
								// When started with a list position, the caller performs the
								// unblock: RESULT_OK is returned with that position. Otherwise
								// the unblock runs right here, in the click handler, and the local
								// block row is only deleted after the server answers "ok".
								if (mPosition >= 0) {
									Intent it = getIntent();
									it.putExtra("position", mPosition);
									setResult(RESULT_OK, it);
								} else {
									String result = XMPPHelper.getInstance(ProfileActivity.this).updateBlockUser(mJid);
									if ("ok".equals(result)) {
										DBAdapter db = new DBAdapter(ProfileActivity.this);
										db.deleteBlockUser(StringUtils.parseName(mJid), StringUtils.parseServer(mJid));
										db.close();
										Toast.makeText(ProfileActivity.this, getString(R.string.user_block_cancel_msg), Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(ProfileActivity.this, getString(R.string.user_block_clear_fail_msg), Toast.LENGTH_SHORT).show();
									}
								}	
								finish();
							}						
						}
						
					});
					break;
			}		
			// The photo is loaded last through ImageCache. It loads again each time FavoriteTask
			// reruns setupProfile.
			Uri uri = Uri.parse(mProfileVo.getProfileImg());
			Log.v(TAG, uri.toString());
			mCache.setBitmap(uri, mImgPhoto);
		}
	}
	
	private String getFavoriteUser(String _jid) {
		String favoriteUser = "0";
		DBAdapter dbAdapter = null;
		Cursor c = null;
		
		try {
			dbAdapter = new DBAdapter(this);
	        dbAdapter.openToRead();
	        c = dbAdapter.selectContactFriendsList(mLoginId, "", StringUtils.parseName(_jid));
			if (c != null) {
				// On an empty cursor, moveToFirst fails and getCount is 0, so no row is read. Any
				// stored bookmark other than "1", null included, comes out as "0". For example,
				// "1" gives "1" and null gives "0".
				c.moveToFirst();
				if (c.getCount() > 0) {
					favoriteUser = c.getString(c.getColumnIndex("bookmark"));
				}
			}	
		} catch (Exception e) {
			e.printStackTrace();
			// Returning from the catch still runs the finally block, which closes the cursor and
			// adapter.
			return "2";
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
			
			if (dbAdapter != null) {
				dbAdapter.close();
			}
		}
		return ("1".equals(favoriteUser))?"1":"0";
	}
	
	/**
	 * Favourite changes run in FavoriteTask, off the UI thread. The local row is written first and
	 * rolled back to the old value when the server does not answer "ok". Either way the task shows
	 * the message returned (0 after an exception: nothing), setupProfile redraws the star from the
	 * database, and the caller gets result code 1.
	 */
	private int setFavoriteUser(String _favoriteState) {
		int msg = 0;
		DBAdapter dbAdapter = null;
		try {
			dbAdapter = new DBAdapter(this);
			// State "0" means the user is not yet a favourite. Adding fetches the whole server
			// list, appends this jid and sends the full list back. Removing sends only the jid.
			if ("0".equals(_favoriteState)) {
				ArrayList<String> favoriteList = XMPPHelper.getInstance(this).getFavoriteList();			
				favoriteList.add(mJid);
				dbAdapter.updateFavoriteUser(mLoginId, StringUtils.parseName(mJid), "1");
				String result = XMPPHelper.getInstance(ProfileActivity.this).updateFavoriteList(favoriteList);				
				if ("ok".equals(result)) {
					msg = R.string.user_favorite_ok_msg;
				} else {
					dbAdapter.updateFavoriteUser(mLoginId, StringUtils.parseName(mJid), "0");
					msg = R.string.user_favorite_fail_msg;
				}
			} else {
				dbAdapter.updateFavoriteUser(mLoginId, StringUtils.parseName(mJid), "0");			
				String result = XMPPHelper.getInstance(this).updateFavoriteUser(mJid);				
				if ("ok".equals(result)) {
					msg = R.string.user_favorite_cancel_msg;
				} else {
					dbAdapter.updateFavoriteUser(mLoginId, StringUtils.parseName(mJid), "1");
					msg = R.string.user_favorite_fail_msg;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dbAdapter != null) {
				dbAdapter.close();
			}		
		}		
		return msg;
	}

	/**
	 * The string parameter is the favourite state captured when setupProfile last ran.
	 */
	private class FavoriteTask extends AsyncTask<String, Void, Integer> {
		@Override
		protected Integer doInBackground(String... _params) {
			return setFavoriteUser(_params[0]);
		}

		@Override
		protected void onPostExecute(Integer _msg) {
			// When setFavoriteUser returns 0, nothing is shown or redrawn and no result is set.
			if (_msg != 0) {
				Toast.makeText(ProfileActivity.this, getString(_msg), Toast.LENGTH_SHORT).show();
				setupProfile();
				setResult(1);
			}
		}
	}
	
	/**
	 * The camera gets the full jid under "mUserID". This screen finishes so it is not kept on the
	 * back stack.
	 */
	private void goCamera(String _jid) {
		Intent it = new Intent(this, CameraActivity.class);
		it.putExtra("mUserID", _jid);
		startActivity(it);
		finish();
	}
	
	@SuppressLint("NewApi")
    private void executeBlockFriendTask(String _jid){
	 	// Any unfinished block task is cancelled before a new one is created.
	 	cancelBlockFriendTask();
	 	mBlockFriendTask = new BlockFriendTask(_jid);
	 	try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mBlockFriendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				mBlockFriendTask.execute();
			}
		} catch (Exception e) {
	         e.printStackTrace();
		}	
	}
	
	private void cancelBlockFriendTask() {
		if (mBlockFriendTask != null && mBlockFriendTask.getStatus()!= Status.FINISHED) {
			mBlockFriendTask.cancel(true);
		}		
	}
	
	/**
	 * The jid comes through the constructor, and the varargs are ignored. This mJid hides the
	 * activity's field of the same name.
	 */
	private class BlockFriendTask extends AsyncTask<String, Void, String> {
		String mJid;
	    ProgressDialog mProgressDlg;

		public BlockFriendTask(String _jid) {
			mJid = _jid;
		}

		@Override
		protected void onPreExecute() {
			try {
				// If showing the dialog throws, mProgressDlg stays null, and dismissProgressDlg
				// checks for that.
				mProgressDlg = ProgressDialog.show(ProfileActivity.this, null, getString(R.string.user_block_msg));
			} catch (Exception e){
				e.printStackTrace();
			}
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			return XMPPHelper.getInstance(ProfileActivity.this).setBlockUser(mJid);
		}
		
		@Override
		protected void onPostExecute(String result) {
			dismissProgressDlg();
			// The block is stored locally only after the server answers "ok". The caller gets
			// RESULT_CANCELED with "refresh" set to true, which differs from the non-contact
			// decline, whose intent carries only the jid.
			if ("ok".equals(result)) {
				DBAdapter db = new DBAdapter(ProfileActivity.this);
				db.insertBlockUser(StringUtils.parseName(mJid), StringUtils.parseServer(mJid));
				db.close();
				Intent it = new Intent();
				it.putExtra("refresh", true);
				setResult(Activity.RESULT_CANCELED, it);
				finish();
			} else {
				Toast.makeText(ProfileActivity.this, getString(R.string.user_block_fail_msg), Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
		
		private void dismissProgressDlg() {
			if (mProgressDlg != null && mProgressDlg.isShowing()) {
				try {					
					mProgressDlg.dismiss();		
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns true, meaning the click is ignored, when it comes under 1000 ms after the last
	 * accepted click on any button. The first click only records the time. For example, a click
	 * accepted at 5000 ms is followed by one at 5600: 600 is under 1000, so it returns true and
	 * the stored time stays. A click at 6200 then gives 1200, which returns false and resets the
	 * stored time.
	 */
	private boolean checkDoubleClick() {
		if (mEntryTime == 0) {
			mEntryTime = System.currentTimeMillis();
		} else {
			long tempTime = System.currentTimeMillis();
			long duration = tempTime - mEntryTime;
			if (duration < 1000) {
				return true;
			} else {
				mEntryTime = System.currentTimeMillis();
			}
		}	
		return false;
	}
	
	@Override
	protected void onDestroy() {
		// Cancels the load so onPostExecute never inflates views on a destroyed activity.
		cancelLoadProfileTaskIfNotFinished();
		super.onDestroy();
	}

}
