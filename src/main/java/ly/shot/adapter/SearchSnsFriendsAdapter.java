/*
 * Lists people found through a social network search, each row with a name, a photo and an add
 * button. Photos are loaded through the image cache by the same request-id tagging used in the
 * contact search adapter. Tapping add passes a one-second double-tap guard and a network check,
 * then starts an AsyncTask. Off the UI thread, that task adds the person to the XMPP roster,
 * records the add date, inserts or updates the local contact from their profile and deletes the
 * suggestion. On success it removes the row on the UI thread and refreshes the list; starting a
 * new add cancels an unfinished earlier one.
 */
package ly.shot.adapter;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import ly.shot.R;
import ly.shot.cache.ImageCache;
import ly.shot.db.DBAdapter;
import ly.shot.manager.ProfileManager;
import ly.shot.util.NetworkUtil;
import ly.shot.util.Utils;
import ly.shot.vo.AddVo;
import ly.shot.vo.VcardVo;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.TXMPPConnection;

public class SearchSnsFriendsAdapter extends BaseAdapter implements ImageCache.OnLoadedListener {
	private final String TAG = SearchSnsFriendsAdapter.class.getSimpleName();

	private ArrayList<AddVo> mList;
	private LayoutInflater mInflater;
	private int mLayoutId;
	private Context mContext;
	/**
	 * Time of the last accepted add click in milliseconds; 0 means there has been no click yet.
	 */
	private long mEntryTime = 0;
	private String mMyId="";
	private ProfileManager mProfileManager;
	/**
	 * The latest add task, kept so that the next click can cancel it.
	 */
	private AddSnsFriendsTask mAddSnsFriendsTask = null;
	private SharedPreferences mPrefs;

    private ImageCache mCache = null;
	private final HashMap<Long, ImageView> mImageViewsToLoad = new HashMap<Long, ImageView>();
		
	public SearchSnsFriendsAdapter(
            Context _context,
            ArrayList<AddVo> _list,
            int _layoutId
    ){
		mContext = _context;
		mList = _list;
		mLayoutId = _layoutId;
		mInflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mCache = ImageCache.getInstance(_context);
		mProfileManager = ProfileManager.getInstance();
		mPrefs = mContext.getSharedPreferences("shotly_preference", Context.MODE_PRIVATE);
		// Read once; the add task uses it as the owner of inserted contacts and of the suggestions
		// it deletes.
		mMyId = mPrefs.getString("login_id", "");
	}

	@Override
	synchronized public void onLoad(long _id, Uri _imageUri, Bitmap _bitmap) {
		ImageView iv = mImageViewsToLoad.get(_id);

		if (iv != null) {
			// only apply if the view still waits for this image
			if ((Long) iv.getTag() == _id) {
				AlphaAnimation fadeIn = new AlphaAnimation(0.1f, 1.0f);
				fadeIn.setDuration(500);
				iv.setAnimation(fadeIn);
				iv.setImageBitmap(_bitmap);
				iv.startAnimation(fadeIn);
			}

			mImageViewsToLoad.remove(_id);
		}
	}

	@Override
	public int getCount(){
		return mList.size();
	}

	@Override
	public AddVo getItem(int position){
		return mList.get(position);
	}

	@Override
	public long getItemId(int position){
		return position;
	}	

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		View v = convertView;
		AddVo vo = getItem(position);

		ViewHolder h;
		if (v == null) {
			v = mInflater.inflate(mLayoutId, parent, false);
			
			h = new ViewHolder();				
			h.imgPhoto = (ImageView) v.findViewById(R.id.imgPhoto);
			h.txtName = (TextView) v.findViewById(R.id.txtName);
			h.mButton = (Button) v.findViewById(R.id.addBtn);
			v.setTag(h);
		} else {
			h = (ViewHolder) v.getTag();
		}
				
    	h.txtName.setText(vo.getFullName());

		if (vo.getImageUrl() != null && !"".equals(vo.getImageUrl())) {
            loadPhoto(h.imgPhoto, vo.getImageUrl());
		}else{
			h.imgPhoto.setImageResource(R.drawable.ico_thumb);
			// -1 matches no request id, so a late load for the row's previous contact is not
			// applied.
			h.imgPhoto.setTag(-1L);
		}

		// The shared listener reads the row's position back from this tag, which is rewritten on
		// each bind because the button is recycled.
		h.mButton.setTag(position);
		h.mButton.setOnClickListener(mOnClickListener);

		return v;
	}
	
	/**
	 * One listener serves every add button; the row is identified only through the button's tag.
	 */
	final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {			
			// Clicks inside the one-second window are dropped before the network check.
			if(!checkDoubleClick()) {
				int position = (Integer) v.getTag();
				NetworkUtil.NET_STATE netState = NetworkUtil.checkStatus(mContext);
				if (netState == NetworkUtil.NET_STATE.NETWORK_NONE) {
					Toast.makeText(mContext, mContext.getString(R.string.network_fail), Toast.LENGTH_SHORT).show();
				} else {
					executeAddSnsFriendsTask(position);			
				}
			}
		}
	};	
	
	// true when clicked again within one second
	private boolean checkDoubleClick() {
		// Example: a first click at 5000 ms stores 5000 and passes. A click at 5600 is within 1000
		// ms and is blocked without moving the window. A click at 6200 passes and stores 6200.
		if(mEntryTime == 0){
			mEntryTime = System.currentTimeMillis();
		}else{
			if (System.currentTimeMillis() - mEntryTime < 1000) {
				return true;
			} else {
				mEntryTime = System.currentTimeMillis();
			}
		}		
		return false;
	} 

    private void loadPhoto(ImageView _view, String _url) {
        try {
            long imageID = mCache.getNewID();

            _view.setTag(imageID);

            Bitmap bitmap = mCache.getBitmap(imageID, Uri.parse(_url), 100, 100, this);

            if (bitmap != null) {
                _view.setImageBitmap(bitmap);
            } else {
                _view.setImageResource(R.drawable.ico_thumb);
                mImageViewsToLoad.put(imageID, _view);
            }
        } catch (Resources.NotFoundException e) {
            Log.w(TAG, "setItemIconBitmap()\n" + e.toString());
        } catch (IOException e) {
            Log.w(TAG, "setItemIconBitmap()\n" + e.toString());
        } catch (Exception e){
        	e.printStackTrace();
        }
    }
    
	/**
	 * Holds the list position chosen at click time; doInBackground reads mList at that index when
	 * it runs.
	 */
	private class AddSnsFriendsTask extends AsyncTask<String, Void, String> {		 
		ProgressDialog mProgressDlg;
		int position = 0;
		public AddSnsFriendsTask(int _position) {
			this.position = _position;
		}
		@Override
		protected void onPreExecute() {
			try {
				mProgressDlg = ProgressDialog.show(mContext, null, mContext.getString(R.string.phonenumber_add));
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPreExecute();
		}

        @Override
		protected String doInBackground(String... params) {
			// Result codes: "ok" on success, "fail" for an empty list or no connected roster, and
			// "add_fail" when an exception occurs during the add.
			String result = "fail";
			if (mList.size() > 0) {
				AddVo vo = mList.get(position);
				DBAdapter dbAdapter = null;
				Cursor c=null;
				Cursor c1=null;
				try {	
					Roster roster = null;
					TXMPPConnection conn = TXMPPConnection.getInstance();
					// Without a connected XMPP connection and its roster, nothing is written to
					// the roster or the database.
					if (conn != null && conn.isConnected()) {
						roster = conn.getRoster();
						if (roster == null) {
							if (c != null && !c.isClosed() )
								c.close();
							if (c1 != null && !c1.isClosed() )
								c1.close();				
							if (dbAdapter != null) {
								dbAdapter.close();
							}
							return "fail";						
						}
					} else {
						if (c != null && !c.isClosed() )
							c.close();
						if (c1 != null && !c1.isClosed() )
							c1.close();
						if (dbAdapter != null) {
							dbAdapter.close();
						}
						return "fail";				
					}

					// Subscription requests are accepted automatically before the entry is
					// created. The entry uses the full JID built from id and domain, the nickname
					// "receiver" and the group "Friend".
					roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
					roster.createEntry(vo.getJid() + "@" + vo.getDomain(), "receiver", new String[]{"Friend"});
					dbAdapter = new DBAdapter(mContext);
					
					// The add date keeps only year, month and day, and it is stored only when no
					// add time exists yet for this id.
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
					Date currentTime = new Date();
					String addDate = dateFormat.format(currentTime );

					c1 = dbAdapter.selectFriendAddTime(vo.getJid(), "");	
					if( c1 != null ) {
						if (c1.getCount() == 0) {
							dbAdapter.insertFriendAddTime(vo.getJid(), addDate);
						}					
					}				
					VcardVo vcard = new VcardVo();
					// The profile fetched for the full JID supplies name, email, image and message
					// for the local contact.
					vcard = mProfileManager.getProfile(vo.getJid() + "@" + vo.getDomain());

					// An existing row for this owner and id is updated through its _id; otherwise
					// a new contact row is inserted.
					c = dbAdapter.selectContactFriendsList(mMyId, "", vo.getJid());
					if( c != null ) {
						if (c.getCount() == 0) {
							dbAdapter.insertContact(mMyId
									, vo.getJid()
									, ""
									, vcard.getUserName()
									, ""
									, vcard.getEmail()
									, ""
									, vo.getDomain()
									, vcard.getProfileImg()
									, vcard.getMsg()
									, vo.getSnsId()
									, "0"
									, ""
									, "1"
									, true);
					
						} else {	
							c.moveToFirst();
							int existRowId = c.getInt(c.getColumnIndex("_id"));
							dbAdapter.updateContact(mMyId
									, vo.getJid()
									, vo.getDomain()
									, vcard.getEmail()
									, vcard.getUserName()
									, vcard.getProfileImg()
									, vcard.getMsg()
									, existRowId, true);					
						}
					}
					// Once added, the person is removed from this user's suggestions.
					dbAdapter.deleteSuggestUser(mMyId, vo.getJid());
					result = "ok";					
				} catch (Exception e) {
					e.printStackTrace();
					result = "add_fail";				
				} finally {
					// Cursors are closed only if they were opened and are still open, and the
					// database only if it was created.
					if (c != null && !c.isClosed() )
						c.close();
					if (c1 != null && !c1.isClosed() )
						c1.close();
					if (dbAdapter != null) {
						dbAdapter.close();
					}
				}
			}
			return result;
		}

        @Override
        protected void onPostExecute(String result) {
			// "add_fail" shows no toast; every result that reaches this method dismisses the
			// progress dialog.
			if("ok".equals(result)) {
	            Toast.makeText(mContext, mContext.getString(R.string.friend_add_ok), Toast.LENGTH_SHORT).show();
				// The entry leaves the list here, on the UI thread, just before the list is told.
				mList.remove(position);
	            notifyDataSetChanged();
			} else if("fail".equals(result)) {
				Toast.makeText(mContext, mContext.getString(R.string.phonenumber_fail), Toast.LENGTH_SHORT).show();            	
			}		
			Utils.dismissProgressDialog(mProgressDlg);					
		}

	}
	@SuppressLint("NewApi")
	private void executeAddSnsFriendsTask(int _position) {
		cancelAddSnsFriendsTask();
		mAddSnsFriendsTask = new AddSnsFriendsTask(_position);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mAddSnsFriendsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
			} else {
				mAddSnsFriendsTask.execute(new String[]{});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void cancelAddSnsFriendsTask() {
		if (null != mAddSnsFriendsTask) {
			if (mAddSnsFriendsTask.getStatus() != AsyncTask.Status.FINISHED) {
				mAddSnsFriendsTask.cancel(true);
			}
		}
	}

	private class ViewHolder {
		TextView txtName;
		ImageView imgPhoto;
		Button mButton;
	}
}
