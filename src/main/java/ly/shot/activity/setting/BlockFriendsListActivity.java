/*
 * Lists the users blocked on this device. A background task reads the block table, joins each id
 * with its domain into a jid, adds name and photo from ProfileManager and sorts the result. It
 * then hands the rows to BlockFriendsAdapter, or shows the empty text when there are none. The
 * adapter reports, through the weak-reference handler, when the last row is unblocked, and the
 * screen then switches to the empty text as well. The task is cancelled in onDestroy so no result
 * reaches a closed screen.
 */
package ly.shot.activity.setting;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import obdadex.android.ObdadexAgent;

import java.util.ArrayList;
import java.util.Collections;

import ly.shot.R;
import ly.shot.adapter.BlockFriendsAdapter;
import ly.shot.db.DBAdapter;
import ly.shot.handler.WeakReferenceHandler;
import ly.shot.manager.ProfileManager;
import ly.shot.vo.BlockVo;
import ly.shot.vo.VcardVo;

/**
 * The blocked users, from the local block table (kept in step with the server's block list),
 * with their names and photos. Each row's button unblocks that user through BlockFriendsAdapter.
 */
public class BlockFriendsListActivity extends SherlockActivity {

	private final String TAG = BlockFriendsListActivity.class.getSimpleName();

	private ListView mListView = null;
	private TextView mTxtNoBlockFriends = null;
	private LoadBlockListTask mLoadBlockListTask = null;
	/**
	 * Passed to the adapter; its message reaches handleMessage together with the activity the
	 * handler refers to.
	 */
	private final BlockListHandler mHandler = new BlockListHandler(this);

	/** BlockFriendsAdapter sends what 6 when the last user is unblocked. */
	private static class BlockListHandler extends WeakReferenceHandler<BlockFriendsListActivity> {

		public BlockListHandler(BlockFriendsListActivity _parent) {
			super(_parent);
		}

		@Override
		protected void handleMessage(Message _message, BlockFriendsListActivity _parent) {
			// Only what 6 is acted on; any other message is ignored.
			if (_message.what == 6) {
				_parent.showEmptyView();
			}
		}
	}

	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.block_friends_list);
		ObdadexAgent.onPageView(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mListView = (ListView) findViewById(R.id.lstBlockFriends);
		mTxtNoBlockFriends = (TextView) findViewById(R.id.txtNoBlockFriends);
		executeLoadBlockListTask();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancel(true) means onPostExecute is not called, so no adapter is set on views of a
		// destroyed screen.
		if (mLoadBlockListTask != null && mLoadBlockListTask.getStatus() != AsyncTask.Status.FINISHED) {
			mLoadBlockListTask.cancel(true);
		}
	}

	private void showEmptyView() {
		mListView.setVisibility(View.GONE);
		mTxtNoBlockFriends.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem _item) {
		if (_item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(_item);
	}

	@SuppressLint("NewApi")
	private void executeLoadBlockListTask() {
		mLoadBlockListTask = new LoadBlockListTask();
		// From Honeycomb on, execute() runs tasks one after another, so the thread pool keeps this
		// load from waiting behind other AsyncTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mLoadBlockListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			mLoadBlockListTask.execute();
		}
	}

	/**
	 * Reads "friend_id@domain" from the block table and fills name and photo from the profile,
	 * sorted by name for the adapter's fast-scroll sections.
	 */
	private class LoadBlockListTask extends AsyncTask<Void, Void, ArrayList<BlockVo>> {

		@Override
		protected ArrayList<BlockVo> doInBackground(Void... _params) {
			ArrayList<String> jids = new ArrayList<String>();
			DBAdapter db = new DBAdapter(BlockFriendsListActivity.this);
			Cursor c = db.selectBlockUser("", "");
			if (c != null) {
				while (c.moveToNext()) {
					// The jid is built as id@domain, the same form that ProfileManager.getProfile
					// is given below.
					jids.add(c.getString(c.getColumnIndex("friend_id")) + "@" + c.getString(c.getColumnIndex("domain")));
				}
				c.close();
			}
			// The database is closed before the profile lookups, which may be slow, so it is not
			// held open during them.
			db.close();

			ArrayList<BlockVo> list = new ArrayList<BlockVo>();
			ProfileManager profileManager = ProfileManager.getInstance();
			for (String jid : jids) {
				BlockVo vo = new BlockVo();
				vo.setId(jid);
				VcardVo vcard = profileManager.getProfile(jid);
				// With no profile the row is still listed, just without a name or photo.
				if (vcard != null) {
					vo.setName(vcard.getUserName());
					vo.setPhotoUrl(vcard.getProfileImg());
				}
				list.add(vo);
			}
			// Uses BlockVo's own ordering, which the adapter's sections rely on.
			Collections.sort(list);
			return list;
		}

		@Override
		protected void onPostExecute(ArrayList<BlockVo> _list) {
			Log.v(TAG, "blocked users: " + _list.size());
			// An empty result never gets an adapter; the list is hidden and the text is shown.
			if (_list.isEmpty()) {
				showEmptyView();
			} else {
				mListView.setAdapter(new BlockFriendsAdapter(BlockFriendsListActivity.this, R.layout.block_friends_row, _list, mHandler));
			}
		}
	}
}
