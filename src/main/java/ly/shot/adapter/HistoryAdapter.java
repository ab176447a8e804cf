/*
 * Binds the message records of one conversation to history rows, with one row layout for messages
 * from the peer and another for messages sent to them. For each row, getView may first start a
 * file download for an unread incoming message and rewrites that message's state from the result.
 * It then maps the state string to a caption, an icon, a color strip and a mode for the row's
 * button. setBtnReSend applies that mode and, in reply mode, checks the local contacts database
 * before opening the camera screen. The login id used for that check is read from shared
 * preferences once, in the constructor.
 */
package ly.shot.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import ly.shot.R;
import ly.shot.activity.camera.CameraActivity;
import ly.shot.db.DBAdapter;
import ly.shot.manager.FileManager;
import ly.shot.util.ShotlyDateUtils;
import ly.shot.vo.MessageVo;

import org.jivesoftware.smack.util.StringUtils;

public class HistoryAdapter extends BaseAdapter{
	private final String TAG = "HistoryAdapter";

	private Context mContext;
	private ArrayList<MessageVo> mList;
	private LayoutInflater mInflater;
	
	/**
	 * Row view types; they must stay below getViewTypeCount, since the list keeps a separate pool
	 * of recycled views for each value.
	 */
	private final int TYPE_FROM = 0;
	private final int TYPE_TO = 1;
	
	/**
	 * Display name used in captions; when empty, each caption falls back to the local part of that
	 * message's JID.
	 */
	private String mName = "";
	private FileManager mFileDownloadManager;
	private SharedPreferences prefs;
	private String mLoginId = "";
	
	public static class ViewHolder {
		TextView txtState;
		TextView txtDate;
		ImageView imgState;
		View viewState;
		ImageButton btnResend;
	}

	public HistoryAdapter(Context _context, ArrayList<MessageVo> _list, String _name){
		mContext = _context;
		mList = _list;
		mName = _name;
		mInflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mFileDownloadManager = FileManager.getInstance(_context);
		
		prefs = mContext.getSharedPreferences("shotly_preference", Context.MODE_PRIVATE);
		// Read once, so a later change to the stored login id does not reach this adapter's reply
		// checks.
		mLoginId = prefs.getString("login_id", "");

	}

	
	@Override
	public int getCount(){
		return mList.size();
	}

	@Override
	public MessageVo getItem(int position){
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Two types, so the view handed back for recycling always came from the same layout as the row
	 * it is reused for.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		MessageVo vo = mList.get(position);

		// Any value other than exactly "from" counts as outgoing.
		return vo.getTtype().equals("from") ? TYPE_FROM:TYPE_TO;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		MessageVo vo = mList.get(position);
		int viewType = getItemViewType(position);

		ViewHolder h;
		// A recycled view already carries its holder in its tag, so the child lookups happen only
		// on first inflation.
		if (v == null) {
			int resId = 0;

			if(viewType == TYPE_FROM)
				resId = R.layout.history_row_from;
			else
				resId = R.layout.history_row_to;

			v = mInflater.inflate(resId, parent, false);
			
			h = new ViewHolder();				
			h.txtState = (TextView) v.findViewById(R.id.txtState);
			h.txtDate = (TextView) v.findViewById(R.id.txtDate);
			h.imgState = (ImageView) v.findViewById(R.id.imgState);
			h.viewState = v.findViewById(R.id.viewState);
			h.btnResend = (ImageButton) v.findViewById(R.id.btnResend);

			v.setTag(h);
		} else {
			h = (ViewHolder) v.getTag();
		}

		// unread incoming message: start the download and show its progress
		if (viewType == TYPE_FROM && vo.getMread() == 0) {
			// Runs on every bind of an unread incoming row, so scrolling back to the row asks the
			// file manager again. Only COMPLETE counts as ready; every other download state shows
			// as loading.
			FileManager.DownloadState dState = mFileDownloadManager.download(vo.getMessage());
			Log.v(TAG,"adapter dstate : " + dState.name()+" url="+vo.getMessage());		
			if(dState == FileManager.DownloadState.COMPLETE)
				vo.setMstate("New");
			else
				vo.setMstate("Loading");
		}
		
		String state = vo.getMstate();
		String stateText = "";
		int drawableId=0;
		int colorId=0;
		// 0 hides the button, 1 offers a reply and 2 offers a resend, as handled in setBtnReSend.
		int resendType = 0;
		// A state that matches none of these branches leaves the caption empty and both resource
		// ids at 0.
		if(state.equals("New")){
			stateText = String.format(mContext.getString(R.string.history_new), vo.getTime());
			drawableId = R.drawable.ico_newshotb_l;	
			colorId = R.color.green_light;
		}else if(state.equals("Loading")){
			stateText = mContext.getString(R.string.history_loading);
			drawableId = R.drawable.ico_newshotb_l;	
			colorId = R.color.green_light;
		}else if(state.equals("Destructed")){
			stateText = mContext.getString(R.string.history_destructed);
			drawableId = R.drawable.ico_shotopenb_l;
			colorId = R.color.gray_dark;
			resendType = 1;
		}else if(state.equals("Opened")){
			// Example: with mName empty and the JID "user1@host/phone", the caption is filled with
			// "user1".
			stateText = String.format(mContext.getString(R.string.history_opened), mName.length() > 0 ? mName : StringUtils.parseName(vo.getJid()));
			drawableId = R.drawable.ico_shotopenb_r;
			colorId = R.color.gray_dark;
		}else if(state.equals("Failed")){
			stateText = mContext.getString(R.string.history_failed);
			drawableId = R.drawable.ico_shotfailb_r;
			colorId = R.color.red_light;
			resendType = 2;
		}else if(state.equals("Sent")){
			stateText = String.format(mContext.getString(R.string.history_sent), mName.length() > 0 ? mName : StringUtils.parseName(vo.getJid()));
			drawableId = R.drawable.ico_shotsendb_r;
			colorId = R.color.blue_light;
		}else if(state.equals("Captured")){
			stateText = String.format(mContext.getString(R.string.history_captured), mName.length() > 0 ? mName : StringUtils.parseName(vo.getJid()));
			drawableId = R.drawable.ico_captureb_r;
			colorId = R.color.yellow_light;
		}
		
		h.txtState.setText(stateText);
		h.imgState.setImageResource(drawableId);
		h.viewState.setBackgroundResource(colorId);
		h.txtDate.setText(ShotlyDateUtils.convertDateToTime(vo.getDate()));
		// Called on every bind, so a recycled row never keeps the previous message's button mode.
		setBtnReSend(h.btnResend, resendType, vo.getJid()); 
		// The marker is cleared for every other state because a recycled row may still carry it
		// from a New message.
		if(state.equals("New"))
			h.txtState.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_new, 0);
		else
			h.txtState.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

		return v;
	}
	
	/**
	 * Modes 1 and 2 replace the click listener, so a recycled button acts for its current row's
	 * JID. Mode 0 only hides the button.
	 */
	private void setBtnReSend(ImageButton btn, int type, final String _jid){
		switch(type){
			case 0: // HIDE
				btn.setVisibility(View.INVISIBLE);
				btn.setFocusable(true);
				break;
				
			case 1: // REPLY
				btn.setVisibility(View.VISIBLE);
				// Made non-focusable so the button inside the row does not take focus away from
				// the list row and its item clicks.
				btn.setFocusable(false);
				btn.setImageResource(R.drawable.btn_reply_normal);
				btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						DBAdapter dbAdapter = new DBAdapter(mContext);
						dbAdapter.openToRead();
						// The contact is looked up by login id and the local part of the JID,
						// while the camera screen receives the full JID.
						Cursor c = dbAdapter.selectContactFriendsList(mLoginId, "",StringUtils.parseName(_jid));
						if( c != null ) {
							// 친구가 있으면 Shotly 보냄
							if (c.getCount() > 0) {
								Intent intent = new Intent(mContext, CameraActivity.class);
								intent.putExtra("mUserID", _jid);
								intent.putExtra("mClassName", "History");
								mContext.startActivity(intent);
							// 친구가 없으면 Shotly 보내는것을 막음
							} else {
								Toast.makeText(mContext, mContext.getString(R.string.roster_no_friends), Toast.LENGTH_SHORT).show();
							}
							// The cursor is closed after either branch; a null cursor goes
							// straight on to closing the database.
							c.close();
						}
						dbAdapter.close();
					}
				});
				break;
				
			case 2: // SEND FAIL RESEND
				btn.setVisibility(View.VISIBLE);
				btn.setFocusable(false);
				btn.setImageResource(R.drawable.btn_resend_normal);
		        btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						//TODO : reSend

					}
				});
				break;
				
			default:
				break;
		}
	}

}
