/*
 * Records delivery events for sent messages: when the recipient opens or captures one, the stored
 * message row with that packet id gets the matching state, and an ACTION_RECEIVED_MESSAGE
 * broadcast tells listeners to reload. Each callback opens and closes its own DBAdapter.
 */
package ly.shot.receiver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ly.shot.db.DBAdapter;
import ly.shot.smack.msgevent.TMessageEventNotificationListener;

public class MessageEventListener implements TMessageEventNotificationListener {
	private Context mContext = null;
	public MessageEventListener(Context _context) {
		mContext = _context;
	}

	@Override
	public void openedNotification(String _from, String _packetId,
			String _subject, String _body) {
		Log.v("Message Event", "open");
		DBAdapter db = new DBAdapter( mContext );
		// Only the packet id is used to find the row; the sender, subject and body arguments are
		// ignored.
		db.updateMessageState(_packetId, "Opened");
		db.close();
		Intent bcIntent = new Intent( "ACTION_RECEIVED_MESSAGE" );
		mContext.sendBroadcast(bcIntent);
	}

	@Override
	public void capturedNotification(String _from, String _packetId,
			String _subject, String _body) {
		Log.v("MessageEvent", "Captured!!");
		DBAdapter db = new DBAdapter( mContext );
		db.updateMessageState(_packetId, "Captured");
		db.close();
		Intent bcIntent = new Intent( "ACTION_RECEIVED_MESSAGE" );
		mContext.sendBroadcast(bcIntent);
	}
}
