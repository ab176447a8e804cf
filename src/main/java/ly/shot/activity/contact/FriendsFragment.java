/*
 * Shows the signed-in user's contacts as one list in three groups: friends for today's date,
 * favorites, and all contacts, each led by a label row that carries its count. init() resets the
 * screen and starts LoadFriendListTask, which builds the rows from the local database off the UI
 * thread and hands them to mFriendList. initAdapter() then filters that list by the search box
 * into mSearchList, which backs the ListView. A long press reads the friend's bookmark and block
 * rows, then offers a dialog whose choices open the camera, change the favorite state or block the
 * friend through background tasks that update both the local tables and the server and call init()
 * on success. Reloads also come from message 8 on the handler given to AddFragment and from
 * ProfileActivity results.
 */
package ly.shot.activity.contact;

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
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ly.shot.R;
import ly.shot.activity.camera.CameraActivity;
import ly.shot.activity.common.ProfileActivity;
import ly.shot.adapter.ContactFriendsAdapter;
import ly.shot.db.DBAdapter;
import ly.shot.handler.WeakReferenceHandler;
import ly.shot.helper.XMPPHelper;
import ly.shot.smack.Privacy.TPrivacyListManager;
import ly.shot.util.Const;
import ly.shot.util.SoundSearcher;
import ly.shot.util.Utils;
import ly.shot.vo.FriendsVo;

import org.jivesoftware.smack.PrivacyListListener;
import org.jivesoftware.smack.packet.Privacy;
import org.jivesoftware.smack.packet.PrivacyItem;
import org.jivesoftware.smack.util.StringUtils;

public class FriendsFragment extends Fragment {
	
	private final String TAG = FriendsFragment.class.getSimpleName();
	
	private ListView mListView = null;
	
	/**
	 * Rows from the newest finished load, label rows included. LoadFriendListTask.onPostExecute
	 * replaces the whole list, and init() resets it to empty.
	 */
	private ArrayList<FriendsVo> mFriendList = null;
	
	/**
	 * The rows on screen: all of mFriendList when the search box is empty, otherwise the matches.
	 * The click handlers index into it by position, so it must stay bound to the current adapter.
	 */
	private ArrayList<FriendsVo> mSearchList = null;
	private ContactFriendsAdapter mAdapter = null;
	private TextView mNoFriendList = null;
	
	private EditText mSearchName = null;
	private ImageButton mSearchBtn = null;
	private ImageButton mExitBtn = null;
	private ImageButton mInviteBtn = null;
	
	private LinearLayout mInviteLinearLayout = null;
	
	private SharedPreferences mPrefs = null;
	
	/**
	 * Favorite jids as returned by the server; the favorite and unfavorite tasks reassign it from
	 * background threads.
	 */
	private ArrayList<String> mFavoriteList = null;
	
	/**
	 * Login id from preferences, "" if the key is absent; every contact query here is scoped to
	 * it.
	 */
	private String mMyId = "";
	
	private InputMethodManager mImm = null;
	
	/**
	 * Bookmark column of the friend last long-pressed: "0" means not a favorite and anything else
	 * means favorite. The dialog callback reads it to choose between adding and removing.
	 */
	private String mFavoriteUser = "0";
	
	/**
	 * Dialog labels set in setFriendStatus for the friend being acted on.
	 */
	private String mBlockTitle = "";
	private String mFavorite = "";

    private LoadFriendListTask mLoadFriendListTask = null;
    private BlockFriendTask mBlockFriendTask = null;
    private FavoriteFriendTask mFavoriteFriendTask = null;
    /**
     * Time in ms of the last dialog tap that checkDoubleClick let through; 0 until the first one.
     */
    private long mEntryTime = 0;
    
    /**
     * Device country code read in init(); the invite banner is only shown when it equals "KR".
     */
    private String mIsoCode = "";
    
    private final FriendListHandler mHandler = new FriendListHandler(this);

    /**
     * Passes each message to onMessageReceived on the fragment it was built with. onCreateView
     * stores it in AddFragment.mFriendListHandler so that screen can make this one reload.
     */
    private static class FriendListHandler extends WeakReferenceHandler<FriendsFragment> {

        public FriendListHandler(FriendsFragment parent) {
            super(parent);
        }

        @Override
        protected void handleMessage(Message message, FriendsFragment parent) {
            parent.onMessageReceived(message);
        }
    }

    /**
     * Only what == 8 is handled, and it rebuilds everything through init(); other codes are
     * dropped.
     */
    private void onMessageReceived(Message message) {
        switch(message.what) {
            case 8:
                Log.e(TAG, "onMessageReceived");
                init();
                break;
        }
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View myView = inflater.inflate(R.layout.contact_friends_list, container, false);
		
		mInviteLinearLayout = (LinearLayout)myView.findViewById(R.id.inviteLinearLayout);
		
		mListView = (ListView)myView.findViewById(R.id.friendlist);
		
		mNoFriendList = (TextView)myView.findViewById(R.id.nofriend);
		
		mSearchName = (EditText)myView.findViewById(R.id.searchName);
		// mTextWatcher is an instance field, so it already exists here even though it is declared
		// further down.
		mSearchName.addTextChangedListener(mTextWatcher);
		
		mSearchBtn = (ImageButton)myView.findViewById(R.id.searchBtn);
		mExitBtn = (ImageButton)myView.findViewById(R.id.exitBtn);
		mInviteBtn = (ImageButton)myView.findViewById(R.id.inviteBtn);
		
		// AddFragment's field is static, so it ends up holding the handler of whichever instance
		// ran onCreateView last.
		AddFragment.mFriendListHandler = mHandler;
		
		// init() uses the views bound above, so it must run after them.
		init();
		
		return myView;
	}
	
	/**
	 * Resets the screen and starts a fresh load. It runs many times (handler, task callbacks,
	 * activity results), so the listeners are reassigned on each call and both lists are replaced
	 * with empty ones. Until the new load finishes, a search filters an empty list.
	 */
	public void init() {
		
		mImm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		mSearchName.setText("");
		mSearchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the keyboard and clears the query, which fires the text watcher and shows
				// the full list again.
				mImm.hideSoftInputFromWindow(mSearchBtn.getWindowToken(), 0);
				mSearchName.setText("");
			}
		});
		
		mInviteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting the flag to "1" keeps LoadFriendListTask from showing the invite banner
				// on later loads.
				Const.mFragmentFriendsInvite = "1";
				ContactViewPagerActivity.showFriendsInvite();
				mInviteLinearLayout.setVisibility(View.GONE);
			}
		});
		
		mExitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Const.mFragmentFriendsInvite = "1";
				mInviteLinearLayout.setVisibility(View.GONE);
			}
		});
		
		mFriendList = new ArrayList<FriendsVo>();
		mSearchList = new ArrayList<FriendsVo>();
		mPrefs = getActivity().getSharedPreferences( "shotly_preference", Context.MODE_PRIVATE );
		mMyId = mPrefs.getString("login_id", "");
		
		mPrefs = getActivity().getSharedPreferences( "shotly_preference",Context.MODE_PRIVATE );
		mFavoriteList = new ArrayList<String>();
		
		Locale systemLocale = getResources().getConfiguration().locale;
		mIsoCode = systemLocale.getCountry();
		
		// The list is filled later, in the task's onPostExecute.
		exeucteLoadFriendListTask();
	}
	
	/**
	 * Rebuilds mSearchList from mFriendList and binds a new adapter plus click handlers to it.
	 * With a query, a friend is added only if it matches and no row with the same name is already
	 * present. A favorite appears in both the favorites and friends groups, so searching "ki" with
	 * "Kim" in both yields one "Kim" row. When mFriendList is null, the list is hidden and
	 * unbound.
	 */
	public void initAdapter() {
		if (mFriendList != null) {
			mSearchList.clear();
			mListView.setVisibility(View.VISIBLE);
			String tmpSearchName;
			
			tmpSearchName = mSearchName.getText().toString();
			
			if (tmpSearchName.equals("")) {
				mSearchList.addAll(mFriendList);
			} else {
				for (int i = 0; i < mFriendList.size(); i++) {
					String tmpName = mFriendList.get(i).getName();
					
					// Both sides are upper-cased before SoundSearcher.matchString, so case does
					// not affect matching.
					if(SoundSearcher.matchString(tmpName.toUpperCase(), tmpSearchName.toUpperCase()) 
							&& !tmpName.equals(getString(R.string.friends))
							&& !tmpName.contains(getString(R.string.new_friends))
							&& !tmpName.equals(getString(R.string.add_favorite))
							&& !tmpName.equals(getString(R.string.recent_friends))) {
						// Dedup is by display name only, so distinct friends who share a name
						// collapse to the first one found.
						if (mSearchList.size() != 0) {
							boolean isNameCheck = true;
							
							for (int j = 0; j < mSearchList.size(); j++) {
								if (mSearchList.get(j).getName().equals(mFriendList.get(i).getName())) {
									isNameCheck = false;
								}
							}
							
							if(isNameCheck) {
								mSearchList.add(mFriendList.get(i));
							}
						} else {
							mSearchList.add(mFriendList.get(i));
						}
					}
				}
			}
	
			// A new adapter is made on each refilter over mSearchList, so positions in the
			// handlers below match the rows shown.
			mAdapter = new ContactFriendsAdapter(getActivity(), R.layout.contact_friend_row, mSearchList);
			mListView.setAdapter(mAdapter);
			mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,	int position, long id) {
					FriendsVo vo = mSearchList.get(position);
					if (!getString(R.string.add_favorite).equals(vo.getName()) && !getString(R.string.friends).equals(vo.getName()) 
							&& !getString(R.string.recent_friends).equals(vo.getName()) && !vo.getName().contains(getString(R.string.new_friends))) {
						// Uses request code 0; whatever ProfileActivity returns is handled in
						// onActivityResult, where some results trigger a reload.
						Intent itProfile = new Intent(getActivity(), ProfileActivity.class);
						itProfile.putExtra("profile_type", 1);
						itProfile.putExtra("jid", vo.getId() + "@" + vo.getDomain());
						itProfile.putExtra("position", position);
						startActivityForResult(itProfile, 0);
					}
				}
			});
			
			mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
					FriendsVo vo = mSearchList.get(position);
					if (!getString(R.string.add_favorite).equals(vo.getName()) && !getString(R.string.friends).equals(vo.getName()) 
							&& !getString(R.string.recent_friends).equals(vo.getName()) && !vo.getName().contains(getString(R.string.new_friends))) {
						setFriendStatus(vo.getId() + "@" + vo.getDomain(), position);
					}
					// Returning false tells the ListView the long press was not consumed.
					return false;
				}
			});
			
			if( mSearchList.size() > 0 ) {
				mListView.setVisibility(View.VISIBLE);
				mNoFriendList.setVisibility(View.GONE);
			} else {
				mListView.setVisibility(View.GONE);
				mNoFriendList.setVisibility(View.VISIBLE);
			}
			
		} else {
			mListView.setVisibility(View.GONE);
			mNoFriendList.setVisibility(View.VISIBLE);
			mListView.setAdapter(null);
		}
	}
	
	/**
	 * Only onTextChanged does work: each edit rebuilds mSearchList and the adapter from the full
	 * list.
	 */
	TextWatcher mTextWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			initAdapter();
		}
		
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		public void afterTextChanged(Editable s) {}
	};
	
	/**
	 * Reads the friend's bookmark and block rows on the calling thread, sets the dialog labels
	 * from them, then shows a three-item dialog. If any read throws, only an error toast is shown
	 * and no dialog appears.
	 */
	public void setFriendStatus(final String jid, int position ) {
		Cursor c = null;
		Cursor c1 = null;
		DBAdapter db = null;
		String result = "";
	
		try {
			db = new DBAdapter(getActivity());
			db.openToRead();
			c = db.selectContactFriendsList( mMyId, "", StringUtils.parseName(jid));
			c.moveToFirst();
			
			if(c!=null) {
				if (c.getCount() > 0) {
					// If the friend has no contact row, mFavoriteUser keeps its value from the
					// previous call, which starts as "0".
					mFavoriteUser = c.getString(c.getColumnIndex("bookmark"));
				}
			}

			c1 = db.selectBlockUser( StringUtils.parseName(jid), StringUtils.parseServer(jid) );
			
			// With no block row the third item offers blocking, with a row it offers clearing. If
			// the cursor is null, the previous label is kept.
			if (c1 != null) {
				if (c1.getCount() == 0) {
					mBlockTitle = getString(R.string.block);
				} else {
					mBlockTitle = getString(R.string.block_clear);
				}
			}
			
			if ("0".equals(mFavoriteUser)) {
				mFavorite = getString(R.string.add_to_favorite);
			} else {
				mFavorite = getString(R.string.cancel_to_favorite);
			}
			
			result = "ok";
		} catch (Exception e) {
			e.printStackTrace();
			result = "fail";
		} finally {
			if (c != null) {
				if (!c.isClosed()) {
					c.close();
	            }
			}
			
			if ( c1 != null ) {
				if (!c1.isClosed()) {
					c1.close();
	            }
			}
			
			if (db != null) {
				db.close();
			}
	    }
		
		// The item order fixes the indexes checked in the click handler below: 0 send, 1 favorite,
		// then block.
		String[] items = { getString(R.string.send_shot), mFavorite, mBlockTitle };
		
		
		if ("ok".equals(result)) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			dialog.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int selectedIndex) {
					// checkDoubleClick() returns true for a tap within one second of the last
					// accepted one, and such taps do nothing.
					if (!checkDoubleClick()) {
						if (selectedIndex == 0) {
							Intent intent = new Intent(getActivity(), CameraActivity.class);
							intent.putExtra("mUserID", jid);
							startActivity(intent);
						} else if (selectedIndex == 1) {
							// mFavoriteUser holds the value read when this dialog was built,
							// unless another long press has run since.
							if ("0".equals(mFavoriteUser)) {
								executeFavoriteFriendTask(jid);
							} else {
								// Cleared here; the background task reassigns it with the server's
								// list only when the update returns "ok".
								mFavoriteList.clear();
								// The server round trips run off the UI thread.
								new AsyncTask<String, Void, String>() {
									@Override
									protected String doInBackground(String... params) {
										// The server is changed first, and the local bookmark is
										// set back to "0" only after it reports "ok".
										String updateResult = XMPPHelper.getInstance(getActivity()).updateFavoriteUser(jid);
										if ("ok".equals(updateResult)) {
											mFavoriteList = XMPPHelper.getInstance(getActivity()).getFavoriteList();
										}
										return updateResult;
									}

									@Override
									protected void onPostExecute(String updateResult) {
										if (!isAdded()) {
											return;
										}
										if ("ok".equals(updateResult)) {
											DBAdapter db = new DBAdapter(getActivity());
											db.updateFavoriteUser(mMyId, StringUtils.parseName(jid), "0");// BOOKMARK을 0
											Toast.makeText(getActivity(), getString(R.string.user_favorite_cancel_msg), Toast.LENGTH_SHORT).show();
											db.close();
											// init() starts a reload; notifyDataSetChanged acts on
											// the current adapter, which the reload replaces when
											// it finishes.
											init();
											mAdapter.notifyDataSetChanged();
											
										} else {
											Toast.makeText(getActivity(), getString(R.string.user_favorite_fail_msg), Toast.LENGTH_SHORT).show();
										}
									}
								}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
							}
						} else {
							// Any index other than 0 and 1, which is the third item, runs
							// BlockFriendTask.
							executeBlockFriendTask(jid);
						}
					}
				}
			});
			dialog.show();
		} else {
			Toast.makeText(getActivity(), getString(R.string.pwd_change_error_5), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Cancels an unfinished block task and starts a new one. executeOnExecutor only exists from
	 * Honeycomb (API 11), hence the version check and the NewApi suppression. From that version
	 * on, plain execute() would queue tasks one at a time on a shared serial executor.
	 */
	@SuppressLint("NewApi")
	private void executeBlockFriendTask(String jid) {
    	cancelBlockFriendTask();
    	mBlockFriendTask = new BlockFriendTask(jid);
        
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            	mBlockFriendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
            } else {
            	mBlockFriendTask.execute(new String[]{});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	private void cancelBlockFriendTask() {
		// After cancel, AsyncTask calls onCancelled instead of onPostExecute for that task.
		if (mBlockFriendTask != null && mBlockFriendTask.getStatus() != AsyncTask.Status.FINISHED) {
			mBlockFriendTask.cancel(true);
        }
	}
	
	/**
	 * Blocks jid. It writes the local block row first, then asks the server, and deletes the local
	 * row again when the server result is not "ok". A progress dialog is shown while it runs, and
	 * a successful block reloads the list.
	 */
	private class BlockFriendTask extends AsyncTask<String, Void, String> {
		ProgressDialog mProgressDlg = null;
		String jid;
		
		public BlockFriendTask(String jid) {
			this.jid = jid;
		}
		
		@Override
		protected void onPreExecute() {
			try {
				// Any exception while showing the dialog is only logged and leaves mProgressDlg
				// null, which dismissProgressDlg tolerates.
				mProgressDlg = ProgressDialog.show(getActivity(), null, getString(R.string.user_block_msg));
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... params) {
			String result = "";
			DBAdapter db = null;

			try {
				db = new DBAdapter(getActivity());
				db.insertBlockUser( StringUtils.parseName(jid), StringUtils.parseServer(jid) );
				// Only an "ok" string keeps the local block row written above.
				result = XMPPHelper.getInstance(getActivity()).setBlockUser( jid );
				
				if (!"ok".equals(result)) {
					db.deleteBlockUser( StringUtils.parseName(jid), StringUtils.parseServer(jid) );
				}
				

			} catch (Exception e) {
				e.printStackTrace();
				result = "fail";
			} finally {
				if (db != null) {
					db.close();
				}
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Dismissing before the isAdded check closes the dialog even when the fragment is
			// gone.
			dismissProgressDlg();
			// The user may have left the screen while the task ran.
			if (!isAdded()) {
				return;
			}
			if ("ok".equals(result)) {
				Toast.makeText(getActivity(), getString(R.string.user_block_add_ok_msg), Toast.LENGTH_SHORT).show();
				init();
				mAdapter.notifyDataSetChanged();
			} else {
				Toast.makeText(getActivity(), getString(R.string.user_block_fail_msg), Toast.LENGTH_SHORT).show();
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
	
	@SuppressLint("NewApi")
	private void executeLoadFriendListTask() {
    	// Any unfinished load is cancelled before a new one starts, so only the newest run hands
    	// its lists to the fragment.
    	cancelLoadFriendListTaskIfNotFinished();
    	
    	mLoadFriendListTask = new LoadFriendListTask();
        
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            	mLoadFriendListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
            } else {
            	mLoadFriendListTask.execute(new String[]{});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Same steps as executeLoadFriendListTask; init() starts its loads through this one.
	 */
	@SuppressLint("NewApi")
	private void exeucteLoadFriendListTask() {
    	cancelLoadFriendListTaskIfNotFinished();
    	mLoadFriendListTask = new LoadFriendListTask();
        
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            	mLoadFriendListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
            } else {
            	mLoadFriendListTask.execute(new String[]{});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	private void cancelLoadFriendListTaskIfNotFinished() {
		// A cancelled load runs onCancelled, which closes its loading dialog, in place of
		// onPostExecute.
		if (mLoadFriendListTask != null && mLoadFriendListTask.getStatus() != AsyncTask.Status.FINISHED) {
			mLoadFriendListTask.cancel(true);
        }
	}
	
	/**
	 * Builds the rows in three groups: friends the database returns for today's date, favorites
	 * (bookmark "1"), and all contacts. Each group is collected into mTmpList through
	 * setFriendList, which skips blocked users. Then a label row named label + " (n)" is appended,
	 * where n is the count that survived, followed by the group sorted in FriendsVo's natural
	 * order. With 3 friends for today and 1 blocked, the label ends " (2)" and is followed by the
	 * 2 sorted rows.
	 */
	private class LoadFriendListTask extends AsyncTask<String, Void, String> {
		ProgressDialog mProgressDlg = null;
		// Each load fills its own lists (mFriendList hides the fragment's); onPostExecute hands it
		// over, so neither the UI thread nor another load touches a list while it is filled.
		ArrayList<FriendsVo> mFriendList = new ArrayList<FriendsVo>();
		ArrayList<FriendsVo> mTmpList = new ArrayList<FriendsVo>();
		
		@Override
		protected void onPreExecute() {
			try {
				mProgressDlg = ProgressDialog.show(getActivity(), null, getString(R.string.loading));
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPreExecute();
		}
		
		 @Override
		protected void onCancelled() {
			Utils.dismissProgressDialog(mProgressDlg);
			super.onCancelled();
		}
		 
		@Override
		protected String doInBackground(String... params) {
			String result = "0";
			DBAdapter db = null;
			Cursor c = null;
			Cursor c1 = null;
			Cursor c2 = null;

			// Today's date as yyyy-MM-dd in the device locale is the key for the new-friends
			// query.
			SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd", Locale.getDefault() );
	    	Date currentTime = new Date();
	    	String date = sdf.format(currentTime);
	    	mTmpList.clear();
	    	
			try {
				db = new DBAdapter(getActivity());
				db.openToRead();
				
				c = db.selectFriendAddTime( "", date );
				
				if (c != null) {
					while (c.moveToNext()) {
						String friendId = c
								.getString(c
										.getColumnIndex("friend_id"));
						
						setFriendList(db, friendId, "", mTmpList);

					}
					
					// A label row has an empty id, type and photo; the click handlers above
					// recognise label rows by name.
					if (c.getCount() > 0) {
						FriendsVo userVo = new FriendsVo();
						userVo.setPhotoUrl("");
						userVo.setName(getString(R.string.new_friends) + " (" + Integer.toString(mTmpList.size()) + ")");
						userVo.setId("");
						userVo.setType("");
						userVo.setProfileText("");
						
						mFriendList.add(userVo);
	                }
				}
				
				// When the label was just added but every friend in the group was blocked, the
				// last entry is that label, and removing it keeps an empty group from showing a
				// label.
				if (mFriendList.size() > 0 && mTmpList.size() == 0) {
					mFriendList.remove(mFriendList.size() - 1);
				}
				
				Collections.sort(mTmpList);
				
				mFriendList.addAll(mTmpList);
				
				mTmpList.clear();
				
				c1 = db.selectContactFriendsList(mMyId, "", "");
				
				if (c1 != null) {
					int count = 0;
					while (c1.moveToNext()) {
						String friendId = c1.getString(c1.getColumnIndex("friend_id"));
						
						String favoriteUser = c1.getString(c1.getColumnIndex("bookmark"));
						
						// Only bookmark "1" counts as a favorite here.
						if ("1".equals(favoriteUser)) {
							setFriendList(db, friendId, "", mTmpList);
							count++;
						}
					}
					
					if (c1.getCount() > 0) {
						FriendsVo userVo = new FriendsVo();
						userVo.setPhotoUrl("");
						userVo.setName(getString(R.string.add_favorite) + " (" + Integer.toString(mTmpList.size()) + ")");
						userVo.setId("");
						userVo.setType("");
						userVo.setProfileText("");
						
						mFriendList.add(userVo);
	                }
				}
				
				if (mFriendList.size() > 0 && mTmpList.size() == 0) {
					mFriendList.remove(mFriendList.size() - 1);
				}
				
				Collections.sort(mTmpList);
				
				mFriendList.addAll(mTmpList);
				
				mTmpList.clear();
				
				// The third group reads every contact again, so favorites and today's friends
				// appear a second time below. initAdapter dedups by name only while searching.
				c2 = db.selectContactFriendsList( mMyId, "", "");
				
				if (c2 != null) {
					while (c2.moveToNext()) {
						String friendId = c2
								.getString(c2
										.getColumnIndex("friend_id"));
						
						setFriendList(db, friendId, "", mTmpList);
					}
				}
				
				if (c2.getCount() > 0) {
					FriendsVo userVo = new FriendsVo();
					userVo.setPhotoUrl("");
					userVo.setName(getString(R.string.friends) + " (" + Integer.toString(mTmpList.size()) + ")");
					userVo.setId("");
					userVo.setType("");
					userVo.setProfileText("");
					
					mFriendList.add(userVo);
                }

				if (mFriendList.size() > 0 && mTmpList.size() == 0) {
					mFriendList.remove(mFriendList.size() - 1);
				}
				
				Collections.sort(mTmpList);
				
				mFriendList.addAll(mTmpList);
				
				// The result is the total row count, labels included, as a string. With 5
				// contacts, 2 of them favorites, and none for today, the count is 1+2+1+5 = 9, so
				// the result is "9".
				if (mFriendList != null && mFriendList.size() != 0) {
	    			result = Integer.toString(mFriendList.size());
	    		} else {
	    			result = "0";
	    		}
				
			} catch (Exception e) {
				// Any exception yields "0", so onPostExecute shows the empty view, but the partly
				// built list is still handed over.
				e.printStackTrace();
				result = "0";
			} finally {
				if (c != null) {
					if (!c.isClosed()) {
						c.close();
		            }
				}
				
				if (c1 != null) {
					if (!c1.isClosed()) {
						c1.close();
		            }
				}
				
				if (c2 != null) {
					if (!c2.isClosed()) {
						c2.close();
		            }
				}
				
				if (db != null) {
					db.close();
				}
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			Utils.dismissProgressDialog(mProgressDlg);
			// The fragment takes this load's list even when it is empty, so later searches filter
			// the new data.
			FriendsFragment.this.mFriendList = mFriendList;
			if( "0".equals(result) ) {
				mListView.setVisibility(View.GONE);
				mNoFriendList.setVisibility(View.VISIBLE);
			} else {
				mListView.setVisibility(View.VISIBLE);
				mNoFriendList.setVisibility(View.GONE);
				
				// initAdapter applies any text already in the search box to the new rows.
				initAdapter();
				mAdapter.notifyDataSetChanged();
				
				mProgressDlg.dismiss();
			}
			
			// mTmpList still holds the all-contacts group here. The invite banner therefore
			// appears when there are at most 10 unblocked friends, the country is "KR", and
			// neither the invite nor the exit button has set Const.mFragmentFriendsInvite.
			if (mTmpList.size() <= 10 && "KR".equals(mIsoCode)) {
				if (TextUtils.isEmpty(Const.mFragmentFriendsInvite)) {
					mInviteLinearLayout.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Looks up one friend id and appends a FriendsVo to _list unless that user is in the block
	 * table. Errors are only logged, so a failed lookup just leaves the friend out.
	 */
	public void setFriendList(DBAdapter db, String friendId, String type, ArrayList<FriendsVo> _list) {
		boolean isNotBlocked = true;
		FriendsVo userVo = new FriendsVo();
		
		Cursor c = null;
		Cursor c1 = null;
		Cursor c2 = null;
		
		try {
			c = db.selectContactFriendsList( mMyId, "", friendId);
			
			if(c!=null) {
				while (c.moveToNext()) {
					String id = c.getString(c.getColumnIndex("friend_id"));
					String domain = c.getString(c.getColumnIndex("domain"));
					String pic = c.getString(c.getColumnIndex("user_pic"));
					String name = c.getString(c.getColumnIndex("user_name"));
					String sName = c.getString(c.getColumnIndex("screen_name"));
					String profile = c.getString(c.getColumnIndex("user_profile"));
					c.getString(c.getColumnIndex("facebook_id"));
					
					c2 = db.selectBlockUser( id, domain );
					
					if (c2 != null && c2.getCount() > 0) {
						isNotBlocked = false;
					}
					
					if (isNotBlocked) {
						// The display name falls back to screen_name when user_name is null or
						// empty, and the chosen name is trimmed.
						if (name == null || name.equals("")) {
							sName = sName.trim();
							userVo.setName(sName);
						} else {
							name = name.trim();
							userVo.setName(name);
						}
						userVo.setDomain(domain);
						userVo.setId(id);
						userVo.setType(type);
						// An empty pic leaves the photo URL unset on the new FriendsVo.
						if (!"".equals(pic)) {
							userVo.setPhotoUrl(pic);
						}
						userVo.setProfileText(profile);
						
						_list.add(userVo);
					}

					// A side effect of each load: if a suggestion row exists for this friend, it
					// is deleted.
					c1 = db.selectSuggestUser(mMyId, friendId);
					
					if (c1 != null && c1.getCount() > 0) {
						db.deleteSuggestUser(mMyId, id);
					}
					
					// c1 and c2 are closed on each pass so the next row's cursors do not pile up;
					// the finally block closes whatever is still open after an exception.
					if (c1 != null) {
						if (!c1.isClosed()) {
			                c1.close();
			            }
					}
					
					if (c2 != null) {
						if (!c2.isClosed()) {
			                c2.close();
			            }
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				if (!c.isClosed()) {
					c.close();
	            }
			}
			
			if (c1 != null) {
				if (!c1.isClosed()) {
					c1.close();
	            }
			}
			
			if (c2 != null) {
				if (!c2.isClosed()) {
					c2.close();
	            }
			}
		}
	}
	
	/**
	 * Result code 0, the value of Activity.RESULT_CANCELED, reloads only when the returned intent
	 * carries refresh=true, and then reports a successful block. Code 1 always reloads, and other
	 * codes are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(resultCode) {
		case 0:
			if (data != null) {
				if (data.getBooleanExtra("refresh", false)) {
					init();
					Toast.makeText(getActivity(), getString(R.string.user_block_add_ok_msg), Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case 1:
			init();
			break;
		}
	}

	/**
	 * Smack privacy-list listener that stores lists passed to setPrivacyList in its own Privacy
	 * packet. It records in wasModified whether updatedPrivacyList has been called.
	 */
	public class PrivacyClient implements PrivacyListListener {

		private boolean wasModified = false;

		private Privacy privacy = new Privacy();

		public PrivacyClient(TPrivacyListManager contactsManager) {

		}

		/**
		 * Adds a new privacy list under the specified key.
		 *
		 * @param key
		 *            the list key
		 * @param listItem
		 *            the privacy item list
		 */
		public void setPrivacyList(java.lang.String key,
				java.util.List<PrivacyItem> listItem) {
			privacy.setPrivacyList(key, listItem);

		}

		/**
		 * The server claims that a privacy list has changed.
		 *
		 * @param listKey
		 *            the list key
		 */
		public void updatedPrivacyList(java.lang.String listKey) {
			wasModified = true;
		}

		/**
		 * Determine if an update itself happened.
		 *
		 * @return true if an update notification appeared.
		 */
		public boolean wasModified() {
			return wasModified;
		}
	}
	
    /**
     * Cancels an unfinished favorite task and starts a new one, with the same executor choice as
     * the other tasks.
     */
    @SuppressLint("NewApi")
	private void executeFavoriteFriendTask(String jid) {
    	cancelFavoriteFriendTask();
    	mFavoriteFriendTask = new FavoriteFriendTask(jid);
        
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            	mFavoriteFriendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
            } else {
            	mFavoriteFriendTask.execute(new String[]{});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	private void cancelFavoriteFriendTask() {
		if (mFavoriteFriendTask != null && mFavoriteFriendTask.getStatus() != AsyncTask.Status.FINISHED) {
			mFavoriteFriendTask.cancel(true);
        }
	}
	
	/**
	 * Adds jid to the favorites. It fetches the server's favorite list, appends jid, sets the
	 * local bookmark to "1", then uploads the list, and sets the bookmark back to "0" if the
	 * upload is not "ok". On success the list is reloaded.
	 */
	private class FavoriteFriendTask extends AsyncTask<String, Void, String> {
		ProgressDialog mProgressDlg = null;
		String jid;
		
		public FavoriteFriendTask(String jid) {
			this.jid = jid;
		}
		
		@Override
		protected void onPreExecute() {
			try {
				mProgressDlg = ProgressDialog.show(getActivity(), null, getString(R.string.user_favorite_msg));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			mProgressDlg.setCancelable(true);
			// Backing out of the dialog cancels the task, so onCancelled dismisses the dialog and
			// no result toast appears.
			mProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelFavoriteFriendTask();
				}
			});
			
			super.onPreExecute();
		}
		
		@Override
		protected void onCancelled() {
			dismissProgressDlg();
			super.onCancelled();
		}
		
		@Override
		protected String doInBackground(String... params) {
			String result = "";
			DBAdapter db = null;

			try {
				db = new DBAdapter(getActivity());
				// The fetched list plus jid is exactly what updateFavoriteList receives below.
				mFavoriteList = XMPPHelper.getInstance(getActivity()).getFavoriteList();
				
				mFavoriteList.add(jid);
				db.updateFavoriteUser(mMyId, StringUtils.parseName(jid), "1");
				
				result = XMPPHelper.getInstance(getActivity()).updateFavoriteList(mFavoriteList);
				
				if (!"ok".equals(result)) {
					db.updateFavoriteUser(mMyId, StringUtils.parseName(jid), "0");
				}

			} catch (Exception e) {
				e.printStackTrace();
				result = "fail";
			} finally {
				if (db != null) {
					db.close();
				}
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			dismissProgressDlg();
			if (!isAdded()) {
				return;
			}
			if ("ok".equals(result)) {
				Toast.makeText(getActivity(), getString(R.string.user_favorite_ok_msg), Toast.LENGTH_SHORT).show();
				init();
				mAdapter.notifyDataSetChanged();
			} else {
				Toast.makeText(getActivity(), getString(R.string.user_favorite_fail_msg), Toast.LENGTH_SHORT).show();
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
    
	@Override
	public void onDestroy() {
		// Only the load task is cancelled, so a load still running when the fragment is destroyed
		// never reaches onPostExecute and its views.
		cancelLoadFriendListTaskIfNotFinished();
		super.onDestroy();
	}
    
    // Treats a second tap within one second as a double click.
    private boolean checkDoubleClick() {
        if (mEntryTime == 0) {
			mEntryTime = System.currentTimeMillis();
		} else {
			// The first tap at t sets mEntryTime = t and passes. A tap at t+400 ms returns true
			// without moving the mark, and a tap at t+1500 ms passes and becomes the new mark.
			if ((System.currentTimeMillis() - mEntryTime) < 1000) {
				return true;
			}
			 mEntryTime = System.currentTimeMillis();
		}
        return false;
    }
}
