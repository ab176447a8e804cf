/*
 * Mirrors chat events reported by the user's other devices into the local database. Events whose
 * origin equals the stored user string are skipped. A "sented" event stores an outgoing photo row
 * in state "Sent", and "opened" or "captured" marks the message "Destructed". Each case then
 * broadcasts ACTION_RECEIVED_MESSAGE.
 */
package ly.shot.receiver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Date;

import ly.shot.db.DBAdapter;
import ly.shot.smack.XMPPDateTimeFormat;
import ly.shot.smack.multidevice.MultiDeviceListener;

import org.jivesoftware.smack.util.StringUtils;

public class ShotlyMultiDeviceListener implements MultiDeviceListener {
	
	private Context mContext;
	private String mUser;

	
	public ShotlyMultiDeviceListener(Context context, String user){
		mContext = context;
		mUser = user;
	}

	@Override
	public void messageNoti(String type, String origFrom, String origTo, String packetID, String subject, String body) {
		Log.v("multi","multi : " + type);	
		Log.v("multi","origFrom : " + origFrom  + ", user=" + mUser);
		
		if(!origFrom.equals(mUser)){
			if(type.equals("sented")){
				Log.v("multi","sent");
				DBAdapter db = new DBAdapter( mContext );
				
				// The event carries no link or time, so those columns stay empty, and the date is
				// the moment this event is handled, formatted by XMPPDateTimeFormat.
				db.insertChat( StringUtils.parseName(mUser), packetID, 
								origTo, "", "", XMPPDateTimeFormat.format( new Date() ), "to", "photo", "Sent", 1, true );
				db.close();
				
				Intent bcIntent = new Intent( "ACTION_RECEIVED_MESSAGE" );
				mContext.sendBroadcast(bcIntent);
			}
			if(type.equals("opened") || type.equals("captured")){
				DBAdapter db = new DBAdapter( mContext );
				
				db.updateRead( packetID , "Destructed", 1);
				db.close();
				
				Intent bcIntent = new Intent( "ACTION_RECEIVED_MESSAGE" );
				mContext.sendBroadcast(bcIntent);
			}
		}
	}

}
