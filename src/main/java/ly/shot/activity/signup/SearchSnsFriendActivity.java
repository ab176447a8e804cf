/*
 * Lets the signed-in user find people from their SNS account who already use the app, and add them
 * as chat contacts. onCreate reads the login and SNS ids from preferences and starts an SNS search
 * at once when an SNS id is already stored. The handler then reacts to message codes. Code 0
 * checks which user the server ties to the SNS id (FaceBookIDCheckTask). Code 1 loads suggestions
 * from the local DB (SearchSNSFriendsTask), which sets mList and calls init to render it. Code 2
 * brings back the login panel. Tapping a row adds one friend, and the add-all button runs
 * AllSNSFriendsTask over mList; both paths create an XMPP roster entry and then call
 * insertFriendInfo.
 */
package ly.shot.activity.signup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import ly.shot.R;
import ly.shot.activity.shots.ShotsActivity;
import ly.shot.adapter.SearchSnsFriendsAdapter;
import ly.shot.custom.ShotlyProgress;
import ly.shot.db.DBAdapter;
import ly.shot.manager.ProfileManager;
import ly.shot.manager.SnsManager;
import ly.shot.manager.WasManager;
import ly.shot.util.PhoneInfo;
import ly.shot.util.Utils;
import ly.shot.vo.AddVo;
import ly.shot.vo.VcardVo;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.TXMPPConnection;
import org.jivesoftware.smack.XMPPException;

/**
 * 
 * SNS(facebook/weibo) post login account search activity.
 *
 */
public class SearchSnsFriendActivity extends Activity {
	private Context mContext;
	private SharedPreferences mPrefs;
	/**
	 * Login id of the current user, read once in onCreate and empty if unset; it owns the stored
	 * contacts and is compared with the user id the server returns for the SNS account.
	 */
	private String mId = "";
	/**
	 * A non-empty value means an SNS login already exists, so onCreate skips the login panel and
	 * starts searching immediately.
	 */
	private String mSnsId = "";
	/**
	 * mLinearLayout and mRelativeLayout form the login prompt and mSearchContactView the search
	 * progress; the code always toggles them together, with one side visible while the other is
	 * gone.
	 */
	private LinearLayout mLinearLayout;
	private RelativeLayout mRelativeLayout;
	private LinearLayout mSearchContactView;
	/**
	 * Shown only when init finds suggestions, and hidden again after an add-all run.
	 */
	private LinearLayout mAlladdLayout;
	private ShotlyProgress mShotlyProgress;

	private Button mMove;
	private ImageButton mImageMoveBtn;
	
	private DBAdapter mDBAdapter;

	private ListView mListView = null;
	/**
	 * Null until the first SearchSNSFriendsTask finishes, then replaced wholesale by each run's
	 * result; AllSNSFriendsTask iterates it and clears it afterwards.
	 */
	private ArrayList<AddVo> mList = null;

	private SnsManager mSnsManager = null;

	private SearchSnsFriendsAdapter mAdapter;

	/**
	 * At most one instance of each task is tracked; starting a new one first cancels an unfinished
	 * previous one.
	 */
	private SearchSNSFriendsTask mSearchSNSFriendsTask = null;
	private AllSNSFriendsTask mAllSNSFriendsTask = null;

	private TextView mTextView;
	private TextView mTxtUserCount;

	private ProfileManager mProfileManager;

	private Button mAlladdBtn;

	private ImageView mSnsIco;
	private TextView mLinkText;
	private Button mFacebookBtn;

	/** message definition for receiving message from other thread  */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Code 0 hides the login panel, shows progress and starts the ownership check; 1 loads
			// suggestions; 2 restores the login panel and stops progress; other codes are ignored.
			switch (msg.what) {
			case 0:

				mLinearLayout.setVisibility(View.GONE);
				mRelativeLayout.setVisibility(View.GONE);
				mSearchContactView.setVisibility(View.VISIBLE);

				mShotlyProgress.start();

				// Reads facebook_id from preferences again rather than using mSnsId, which was
				// captured only once in onCreate.
				new FaceBookIDCheckTask(mPrefs
						.getString("facebook_id", "")).execute();

				break;

			case 2:

				mLinearLayout.setVisibility(View.VISIBLE);
				mRelativeLayout.setVisibility(View.VISIBLE);
				mSearchContactView.setVisibility(View.GONE);
				mShotlyProgress.stop();

				break;

			case 1:

				executeSearchSNSFriendsTask();

				break;

			default:
				break;

			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_sns_friends);

		mSnsManager = SnsManager.getInstance(this);
		mContext = this;
		mProfileManager = ProfileManager.getInstance();
		mPrefs = mContext.getSharedPreferences("shotly_preference", Context.MODE_PRIVATE);
		mId = mPrefs.getString("login_id", "");
		mSnsId = mPrefs.getString("facebook_id", "");
		mDBAdapter = new DBAdapter(mContext);

		mLinearLayout = (LinearLayout) findViewById(R.id.LinearLayout2);
		mRelativeLayout = (RelativeLayout) findViewById(R.id.RelativeLayout1);
		mAlladdLayout = (LinearLayout) findViewById(R.id.alladd);
		mSearchContactView = (LinearLayout) findViewById(R.id.searchContactView);
		mShotlyProgress = (ShotlyProgress)findViewById(R.id.contact_count);

		mListView = (ListView) findViewById(R.id.snsfriendlist);

		mTextView = (TextView) findViewById(R.id.nofriend);
		mTxtUserCount = (TextView) findViewById(R.id.txtUserCount);

		mMove = (Button) findViewById(R.id.BtnMove);
		mMove.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View _view) {
				Intent intent = new Intent(mContext, ShotsActivity.class);
				startActivity(intent);
				finish();
			}
		});

		mImageMoveBtn = (ImageButton) findViewById(R.id.imageMoveBtn);
		mImageMoveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View _view) {
				Intent intent = new Intent(mContext, ShotsActivity.class);
				startActivity(intent);
				finish();
			}
		});

		mSnsIco = (ImageView) findViewById(R.id.snsIco);
		mLinkText = (TextView) findViewById(R.id.linkText);
		mFacebookBtn = (Button) findViewById(R.id.btnFacebookLogin);

		// Chooses Weibo or Facebook icon and wording from the SIM's MCC/MNC; only the labels
		// change here, and the login itself is left to SnsManager.
		if (PhoneInfo.isMccMncChina(this)) {
			mSnsIco.setBackgroundResource(R.drawable.ico_findfriend_weibo);
			mLinkText.setText(R.string.search_weibo_link_desc);
			mFacebookBtn.setText(R.string.weibo_login);
		} else {
			mSnsIco.setBackgroundResource(R.drawable.ico_findfriend_sns);
			mLinkText.setText(R.string.search_facebook_link_desc);
			mFacebookBtn.setText(R.string.login_facebook);
		}

		mFacebookBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mSnsManager.loginConnect(SearchSnsFriendActivity.this);				
			}
		});
		
		mAlladdBtn = (Button) findViewById(R.id.alladdBtn);
		mAlladdBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				executeAllSNSFriendsTask();
			}
		});

		// Already linked: hide the login panel, swap the text move button for the image one, and
		// start the search with progress showing.
		if (!mSnsId.equals("")) {
			mLinearLayout.setVisibility(View.GONE);
			mRelativeLayout.setVisibility(View.GONE);
			mMove.setVisibility(View.GONE);

			mSearchContactView.setVisibility(View.VISIBLE);
			mImageMoveBtn.setVisibility(View.VISIBLE);

			mShotlyProgress.start();
			mSnsManager.searchSNSFriends();
		}

		TXMPPConnection conn = TXMPPConnection.getInstance();

		// The handler is handed to SnsManager only while an XMPP connection is up.
		if (conn != null && conn.isConnected()) {
			mSnsManager.setHandler(handler);
		}
	}

	/**
	 * Loads the suggested SNS friends from the local DB with their profiles
	 * on a background thread.
	 */
	@SuppressLint("NewApi")
	private void executeSearchSNSFriendsTask() {

		// A cancelled AsyncTask does not get onPostExecute, so an older run cannot later replace
		// mList.
		cancelSearchSNSFriendsTask();

		mSearchSNSFriendsTask = new SearchSNSFriendsTask();
		// From Honeycomb on, execute() runs tasks one at a time on a single thread, so the thread
		// pool is requested explicitly; older versions already run execute() in parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mSearchSNSFriendsTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		} else {
			mSearchSNSFriendsTask.execute();
		}
	}

	private void cancelSearchSNSFriendsTask() {

		if (mSearchSNSFriendsTask != null
				&& mSearchSNSFriendsTask.getStatus() != AsyncTask.Status.FINISHED) {
			mSearchSNSFriendsTask.cancel(true);
		}
	}

	/**
	 * Renders mList on the UI thread. With at least one entry it fills the list, the count text
	 * and the row click handler, and shows the add-all bar; when the list is null or empty it
	 * shows the no-friend text instead. The search progress is stopped in both branches.
	 */
	public void init() {

		if (mList != null && mList.size() > 0) {
			mListView.setVisibility(View.VISIBLE);

			// The list size fills the string's placeholder, so three suggestions produce a count
			// of 3.
			mTxtUserCount.setText(String.format(
					getString(R.string.search_facebook_find), mList.size()));
			mAdapter = new SearchSnsFriendsAdapter(mContext, mList, R.layout.search_sns_friend_row);
			mListView.setAdapter(mAdapter);

			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> _adapter, View _view,
						int _position, long _id) {

					// The row is looked up at tap time, so it reflects whatever mList holds when
					// clicked.
					final AddVo vo = mList.get(_position);
					// The roster request, profile lookup and DB writes run off the UI thread.
					new AsyncTask<Void, Void, Boolean>() {
						@Override
						protected Boolean doInBackground(Void... _params) {
							Roster roster = null;
							try {
								TXMPPConnection conn = TXMPPConnection.getInstance();
								if (conn != null && conn.isConnected()) {
									roster = conn.getRoster();
								}
								// With no connection or no roster the task returns false, and the
								// failure toast is shown from onPostExecute on the UI thread.
								if (roster == null) {
									return false;
								}

								// accept_all makes the roster accept incoming subscription
								// requests automatically.
								roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);

								// The JID is built as jid@domain, with the fixed nickname
								// "receiver" and group "Friend".
								roster.createEntry(vo.getJid() + "@" + vo.getDomain(),
										"receiver", new String[] { "Friend" });

								insertFriendInfo(mId, vo.getJid(), vo.getDomain(), "",
										"", vo.getSnsId());
							} catch (XMPPException e) {
								e.printStackTrace();
							}
							return true;
						}

						@Override
						protected void onPostExecute(Boolean _added) {
							if (!_added) {
								Toast.makeText(
										mContext,
										mContext.getString(R.string.phonenumber_fail),
										Toast.LENGTH_SHORT).show();
							}
						}
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});

			mSearchContactView.setVisibility(View.GONE);

			mShotlyProgress.stop();

			mAlladdLayout.setVisibility(View.VISIBLE);
		} else {
			mSearchContactView.setVisibility(View.GONE);
			mShotlyProgress.stop();
			mTextView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			mListView.setAdapter(null);
		}
	}

	@SuppressLint("NewApi")
	private void executeAllSNSFriendsTask() {

		cancelAllSNSFriendsTask();

		mAllSNSFriendsTask = new AllSNSFriendsTask();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mAllSNSFriendsTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		} else {
			mAllSNSFriendsTask.execute();
		}
	}

	private void cancelAllSNSFriendsTask() {

		if (mAllSNSFriendsTask != null
				&& mAllSNSFriendsTask.getStatus() != AsyncTask.Status.FINISHED) {
			mAllSNSFriendsTask.cancel(true);
		}
	}

	/**
	 * Stores one added friend locally. It fetches the profile for jid@domain and turns null fields
	 * into empty strings so that the insert gets no nulls. It then inserts the contact row,
	 * removes the user from the suggestion table, and records today's date as the add date. Called
	 * on background threads from both add paths, and it closes mDBAdapter at the end.
	 */
	public void insertFriendInfo(String _myId, String _friendId,
			String _domain, String _screenName, String _phoneNum, String _snsId) {
		VcardVo vcard = new VcardVo();
		vcard = mProfileManager.getProfile(_friendId + "@" + _domain);

		String email = vcard.getEmail();
		if (email == null) {
			email = "";
		}
		String name = vcard.getUserName();
		if (name == null) {
			name = "";
		}
		String url = vcard.getProfileImg();
		if (url == null) {
			url = "";
		}
		String message = vcard.getMsg();
		if (message == null) {
			message = "";
		}

		// Screen name and phone number are passed through as given; both callers pass empty
		// strings.
		mDBAdapter.insertContact(_myId, _friendId, _screenName, name,
				_phoneNum, email, "", _domain, url, message, _snsId, "0", "F",
				"1", false);
		mDBAdapter.deleteSuggestUser(_myId, _friendId);
		// record the date the friend was added, once per friend
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",
				Locale.getDefault());
		Date currentTime = new Date();
		// Formatted as yyyy-MM-dd in the default locale, for example a four-digit year, then
		// month, then day.
		String addDate = dateFormat.format(currentTime);

		Cursor c = mDBAdapter.selectFriendAddTime(_friendId, "");
		// A zero-count cursor means no add date exists yet; an existing date is kept, so adding
		// the same friend again does not change it.
		if (c != null && c.getCount() == 0) {
			mDBAdapter.insertFriendAddTime(_friendId, addDate);
		}
		if (c != null) {
			c.close();
		}
		mDBAdapter.close();
	}

	/** Back is disabled on this screen. */
	@Override
	public void onBackPressed() {
	}

	/**
	 * Builds the suggestion list off the UI thread using its own DBAdapter. It reads the suggested
	 * users for the stored login id, keeps only rows with a non-empty sns_id, and makes one AddVo
	 * per row from the profile lookup.
	 */
	class SearchSNSFriendsTask extends AsyncTask<Void, Void, Void> {
		ArrayList<AddVo> mFound = new ArrayList<AddVo>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			DBAdapter db = new DBAdapter(mContext);

			db.openToRead();

			Cursor c = db.selectSuggestUser(mPrefs.getString(
					"login_id", ""), "");
			VcardVo vo = new VcardVo();

			// Each run fills its own list; onPostExecute makes it mList on the UI thread, so a
			// cancelled run never touches the list shown.

			if (c != null) {
				while (c.moveToNext()) {
					String friendId = c.getString(c
							.getColumnIndex("friend_id"));
					String domain = c.getString(c
							.getColumnIndex("domain"));
					String snsId = c.getString(c
							.getColumnIndex("sns_id"));

					if (!snsId.equals("")) {
						AddVo snsVo = new AddVo();

						vo = mProfileManager.getProfile(friendId + "@"
								+ domain);
						snsVo.setJid(friendId);
						snsVo.setDomain(domain);
						
						// The name falls back to an empty string when the profile name is empty or
						// null.
						if (!"".equals(vo.getUserName())
								&& vo.getUserName() != null) {
							snsVo.setFullName(vo.getUserName());
						} else {
							snsVo.setFullName("");
						}

						// Without a profile image, the picture address is derived from the SNS id
						// as that account's large picture on the SNS graph service.
						if (!"".equals(vo.getProfileImg())
								&& vo.getProfileImg() != null) {
							snsVo.setImageUrl(vo.getProfileImg());
						} else {
							snsVo.setImageUrl("https://graph.facebook.com/"
									+ snsId + "/picture?type=large");
						}

						mFound.add(snsVo);
					}
				}

				c.close();
			}
			db.close();
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Runs on the UI thread: the finished list becomes mList just before init renders it.
			mList = mFound;
			init();
		}

	}

	/**
	 * Adds every entry of mList in order, creating the roster entry and then storing the contact.
	 * Returns "fail" when there is no connected roster, or on the first XMPPException, which stops
	 * the loop with the earlier entries already added; otherwise it returns "success".
	 */
	class AllSNSFriendsTask extends AsyncTask<Void, Void, String> {

		ProgressDialog mProgressDlg = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mProgressDlg = Utils.showProgressDialog(mContext, null, 
									getString(R.string.phonenumber_add));
		}

		@Override
		protected String doInBackground(Void... params) {
			Roster roster = null;

			TXMPPConnection conn = TXMPPConnection.getInstance();
			if (conn != null && conn.isConnected()) {
				roster = conn.getRoster();
			}

			if (roster != null) {

				for (int i = 0; i < mList.size(); i++) {
					AddVo vo = mList.get(i);

					try {
						roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);

						roster.createEntry(vo.getJid() + "@" + vo.getDomain(),
								"receiver", new String[] { "Friend" });

						insertFriendInfo(mId, vo.getJid(), vo.getDomain(), "",
								"", vo.getSnsId());
					} catch (XMPPException e) {
						e.printStackTrace();
						return "fail";
					}
				}
			} else {
				return "fail";
			}

			return "success";
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Whatever the result, the list is emptied and the no-friend text shown, so entries
			// that were not added are no longer listed.
			mAlladdLayout.setVisibility(View.GONE);

			mTextView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			mListView.setAdapter(null);

			mList.clear();
			mAdapter.notifyDataSetChanged();

			if ("success".equals(result)) {
				Toast.makeText(mContext,
						mContext.getString(R.string.friend_add_ok),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mContext,
						mContext.getString(R.string.phonenumber_fail),
						Toast.LENGTH_SHORT).show();
			}
			
			// The dialog opened in onPreExecute is dismissed only after the toast, on the UI
			// thread.
			Utils.dismissProgressDialog(mProgressDlg);
		}
	}

	/**
	 * Asks the server which app user the SNS id belongs to and compares the answer with mId. The
	 * reply is a semicolon-separated string: the first field is result:ok, result:no or
	 * result:net_error, and on ok the second field carries userid: followed by the id.
	 */
	private class FaceBookIDCheckTask extends AsyncTask<Void, Void, String> {
		String id;

		public FaceBookIDCheckTask(String _id) {
			id = _id;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... _params) {
			return WasManager.getInstance().requestUserInfoWithSNS(id);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			ArrayList<String> resultList = new ArrayList<String>();
			String[] value = result.split(";");
			for (int i = 0; i < value.length; i++) {
				resultList.add(value[i]);
			}

			// On result:no, or on ok with a matching user id, the SNS friend search proceeds; on
			// net_error only a toast is shown.
			if (resultList.get(0).equals("result:no")) {
				mSnsManager.searchSNSFriends();
			} else if (resultList.get(0).equals("result:net_error")) {
				Toast.makeText(mContext, getString(R.string.network_fail),
						Toast.LENGTH_SHORT).show();
			} else if (resultList.get(0).equals("result:ok")) {
				// For example "result:ok;userid:abc" gives tmpId abc; a second field without
				// "userid" leaves tmpId empty, which never equals a non-empty mId.
				String tmpId = "";
				if (resultList.get(1).contains("userid")) {
					tmpId = resultList.get(1).replace("userid:", "");
				}

				// The SNS id belongs to another user, so the SNS session is logged out and the
				// login panel returns.
				if (!mId.equals(tmpId)) {
					Toast.makeText(mContext, getString(R.string.sns_no_add),
							Toast.LENGTH_SHORT).show();
					mSnsManager.logout();

					mLinearLayout.setVisibility(View.VISIBLE);
					mRelativeLayout.setVisibility(View.VISIBLE);
					mSearchContactView.setVisibility(View.GONE);
					mShotlyProgress.stop();
				} else {
					mSnsManager.searchSNSFriends();
				}
			}
		}
	}
}
