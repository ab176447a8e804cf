/*
 * Fills list rows with one conversation each: a contact name, an unread badge and a state color.
 * Inbox mode also shows a relative date and a state label, while manage mode shows a delete button
 * in their place. Profile photos come from ImageCache; on a miss a placeholder is shown and the
 * view is kept under a fresh request ID, and onLoad fills it later only if the view still carries
 * that ID. A delete click runs RemoveShotTask, which asks the chat history server to drop the
 * conversation. Only on result code "000" does it delete local rows for that JID and remove the
 * item from the shared list.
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
import android.text.TextUtils;
import android.text.format.DateUtils;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import ly.shot.R;
import ly.shot.cache.ImageCache;
import ly.shot.db.DBAdapter;
import ly.shot.smack.chathist.ChatHistoryManager;
import ly.shot.smack.chathist.ChatHistoryRes;
import ly.shot.util.Utils;
import ly.shot.vo.ShotVo;
import ly.shot.vo.VcardVo;

import org.jivesoftware.smack.TXMPPConnection;
import org.jivesoftware.smack.util.StringUtils;

public class ShotsAdapter extends BaseAdapter implements ImageCache.OnLoadedListener 
{
	private final String TAG = ShotsAdapter.class.getSimpleName();

	private Context mContext = null;
	private ArrayList<ShotVo> mList = null;
	private LayoutInflater mInflater = null;
	private int mLayoutId = -1;
	private boolean mIsManageMode = false;							// Manage Mode = true / Inbox Mode = false
	private ImageCache mCache = null;
	private RemoveShotTask mRemoveShotTask = null;
	
	/**
	 * Maps a cache request ID to the view waiting for it. Entries are added on a cache miss in
	 * loadPhoto and removed in onLoad.
	 */
	private final HashMap<Long, ImageView> mImageViewsToLoad = new HashMap<Long, ImageView>();
	

	// Constructor
	public ShotsAdapter(Context _context, ArrayList<ShotVo> _list, int _layoutId, boolean _isManageMode) 
	{
		mContext = _context;
		mList = _list;
		mLayoutId = _layoutId;
		mIsManageMode = _isManageMode;
		
		mInflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCache = ImageCache.getInstance(_context);
	}
	

	/**
	 * Synchronized on the adapter, so a lookup and removal of the map entry happen as one step
	 * against other onLoad calls.
	 */
	@Override
	public synchronized void onLoad(long _id, Uri _imageUri, Bitmap _bitmap) 
	{
		ImageView iv = mImageViewsToLoad.get(_id);
		if (iv != null) 
		{
			// loadPhoto retags a view with a new ID on each bind, so a late result is dropped if
			// the view has been reused. For example, a result for ID 5 is ignored when the view
			// now holds 7.
			if ((Long)iv.getTag() == _id)
			{
				// Fades from 10% to full opacity over 500 ms as the bitmap appears.
				AlphaAnimation fadeIn = new AlphaAnimation(0.1f, 1.0f);
				fadeIn.setDuration(500);
				iv.setAnimation(fadeIn);
				iv.setImageBitmap(_bitmap);
				iv.startAnimation(fadeIn);
			}
			// Removed whether or not the bitmap was shown, so each ID is handled once.
			mImageViewsToLoad.remove(_id);
		}
	}
	

	/**
	 * getView reads this flag, so only rows bound after this call switch layout.
	 */
	public void setIsManageMode(boolean _isManageMode)
	{
		mIsManageMode = _isManageMode;
	}
		
	@Override
	public int getCount() 
	{
		return mList.size();
	}

	@Override
	public ShotVo getItem(int position) 
	{
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// The position doubles as the ID, so IDs shift after an item is removed.
		return position;
	}

	/**
	 * Replaces the list reference without notifying observers; the remove task later edits
	 * whichever list is held here.
	 */
	public void setItems(ArrayList<ShotVo> items) 
	{
		mList = items;
	}

	@Override
	public View getView(final int _position, View _convertView, ViewGroup _parent) 
	{
		View v = _convertView;

		final ShotVo vo = getItem(_position);

		ViewHolder h = null;

		// With no recycled row, the layout is inflated and its views are cached in a ViewHolder on
		// the row's tag. Recycled rows reuse that holder.
		if (v == null) 
		{
			v = mInflater.inflate(mLayoutId, _parent, false);

			h = new ViewHolder();
			h.imgPhoto = (ImageView)  v.findViewById(R.id.imgPhoto);
			h.imgState = v.findViewById(R.id.imgState);
			h.imgPhoto = (ImageView)  v.findViewById(R.id.imgPhoto);
			h.txtName = (TextView) v.findViewById(R.id.txtName);
			h.txtNewShot = (TextView) v.findViewById(R.id.txtNewShot);
			h.btnDelete = (Button) v.findViewById(R.id.btnDelete);

			h.txtDate = (TextView) v.findViewById(R.id.txtDate);
			h.txtState = (TextView) v.findViewById(R.id.txtState);

			v.setTag(h);

		} else {
			h = (ViewHolder) v.getTag();
		}
		
		/*---- Check whether manage mode or shot box mode  ----*/
		if (!mIsManageMode)
		{
			h.txtDate.setVisibility(View.VISIBLE);
			h.txtState.setVisibility(View.VISIBLE);
			h.btnDelete.setVisibility(View.GONE);
			
			// The stored date must match yyyy-MM-dd HH:mm:ss. On a parse failure dd stays null and
			// the date text is cleared.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			Date dd = null;
			
			try 
			{
				dd = sdf.parse(vo.getDate());
			} 
			catch (ParseException e) 
			{
				e.printStackTrace();
			}
			
			// A minimum resolution of 0 lets spans under a minute show in seconds, abbreviated
			// relative to now.
			if (dd != null)
				h.txtDate.setText(DateUtils.getRelativeTimeSpanString(dd.getTime(), System.currentTimeMillis(), DateUtils.FORMAT_ABBREV_RELATIVE, 0));
			else
				h.txtDate.setText("");
			
			setState(vo.getState(), h.imgState, h.txtState);
		} 
		else 
		{
			h.txtDate.setVisibility(View.GONE);
			h.txtState.setVisibility(View.GONE);
			h.btnDelete.setVisibility(View.VISIBLE);
			setState(vo.getState(), h.imgState, null);
			
			// A new listener is set on every bind, so a recycled row deletes the position it now
			// shows.
			h.btnDelete.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					executeRemoveShotTask(_position);
				}
			});
		}
		

		// set name and new shot display
		VcardVo vc = vo.getVcardVo();
		String name = vc.getUserName();
		String profileImageUrl = vc.getProfileImg();
		
		// An empty user name falls back to the local part of the JID, e.g. user1 for user1@host.
		if(!TextUtils.isEmpty(name))
			h.txtName.setText(name);
		else
			h.txtName.setText(StringUtils.parseName(vo.getJid()));
		
		int cntTotal = vo.getTotalMsg();
		int cntRead = vo.getReadMsg();
		
		// Badge example: 120 total and 15 read gives 105, shown as N because it exceeds 99; 10
		// total and 4 read shows 6. When read is equal or higher, the badge hides.
		if (cntTotal > cntRead)
		{
			int cntNewShot = cntTotal - cntRead;

			if (cntNewShot > 99)
				h.txtNewShot.setText("N");
			else
				h.txtNewShot.setText(cntNewShot + "");
			
			h.txtNewShot.setVisibility(View.VISIBLE);
		} 
		else 
		{
			h.txtNewShot.setVisibility(View.GONE);
		}
		
		
		loadPhoto(h.imgPhoto, profileImageUrl);
		
		return v;
	}
	
	/**
	 * Each bind takes a fresh cache ID and tags the view with it; onLoad matches against this tag.
	 * A cached bitmap is set at once. Otherwise the placeholder shows and the view waits for the
	 * callback. Requests are sized 100 by 100, and any exception is only logged.
	 */
	private void loadPhoto(ImageView _view, String _url) 
	{
		try {
			long imageID = mCache.getNewID();
			_view.setTag(imageID);
			
			if (TextUtils.isEmpty(_url))
			{
				_view.setImageResource(R.drawable.ico_thumb);
			}
			else
			{
				Bitmap bitmap = mCache.getBitmap(imageID, Uri.parse(_url), 100, 100, this);
				
				if (bitmap != null) 
				{
					_view.setImageBitmap(bitmap);
				} 
				else 
				{
					_view.setImageResource(R.drawable.ico_thumb);
					mImageViewsToLoad.put(imageID, _view);
				}
			}
		} catch (Resources.NotFoundException e) {
			Log.w(TAG, "setItemIconBitmap()\n"+e.toString());
		} catch (IOException e) {
			Log.w(TAG, "setItemIconBitmap()\n"+e.toString());
		} catch (Exception e) {
			Log.w(TAG, "setItemIconBitmap()\n"+e.toString());
		}
	}

	
	private class ViewHolder 
	{
		ImageView imgPhoto;
		View imgState;
		TextView txtName;
		TextView txtNewShot;
		Button btnDelete;

		TextView txtDate;
		TextView txtState;
	}

	
	/**
	 * Maps the state text to a color, icon and label. Any other value, including null, gets red,
	 * the failure icon and the app name. In manage mode only the color is applied, which is why
	 * getView can pass a null TextView there.
	 */
	private void setState(String _state, View _imgState, TextView _txtState)
	{
		int colorId, drawableId, stringId;
		if ("New".equals(_state))
		{
			colorId = R.color.green_light;
			drawableId = R.drawable.ico_newshot;
			stringId = R.string.state_new;

		} else if ("Sent".equals(_state))
		{
			colorId = R.color.blue_light;
			drawableId = R.drawable.ico_shotsend;
			stringId = R.string.state_sent;

		} else if ("Opened".equals(_state))
		{
			colorId = R.color.gray_dark;
			drawableId = R.drawable.ico_shotopen;
			stringId = R.string.state_opened;

		} else if ("Destructed".equals(_state))
		{
			colorId = R.color.gray_dark;
			drawableId = R.drawable.ico_shotopen;
			stringId = R.string.state_destructed;

		} else if ("Filed".equals(_state))
		{
			colorId = R.color.yellow_light;
			drawableId = R.drawable.ico_sendfail;
			stringId = R.string.state_filed;

		} else if ("Captured".equals(_state))
		{
			colorId = R.color.yellow_light;
			drawableId = R.drawable.ico_sendfail;
			stringId = R.string.state_captured;

		} else {
			colorId = R.color.red_light;
			drawableId = R.drawable.ico_sendfail;
			stringId = R.string.app_name;
		}

		_imgState.setBackgroundColor(mContext.getResources().getColor(colorId));
		
		if (!mIsManageMode)
		{
			_txtState.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
			_txtState.setText(mContext.getString(stringId));
		}
	}
	
	// Execute remove shot task
	@SuppressLint("NewApi")
	private void executeRemoveShotTask(int _position)
	{
		// Only one removal runs at a time; an unfinished one is cancelled before the next starts.
		cancelRemoveShotTask();
		
		mRemoveShotTask = new RemoveShotTask(_position);
		
		// From Honeycomb on, the thread pool executor is named explicitly; older versions use
		// plain execute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
		    mRemoveShotTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else 
		    mRemoveShotTask.execute();
	}
	
	// Cancel remove shot task
	private void cancelRemoveShotTask()
	{
		// cancel(true) may interrupt the running request. AsyncTask then calls onCancelled instead
		// of onPostExecute, so the dialog closes and the row stays.
		if(mRemoveShotTask != null && mRemoveShotTask.getStatus() != AsyncTask.Status.FINISHED)
		{
			mRemoveShotTask.cancel(true);
		}
	}
	
	// Remove shot AsyncTask
	private class RemoveShotTask extends AsyncTask<Void, Void, ChatHistoryRes.Remove>
	{
		ShotVo mShotVo = null;
		ProgressDialog mProgressDlg = null;
		
		public RemoveShotTask(int _position)
		{
			// The ShotVo is captured at creation, so removal targets this object even if positions
			// shift before it finishes.
			mShotVo = mList.get(_position);
		}
		
		@Override
		protected void onPreExecute() 
		{
			mProgressDlg = Utils.showProgressDialog(mContext, null, mContext.getString(R.string.loading));
		}
		
		@Override
		protected void onCancelled()
		{
			Utils.dismissProgressDialog(mProgressDlg);
			super.onCancelled();
		}
		
		@Override
		protected ChatHistoryRes.Remove doInBackground(Void... params) 
		{
			TXMPPConnection conn = TXMPPConnection.getInstance();
			
			// Without a live connection, null is returned, which onPostExecute treats as failure.
			if (conn != null && conn.isConnected()) 
			{
				ChatHistoryManager chm = new ChatHistoryManager(conn);
				return chm.removeHistory(mShotVo.getJid());
			}
			else
			{
				return null;
			}
		}

		@Override
		protected void onPostExecute(ChatHistoryRes.Remove _result) 
		{
			Utils.dismissProgressDialog(mProgressDlg);
			
			// a null result means there was no connection
			if(_result != null && "000".equals(_result.getResultCode()))
			{
				// Reached only for result code "000". Local rows for the JID are deleted, then the
				// object is removed from the list and the view refreshes. Any other code or a null
				// result shows the failure toast and changes nothing.
				DBAdapter dbAdapter = new DBAdapter(mContext);
				dbAdapter.deleteShotWithJID(mShotVo.getJid());
				dbAdapter.close();
				
				mList.remove(mShotVo);
				notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(mContext, R.string.phone_update_fail, Toast.LENGTH_SHORT).show();
			}
		}	
	}
}
