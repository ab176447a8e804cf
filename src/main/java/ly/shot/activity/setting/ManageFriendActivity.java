/*
 * Settings screen for two friend options, plus an entry to the blocked-friends list. The auto-add
 * option is a local preference, written as soon as its box changes. The manage-friend option is
 * sent to the server by SendToWASTask and written to "manage_friend" only after the server replies
 * "result:ok;". Both boxes start from the stored preferences.
 */
package ly.shot.activity.setting;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import ly.shot.R;
import ly.shot.manager.WasManager;
import ly.shot.util.Utils;

/**
 * 자동 친구추가 및 친구관리 설정 화면
 */
public class ManageFriendActivity extends SherlockActivity implements
		CompoundButton.OnCheckedChangeListener {

	private final String TAG = ManageFriendActivity.class.getSimpleName();

	private CheckBox mChkAutoAddFriend;
	private CheckBox mChkManageFriend;
	private Button mBtnManageBlockFriend;
	
	private SharedPreferences mPrefs;
	/**
	 * One editor kept for the activity's life; each change through it is committed right away.
	 */
	private SharedPreferences.Editor mPrefEditor;

	/**
	 * The latest server request; a new toggle cancels it if it has not finished.
	 */
	private SendToWASTask mSendToWASTask = null;

	private String mLoginId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		initActionBar();
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.manage_friend);

		init();
		
	}

	private void init() {
		
		mPrefs = getSharedPreferences("shotly_preference", MODE_PRIVATE);
		mLoginId = mPrefs.getString("login_id", "");
		mPrefEditor = mPrefs.edit();
		
		mChkAutoAddFriend = (CheckBox) findViewById(R.id.chkAutoAddFriend);
		mChkManageFriend = (CheckBox) findViewById(R.id.chkManageFriend);
		mBtnManageBlockFriend = (Button) findViewById(R.id.btnManageBlockFriend);
		mBtnManageBlockFriend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(ManageFriendActivity.this, BlockFriendsListActivity.class);
				startActivity(mIntent);
			}
		});


		// Missing values default to true, so a first visit shows both boxes checked.
		mChkAutoAddFriend.setChecked(mPrefs.getBoolean("auto_add_friend", true));
		mChkManageFriend.setChecked(mPrefs.getBoolean("manage_friend", true));

		// Listeners are attached after the saved values are applied, so only the user's changes
		// fire onCheckedChanged, which for the manage-friend box starts a server request.
		mChkAutoAddFriend.setOnCheckedChangeListener(this);
		mChkManageFriend.setOnCheckedChangeListener(this);
		

	}

	private void initActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem _item) {

		switch (_item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(_item);
	}

	@Override
	public void onCheckedChanged(CompoundButton _checkBox, boolean _isChecked) {

		// Both checkboxes share this listener and are told apart by reference.
		if (_checkBox == mChkAutoAddFriend) {
			mPrefEditor.putBoolean("auto_add_friend", _isChecked);
			mPrefEditor.commit();
		}

		if (_checkBox == mChkManageFriend) {
			// The preference is not written here; it follows only after the server accepts the
			// change, in onPostExecute.
			executeSendToWASTask(_isChecked);
		}
		
		

	}

	/**
	 * 친구관리 체크시 호출되는 메서드
	 * onCheckedChanged()
	 */
	@SuppressLint("NewApi")
	private void executeSendToWASTask(boolean _isChecked) {
		cancelSendToWASTask();
		mSendToWASTask = new SendToWASTask(_isChecked);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// From Honeycomb on, the thread pool keeps this request from queueing behind other
			// tasks on the serial executor.
			mSendToWASTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			mSendToWASTask.execute();
		}
	}

	private void cancelSendToWASTask() {
		if (mSendToWASTask != null
				&& mSendToWASTask.getStatus() != AsyncTask.Status.FINISHED) {
			mSendToWASTask.cancel(true);
		}
	}

	/**
	 * Calls recoverAutoAdd when the box was checked and refuseAutoAdd when it was cleared, using
	 * the login id read in init.
	 */
	private class SendToWASTask extends AsyncTask<Void, Void, String> {

		private boolean mIsChecked = true;

		private ProgressDialog mProgressDialog = null;

		public SendToWASTask(boolean _isChecked) {
			mIsChecked = _isChecked;
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog = Utils.showProgressDialog(ManageFriendActivity.this, null, getString(R.string.loading));
		}

		@Override
		protected String doInBackground(Void... params) {
			return mIsChecked ? WasManager.getInstance().recoverAutoAdd(mLoginId)
					: WasManager.getInstance().refuseAutoAdd(mLoginId);
		}

		@Override
		protected void onPostExecute(String result) {
			Utils.dismissProgressDialog(mProgressDialog);

			// The constant comes first, so a null reply counts as failure without throwing; on
			// failure "manage_friend" keeps its previous value.
			if ("result:ok;".equals(result)) {
				mPrefEditor.putBoolean("manage_friend", mIsChecked);
				mPrefEditor.commit();
			}
		}
		

	}

	public void onClickSoundForCheckBox(View _view) {

	}
}
