/*
 * Shows the friend list. Entries whose name matches one of the section label strings are drawn as
 * header rows, and the others show a photo, a name and optional profile text. Each photo request
 * tags its ImageView with a fresh cache id, and a bitmap that arrives late fills the view only if
 * the tag still matches. updateData sorts the shared list by the items' natural order;
 * notifyDataSetChanged here only redraws.
 */
package ly.shot.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import ly.shot.R;
import ly.shot.cache.ImageCache;
import ly.shot.vo.FriendsVo;

public class ContactFriendsAdapter extends ArrayAdapter<FriendsVo> implements ImageCache.OnLoadedListener {

    private Context mContext;
	private ArrayList<FriendsVo> mUserList;
	private int mLayoutId;
	private LayoutInflater mInflater;
	
	private ImageCache mCache = null;
	
	/**
	 * Views waiting for a deferred bitmap, keyed by the request id in their tag.
	 */
	private final HashMap<Long, ImageView> mImageViewsToLoad = new HashMap<Long, ImageView>();

	
	public ContactFriendsAdapter(Context _context, int _resId,
			ArrayList<FriendsVo> _items) {
		super(_context, _resId, _items);
		mContext = _context;
		mCache = ImageCache.getInstance(mContext);
		mUserList = _items;
		mIndexer = new HashMap<String, Integer>();
		mLayoutId = _resId;
		
		mInflater = (LayoutInflater) _context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
    /**
     * Fades in the bitmap only if the view's tag still holds this id, so a view that was rebound
     * keeps its newer image; the pending entry is removed in both cases.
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
    
    public void updateData() {
    	// Uses FriendsVo's own ordering and sorts the constructor's list in place.
    	Collections.sort(mUserList);
    }
    
	/*
	 * Cache방식을 이용한 Profile Image 작업
	 */
	private void setProfilePicture(ImageView _view, String _url ) {
		try {
			// The fresh id in the tag makes a later bitmap for an older request on this view be
			// ignored.
			long imageID = mCache.getNewID();
			_view.setTag(imageID);
			
			// A null bitmap means loading goes on and the result will arrive through onLoad.
			Bitmap bitmap = mCache.getBitmap(imageID, Uri.parse(_url), 100, 100, this);
			if (bitmap != null) {
				_view.setImageBitmap(bitmap);
			}
			else{
				_view.setImageResource(R.drawable.ico_thumb);
				mImageViewsToLoad.put(imageID, _view);
			}
		} catch(Resources.NotFoundException e ) {
			
		} catch(IOException e) {
			
		} catch(Exception e) {
            e.printStackTrace();
        }
	}
	
	@Override
	public int getCount() {
		return mUserList.size();
	}

	@Override
	public FriendsVo getItem(int position) {
		return mUserList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an item's id changes when the list is resorted.
		return position;
	}
	
	@Override
    public void notifyDataSetChanged() {
        // Redraws the rows in their current order without sorting them.
        super.notifyDataSetChanged();
    }
	
	
	@Override
	public View getView(int _position, View _convertView, ViewGroup _parent) {
		View v = _convertView;
		ViewHolder vh;
		if (_convertView == null) {
			v = mInflater.inflate(mLayoutId, _parent, false);
			vh = new ViewHolder();
			vh.sectionHeader 	= (LinearLayout) v.findViewById(R.id.sectionHeader);
			vh.userInfoLayout 	= (LinearLayout) v.findViewById(R.id.userInfoLayout);
			vh.sectionHeaderTitle = (TextView) v.findViewById(R.id.sectionHeaderTitle);
			vh.userInfoPhoto 	= (ImageView) v.findViewById(R.id.userInfoPhoto);
			vh.userInfoName		= (TextView)  v.findViewById(R.id.userInfoName);
			vh.userProfileText	= (TextView)  v.findViewById(R.id.profileTxt);
			v.setTag(vh);
		} else {
			vh = (ViewHolder)_convertView.getTag();
		}
		
		bindSectionHeader(vh, _position);
		
		return v;
	}
	
	private class ViewHolder {
		LinearLayout sectionHeader;
		LinearLayout userInfoLayout;
		TextView	 sectionHeaderTitle;
		ImageView	 userInfoPhoto;
		TextView	 userInfoName;
		TextView	 userProfileText;
	}
	
	String[] mSections;	// section list array
	HashMap<String, Integer> mIndexer;	// 빠른 탐색을 이용한 Hashmap
	
	private void bindSectionHeader(ViewHolder _vh, int _position ) {
		try {
			FriendsVo vo = mUserList.get(_position);
			
			String userName = vo.getName();
			String userPhoto = vo.getPhotoUrl();
			String userProfileText = vo.getProfileText();
			if( userProfileText == null) userProfileText = "";
			
			// An empty name falls back to the id, which is then shown and checked against the
			// header strings.
			if( userName.equals("")) {
				userName = vo.getId();
			}
			
			if( userPhoto == null) {
				userPhoto = "";
			}
			
			// Resets rows that were last bound as headers, since a header hides this layout.
			_vh.userInfoLayout.setVisibility(View.VISIBLE);
			
			/**	섹션헤드 텍스트(친구추가, 친구, 최근 친구, 새 친구)일 경우에만 섹션헤더로 처리 */
			if (mContext.getString(R.string.add_favorite).equals(userName) 
			|| mContext.getString(R.string.friends).equals(userName)
			|| mContext.getString(R.string.recent_friends).equals(userName)|| userName.contains(mContext.getString(R.string.new_friends))
			|| userName.contains(mContext.getString(R.string.add_favorite))
			|| userName.contains(mContext.getString(R.string.friends)) ) {
				// A header row hides the user layout and shows the entry's name as its title.
				_vh.sectionHeader.setVisibility(View.VISIBLE);
				_vh.userInfoLayout.setVisibility(View.GONE);
				_vh.sectionHeaderTitle.setText(userName);
			} else {
				_vh.sectionHeader.setVisibility(View.GONE);
				_vh.userInfoName.setText(userName);
				
				// The placeholder is set first, so at bind time a row without a photo url shows
				// the default image and not a previous user's.
				_vh.userInfoPhoto.setImageResource(R.drawable.ico_thumb);
				
				if( !userProfileText.equals("")) 
				{
					_vh.userProfileText.setVisibility(View.VISIBLE);
					_vh.userProfileText.setText(userProfileText);
				} else {
					_vh.userProfileText.setVisibility(View.GONE);
				}
				
				if( !userPhoto.equals("") )
					setProfilePicture( _vh.userInfoPhoto, userPhoto );
			}
		}catch( Exception e ) {
			e.printStackTrace();
		}
	}
}
