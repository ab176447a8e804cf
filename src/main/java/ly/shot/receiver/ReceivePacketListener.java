/*
 * Turns incoming XMPP chat packets into stored shots. processPacket drops messages to oneself,
 * messages from blocked users, and messages from "from" roster entries when "set_message_from" is
 * 1. Surviving bodies go to receiveMessage, which parses them, saves a "New" chat row and posts a
 * notification unless the sender matches App.getHistoryJid(). It then broadcasts
 * ACTION_RECEIVED_MESSAGE and requests the file download.
 */
package ly.shot.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import ly.shot.App;
import ly.shot.R;
import ly.shot.activity.shots.ShotsActivity;
import ly.shot.db.DBAdapter;
import ly.shot.helper.XMPPHelper;
import ly.shot.manager.FileManager;
import ly.shot.manager.ProfileManager;
import ly.shot.vo.VcardVo;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

public class ReceivePacketListener implements PacketListener {
	private final String TAG = ReceivePacketListener.class.getSimpleName();

	private Context mContext = null;
	private String mUser = null;
	private XMPPHelper mHelper = null;
	private ProfileManager mProfileManager = null;

	public ReceivePacketListener( Context _context, String _user, XMPPHelper _helper ) {
		mContext = _context;
		// Only the local part of the JID is kept; it becomes the owner column of every inserted
		// chat row.
		mUser = StringUtils.parseName(_user);
		mHelper = _helper;
		mProfileManager = ProfileManager.getInstance();
	}

	@Override
	public void processPacket(Packet _packet) {
		Message message = (Message) _packet;
		String from = StringUtils.parseName(message.getFrom());
		String to = StringUtils.parseName(message.getTo());

		// Because only local parts are compared, a message between two resources of the same
		// account is ignored.
		if(from.equals(to)) {
			Log.i(TAG, "processPacket : from.equals( to )");
			return;
		}
		else {
			SharedPreferences prefs = mContext.getSharedPreferences("shotly_preference", Context.MODE_PRIVATE);
			int msgFrom = prefs.getInt( "set_message_from", 0 );

			String rType = mHelper.getFriendsType( StringUtils.parseBareAddress(message.getFrom() ));
			Log.v(TAG, "친구타입 : " + rType + ", 설정 : " + msgFrom);
			// With the preference at 1, a sender whose roster subscription type is "from" is
			// ignored. The default 0 accepts every sender that is not blocked.
			if( msgFrom == 1 && "from".equals( rType ) ) {
				Log.i(TAG, "processPacket : 친구 아님");
				return;
			}
			else {
				boolean isBlock = mHelper.checkBlockUser(StringUtils.parseBareAddress(message.getFrom()));
				if( isBlock ) {
					Log.i(TAG, "processPacket : block");
					return;
				}
				else {
					if(message.getBody() != null)	{
						receiveMessage(message);
					}
				}
			}
		}
	}

	private void receiveMessage(Message _message) {
		String body = _message.getBody();
		Log.v(TAG, "rcv message : " + body);
		// The body must be "link||time||date", and "[|][|]" matches two literal pipes. For
		// example, "A||B||C" gives three parts, while any other part count drops the message
		// silently.
		String[] msg = body.split("[|][|]");

		if (msg.length != 3)
			return;
		String filelink = msg[0];
		String time = msg[1];
		String date = msg[2];

		if (filelink.contains("http")) {
			// The media type is inferred from the link text: any link containing "mp4" is stored
			// as video, anything else as photo.
			String shotType = (filelink.contains("mp4")) ? "video" : "photo";

			String from = StringUtils.parseBareAddress( _message.getFrom() );
			Log.v(TAG, "from : " + from);
			int newMessageCount = 0;
			DBAdapter dbAdapter = null;
			try {
				dbAdapter = new DBAdapter(mContext);
				// The row is stored as incoming ("from") with state "New". The new-message
				// cursor's row count becomes the badge number, and if the insert or query throws,
				// the count stays 0 and processing continues.
				dbAdapter.insertChat( mUser, _message.getPacketID(), from, filelink, time, date, "from", shotType, "New", 0, true );
				Cursor c = dbAdapter.newMessageCount();
				if ( c != null ) {
					newMessageCount = c.getCount();
					c.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if ( dbAdapter != null)
					dbAdapter.close();
			}

			if ( !from.equals(App.getHistoryJid()) ) {
				App.setNotiJid(from);
				notiMessage(from, _message.getBody(), newMessageCount);
			}

			Intent bcIntent = new Intent( "ACTION_RECEIVED_MESSAGE" );
			mContext.sendBroadcast(bcIntent);
			FileManager.getInstance( mContext ).download(filelink);
		}
	}

	/**
	 * Every call posts with id 0, so a new shot replaces the previous notification instead of
	 * stacking; setNumber carries the new-message count.
	 */
	private void notiMessage(final String _from, String _msg, int _newMessageCount) {
		NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(mContext);
		notiBuilder.setTicker(mContext.getString(R.string.notification_title));
		notiBuilder.setSmallIcon( R.drawable.ico_noti );
		Bitmap ic = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ico_home);
		notiBuilder.setLargeIcon(ic);
		notiBuilder.setNumber(_newMessageCount);
		notiBuilder.setDefaults(getNotiMode());
		int color = mContext.getResources().getColor(R.color.blue_light);
		notiBuilder.setLights(color, 1000, 1000);

		notiBuilder.setContentTitle(mContext.getString(R.string.notification_title));
		String notiContent = mContext.getString(R.string.notification_message);
		// The display name falls back to the JID local part when there is no profile or its user
		// name is empty.
		String userName = StringUtils.parseName(_from);

		VcardVo vc = mProfileManager.getProfile( _from );
		if ( vc != null ) {
			userName = vc.getUserName();
			if (TextUtils.isEmpty(userName))
				userName = StringUtils.parseName(_from);
		}
		notiBuilder.setContentText(String.format(notiContent, userName));

		Intent intent = new Intent(mContext, ShotsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("jid", _from);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent, so its "jid"
		// extra always holds the latest sender.
		PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notiBuilder.setContentIntent(pi).setAutoCancel(true);

		NotificationManager notiManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notiManager.notify(0, notiBuilder.build());
	}

	/**
	 * Maps "set_notification" to notification defaults: 1 gives sound only, any other positive
	 * value gives vibration only, and 0 or a negative value gives both. For example, mode 2
	 * returns DEFAULT_VIBRATE.
	 */
	private int getNotiMode(){
		SharedPreferences prefs = mContext.getSharedPreferences("shotly_preference", Context.MODE_PRIVATE);
		int mode = prefs.getInt("set_notification", 0);
		Log.v(TAG, "noti mode : " + mode);

		int defaultMode = 0;
		if(mode > 0){
			defaultMode = (mode == 1 ? Notification.DEFAULT_SOUND : Notification.DEFAULT_VIBRATE);
		}else{
			defaultMode = (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
		}

		return defaultMode;
	}
}
