/*
 * Adds contacts from a bracketed, comma-separated JID list to the local database and the XMPP
 * roster. RosterAdd runs AddRosterTask off the main thread. For each JID, the task checks whether
 * a local contact row exists and which roster subscription type it has, then inserts, updates,
 * queues a suggestion or subscribes back. The task returns a friend's user name, and onPostExecute
 * posts a new-friend notification for it.
 */
package ly.shot.receiver;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ly.shot.App;
import ly.shot.R;
import ly.shot.activity.contact.ContactViewPagerActivity;
import ly.shot.db.DBAdapter;
import ly.shot.manager.ProfileManager;
import ly.shot.manager.WasManager;
import ly.shot.util.AesUtil;
import ly.shot.vo.VcardVo;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.TXMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;

public class RosterAddListener {
	private Context mContext = null;
	private String [] mJid = null;
	private AddRosterTask mAddRosterTask = null;
	private ProfileManager mProfileManager = null;
	private String mMyId = "";
	private SharedPreferences mPrefs = null; 
	private AesUtil mAesUtil = null;

	public RosterAddListener( Context _context, String _jid ) {
		mContext = _context;
		// The first and last characters are dropped before splitting; for example, "[a@h,b@h]"
		// becomes {"a@h", "b@h"}. A space after a comma stays in the element, which is why later
		// lookups trim. Input shorter than two characters makes substring throw.
		mJid = _jid.substring(1, _jid.length() - 1).split(",");
		mPrefs = mContext.getSharedPreferences("shotly_preference", Context.MODE_PRIVATE);
		mMyId = mPrefs.getString( "login_id", "" );
		mAesUtil = new AesUtil();
	}
	
	public void RosterAdd() {
		executeAddRosterTask();
	}
	
	@SuppressLint("NewApi")
	private void executeAddRosterTask() {
		mAddRosterTask = new AddRosterTask();
		try {
			// On Honeycomb and later, the thread-pool executor lets this task run alongside other
			// AsyncTasks instead of queuing on the serial default executor.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				mAddRosterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				mAddRosterTask.execute();
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}
	
	private class AddRosterTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// today, in yyyy-MM-dd form, is the date stored the first time a friend is added.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			Date currentTime = new Date();
			String today = dateFormat.format(currentTime);
			// idxId and isShotlyUser keep their values from the previous JID when a JID has no
			// contact row. They are only read in the branch where the row exists, which reassigns
			// them first.
			int idxId = 0;
			String isShotlyUser = "0";
			WasManager wasManager = WasManager.getInstance();
			
			DBAdapter dbAdapter = null;
			// Only the last name assigned survives the loop. An XMPPException while subscribing
			// resets it to "", also discarding a name set for an earlier JID.
			String friendName = "";
			try {
				dbAdapter = new DBAdapter(mContext);
				for (int i = 0; i < mJid.length; i++) {
					String id = StringUtils.parseName( mJid[i] ).trim();
					String domain = StringUtils.parseServer(mJid[i]);
					
					Cursor c = dbAdapter.selectContactFriend(id.trim());
					Roster roster = null;
					TXMPPConnection conn = TXMPPConnection.getInstance();
					if ( conn != null && conn.isConnected() )
						roster = conn.getRoster();
					// Every case below needs the roster; without a connection this contact is skipped.
					if ( roster == null ) {
						c.close();
						continue;
					}
					
					// A matching contact row supplies its _id and shotly_user flag for the update
					// branch further down.
					if ( c.getCount() > 0 ) {
						c.moveToFirst();
						idxId = c.getInt(c.getColumnIndex("_id"));
						isShotlyUser = c.getString( c.getColumnIndex( "shotly_user" ) );
					}
					
					mProfileManager = ProfileManager.getInstance();
					VcardVo vcard = mProfileManager.getProfile(mJid[i].trim());
					
					// For an unknown contact that is not the user, the server returns
					// ";"-separated info. The phone is taken only when the first field is
					// "result:ok" and the fifth contains "phone", with the "phone:" prefix
					// removed. It is then decrypted, and if decryption throws, the undecrypted
					// text is kept.
					if ( c.getCount() == 0 && !id.equals(mMyId)) {
						String result = wasManager.requestUserInfo(id);
						String[] temp = result.split(";");
						String phone = "";
						if ( temp[0].equals("result:ok") ) {
							if ( temp[4].contains("phone") )
								phone = temp[4].replace("phone:", "");
						}
						
						if( !TextUtils.isEmpty(phone) ) {
							try {
								phone = mAesUtil.decrypt(phone);
							}catch(Exception e) {
								e.printStackTrace();
							}
						}
							
						// For any roster type other than "from", the contact is inserted directly
						// from the vCard and removed from the suggestion list.
						if ( !roster.getEntry(mJid[i].trim()).getType().toString().equals("from")) {
							dbAdapter.insertRosterContact(mMyId, id, "",
													vcard.getUserName(),
													phone, vcard.getEmail(), "",
													domain, vcard.getProfileImg(),
													vcard.getMsg(),"","1", "0", "1");
							Cursor c3 = dbAdapter.selectSuggestUser(mMyId, id);
							if (c3.getCount() > 0) 
								dbAdapter.deleteSuggestUser(mMyId, id);
							c3.close();
						} else {
							// For a "from" entry, the phone and vCard email are matched against
							// stored contacts. With no phone, or no match, the JID is saved as a
							// suggestion unless one already exists.
							if (phone != null && !"".equals(phone)) {
								Cursor  c1 = dbAdapter.selectShotlyUserCheck("", phone, vcard.getEmail(), "");

								if ( c1.getCount() > 0 ) {
									c1.moveToFirst();
									int rowId = c1.getInt(c1.getColumnIndex("_id"));
									String friendId = c1.getString(c1.getColumnIndex("friend_id"));
									
									// An address-book row with an empty friend_id is linked to
									// this JID in place, while a row linked to a different JID
									// gets a new contact row. If friend_id already equals id,
									// nothing is written, but the subscription below still runs.
									if ( friendId.equals("") ) {
										dbAdapter.updateContact(mMyId, id, domain,
											vcard.getEmail(), vcard.getUserName(),
											vcard.getProfileImg(), vcard.getMsg(), rowId, true);
										if ( !mMyId.equals(id ) )
											friendName = vcard.getUserName();
									} else if (!friendId.equals(id)) {
										dbAdapter.insertContact(mMyId, id, "",
											vcard.getUserName(), phone,
											vcard.getEmail(), "", domain,
											vcard.getProfileImg(), vcard.getMsg(),"","1","0","1",false);
										if ( !mMyId.equals(id) )
											friendName = vcard.getUserName();
									}

									try {
										// accept_all makes the roster approve incoming
										// subscription requests automatically. createEntry then
										// subscribes back to id@domain under the name "receiver"
										// in the "Friend" group.
										roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
										roster.createEntry( new StringBuilder().append(id).append("@").append(domain).toString(), "receiver", new String[]{"Friend"});
									} catch (XMPPException e) {
										e.printStackTrace();
										friendName = "";
									}
									
									//추천 구축에서 지움
									Cursor c3 = dbAdapter.selectSuggestUser(mMyId, id);
									if ( c3.getCount() > 0 )
										dbAdapter.deleteSuggestUser(mMyId, id);
									c3.close();
									// The add date is written only if no date is stored yet for
									// this friend.
									Cursor c4 = dbAdapter.selectFriendAddTime(id, "");
									if ( c4 != null ) {
										if (c4.getCount() == 0)
											dbAdapter.insertFriendAddTime(id, today);
									}
									c4.close();
								} else {
									Cursor c2 = dbAdapter.selectSuggestUser(mMyId, id);
									if ( c2.getCount() == 0 )
										dbAdapter.insertSuggestContact(mMyId, id, domain, "", "0");
									c2.close();
								}
								c1.close();
							} else {
								Cursor c2 = dbAdapter.selectSuggestUser(mMyId, id);
								if ( c2.getCount() == 0 )
									dbAdapter.insertSuggestContact(mMyId, id, domain, "", "0");
								c2.close();
							}
						}
					} else if ( c.getCount() > 0 && !id.equals(mMyId) &&
								!"from".equals(roster.getEntry(mJid[i].trim()).getType().toString()) && isShotlyUser.equals("0")) {
						dbAdapter.updateContactUser(mMyId, id, "1");
						dbAdapter.updateContact(mMyId, id, domain,
								vcard.getEmail(), vcard.getUserName(),
								vcard.getProfileImg(), vcard.getMsg(), idxId, false);
					} else if ( roster.getEntry(mJid[i].trim()).getType().toString().equals("from")) {
						try {
							roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
							roster.createEntry( new StringBuilder().append(id).append("@").append(domain).toString(), "receiver", new String[]{"Friend"});
						} catch (XMPPException e) {
							e.printStackTrace();
							friendName = "";
						}
					} 
					c.close();
				}
			} catch (Exception e) {
				// An exception anywhere in the loop ends processing of the remaining JIDs; the
				// finally block still closes the adapter.
				e.printStackTrace();
			} finally {
				if (dbAdapter != null)
					dbAdapter.close();
			}
			return friendName;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// An empty result means no friend name was set, so no notification is shown.
			if (!result.equals("")) {
				App.setNotiJid(result);
				notiMessage(result);
			}
		}
	}
	/**
	 * Posts with notification id 0, the same id ReceivePacketListener uses, so the two
	 * notifications replace each other. Tapping opens ContactViewPagerActivity at position 0.
	 */
	private void notiMessage(String _from) {
		NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(mContext);
		notiBuilder.setTicker(mContext.getString(R.string.new_friends));
        notiBuilder.setSmallIcon( R.drawable.ico_noti );
		Bitmap ic = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ico_home);
		notiBuilder.setLargeIcon(ic);
		notiBuilder.setOnlyAlertOnce(true);
		notiBuilder.setDefaults(getNotiMode());
		int color = mContext.getResources().getColor(R.color.blue_light);
		notiBuilder.setLights(color, 1000, 1000);

		notiBuilder.setContentTitle(mContext.getString(R.string.new_friends));
		String notiContent = mContext.getString(R.string.add_friend_push_msg);
		String userName = _from;
		notiBuilder.setContentText(String.format(notiContent, userName));

		Intent intent = new Intent(mContext, ContactViewPagerActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("position", 0);
		PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notiBuilder.setContentIntent(pi).setAutoCancel(true);

		NotificationManager notiManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notiManager.notify(0, notiBuilder.build());
	}
	
	/**
	 * Uses the same mapping as the shot notification: 1 gives sound, other positive values give
	 * vibration, and anything else gives both.
	 */
	private int getNotiMode(){
		SharedPreferences prefs = mContext.getSharedPreferences("shotly_preference", Context.MODE_PRIVATE);
		int mode = prefs.getInt("set_notification", 0);

		int defaultMode = 0;
		if(mode > 0){
			defaultMode = (mode == 1 ? Notification.DEFAULT_SOUND : Notification.DEFAULT_VIBRATE);
		}else{
			defaultMode = (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
		}

		return defaultMode;
	}
}
