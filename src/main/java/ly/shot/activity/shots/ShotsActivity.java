/*
 * Shows the stored conversations and reloads them on every ACTION_RECEIVED_MESSAGE broadcast and
 * after a refresh result from settings. Each load cancels the one still running, reads the rows in
 * the background, attaches the sender profiles and then creates the adapter or updates it. The
 * "jid" extra, on create or on a new intent, opens that conversation's HistoryActivity straight
 * away. A static count of live screens decides when App.mIsShotsCreated goes false. The menu
 * switches manage mode, which the adapter draws and which turns off row clicks.
 */
package ly.shot.activity.shots;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import obdadex.android.ObdadexAgent;

import java.util.ArrayList;

import ly.shot.App;
import ly.shot.Loading;
import ly.shot.R;
import ly.shot.activity.camera.CameraActivity;
import ly.shot.activity.coach.CoachMarkActivity;
import ly.shot.activity.contact.ContactViewPagerActivity;
import ly.shot.activity.setting.SettingActivity;
import ly.shot.adapter.ShotsAdapter;
import ly.shot.db.DBAdapter;
import ly.shot.manager.ProfileManager;
import ly.shot.vo.ShotVo;
import ly.shot.vo.VcardVo;

/**
 * The inbox every login ends in: one row per conversation. A row opens its HistoryActivity, and
 * the "jid" extra of the new-shot notification does the same. Manage mode shows a delete button
 * on each row.
 */
public class ShotsActivity extends SherlockActivity {

	private final String TAG = ShotsActivity.class.getSimpleName();

	/** Request code of SettingActivity, which answers RESULT_OK (logout, leave) or 3 (refresh). */
	private static final int REQUEST_SETTING = 1;

	/**
	 * Live instances. A CLEAR_TOP start creates the new screen before the old one is destroyed,
	 * so App.mIsShotsCreated is cleared only when the last one goes.
	 */
	private static int mInstanceCount = 0;

	private ListView mListView = null;
	private TextView mTxtNoShots = null;
	/**
	 * Null until the first load finishes; the manage toggle and row clicks run before that.
	 */
	private ShotsAdapter mAdapter = null;
	private boolean mIsManageMode = false;
	private LoadShotListTask mLoadShotListTask = null;

	/**
	 * XMPPHelper.sendMessage sends this broadcast after storing a sent shot, so the list also
	 * refreshes for outgoing shots.
	 */
	private BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context _context, Intent _intent) {
			if ("ACTION_RECEIVED_MESSAGE".equals(_intent.getAction())) {
				executeLoadShotListTask();
			}
		}
	};

	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.shots);
		ObdadexAgent.onPageView(this);

		// Counted before anything can fail, and matched by the decrement in onDestroy.
		mInstanceCount++;
		App.mIsShotsCreated = true;

		mListView = (ListView) findViewById(R.id.lstShots);
		mTxtNoShots = (TextView) findViewById(R.id.txtNoShots);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> _parent, View _view, int _position, long _id) {
				if (!mIsManageMode) {
					// A row exists only once the adapter is set, so mAdapter is not null here.
					openHistory(mAdapter.getItem(_position).getJid());
				}
			}
		});

		// Registered here and unregistered in onDestroy, so the list also updates while another
		// screen is on top.
		registerReceiver(mRefreshReceiver, new IntentFilter("ACTION_RECEIVED_MESSAGE"));
		executeLoadShotListTask();

		SharedPreferences prefs = getSharedPreferences("shotly_preference", MODE_PRIVATE);
		// Defaults to true, so the coach mark shows until that preference is stored as false.
		if (prefs.getBoolean("coach_type0", true)) {
			Intent it = new Intent(this, CoachMarkActivity.class);
			it.putExtra("coach_type", 0);
			startActivity(it);
		}
		// A recreated screen has already handled its notification.
		if (_savedInstanceState == null) {
			// openHistory ignores a missing or empty jid, so an ordinary start opens nothing.
			openHistory(getIntent().getStringExtra("jid"));
		}
	}

	@Override
	protected void onNewIntent(Intent _intent) {
		super.onNewIntent(_intent);
		// Keeps getIntent() on the latest intent, so a later recreation sees the new extras.
		setIntent(_intent);
		openHistory(_intent.getStringExtra("jid"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mRefreshReceiver);
		cancelLoadShotListTask();
		// Decrements first, then compares. Two live screens give 2, destroying the old one leaves
		// 1, and the flag stays true; it turns false only at 0.
		App.mIsShotsCreated = --mInstanceCount > 0;
	}

	private void openHistory(String _jid) {
		if (!TextUtils.isEmpty(_jid)) {
			Intent it = new Intent(this, HistoryActivity.class);
			it.putExtra("jid", _jid);
			startActivity(it);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu _menu) {
		getSupportMenuInflater().inflate(R.menu.menu_shots, _menu);
		return super.onCreateOptionsMenu(_menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu _menu) {
		// Runs again after supportInvalidateOptionsMenu, so the title always shows the action that
		// leaves the current mode.
		_menu.findItem(R.id.menuManage).setTitle(mIsManageMode ? R.string.ok : R.string.edit);
		return super.onPrepareOptionsMenu(_menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem _item) {
		switch (_item.getItemId()) {
		case R.id.menuCamera:
			startActivity(new Intent(this, CameraActivity.class));
			break;

		case R.id.menuFriends:
			Intent itFriends = new Intent(this, ContactViewPagerActivity.class);
			itFriends.putExtra("position", 0);
			startActivity(itFriends);
			break;

		case R.id.menuSettings:
			startActivityForResult(new Intent(this, SettingActivity.class), REQUEST_SETTING);
			break;

		case R.id.menuManage:
			mIsManageMode = !mIsManageMode;
			// Before the first load the flag is only stored; onPostExecute passes it to the
			// adapter when it creates it.
			if (mAdapter != null) {
				mAdapter.setIsManageMode(mIsManageMode);
				mAdapter.notifyDataSetChanged();
			}
			supportInvalidateOptionsMenu();
			break;
		}
		return super.onOptionsItemSelected(_item);
	}

	@Override
	protected void onActivityResult(int _requestCode, int _resultCode, Intent _data) {
		super.onActivityResult(_requestCode, _resultCode, _data);
		if (_requestCode != REQUEST_SETTING) {
			return;
		}
		if (_resultCode == RESULT_OK) {
			// Logged out or left the service: back to the start screen.
			startActivity(new Intent(this, Loading.class));
			finish();
		} else if (_resultCode == 3 && _data != null && _data.getBooleanExtra("refresh", false)) {
			executeLoadShotListTask();
		}
	}

	@SuppressLint("NewApi")
	private void executeLoadShotListTask() {
		// Cancelling first keeps an older, slower load from overwriting the result of this one.
		cancelLoadShotListTask();
		mLoadShotListTask = new LoadShotListTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mLoadShotListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			mLoadShotListTask.execute();
		}
	}

	private void cancelLoadShotListTask() {
		if (mLoadShotListTask != null && mLoadShotListTask.getStatus() != AsyncTask.Status.FINISHED) {
			mLoadShotListTask.cancel(true);
		}
	}

	/**
	 * Reads the conversations and gives each its sender's profile; ShotsAdapter needs the vCard
	 * and the profile may come from the server.
	 */
	private class LoadShotListTask extends AsyncTask<Void, Void, ArrayList<ShotVo>> {

		@Override
		protected ArrayList<ShotVo> doInBackground(Void... _params) {
			DBAdapter db = new DBAdapter(ShotsActivity.this);
			ArrayList<ShotVo> list = db.selectShotListForVo();
			db.close();
			// A null from the database becomes an empty list, so onPostExecute never gets null.
			if (list == null) {
				return new ArrayList<ShotVo>();
			}
			ProfileManager profileManager = ProfileManager.getInstance();
			for (ShotVo vo : list) {
				VcardVo vcard = profileManager.getProfile(vo.getJid());
				// An empty VcardVo stands in for a missing profile, so each row always has one.
				vo.setVcardVo(vcard != null ? vcard : new VcardVo());
			}
			return list;
		}

		@Override
		protected void onPostExecute(ArrayList<ShotVo> _list) {
			// The first result builds the adapter; later ones swap the rows in place, which keeps
			// the scroll position.
			if (mAdapter == null) {
				mAdapter = new ShotsAdapter(ShotsActivity.this, _list, R.layout.shots_row, mIsManageMode);
				mListView.setAdapter(mAdapter);
				// Also shown when manage mode deletes the last conversation.
				mListView.setEmptyView(mTxtNoShots);
			} else {
				mAdapter.setItems(_list);
				mAdapter.notifyDataSetChanged();
			}
			Log.v(TAG, "conversations: " + _list.size());
		}
	}
}
