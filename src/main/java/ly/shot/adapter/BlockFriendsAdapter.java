/*
 * Shows blocked users as list rows, each with a name, a photo and a button that unblocks that
 * user. The constructor and every notifyDataSetChanged call rebuild a map from first letter to
 * list position, which backs the SectionIndexer methods. Photos come from the shared ImageCache:
 * on a miss the row keeps a placeholder and its ImageView is registered under a fresh id, and
 * onLoad later draws the bitmap only if the view still carries that id. A click passes a
 * one-second double-click guard and a network check, then runs UnblockFriendTask, which unblocks
 * over XMPP, deletes the local record, and on success removes the row and refreshes the list.
 */
package ly.shot.adapter;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import ly.shot.R;
import ly.shot.cache.ImageCache;
import ly.shot.db.DBAdapter;
import ly.shot.helper.XMPPHelper;
import ly.shot.util.NetworkUtil;
import ly.shot.util.Utils;
import ly.shot.vo.BlockVo;

import org.jivesoftware.smack.util.StringUtils;

public class BlockFriendsAdapter extends ArrayAdapter<BlockVo> implements SectionIndexer, ImageCache.OnLoadedListener {
	LayoutInflater mInflater;
	private ArrayList<BlockVo> mUserList;
	HashMap<String, Integer> mIndexer;
	private int mLayoutId;
	private Context mContext; // 現在のContext
	String[] mSections;

	/**
	 * Time in ms of the last accepted click, with 0 meaning none yet; one value is shared by every
	 * row, so the one-second guard spans the whole list.
	 */
	private long mEntryTime = 0;
	private Handler mHandler = null;
	/**
	 * Read once in the constructor and not refreshed afterwards, so the click-time check reflects
	 * the state when the adapter was built.
	 */
	private NetworkUtil.NET_STATE mNetState;

	/**  캐쉬 읽기를 한다.*/
	private ImageCache mCache = null;
	/**
	 * Pending image loads, keyed by the cache id handed to getBitmap; entries are added on a cache
	 * miss and removed when onLoad receives that id.
	 */
	private final HashMap<Long, ImageView> mImageViewsToLoad = new HashMap<Long, ImageView>();

	/**
	 * Last started unblock task; a new click cancels it if it has not finished.
	 */
	private UnblockFriendTask mUnblockFriendTask = null;
	
	public BlockFriendsAdapter(Context context, int resourceId, ArrayList<BlockVo> data, Handler handler) {
		super(context, resourceId, data);
		mContext = context;
		mCache = ImageCache.getInstance(mContext);

		mUserList = data;
		mIndexer = new HashMap<String, Integer>();
		mLayoutId = resourceId;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mHandler = handler;
		mNetState = NetworkUtil.checkStatus(mContext);

		// Built here so getSections and getPositionForSection work before the first
		// notifyDataSetChanged.
		updateData();
	}
	/**
	 * 캐쉬의 로드 함수
	 * @param _id
	 * @param _imageUri
	 * @param _bitmap
	 */
	@Override
	public synchronized void onLoad(final long _id, final Uri _imageUri, final Bitmap _bitmap) {

		ImageView iv = mImageViewsToLoad.get(_id);
		if (iv != null) {
			// The row may have been recycled and re-tagged since the request; e.g. a load asked
			// for id 7, the row is rebound with tag 9, and the result for 7 is then dropped
			// instead of showing the wrong user.
			if (((Long)iv.getTag()).longValue() == _id) {
				AlphaAnimation fadeIn = new AlphaAnimation(0.1f, 1.0f);
				fadeIn.setDuration(500);
				iv.setAnimation(fadeIn);
				iv.setImageBitmap(_bitmap);
				iv.startAnimation(fadeIn);
			}
			// Removed whether or not it was drawn, so the map never holds the view for a finished
			// load.
			mImageViewsToLoad.remove(_id);
		}
	}

	/**
	 * 프로필 설정 하는 함수
	 * @param _view
	 * @param _url
	 */
	private void setProfilePicture(final ImageView _view, final String _url) {
		try {
			// A fresh id per binding lets onLoad tell this request apart from earlier ones made
			// for the same ImageView.
			long imageID = mCache.getNewID();

			_view.setTag(imageID);
			// Returns the bitmap at once when cached; otherwise null, and the cache calls onLoad
			// with this id later.
			Bitmap bitmap = mCache.getBitmap(imageID, Uri.parse(_url), 100, 100, this);

			if (bitmap != null) {
				_view.setImageBitmap(bitmap);
			} else {
				_view.setImageResource(R.drawable.ico_thumb);
				mImageViewsToLoad.put(imageID, _view);
			}
		} catch (Resources.NotFoundException e) {
			
		} catch (IOException e) {
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		return mUserList.size();
	}


	@Override
	public BlockVo getItem(int position) {
		return mUserList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Orders users by name upper-cased in the default locale; if either side is null the two count
	 * as equal.
	 */
	Comparator<BlockVo> mComparator = new Comparator<BlockVo>() {
		@Override
		public int compare(BlockVo _user1, BlockVo _user2) {
			int result = 0;
			if (_user1 != null && _user2 != null) {
				String name1 = _user1.getName().toUpperCase(Locale.getDefault());
				String name2 = _user2.getName().toUpperCase(Locale.getDefault());

				result = name1.compareTo(name2);
			}
			return result;
		}
	};

	@Override
	public void notifyDataSetChanged() {
		// The index is rebuilt before the superclass notifies, so rows and fast scrolling see
		// positions that match the changed list.
		updateData();
		super.notifyDataSetChanged();
	}

	private void updateData() {
		if (mUserList != null) {

			/*
			 * 이름(없으면 ID)의 첫 글자로 섹션 인덱스를 만든다.
			 */
			String word = "";
			int size = mUserList.size();
			mIndexer.clear();

			// Walking from the end lets each earlier position overwrite the later one, so every
			// letter ends up at its first position; e.g. "Ann", "Bob", "Amy" at 0..2 put A→2, then
			// B→1, then A→0.
			for (int i = size - 1; i >= 0; i--) {
				if (!mUserList.get(i).getName().equals("")) {
					word = mUserList.get(i).getName().toUpperCase(Locale.getDefault());
					mIndexer.put(word.substring(0, 1), i);
				} else {
					// A user with an empty name is indexed by the first character of its id.
					word = mUserList.get(i).getId().toUpperCase(Locale.getDefault());
					mIndexer.put(word.substring(0, 1), i);
				}
			}

			Set<String> sectionLetters = mIndexer.keySet();
			Iterator<String> it = sectionLetters.iterator();
			ArrayList<String> sectionList = new ArrayList<String>();
			while (it.hasNext()) {
				String key = it.next();
				sectionList.add(key);
			}
			// Sections are sorted by natural String order, independent of the order the map
			// iterated them in.
			Collections.sort(sectionList);
			mSections = new String[sectionList.size()];
			sectionList.toArray(mSections);
		}
	}

	public View getView(final int _position, final View _convertView, final ViewGroup _parent) {

		View view = _convertView;
		final ViewHolder vh;

		if (view == null) {
			view = mInflater.inflate(mLayoutId, _parent, false);
			vh = new ViewHolder();

			vh.userInfoLayout = (LinearLayout)view.findViewById(R.id.userInfoLayout);
			vh.userInfoPhoto = (ImageView)view.findViewById(R.id.userInfoPhoto);
			vh.userInfoName = (TextView)view.findViewById(R.id.userInfoName);

			view.setTag(vh);

			vh.mButton = (Button)view.findViewById(R.id.addBtn);
		} else {
			vh = (ViewHolder)view.getTag();
		}
		// recycled rows must act on their current position
		vh.mButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A click within 1000 ms of the last accepted one is ignored.
				if ( !checkDoubleClick() ) {
					if(mNetState == NetworkUtil.NET_STATE.NETWORK_NONE){
						Toast.makeText(mContext, mContext.getString(R.string.network_fail), Toast.LENGTH_SHORT).show();
						return;
					}
					executeUnblockFriendTask(_position);
				}
			}
		});
		bindSectionHeader(vh, _position);
		return view;
	}

	/**
	 * The first call stores the time and returns false; a later call returns true if under 1000 ms
	 * have passed, without moving the stored time, else stores the new time. E.g. clicks at T,
	 * T+600 and T+1200 are accepted, rejected, accepted.
	 */
	private boolean checkDoubleClick() {
		if ( mEntryTime == 0 ) {
			mEntryTime = System.currentTimeMillis();
		}
		else {
			if (System.currentTimeMillis() - mEntryTime < 1000 ) {
				return true;
			}
			mEntryTime = System.currentTimeMillis();
		}
		return false;
	}

	private void bindSectionHeader(final ViewHolder _vh, final int _position) {
		try {
			BlockVo data = mUserList.get(_position);
			String userName = data.getName();
			String strUrl = data.getPhotoUrl();

			if (userName.equals("")) {
				userName = data.getId();
			}

			_vh.userInfoLayout.setVisibility(View.VISIBLE);
			// Ids in user@server form are shown as their name part only, through Smack's
			// parseName.
			if ( userName.contains("@")) {
				_vh.userInfoName.setText(StringUtils.parseName(userName));
			}
			else {
				_vh.userInfoName.setText(userName);
			}
			// The placeholder and a tag no load carries are set first so a recycled row never keeps
			// or later gets the previous user's photo.
			_vh.userInfoPhoto.setImageResource(R.drawable.ico_thumb);
			_vh.userInfoPhoto.setTag(-1L);
			// With an empty URL the placeholder set above stays.
			if (!strUrl.equals("")) {
				setProfilePicture(_vh.userInfoPhoto, strUrl);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Object[] getSections() {
		return mSections;
	}

	@Override
	public int getPositionForSection(int section) {
		// mSections and mIndexer are filled together in updateData, so each section letter has a
		// position; a section outside the array throws.
		String letter = mSections[section];
		return mIndexer.get(letter);
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	private class ViewHolder {
		LinearLayout userInfoLayout;
		ImageView userInfoPhoto;
		TextView userInfoName;
		Button mButton;
	}

	private class UnblockFriendTask extends AsyncTask<String, Void, String> {

		ProgressDialog mProgressDlg;
		/**
		 * Position fixed at click time; doInBackground and onPostExecute both use it to find and
		 * remove the row.
		 */
		int mPosition;
		public UnblockFriendTask(int position){
			mPosition = position;
		}

		@Override
		protected void onPreExecute() {
			
			
			try{			
				// If the dialog cannot be shown the error is printed and mProgressDlg stays null.
				mProgressDlg = ProgressDialog.show(mContext, null, mContext.getString(R.string.user_block_msg));
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			BlockVo item = mUserList.get(mPosition);
			// Only the exact result "ok" counts as success; anything else leaves the local
			// database unchanged.
			String result = XMPPHelper.getInstance(mContext).updateBlockUser(item.getId());
			if (  "ok".equals(result) ) {
				DBAdapter dbAdapter = new DBAdapter(mContext);
				// The local record is keyed by the name and server parts of the user's id.
				dbAdapter.deleteBlockUser(StringUtils.parseName(item.getId()), StringUtils.parseServer(item.getId()));
				dbAdapter.close();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			Utils.dismissProgressDialog(mProgressDlg);

			if ("ok".equals(result)) {
				Toast.makeText(mContext, mContext.getString(R.string.user_block_cancel_msg), Toast.LENGTH_SHORT).show();
				// The row leaves the list here, on the UI thread, just before the list is told.
				mUserList.remove(mPosition);
				// Message what 6 tells the handler's owner the list has become empty; it is sent
				// before the list is refreshed.
				if ( mUserList.size() == 0  ) {	//빈목록으로 되였을때
					Message message = Message.obtain(mHandler, 6);
					message.sendToTarget();
				}
				// Goes through this class's override, so the section index is rebuilt for the
				// shorter list.
				notifyDataSetChanged();
			}
			else {
				Toast.makeText(mContext, mContext.getString(R.string.user_block_clear_fail_msg), Toast.LENGTH_SHORT).show();
			}

			super.onPostExecute(result);
		}
		
	}

	@SuppressLint("NewApi")
	private void executeUnblockFriendTask(int position) {
		// An unfinished earlier task is cancelled with interruption; a cancelled AsyncTask does
		// not run onPostExecute.
		cancelUnblockFriendTask();
		mUnblockFriendTask = new UnblockFriendTask(position);

		try {
			// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool is
			// requested explicitly.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mUnblockFriendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				mUnblockFriendTask.execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void cancelUnblockFriendTask() {
		if (mUnblockFriendTask != null && mUnblockFriendTask.getStatus() != AsyncTask.Status.FINISHED) {
			mUnblockFriendTask.cancel(true);
		}
	}



}
