/*
 * Shows friends to choose from, mixing section-header rows with friend rows that have a photo and
 * a checkable name. A row counts as a header when its display name equals one of three header
 * strings or contains the new-friends string. Selection lives in a boolean array indexed by
 * position: setToggle flips one entry and refreshes, and getCheckedList turns the checked rows
 * into "name,id@domain,true" strings in list order. Photos load through ImageCache, and a pending
 * ImageView is drawn only if its tag still holds the id of its request.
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
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

import ly.shot.R;
import ly.shot.cache.ImageCache;
import ly.shot.vo.FriendsVo;

public class ChooseFriendsAdapter extends ArrayAdapter<FriendsVo> implements SectionIndexer, ImageCache.OnLoadedListener {
	LayoutInflater mInflater;
	private ArrayList<FriendsVo> mUserList;
	HashMap<String, Integer> mIndexer;
	/**
	 * One flag per position, sized from the list in the constructor; the list must keep its length
	 * and order for the flags to stay with their rows.
	 */
	private boolean[] mIsChecked;
	private int mLayoutId;
	private Context mContext; // 現在のContext
	String[] mSections;

	/**  캐쉬 읽기를 한다.*/
	private ImageCache mCache = null;
	/**
	 * Pending image loads by cache id; added on a cache miss, removed when onLoad gets that id.
	 */
	private final HashMap<Long, ImageView> mImageViewsToLoad = new HashMap<Long, ImageView>();

	public ChooseFriendsAdapter(Context context, int resourceId, ArrayList<FriendsVo> data ) {
		super(context, resourceId, data);
		mContext = context;
		mCache = ImageCache.getInstance(mContext);

		mUserList = data;
		mIndexer = new HashMap<String, Integer>();
		mLayoutId = resourceId;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mIsChecked = new boolean[mUserList.size()];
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
			// A recycled row has a new tag (-1 or a newer id), so a late bitmap for an old request
			// is dropped.
			if (((Long)iv.getTag()).longValue() == _id) {
				AlphaAnimation fadeIn = new AlphaAnimation(0.1f, 1.0f);
				fadeIn.setDuration(500);
				iv.setAnimation(fadeIn);
				iv.setImageBitmap(_bitmap);
				iv.startAnimation(fadeIn);
			}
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
			// A fresh id per binding ties the later onLoad result to this request only.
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
	public FriendsVo getItem(int position) {
		return mUserList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	
	public View getView(final int _position, final View _convertView, final ViewGroup _parent) {

		View view = _convertView;
		final ViewHolder vh;

		if (view == null) {
			view = mInflater.inflate(mLayoutId, _parent, false);
			vh = new ViewHolder();

			vh.sectionHeader = (LinearLayout)view.findViewById(R.id.sectionHeader);
			vh.sectionHeaderTitle = (TextView)view.findViewById(R.id.sectionHeaderTitle);
			vh.userInfoLayout = (LinearLayout)view.findViewById(R.id.userInfoLayout);
			vh.userInfoPhoto = (ImageView)view.findViewById(R.id.userInfoPhoto);
			vh.userInfoName = (CheckedTextView)view.findViewById(R.id.userInfoName);
			view.setTag(vh);
		} else {
			vh = (ViewHolder)view.getTag();
		}
		bindSectionHeader(vh, _position);
		return view;
	}

	public void setToggle(int position) {
		// A position outside the array throws; notifyDataSetChanged rebinds rows so the check mark
		// updates.
		mIsChecked[position] = !mIsChecked[position];
		notifyDataSetChanged();
	}
	private void bindSectionHeader(final ViewHolder _vh, final int _position) {
		try {
			FriendsVo data = mUserList.get(_position);
			String userName = data.getName();
			String strUrl = data.getPhotoUrl();
			String strMsg = data.getProfileText();

			if (userName.equals("")) {
				userName = data.getId();
			}
			// A null URL is treated as empty, leaving the placeholder photo.
			if (strUrl == null) {
				strUrl = "";
			}

			// Header rows hide the friend layout and show only the title; they get no photo and no
			// check state.
			if (mContext.getString(R.string.add_favorite).equals(userName)
					|| mContext.getString(R.string.friends).equals(userName)
					|| mContext.getString(R.string.recent_friends).equals(userName)
					|| userName.contains(mContext.getString(R.string.new_friends))) {
				_vh.sectionHeader.setVisibility(View.VISIBLE);
				_vh.userInfoLayout.setVisibility(View.GONE);
				_vh.sectionHeaderTitle.setText(userName);
			} else {
				_vh.sectionHeader.setVisibility(View.GONE);

				_vh.userInfoLayout.setVisibility(View.VISIBLE);
				_vh.userInfoName.setText(userName);
				// The placeholder and a tag no load carries are reset so a recycled row does not show
				// another user's photo.
				_vh.userInfoPhoto.setImageResource(R.drawable.ico_thumb);
				_vh.userInfoPhoto.setTag(-1L);
				if (!strUrl.equals("")) {
					setProfilePicture(_vh.userInfoPhoto, strUrl);
				}
				// The check mark comes from the flag array so a recycled row shows this position's
				// state.
				_vh.userInfoName.setChecked(mIsChecked[_position]);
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
		String letter = mSections[section];
		return mIndexer.get(letter);
	}

	@Override
	public int getSectionForPosition(int position) {
		// Returns 0 for every position.
		return 0;
	}

	private class ViewHolder {
		LinearLayout sectionHeader;
		TextView sectionHeaderTitle;
		LinearLayout userInfoLayout;
		ImageView userInfoPhoto;
		CheckedTextView userInfoName;
	}
	/**
	 * Only checked rows end up in the set, in list order; a checked row "Ann" with id "ann" and
	 * domain "host" yields "Ann,ann@host,true", and identical strings collapse into one entry.
	 */
	public LinkedHashSet<String> getCheckedList() {
		LinkedHashSet<String> chkList = new LinkedHashSet<String>();
		for (int i = 0; i < mUserList.size(); i++) {
			FriendsVo data = mUserList.get(i);
			if (mIsChecked[i]) {
				chkList.add(data.getName() + "," + data.getId() + "@" + data.getDomain() + "," + mIsChecked[i]);
			} else {
				chkList.remove(data.getName() + "," + data.getId() + "@" + data.getDomain() + "," + mIsChecked[i]);
			}
		}
		return chkList;
	}
}
