/*
 * Shows suggested users as a list sorted by name, with an add button on each row, and adds the
 * tapped user as a friend in the background. The list is sorted by full name, and its first-letter
 * section index is rebuilt at construction and on each notifyDataSetChanged. A tap passes a
 * one-second double-click guard and a network check, then starts a task. The task subscribes to
 * the user through the XMPP roster, fetches their profile, writes a local contact row and deletes
 * the stored suggestion. On success the row leaves the list and the handler gets message 8. Photos
 * come from the image cache, and a late bitmap reaches its row through the request id kept in the
 * ImageView tag.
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
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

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
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The list given to the constructor is the same object the parent adapter holds, so sorting and
 * removals here change it in place.
 */
public class ContactAddAdapter extends ArrayAdapter<AddVo> implements SectionIndexer, ImageCache.OnLoadedListener {

    private Context mContext;
	private ArrayList<AddVo> mUserList;
	private int mLayoutId;
	private LayoutInflater mInflater;
	
	private SharedPreferences mPrefs;
	
	private ImageCache mCache = null;
	
	private AddSnsFriendsTask mAddSnsFriendsTask;
	private ProfileManager mProfileManager;
	private long mEntryTime = 0;
	
	private Handler mHandler;
	
	/**
	 * Rows waiting for a deferred bitmap, keyed by the request id stored in their tag; each entry
	 * is removed when its bitmap arrives.
	 */
	private final HashMap<Long, ImageView> mImageViewsToLoad = new HashMap<Long, ImageView>();
	
	public ContactAddAdapter(Context _context, int _resId,
			ArrayList<AddVo> _items, Handler _handler) {
		super(_context, _resId, _items);
		mContext = _context;
		mCache = ImageCache.getInstance(mContext);
		mUserList = _items;
		mIndexer = new HashMap<String, Integer>();
		mLayoutId = _resId;
		
		mInflater = (LayoutInflater) _context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mPrefs = mContext.getSharedPreferences("shotly_preference",
                Context.MODE_PRIVATE);
		
		mHandler = _handler;
		
		mProfileManager = ProfileManager.getInstance();
		
		updateData();
	}
	
    /**
     * Called by the cache when a deferred bitmap is ready. The bitmap is shown with a half-second
     * fade from 10% opacity only if the view's tag still holds this id. A recycled row that was
     * rebound since then carries a newer id or -1 and keeps its own image. The pending entry is
     * dropped in both cases.
     */
    public synchronized void onLoad(final long _id, final Uri _imageUri, final Bitmap _bitmap){

        final ImageView imageView = mImageViewsToLoad.get(_id);

        if (imageView != null) {

            if ((Long)imageView.getTag() == _id){

                final AlphaAnimation fadeIn = new AlphaAnimation(0.1f, 1.0f);
                fadeIn.setDuration(500);
                imageView.setAnimation(fadeIn);
                imageView.setImageBitmap(_bitmap);
                imageView.startAnimation(fadeIn);
            }
            mImageViewsToLoad.remove(_id);
        }
    }
    
	/*
	 * Cache방식을 이용한 Profile Image 작업
	 */
	private void setProfilePicture(ImageView _view, String _url ) {
		if( _view == null || TextUtils.isEmpty(_url) )
			return;
		
		try {
			// Each request gets a fresh id tagged onto the view, so only the newest request for a
			// recycled view can later fill it.
			long imageID = mCache.getNewID();
			_view.setTag(imageID);
			
			// Asks for a 100x100 bitmap; null means loading goes on and the result comes back
			// through onLoad.
			Bitmap bitmap = mCache.getBitmap(imageID, Uri.parse(_url), 100, 100, this);
			if (bitmap != null) {
				_view.setImageBitmap(bitmap);
			}
			else{
				_view.setImageResource(R.drawable.ico_thumb);
				mImageViewsToLoad.put(imageID, _view);
			}
		} catch(Resources.NotFoundException e ) {
			e.printStackTrace();
		} catch(IOException e) {
			e.printStackTrace();
		} catch(Exception e) {
            e.printStackTrace();
        }
	}
	
	@Override
	public int getCount() {
		return mUserList.size();
	}

	@Override
	public AddVo getItem(int position) {
		return mUserList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an item's id changes when rows are removed or the list is
		// resorted.
		return position;
	}
	
	@Override
    public void notifyDataSetChanged() {
        // Resorts and reindexes before the parent redraws, so the sections match the new order,
        // for example after an added friend's row is removed.
        updateData();
        super.notifyDataSetChanged();
    }
	
	/**
	 * 이름 정렬 비교자
	 */
	Comparator<AddVo> mComparator = new Comparator<AddVo>()
	{
		@Override
		public int compare(AddVo _user1, AddVo _user2) {
			if (_user1!=null && _user2!=null) {
				return _user1.getFullName().compareToIgnoreCase(_user2.getFullName());
			} 
			return 0;
		}
	};
    
    private void updateData() {
    	if( mUserList == null )
    		return;
    	
    	// sort the array to fast search.
    	Collections.sort(mUserList, mComparator);
    	
    	mIndexer.clear();
    	int size = mUserList.size();
    	// Walks from the end so that each letter keeps the lowest position where it occurs. With
    	// Amy, Anna and Bob the loop writes A=1, then B=2, then A=0.
    	for(int i = size - 1; i >= 0; i--) {
    		if (!mUserList.get(i).getFullName().equals("")) {
    			String element = mUserList.get(i).getFullName().toUpperCase(Locale.US);
    			mIndexer.put(element.substring(0,1), i);
    		} else {
    			// A user with no full name is indexed by the first letter of the jid, which is
    			// also the label the row shows.
    			String element = mUserList.get(i).getJid().toUpperCase(Locale.US);
    			mIndexer.put(element.substring(0,1), i);
    		}
    	}
    	
    	Set<String> sectionLetters = mIndexer.keySet();
        
        // create a list from the set to sort
        Iterator<String> it = sectionLetters.iterator();
        ArrayList<String> sectionList = new ArrayList<String>();
        while (it.hasNext()) {
        	String key = it.next();
        	sectionList.add(key);
        }
        
        // Sorting gives getSections its alphabetical order, and getPositionForSection looks each
        // letter back up in mIndexer.
        Collections.sort(sectionList);
        
        mSections = new String[sectionList.size()];
        sectionList.toArray(mSections);
    }
    
  
    /**
     * Adds the user at a fixed list position. The position is read only when the background work
     * starts.
     */
    private class AddSnsFriendsTask extends AsyncTask<String, Void, String> {
    	int position = 0;
    	AddVo mAdded = null;
    	ProgressDialog mProgressDlg;
    	public AddSnsFriendsTask(int _position){
    		position = _position;
    	}
    	
    	@Override
		protected void onPreExecute() {
			mProgressDlg = Utils.showProgressDialog(mContext, null, mContext.getString(R.string.loading));
        	super.onPreExecute();
        }
    	
		@Override
		protected String doInBackground(String... params) {
			// Every early exit or caught exception reports "fail", which shows the failure toast.
			String result = "fail";
			DBAdapter dbAdapter 	= null;
			if (mUserList.size() <= 0)
				return result;
			
			AddVo vo = mUserList.get(position);
			String loginId 	= mPrefs.getString("login_id", "");
			VcardVo vcard = null;
			
			Cursor c = null;
			Cursor l_cur = null;
			
			try {
				Roster roster 	= null;
				
				// Without a connected roster the task returns before touching the database.
				TXMPPConnection connection = TXMPPConnection.getInstance();
				if (connection != null) {
					if( connection.isConnected()) {
		            	roster = connection.getRoster();
		            }
					if( roster == null)
						return "fail";
					
				} else {
					return "fail";
				}
				
				// From here on, incoming subscription requests are accepted automatically. The
				// entry is created as jid@domain, with the name receiver, in the group Friend.
				roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
				roster.createEntry(vo.getJid()+"@"+vo.getDomain(), "receiver", new String[]{"Friend"});
				
				//--- friend list에 추가하기 위해 실행하는 루틴 (프로파일정보 불러오는 부분)
				vcard = new VcardVo();
				
				// Replaces the empty VcardVo with the profile fetched for jid@domain; its name,
				// email, photo and message fill the local contact row.
				vcard = mProfileManager.getProfile(vo.getJid()+"@"+vo.getDomain() );
				
				
				/*
				 * Store ADDED FRIEND to DB
				 */
				dbAdapter = new DBAdapter(mContext);
	            // Looks up an existing local contact for this jid, so the friend is inserted the
	            // first time and updated after that.
	            c = dbAdapter.selectContactFriendsList(loginId, "", vo.getJid());
	            
	            if( c != null) {
	            	if( c.getCount() <= 0) {
		            	dbAdapter.insertContact(loginId, vo.getJid(),
		            							 "", vcard.getUserName(),
		            							 "", vcard.getEmail(),
		            							 "", vo.getDomain(),
		            							 vcard.getProfileImg(), vcard.getMsg(),
		            							 vo.getSnsId(), "0", "", "1", true );
	            	} else {
	            		c.moveToFirst();
	            		
	            		// The first matching row is updated by its _id.
	            		int existRowId = c.getInt(c.getColumnIndex("_id"));
	            		
	            		dbAdapter.updateContact(loginId, vo.getJid(),
	            								 vo.getDomain(), vcard.getEmail(),
	            								 vcard.getUserName(), vcard.getProfileImg(),
	            								 vcard.getMsg(), existRowId, true);
	            	}
	            }
				
				// The row leaves mUserList only if the suggestion was deleted from the database.
				// It leaves in onPostExecute, on the UI thread, where the list is redrawn.
				boolean deleteResult = dbAdapter.deleteSuggestUser(loginId, vo.getJid());
				if(deleteResult)
					mAdded = vo;
				
				// Records the day of the first add as yyyy-MM-dd; an existing record is kept, so
				// adding the same friend again keeps the first date.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                Date currentTime = new Date();
                String addDate = dateFormat.format(currentTime);
                
                l_cur = dbAdapter.selectFriendAddTime(vo.getJid(), "");
                if(l_cur != null && l_cur.getCount() == 0) {
                	dbAdapter.insertFriendAddTime(vo.getJid(), addDate);
                }
				
				result = "ok";
				
				
			} catch(XMPPException e) {
				e.printStackTrace();
				result = "fail";
			}
			catch(Exception e) {
				e.printStackTrace();
				result = "fail";
			} finally {
				// Runs on every path, including the early "fail" returns inside the try.
				if( c != null && !c.isClosed())
					c.close();
				if( l_cur != null && !l_cur.isClosed())
					l_cur.close();
				if( dbAdapter != null )
					dbAdapter.close();
			}
			
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String _result) {
			// The progress dialog is dismissed before either outcome is handled.
			Utils.dismissProgressDialog(mProgressDlg);
			if( "ok".equals(_result) ) {
				mUserList.remove(mAdded);
				notifyDataSetChanged();
				Toast.makeText(mContext, mContext.getString(R.string.friend_add_ok), Toast.LENGTH_SHORT).show();
				Message message = Message.obtain(mHandler, 8);
                message.sendToTarget();
			} else {
				Toast.makeText(mContext, mContext.getString(R.string.phonenumber_fail), Toast.LENGTH_SHORT).show();
			}
		}
    }
    
    /**
	 * ADD 버튼 
	 * 
	 */
	final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clicks within one second of the last accepted click are dropped, so a double tap
			// starts one task.
			if( checkDoubleClick() ) return;
			
			// The button's tag holds its row position, which getView sets on every bind.
			int position = (Integer) v.getTag();
			NetworkUtil.NET_STATE net_state = NetworkUtil.checkStatus(mContext);
			
			if( net_state == NetworkUtil.NET_STATE.NETWORK_NONE ) {
				Toast.makeText(mContext, mContext.getString(R.string.network_fail), Toast.LENGTH_SHORT).show();
			} else {
				executeAddSnsFriendsTask(position);
			}
		}
	};
    
    /**
     * 친구 추가 작업을 실행한다.
     */
    @SuppressLint("NewApi")
    private void executeAddSnsFriendsTask( int _position ) {
		
    	// A task that is still running is cancelled with interruption before the new one starts; a
    	// cancelled AsyncTask skips onPostExecute.
    	cancelAddSnsFriendsTask();
		
		// 비동기 테스크 동작
		mAddSnsFriendsTask = new AddSnsFriendsTask(_position);
		try {
			// From Honeycomb on, execute() runs tasks one after another, so the thread pool
			// executor is named to run this one in parallel.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
		          mAddSnsFriendsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		    } else {
		          mAddSnsFriendsTask.execute();
		    }
		} catch(Exception e) {
			e.printStackTrace();
		}
    }
    
    private void cancelAddSnsFriendsTask() {
		if( mAddSnsFriendsTask == null ||
			mAddSnsFriendsTask.getStatus() == AsyncTask.Status.FINISHED)
			return;
		mAddSnsFriendsTask.cancel(true);
	}
    
    /**
	 * ADD 버튼을 중복 클릭시 하나의 이벤트로만 처리한다.
	 * @return true : 클릭 처리 안함 / false : 클릭 처리 
	 */
	private boolean checkDoubleClick() {
		// The first click only records its time. Each later click is measured against the last
		// accepted one: with clicks at 0, 600 and 1200 ms, the second is dropped and the third is
		// accepted, since 1200 - 0 is not under 1000.
		if( mEntryTime == 0 ) {
			mEntryTime = System.currentTimeMillis();
		} else {
			if( System.currentTimeMillis() - mEntryTime < 1000L ) {
				return true;
			}
			mEntryTime = System.currentTimeMillis();
		}
		
		return false;
	}
	
	/**
	 * Binds one row. The name falls back to the jid when the full name is empty.
	 */
	private void bindSectionHeader(ViewHolder _vh, int _position ) {
		try {
			AddVo vo = mUserList.get(_position);
			
			String userName = vo.getFullName();
			String userPhoto = vo.getImageUrl();
			String userSnsId = vo.getSnsId();
			String userContact = vo.getContactUser();
			
			if( "".equals(userName)) {
				userName = vo.getJid();
			}
			
			/**	0번째 아이템만 sectionHeader 를 활성화시킨다 */
			if( _position == 0 ) {
				_vh.sectionHeader.setVisibility(View.VISIBLE);
			} else {
				_vh.sectionHeader.setVisibility(View.GONE);
			}
			
			_vh.userInfoLayout.setVisibility(View.VISIBLE);
			
			// StringUtils.parseName keeps the part of an XMPP address before the @.
			if(userName != null && userName.contains("@")) {
				_vh.userInfoName.setText(StringUtils.parseName(userName));
			} else {
				_vh.userInfoName.setText(userName);
			}
			
			// The SNS badge hides for an empty id or -1, and the contact badge for an empty value
			// or 0.
			if( "".equals(userSnsId) || "-1".equals(userSnsId)){
				_vh.facebookId.setVisibility(View.GONE);
			} else {
				_vh.facebookId.setVisibility(View.VISIBLE);
			}
			
			if( "".equals(userContact) || "0".equals(userContact)){
				_vh.contactUser.setVisibility(View.GONE);
			} else {
				_vh.contactUser.setVisibility(View.VISIBLE);
			}
			
			// Resets the photo and the tag first so a recycled row does not keep or later get the
			// previous user's image.
			_vh.userInfoPhoto.setImageResource( R.drawable.ico_thumb );
			_vh.userInfoPhoto.setTag(-1L);
			if( !"".equals(userPhoto) )
				setProfilePicture( _vh.userInfoPhoto, userPhoto );
			
			
		}catch( Exception e ) {
			e.printStackTrace();
		}
	}

	@Override
	public View getView(int _position, View _convertView, ViewGroup _parent) {
		View v = _convertView;
		ViewHolder vh;
		// A new row is inflated and its child views are kept in a ViewHolder; a recycled row
		// reuses the holder from its tag.
		if (_convertView == null) {
			v = mInflater.inflate(mLayoutId, _parent, false);
			vh = new ViewHolder();
			vh.sectionHeader 	= (LinearLayout) v.findViewById(R.id.sectionHeader);
			vh.userInfoLayout 	= (LinearLayout) v.findViewById(R.id.userInfoLayout);
			vh.userInfoPhoto 	= (ImageView) v.findViewById(R.id.userInfoPhoto);
			vh.userInfoName		= (TextView)  v.findViewById(R.id.userInfoName);
			vh.facebookId		= (ImageView) v.findViewById(R.id.snsId);
			vh.contactUser		= (ImageView) v.findViewById(R.id.contactUser);
			vh.mButton			= (Button)    v.findViewById(R.id.addBtn);
			v.setTag(vh);
		} else {
			vh = (ViewHolder)_convertView.getTag();
		}
		
		// Set on every bind, because a recycled button still carries the position of the row it
		// last showed.
		vh.mButton.setTag(_position);
		vh.mButton.setOnClickListener(mOnClickListener);
		
		bindSectionHeader(vh, _position);
		
		return v;
	}
	
	private class ViewHolder {
		LinearLayout sectionHeader;
		LinearLayout userInfoLayout;
		ImageView	 userInfoPhoto;
		TextView	 userInfoName;
		ImageView	 facebookId;
		ImageView 	 contactUser;
		Button		 mButton;
	}
	
	private String[] mSections;	// section list array
	private HashMap<String, Integer> mIndexer;	// 빠른 탐색을 이용한 Hashmap
	
	@Override
	public Object[] getSections() {
		return mSections;
	}

	/** 
	 * 지정한 Section 뷰로 위치를 이동하는 메소드
	 */
	@Override
	public int getPositionForSection(int section) {
		String letter = mSections[section];
		
		return mIndexer.get(letter);
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

}
