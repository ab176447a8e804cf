/*
 * Lists suggested contacts for the signed-in user and lets them search for a user by id, add or
 * block someone, link an SNS account and invite friends. init reads the block table and
 * preferences, then starts LoadRecommendListTask, which builds a new list of suggestions off the
 * UI thread and hands it to initAdapter. Each network or database action runs in its own
 * AsyncTask. An execute method cancels any unfinished run of the same task before starting a new
 * one. Add and block requests come either from dialogs here or from ProfileActivity through
 * onActivityResult, and a successful change calls init again to reload. SNS progress arrives as
 * handler messages: message 0 starts SearchSNSFriends and message 1 reloads the list.
 */
package ly.shot.activity.contact;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import ly.shot.R;
import ly.shot.activity.common.ProfileActivity;
import ly.shot.adapter.ContactAddAdapter;
import ly.shot.db.DBAdapter;
import ly.shot.handler.WeakReferenceHandler;
import ly.shot.helper.XMPPHelper;
import ly.shot.manager.ProfileManager;
import ly.shot.manager.SnsManager;
import ly.shot.manager.WasManager;
import ly.shot.util.KakaoLink;
import ly.shot.util.NetworkUtil;
import ly.shot.util.PhoneInfo;
import ly.shot.util.Utils;
import ly.shot.vo.AddVo;
import ly.shot.vo.VcardVo;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.TXMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The tasks read and write the fragment's fields directly and call getActivity in their callbacks;
 * onDestroy cancels all five so that cancelled ones get onCancelled instead of onPostExecute.
 */
@SuppressLint("NewApi")
public class AddFragment extends Fragment {
	private final String TAG = AddFragment.class.getSimpleName();

	private ListView mListView = null;
	/**
	 * The rows the ListView shows. Each finished LoadRecommendListTask replaces this list as a
	 * whole, and only the runnable posted by AddToFriendListTask removes rows from it in place.
	 */
	private ArrayList<AddVo> mRecommendList = null;
	private ContactAddAdapter mAdapter = null;
	private SharedPreferences mPrefs = null;
	/**
	 * The signed-in user's id from the "login_id" preference. It is the owner key in every
	 * suggestion and contact query, and it is compared with search input and SNS lookup replies.
	 */
	private String mMyId = "";
	private TextView mNoFriendList = null;
	private ProgressBar mLoadingProgress = null;
	private Button mSearchDialogBtn = null;
	private Button mInviteBtn = null;
	private TextView mSnsText = null;
	private ImageView mSnsImg = null;
	private LinearLayout mSnsAddBtn = null;
	private InputMethodManager mImm = null;
	/**
	 * The id and domain parsed from the last successful SearchUserTask reply, joined as id@domain
	 * for the profile screen.
	 */
	private String mId = "";
	private String mDomain = "";
	private String mFacebookId = "";
	/**
	 * Blocked users as id@domain strings. Each init rebuilds this list from the database, and
	 * AddToBlockListTask appends to it and sends the whole list to the server.
	 */
	private ArrayList<String> mBlockList = null;
	private ProfileManager mProfileManager = null;
	private LoadRecommendListTask mLoadRecommendListTask = null;
	private AddToBlockListTask mAddToBlockListTask = null;
	private AddToFriendListTask mAddToFriendListTask = null;
	private SearchUserTask mSearchUserTask = null;
	private SearchSNSFriends mSearchSNSFriends = null;
	private SnsManager mSnsManager = null;
	/**
	 * The time in milliseconds of the last click that checkDoubleClick accepted; it is zero until
	 * the first click.
	 */
	private long mEntryTime = 0;
	private String mEncoding = "UTF-8";
	/**
	 * A static handler that is assigned outside this class. The adapter receives it, and
	 * AddToFriendListTask sends it message 8 after a successful add.
	 */
	public static Handler mFriendListHandler = null;
	/**
	 * Messages to this handler reach onMessageReceived. It is given to SnsManager before login so
	 * that the SNS flow can report back to this fragment.
	 */
	private final AddFriendHandler mHandler = new AddFriendHandler(this);
	private LinearLayout mFriendSearchLayout = null;
	/**
	 * Static so that showInviteDialog can click it without an instance; it holds the layout from
	 * the most recently created view.
	 */
	private static LinearLayout mFriendInviteLayout = null;
	/**
	 * Holds whichever custom dialog was created last. The listeners dismiss through this field
	 * when they are clicked, so they act on the latest dialog.
	 */
	Dialog dialog;
	private String mIsoCode = "";
	/**
	 * The invite link used by the clipboard, SMS and messenger invites; onCreateView sets it from
	 * the locale's country.
	 */
	private String mDownLoadUrl = "";
	/**
	 * A static flag read when a recommendation load finishes; while it is true, every finished
	 * load opens the invite dialog.
	 */
	private static boolean mIsShowInviteDialog = false;

	private static class AddFriendHandler extends
	WeakReferenceHandler<AddFragment> {
		public AddFriendHandler(AddFragment _parent) {
			super(_parent);
		}

		@Override
		protected void handleMessage(Message _message, AddFragment _parent) {
			_parent.onMessageReceived(_message);
		}
	}

	/**
	 * Message 0 starts SearchSNSFriends with the id stored under the "facebook_id" preference, and
	 * message 1 reloads the recommendations. Other codes are ignored.
	 */
	private void onMessageReceived(Message _message) {
		switch (_message.what) {
		// SNS login finished
		case 0: {
			String facebookId = mPrefs.getString("facebook_id", "");
			executeSearchSNSFriendsTask(facebookId);
		}
			break;
		// SNS friends search finished
		case 1:
			executeLoadRecommendListTask();
			break;
		}
	}

	/**
	 * Requires that onCreateView has run at least once, because that is where the static layout is
	 * set. The click goes through the same debounce as a user tap.
	 */
	public static void showInviteDialog() {
		mFriendInviteLayout.performClick();
	}

	/**
	 * Besides storing the flag in the arguments, this sets the static flag, so the most recent
	 * call decides the flag for every instance.
	 */
	public static AddFragment getInstance(boolean _isShow) {
		AddFragment fragment = new AddFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("isShowInviteDialog", _isShow);
		fragment.setArguments(bundle);
		mIsShowInviteDialog = _isShow;
		return fragment;
	}

	@Override
	public void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater _inflater, ViewGroup _container,
			Bundle _savedInstanceState) {
		// The views are bound before init runs, because init attaches listeners to them and starts
		// the load that updates them.
		View view = _inflater.inflate(R.layout.contact_add_list, _container,
				false);
		mSnsManager = SnsManager.getInstance(getActivity());
		mListView = (ListView) view.findViewById(R.id.addlist);
		mNoFriendList = (TextView) view.findViewById(R.id.nofriend);
		mLoadingProgress = (ProgressBar) view
				.findViewById(R.id.loadingProgress);
		mSnsAddBtn = (LinearLayout) view.findViewById(R.id.snsAddBtn);
		mProfileManager = ProfileManager.getInstance();
		mFriendSearchLayout = (LinearLayout) view
				.findViewById(R.id.friendsfindBtn);
		mFriendInviteLayout = (LinearLayout) view
				.findViewById(R.id.friendsinviteBtn);

		mSnsText = (TextView) view.findViewById(R.id.snsText);
		mSnsImg = (ImageView) view.findViewById(R.id.snsImg);
		// The MCC/MNC check decides which SNS label the button shows; only the non-China branch
		// also sets an icon.
		if (PhoneInfo.isMccMncChina(getActivity())) {
			mSnsText.setText(R.string.shotly_weibo_friends_find);
		} else {
			mSnsText.setText(R.string.shotly_facebook_friends_find);
			mSnsImg.setBackgroundResource(R.drawable.ico_facebook_white);
		}
		// Country Code Check
		Locale systemLocale = getResources().getConfiguration().locale;
		// Example: a locale with country "CN" gives the base link followed by "CN/", while any
		// other country, including an empty one, keeps the base link.
		mIsoCode = systemLocale.getCountry();
		mDownLoadUrl = "http://app-site.example/download/";
		if ("CN".equals(mIsoCode)) {
			mDownLoadUrl += mIsoCode + "/";
		}
		init();
		return view;
	}

	public void init() {
		// An empty list from the start, so a click before the first load finishes finds no rows.
		mRecommendList = new ArrayList<AddVo>();
		mRecommendList.clear();
		mPrefs = getActivity().getSharedPreferences("shotly_preference",
				Context.MODE_PRIVATE);
		mMyId = mPrefs.getString("login_id", "");
		mFacebookId = mPrefs.getString("facebook_id", "");

		// keyboard
		mImm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);

		// Once an SNS id is stored, the link button stays hidden.
		if (!TextUtils.isEmpty(mFacebookId)) {
			mSnsAddBtn.setVisibility(View.GONE);
		}

		mSnsAddBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// All click handlers share one debounce timer, so a tap on any button within a
				// second of another accepted tap is dropped.
				if (!checkDoubleClick()) {
					mSnsManager.setHandler(mHandler);
					mSnsManager.loginConnect(getActivity());
				}
			}
		});

		mFriendSearchLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!checkDoubleClick()) {
					FriendSearchDialog();
				}
			}
		});

		mFriendInviteLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!checkDoubleClick()) {
					FriendinviteDialog();
				}
			}
		});

		// Each row of the block table becomes id@domain, the same form that AddToFriendListTask
		// and the block dialog use.
		mBlockList = new ArrayList<String>();
		DBAdapter db = new DBAdapter(getActivity());
		db.openToRead();
		Cursor c = db.selectBlockUser("", "");
		if (c != null) {
			while (c.moveToNext()) {
				String friendId = c.getString(c
						.getColumnIndex("friend_id"));
				String domain = c.getString(c
						.getColumnIndex("domain"));
				mBlockList.add(friendId + "@" + domain);
			}
		}
		c.close();
		db.close();

		// Runs last so that the preferences and block list are ready; a load that is still running
		// gets cancelled first.
		executeLoadRecommendListTask();
	}

	/**
	 * Builds one metadata map per platform, both using the same execute URL, and opens the
	 * messenger share with the invite text, the download link, this app's package name and its
	 * version name. If the messenger intent is not available, only a toast appears; if the package
	 * info is missing, the error is printed and nothing is sent.
	 */
	public void sendUrlLink() { 
		ArrayList<Map<String, String>> metaInfoArray = new ArrayList<Map<String, String>>();

		Map<String, String> metaInfoAndroid = new Hashtable<String, String>(1);
		metaInfoAndroid.put("os", "android"); 
		metaInfoAndroid.put("devicetype", "phone");
		// The Android install URL depends on the country read in onCreateView: CN gets a different
		// URL from all other countries.
		if(mIsoCode.equals("CN")){
			metaInfoAndroid.put("installurl", "http://cn-mirror.example ");
		}else{
			metaInfoAndroid.put("installurl", "market://details?id=ly.shot");
		}
		metaInfoAndroid.put("executeurl", "shotly://startActivity");

		Map<String, String> metaInfoIOS = new Hashtable<String, String>(1);
		metaInfoIOS.put("os", "ios"); 
		metaInfoIOS.put("devicetype", "phone");
		metaInfoIOS.put("installurl", "your iOS app install url");
		metaInfoIOS.put("executeurl", "shotly://startActivity");

		metaInfoArray.add(metaInfoAndroid);
		metaInfoArray.add(metaInfoIOS); 

		KakaoLink kakaoLink = KakaoLink.getLink(getActivity()); 
		if (!kakaoLink.isAvailableIntent()) {
			Toast.makeText(getActivity(),
					getString(R.string.kakaotalk_not_install), Toast.LENGTH_SHORT)
					.show();
		} else {
			try {
				kakaoLink.openKakaoAppLink(getActivity(), mDownLoadUrl, getString(R.string.invite_kakao_friend_text),
						getActivity().getPackageName(),
						getActivity().getPackageManager().getPackageInfo(
								getActivity().getPackageName(), 0).versionName,
						"Shotly", mEncoding, metaInfoArray);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressLint("NewApi")
	private void executeSearchUserTask(String _jid) {
		cancelSearchUserTaskIfNotFinished();
		mSearchUserTask = new SearchUserTask();
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				mSearchUserTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, _jid);
			else
				mSearchUserTask.execute(_jid);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * cancel(true) may interrupt a running doInBackground, and a cancelled task gets onCancelled
	 * instead of onPostExecute.
	 */
	private void cancelSearchUserTaskIfNotFinished() {
		if (mSearchUserTask != null
				&& mSearchUserTask.getStatus() != AsyncTask.Status.FINISHED)
			mSearchUserTask.cancel(true);
	}

	/**
	 * A null list clears the adapter. Otherwise the adapter is rebuilt around the list object
	 * that LoadRecommendListTask filled.
	 */
	public void initAdapter() {
		// Each call builds a new adapter over the current list. The item listeners read
		// mRecommendList when they are clicked, so they see whichever list the latest load
		// installed.
		if (mRecommendList != null) {
			mAdapter = new ContactAddAdapter(getActivity(),
					R.layout.contact_add_row, mRecommendList, mFriendListHandler);

			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapter, View view,
						int position, long id) {
					AddVo vo = mRecommendList.get(position);
					// Rows whose name equals one of the section titles, or contains the
					// new-friends text, count as headers and do not open a profile.
					if (!getString(R.string.add_favorite).equals(vo.getFullName())
							&& !getString(R.string.friends).equals(vo.getFullName())
							&& !getString(R.string.recent_friends).equals(
									vo.getFullName())
									&& !vo.getFullName().contains(
											getString(R.string.new_friends))) {
										// profile_type 1 together with startActivityForResult
										// brings the profile screen's block or add choice back
										// through onActivityResult, with the row's id@domain in
										// the "jid" extra.
										Intent itProfile = new Intent(getActivity(),
												ProfileActivity.class);
										itProfile.putExtra(
												"profile_type",
												1);
										itProfile.putExtra(
												"jid",
												vo.getJid() + "@" + vo.getDomain());
										itProfile.putExtra("position", position);
										startActivityForResult(itProfile, 0);
									}
				}
			});

			mListView
			.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(
						AdapterView<?> adapter, View view,
						int position, long id) {
					AddVo vo = mRecommendList.get(position);
					if (!getString(R.string.add_favorite).equals(
							vo.getFullName())
							&& !getString(R.string.friends).equals(
									vo.getFullName())
									&& !getString(R.string.recent_friends)
									.equals(vo.getFullName())
									&& !vo.getFullName().contains(
											getString(R.string.new_friends))) {
										setFriendStatus(vo.getJid() + "@"
												+ vo.getDomain());
									}
					// Returning false leaves the long press unconsumed.
					return false;
				}
			});
			mAdapter.notifyDataSetChanged();
		} else {
			mListView.setAdapter(null);
		}
	}

	public void setFriendStatus(final String _friendId) {
		// A one-item menu; choosing Block opens the confirmation in showBlockDialog before any
		// request is sent.
		final String[] items = new String[] { getString(R.string.block) };
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface _dialog, int _selectedIndex) {
				if (!checkDoubleClick())
					showBlockDialog(_friendId);
			}
		});
		alert.show();
	}

	@SuppressLint("NewApi")
	private void executeAddToBlockListTask(String _jid) {
		cancelAddToBlockListTaskIfNotFinished();
		// Takes a full id@domain jid, which goes to the task's constructor rather than to execute.
		mAddToBlockListTask = new AddToBlockListTask(_jid);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				mAddToBlockListTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			else
				mAddToBlockListTask.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void cancelAddToBlockListTaskIfNotFinished() {
		if (mAddToBlockListTask != null
				&& mAddToBlockListTask.getStatus() != AsyncTask.Status.FINISHED)
			mAddToBlockListTask.cancel(true);
	}

	@SuppressLint("NewApi")
	private void executeLoadRecommendListTask() {
		// Every reload cancels the previous one, so only the newest load reaches onPostExecute and
		// replaces the list.
		cancelLoadRecommendListTaskIfNotFinished();
		mLoadRecommendListTask = new LoadRecommendListTask();
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				mLoadRecommendListTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			else
				mLoadRecommendListTask.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void cancelLoadRecommendListTaskIfNotFinished() {
		if (mLoadRecommendListTask != null
				&& mLoadRecommendListTask.getStatus() != AsyncTask.Status.FINISHED)
			mLoadRecommendListTask.cancel(true);
	}

	@Override
	public void onActivityResult(int _requestCode, int _resultCode, Intent _intent) {
		super.onActivityResult(_requestCode, _resultCode, _intent);
		// Result code 0 means block and 2 means add; any other code, or an empty jid, does
		// nothing. For an add, a jid such as "bob@host" is split into "bob" and "host".
		String jid = "";
		if (_intent != null) {
			jid = _intent.getStringExtra("jid");
		}
		switch (_resultCode) {
		// block requested from the profile screen
		case 0:
			if (!TextUtils.isEmpty(jid)) {
				executeAddToBlockListTask(jid);
			}
			break;
		// add requested from the profile screen
		case 2:
			if (!TextUtils.isEmpty(jid)) {
				executeAddToFriendListTask(
						StringUtils.parseName(jid),
						StringUtils.parseServer(jid));
			}
			break;
		}
	}

	private void showBlockDialog(final String _jid) {
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(getActivity());
		// The dialog cannot be dismissed by tapping outside it, and only Yes starts the block
		// task.
		alt_bld.setMessage(getString(R.string.user_block_add_msg))
		.setCancelable(false)
		.setPositiveButton(getString(R.string.yes),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				executeAddToBlockListTask(_jid);
			}
		})
		.setNegativeButton(getString(R.string.no),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = alt_bld.create();
		alert.show();
	}

	@SuppressLint("NewApi")
	private void executeAddToFriendListTask(
			String _jid, String _domain) {
		cancelAddToFriendListTaskIfNotFinished();
		mAddToFriendListTask = new AddToFriendListTask();
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				mAddToFriendListTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, _jid,
						_domain);
			else
				mAddToFriendListTask.execute(_jid, _domain);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void cancelAddToFriendListTaskIfNotFinished() {
		if (mAddToFriendListTask != null
				&& mAddToFriendListTask.getStatus() != AsyncTask.Status.FINISHED)
			mAddToFriendListTask.cancel(true);
	}

	@SuppressLint("NewApi")
	private void executeSearchSNSFriendsTask(String _fbid) {
		// Cancels any earlier lookup, so only the latest SNS id's reply reaches onPostExecute.
		cancelSearchSNSFriendsIfNotFinished();
		mSearchSNSFriends = new SearchSNSFriends(_fbid);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				mSearchSNSFriends.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			else
				mSearchSNSFriends.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void cancelSearchSNSFriendsIfNotFinished() {
		if (mSearchSNSFriends != null
				&& mSearchSNSFriends.getStatus() != AsyncTask.Status.FINISHED)
			mSearchSNSFriends.cancel(true);
	}

	/**
	 * Filters the stored suggestions against the local block and contact tables and returns the
	 * number of rows kept, as a string.
	 */
	private class LoadRecommendListTask extends AsyncTask<String, Void, String> {
		// Each load fills its own list, which hides the fragment's; onPostExecute hands it to the
		// adapter, so the list the ListView shows is never changed off the UI thread.
		ArrayList<AddVo> mRecommendList = new ArrayList<AddVo>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mNoFriendList.setVisibility(View.GONE);
			mLoadingProgress.setVisibility(View.VISIBLE);
			// While loading, the progress bar is the list's empty view, so it shows only when no
			// older rows are on screen.
			mListView.setEmptyView(mLoadingProgress);
		}

		@Override
		protected void onCancelled() {
			// On cancel, the no-friends text becomes the empty view again, just as it does after a
			// normal finish.
			mNoFriendList.setVisibility(View.VISIBLE);
			mLoadingProgress.setVisibility(View.GONE);
			mListView.setEmptyView(mNoFriendList);
			super.onCancelled();
		}

		@Override
		protected String doInBackground(String... arg0) {
			VcardVo vcard = new VcardVo();
			DBAdapter dbAdapter = null;
			Cursor c = null;
			Cursor c1 = null;
			Cursor c2 = null;
			String result = "0";
			try {
				// This clears the task's own list; the adapter keeps showing the old one until
				// onPostExecute calls initAdapter.
				mRecommendList.clear();
				boolean isNotBlockedUser = true;
				dbAdapter = new DBAdapter(getActivity()
						.getApplicationContext());
				// Walks every stored suggestion for this user.
				c = dbAdapter.selectSuggestUser(mMyId, "");
				if (c != null) {
					while (c.moveToNext()) {
						String friendId = c.getString(c
								.getColumnIndex("friend_id"));
						String domain = c.getString(c
								.getColumnIndex("domain"));
						String snsId = c.getString(c
								.getColumnIndex("sns_id"));
						String contactUser = c.getString(c
								.getColumnIndex("contact_user"));

						// A non-empty block query marks this row's user as blocked.
						c2 = dbAdapter.selectBlockUser(friendId, domain);
						if (c2 != null) {
							if (c2.getCount() > 0) {
								isNotBlockedUser = false;
							} else {
								isNotBlockedUser = true;
							}
						}
						// A suggested user who is already a contact is deleted from the suggestion
						// table instead of being shown.
						c1 = dbAdapter.selectContactFriendsList(mMyId, "",
								friendId);
						if (c1 != null) {
							if (c1.getCount() > 0) {
								dbAdapter.deleteSuggestUser(mMyId,
										friendId);
							} else {
								if (isNotBlockedUser) {
									// The profile is fetched for each kept row. A missing image
									// leaves the AddVo's own default, and a missing name becomes
									// an empty string.
									vcard = mProfileManager
											.getProfile(friendId + "@"
													+ domain);
									AddVo addVo = new AddVo();
									if (vcard.getProfileImg() != null
											&& !"".equals(vcard
													.getProfileImg())) {
										addVo.setImageUrl(vcard
												.getProfileImg());
									}
									if (vcard.getUserName() != null
											&& !vcard.getUserName()
											.equals("")) {
										addVo.setFullName(vcard.getUserName());
									} else {
										addVo.setFullName("");
									}
									addVo.setSnsId(snsId);
									addVo.setContactUser(contactUser);
									addVo.setJid(friendId);
									addVo.setDomain(domain);
									mRecommendList.add(addVo);
								}
							}
						}
						// The per-row cursors are closed before the next row, so at most one pair
						// is open at a time; the finally block covers an exception in the middle
						// of a row.
						if (c1 != null && c1.isClosed() == false) {
							c1.close();
							c1 = null;
						}
						if (c2 != null && c2.isClosed() == false) {
							c2.close();
							c2 = null;
						}
					}
				}

				if (mRecommendList == null) {
					result = "0";
				} else {
					// Example: with three suggestions, one already a contact and one blocked, one
					// row is kept and the result is "1".
					result = Integer.toString(mRecommendList.size());
				}

			} catch (Exception e) {
				e.printStackTrace();
				// Any exception gives "0", and the list keeps whatever rows were added before the
				// exception.
				result = "0";
			} finally {
				if (c != null && c.isClosed() == false) {
					c.close();
					c = null;
				}
				if (c1 != null && c1.isClosed() == false) {
					c1.close();
					c1 = null;
				}
				if (c2 != null && c2.isClosed() == false) {
					c2.close();
					c2 = null;
				}
				if (dbAdapter != null) {
					dbAdapter.close();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mNoFriendList.setVisibility(View.VISIBLE);
			mLoadingProgress.setVisibility(View.GONE);
			mListView.setEmptyView(mNoFriendList);
			// The fragment's list is swapped for this task's list before initAdapter builds a new
			// adapter around it.
			AddFragment.this.mRecommendList = mRecommendList;
			initAdapter();
			// While the static flag is set, every finished load opens the invite dialog;
			// FriendinviteDialog clears the flag.
			if (mIsShowInviteDialog) {
				mFriendInviteLayout.performClick();
			}

		}
	}

	/**
	 * Asks the server whether the SNS id already belongs to an account; the reply is a
	 * ";"-separated string.
	 */
	private class SearchSNSFriends extends AsyncTask<String, Void, String> {
		String fbId;
		ProgressDialog mProgressDlg;

		public SearchSNSFriends(String _fbId) {
			fbId = _fbId;
		}

		@Override
		protected void onPreExecute() {
			mProgressDlg = Utils.showProgressDialog(getActivity(), null,
					getString(R.string.loading));
			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			Utils.dismissProgressDialog(mProgressDlg);
			super.onCancelled();
		}

		@Override
		protected String doInBackground(String... params) {
			return WasManager.getInstance().requestUserInfoWithSNS(fbId);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				// Example: "result:ok;userid:u123" gives userId "u123", which is accepted only
				// when it equals the signed-in id.
				String[] temp = result.split(";");
				if (temp[0].equals("result:ok")) {
					String userId = "";
					if (temp[1].contains("userid")) {
						userId = temp[1].replace("userid:", "");
					}
					// the SNS account is already linked: only accept it if it is ours
					if (mMyId.equals(userId)) {
						mSnsAddBtn.setVisibility(View.GONE);
						mSnsManager.searchSNSFriends();
					} else {
						Toast.makeText(getActivity(),
								getString(R.string.sns_no_add),
								Toast.LENGTH_SHORT).show();
						mSnsManager.logout();
					}
				} else if (temp[0].equals("result:no")) {
					mSnsAddBtn.setVisibility(View.GONE);
					mSnsManager.searchSNSFriends();
				} else {
					Toast.makeText(getActivity(),
							getString(R.string.login_fail),
							Toast.LENGTH_SHORT).show();
					mSnsManager.logout();
				}
			}
			// A null reply changes nothing, but the progress dialog is still dismissed.
			Utils.dismissProgressDialog(mProgressDlg);
		}
	}

	/**
	 * Blocks one user on the server first, then records the block locally only if the server
	 * answered "ok".
	 */
	private class AddToBlockListTask extends
	AsyncTask<String, Void, String> {
		String mJid;
		ProgressDialog mProgressDlg;

		public AddToBlockListTask(String _jid) {
			mJid = _jid;
		}

		@Override
		protected void onPreExecute() {
			mProgressDlg = Utils
					.showProgressDialog(
							getActivity(),
							null,
							getString(R.string.user_block_msg));
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// The jid is appended to the shared list in the background, and the whole list goes to
			// the server in one update.
			mBlockList.add(mJid);
			return XMPPHelper.getInstance(getActivity())
					.updateBlockList(mBlockList);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Utils.dismissProgressDialog(mProgressDlg);
			if ("ok".equals(result)) {
				DBAdapter db = new DBAdapter(getActivity());
				// The local block row stores the name and server parts of the jid separately.
				db.insertBlockUser(StringUtils.parseName(mJid),
						StringUtils.parseServer(mJid));
				db.close();
				Toast.makeText(getActivity(),
						getString(R.string.user_block_add_ok_msg),
						Toast.LENGTH_SHORT).show();
				// init rebuilds the block list from the database and reloads the suggestions, so
				// the blocked user drops out once that load finishes.
				init();
				mAdapter.notifyDataSetChanged();
			} else {
				Toast.makeText(getActivity(),
						getString(R.string.user_block_fail_msg),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Looks up a user by the typed id and, if found, opens that user's profile.
	 */
	private class SearchUserTask extends AsyncTask<String, Void, String> {
		ProgressDialog mProgressDlg = null;

		@Override
		protected void onPreExecute() {
			mProgressDlg = Utils.showProgressDialog(getActivity(),
					null,
					getActivity().getString(R.string.searching));
			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			Utils.dismissProgressDialog(mProgressDlg);
			super.onCancelled();
		}

    	@Override
		protected String doInBackground(String... params) {
    		WasManager wasManager = WasManager.getInstance();
    		// The typed id is sent as it is, and the reply is a ";"-separated string.
    		return wasManager.requestAddFriend(params[0]);
    	}

    	@Override
		protected void onPostExecute(String result) {
    		Utils.dismissProgressDialog(mProgressDlg);

    		String[] temp = result.split(";");

    		// On success, the second field carries "userid:" and the fourth "domain:"; a field
    		// without its key leaves the previous value of mId or mDomain in place.
    		if ("result:ok".equals(temp[0])) {
        		if (temp[1].contains("userid")) {
        			mId = temp[1].replace("userid:", "");
        		}
        		if (temp[3].contains("domain")) {
        			mDomain = temp[3].replace("domain:", "");
        		}
				Intent itProfile = new Intent(getActivity(),	ProfileActivity.class);
				// profile_type 2 opens the profile of a searched user; its add or block result
				// comes back through onActivityResult, as it does for list rows.
				itProfile.putExtra("profile_type",
    					2);

				itProfile.putExtra("jid", mId
    					+ "@" + mDomain);

				startActivityForResult(itProfile, 0);

    		} else if (temp[0].equals("result:no")) {
    			Toast.makeText(
						getActivity(),
						getString(R.string.search_user_fail),
						Toast.LENGTH_SHORT).show();
    		} else {
    			Toast.makeText(
						getActivity(),
						getString(R.string.network_fail),
						Toast.LENGTH_SHORT).show();
    		}
			super.onPostExecute(result);
		}
	}

	/**
	 * Adds a friend to the XMPP roster, stores or refreshes the local contact, removes the user
	 * from the suggestions and records the date of the add.
	 */
	private class AddToFriendListTask extends
			AsyncTask<String, Void, String> {
		ProgressDialog mProgressDlg = null;

		public AddToFriendListTask() {
		}

		@Override
		protected void onPreExecute() {
			mProgressDlg = Utils.showProgressDialog(
					getActivity(), null,
					getActivity().getString(R.string.search_sns_friends_add));
			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			Utils.dismissProgressDialog(mProgressDlg);
			super.onCancelled();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = "ok";
			DBAdapter dbAdapter = null;
			Cursor c = null;
			Cursor c1 = null;
			Cursor c2 = null;

			// date format
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			Date currentTime = new Date ( );
			String dDate = dateFormat.format(currentTime);

			try {
				String _friendId = params[0];
				String _domain = params[1];

				// Without a network, the task returns "fail:network" at once and touches neither
				// the roster nor the database.
				NetworkUtil.NET_STATE netState = NetworkUtil.checkStatus(getActivity());
				if (netState == NetworkUtil.NET_STATE.NETWORK_NONE) {
					result = "fail:network";
				} else {
					TXMPPConnection conn = TXMPPConnection
							.getInstance();
					if (conn != null && conn.isConnected()) {
						Roster roster = conn.getRoster();
						// accept_all makes the roster accept incoming subscription requests
						// automatically. The new entry gets the name "receiver" and the group
						// "Friend".
						roster.setSubscriptionMode(
								Roster.SubscriptionMode.accept_all);

						roster.createEntry(_friendId + "@"
								+ _domain, "receiver",
								new String[] { "Friend" });

						VcardVo vcard = new VcardVo();
						vcard = mProfileManager.getProfile(_friendId
								+ "@" + _domain);
						dbAdapter = new DBAdapter(getActivity());
						// The contact row is inserted when none exists for this user and friend;
						// otherwise the first match is updated by its _id.
						if (vcard != null) {
							c = dbAdapter.selectContactFriendsList(
									mMyId, "", _friendId);
							if (c != null) {
								if (c.getCount() == 0) {
									dbAdapter.insertContact(mMyId,
											_friendId, "", vcard.getUserName(),
											"", vcard.getEmail(), "",
											_domain,
											vcard.getProfileImg(), vcard.getMsg(),
											"", "0", "", "1", true);
								} else {
									c.moveToFirst();
									int rowId = c.getInt(c
											.getColumnIndex("_id"));

									dbAdapter.updateContact(
											mMyId,
											_friendId, _domain, vcard.getEmail(), vcard.getUserName(),
											vcard.getProfileImg(), vcard.getMsg(), rowId, true);
								}
							}
						}
						c1 = dbAdapter
								.selectSuggestUser(mMyId, _friendId);
						// The displayed list is trimmed only when deleting the suggestion row
						// reports success.
						if (c1 != null && c1.getCount() > 0) {
							if (dbAdapter.deleteSuggestUser(
									mMyId, _friendId)) {
								// The adapter's list changes on the UI thread, from the end so that
								// no row is skipped.
								mListView.post(new Runnable() {
									@Override
									public void run() {
										// Example: for jid a and rows [a, b, a], i=2 removes the
										// last a, i=1 keeps b and i=0 removes the first a, leaving
										// [b].
										for (int i = mRecommendList.size() - 1; i >= 0; i--) {
											if (mRecommendList.get(i).getJid()
													.equals(_friendId)) {
												mRecommendList.remove(mRecommendList
														.get(i));
											}
										}
										if (mAdapter != null) {
											mAdapter.notifyDataSetChanged();
										}
									}
								});
							}
						}
						// The add date is recorded only the first time this friend is added.
						c2 = dbAdapter.selectFriendAddTime(_friendId, "");
						if (c2 != null && c2.getCount() == 0) {
							dbAdapter.insertFriendAddTime(_friendId, dDate);
						}
					} else {
						// A missing or disconnected XMPP connection gives "fail".
						result = "fail";
					}
				}
			} catch (XMPPException e) {
				e.printStackTrace();
				result = "fail:xmppexception";
			} catch (Exception e) {
				e.printStackTrace();
				result = "fail:exception";
			} finally {
				if (c != null && c.isClosed() == false) {
					c.close();
					c = null;
				}
				if (c1 != null && c1.isClosed() == false) {
					c1.close();
					c1 = null;
				}
				if (c2 != null && c2.isClosed() == false) {
					c2.close();
					c2 = null;
				}
				if (dbAdapter != null) {
					dbAdapter.close();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String _result) {
			super.onPostExecute(_result);
			Utils.dismissProgressDialog(mProgressDlg);

			// Only "ok" notifies the friend list handler and reloads. "fail:network" has its own
			// toast, and every other failure shares a single toast.
			if ("ok".equals(_result)) {
				Message message = Message.obtain(mFriendListHandler,
						8);
				message.sendToTarget();
				Toast.makeText(getActivity(),
						getActivity().getString(R.string.friend_add_ok),
						Toast.LENGTH_SHORT).show();
				init();
			} else if ("fail:network".equals(_result)) {
				Toast.makeText(getActivity(),
						getString(R.string.network_fail),
						Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(getActivity(),
						getString(R.string.phonenumber_fail),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Example: a click at t=5000 is accepted; one at t=5600 returns true and leaves the time at
	 * 5000; one at t=6100 is accepted and resets the time to 6100.
	 */
	private boolean checkDoubleClick() {
		if (mEntryTime == 0) {
			mEntryTime = System.currentTimeMillis();
		} else {
			if (System.currentTimeMillis() - mEntryTime < 1000) {
				return true;
			} else {
				mEntryTime = System.currentTimeMillis();
			}
		}
		return false;
	}

	/**
	 * Cancels the tasks that touch this fragment's views.
	 */
	@Override
	public void onDestroy() {
		// Cancels every task that may still be running before the fragment goes away.
		cancelLoadRecommendListTaskIfNotFinished();
		cancelSearchUserTaskIfNotFinished();
		cancelAddToBlockListTaskIfNotFinished();
		cancelAddToFriendListTaskIfNotFinished();
		cancelSearchSNSFriendsIfNotFinished();
		super.onDestroy();
	}

	@SuppressLint("NewApi")
	public void setClipboardManager() {
		ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		// Copies the invite text followed by the download link, then shows a confirmation dialog.
		clipboardManager.setText(getString(R.string.invite_friend_text) + mDownLoadUrl);
		UrlCopyDialog();

	}

	public void FriendSearchDialog() {
		// Empty input or the user's own id gets a toast and keeps the dialog open; any other id
		// starts SearchUserTask and closes the dialog.
		dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.clipboard_dialog);

		final EditText mSearchId = (EditText) dialog.findViewById(R.id.SearchId);

		ImageView exit = (ImageView) dialog.findViewById(R.id.exitBtn);
		exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button mSearchBtn = (Button) dialog.findViewById(R.id.searchBtn);
		mSearchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!checkDoubleClick()) {
					if ("".equals(mSearchId.getText().toString())) {
						Toast.makeText(getActivity(),
								getString(R.string.search_user_edit_no),
								Toast.LENGTH_SHORT).show();
					}
					else if (mMyId.equals(mSearchId.getText().toString())) {
						Toast.makeText(getActivity(),
								getString(R.string.myId_search_error),
								Toast.LENGTH_SHORT).show();
					}
					else {
						executeSearchUserTask(mSearchId.getText().toString());
						dialog.dismiss();
					}
				}
			}
		});

		dialog.show();

	}

	public void FriendinviteDialog() {
		// Clears the static flag so that later reloads do not reopen this dialog; the
		// getInstance(false) call sets the same flag.
		mIsShowInviteDialog = false;
		getInstance(false);
		dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog
		.setContentView(R.layout.friend_invite_dialog);

		ImageView exit = (ImageView) dialog.findViewById(R.id.exitBtn);
		exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button urlcopyBtn = (Button) dialog.findViewById(R.id.urlcopyBtn);
		Button kakaoBtn = (Button) dialog.findViewById(R.id.kakaoBtn);
		Button smsBtn = (Button) dialog.findViewById(R.id.smsBtn);
		// Each choice dismisses this dialog before opening its own, since all of them share the
		// dialog field.
		urlcopyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				setClipboardManager();
			}
		});

		kakaoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				sendUrlLink();
			}
		});

		smsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				SmsSendDialog();
			}
		});

		dialog.show();
	}

	// Url Copy Popup
	public void UrlCopyDialog() {
		dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.url_copy_dialog);

		ImageView exit = (ImageView) dialog.findViewById(R.id.exitBtn);
		exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button confirm = (Button) dialog.findViewById(R.id.confirm);
		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The confirm button uses the shared debounce timer, unlike the exit icon.
				if (!checkDoubleClick()) {
					dialog.dismiss();
				}
			}
		});
		dialog.show();
	}

	//SMS Send Popup
	public void SmsSendDialog() {
		dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The USIM check picks the layout, and the same check runs again below to bind the buttons
		// that the chosen layout holds.
		if (PhoneInfo.getUsimCheck(getActivity())) {
			dialog
			.setContentView(R.layout.sms_send_dialog);
		}
		else {
			dialog
			.setContentView(R.layout.usim_cehck_dialog);
		}


		ImageView exit = (ImageView) dialog.findViewById(R.id.exitBtn);
		exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		if (PhoneInfo.getUsimCheck(getActivity())) {
			Button send = (Button) dialog.findViewById(R.id.send);
			send.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// An smsto: URI with no number opens the messaging app with only the body
					// filled in.
					Uri uri = Uri.parse("smsto:");
					Intent it = new Intent(Intent.ACTION_SENDTO, uri);
					it.putExtra("sms_body", getString(R.string.invite_friend_text) + mDownLoadUrl);
					startActivity(it);
				}
			});

			Button cancel = (Button) dialog.findViewById(R.id.cancel);
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
		else {
			Button confirm = (Button) dialog.findViewById(R.id.confirm);
			confirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}

		dialog.show();
	}
}
