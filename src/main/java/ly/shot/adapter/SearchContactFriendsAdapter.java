/*
 * Shows contact search results as rows with a name and a photo, loading each photo through the
 * shared image cache. loadPhoto tags the image view with a fresh request id and, on a cache miss,
 * registers the view under that id. onLoad, the cache's callback, looks the view up and applies
 * the bitmap only if the view's tag still holds that id. The pending map and the view tags
 * together keep recycled rows from showing another contact's photo.
 */
package ly.shot.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import ly.shot.R;
import ly.shot.cache.ImageCache;
import ly.shot.vo.ContactVo;

public class SearchContactFriendsAdapter extends BaseAdapter implements ImageCache.OnLoadedListener {
	private final String TAG = SearchContactFriendsAdapter.class.getSimpleName();

	private ArrayList<ContactVo> mList;
	private LayoutInflater mInflater;
	private int mLayoutId;

    private ImageCache mCache = null;
	/**
	 * Pending loads keyed by request id. An entry is added on a cache miss and removed when its
	 * callback arrives, whether or not the view still wants the image.
	 */
	private final HashMap<Long, ImageView> mImageViewsToLoad = new HashMap<Long, ImageView>();
		
	public SearchContactFriendsAdapter(
            Context _context,
            ArrayList<ContactVo> _list,
            int _layoutId
    ){
		mList = _list;
		mLayoutId = _layoutId;
		mInflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mCache = ImageCache.getInstance(_context);
	}

	@Override
	synchronized public void onLoad(long _id, Uri _imageUri, Bitmap _bitmap) {
		ImageView iv = mImageViewsToLoad.get(_id);

		if (iv != null) {
			// only apply if the view still waits for this image
			if ((Long) iv.getTag() == _id) {
				// Fades from 10% to full opacity over 500 ms.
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
	public ContactVo getItem(int position){
		return mList.get(position);
	}

	@Override
	public long getItemId(int position){
		return position;
	}	

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		View v = convertView;
		ContactVo vo = getItem(position);	

		ViewHolder h;
		if (v == null) {
			v = mInflater.inflate(mLayoutId, parent, false);
			
			h = new ViewHolder();				
			h.imgPhoto = (ImageView) v.findViewById(R.id.imgPhoto);
			h.txtName = (TextView) v.findViewById(R.id.txtName);

			v.setTag(h);
		} else {
			h = (ViewHolder) v.getTag();
		}
				
    	h.txtName.setText(vo.getFullName());

		// Null and empty URLs both take the placeholder branch.
		if (vo.getImageUrl() != null && !"".equals(vo.getImageUrl())) {
            loadPhoto(h.imgPhoto, vo.getImageUrl());
		}else{
			// Rows without a URL get the placeholder and a tag no load carries, so a recycled view
			// does not keep or later get the previous contact's photo.
			h.imgPhoto.setImageResource(R.drawable.ico_thumb);
			h.imgPhoto.setTag(-1L);
		}

		return v;
	}

    private void loadPhoto(ImageView _view, String _url) {
        try {
            // A fresh id on each bind means an older request for the same view no longer matches
            // its tag. Example: a view bound with id 7 and then rebound with id 8 ignores the
            // callback for 7.
            long imageID = mCache.getNewID();

            // The tag is set before the cache call, so it already names this request if the
            // callback arrives early.
            _view.setTag(imageID);

            // Requests a 100 by 100 bitmap. A non-null result is shown at once; null leaves the
            // placeholder up and the view waiting in the map for onLoad.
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

	private class ViewHolder {
		TextView txtName;
		ImageView imgPhoto;
	}
}
