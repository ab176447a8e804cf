/*
 * Keeps the device address book, a server friend list, the local contact database and the XMPP
 * roster in step. UpdatePhonebookTask reads the phonebook, stores unknown contacts and builds a
 * JSON request with AES-encrypted numbers; on the main thread it passes a non-empty request to
 * RegisterContactTask, which posts it through WasManager, reconciles each returned friend with
 * roster and database, and signals a Handler. updateContactFriendsList takes a parallel path from
 * stored contacts through UpdateContactTask, which also keeps suggestion rows. Static preferences,
 * an AesUtil and a ProfileManager are shared, and starting a task cancels an unfinished one of the
 * same kind.
 */
package ly.shot.manager;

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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

import ly.shot.R;
import ly.shot.activity.contact.ContactViewPagerActivity;
import ly.shot.db.DBAdapter;
import ly.shot.helper.XMPPHelper;
import ly.shot.util.AesUtil;
import ly.shot.util.ContryCodeHeadNumber;
import ly.shot.vo.VcardVo;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.TXMPPConnection;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances come from getInstance or the public constructor; every construction resets the shared
 * static preferences, so the latest instance decides which preferences the static
 * UpdateContactTask reads.
 */
public class ContactManager {
	
	private static final String TAG = ContactManager.class.getSimpleName();
    private static ContactManager mInstance = null;
    private static ProfileManager mProfileManager = null;
    /**
     * Static, yet assigned by each constructor call; the keys read through it here (login_id,
     * contact_count, auto_add_friend) all live in the shotly_preference file.
     */
    private static SharedPreferences mPrefs = null;
    private static SharedPreferences.Editor mPrefEditor = null;
    /**
     * Created lazily by whichever path needs it first and then shared, so request encryption and
     * response decryption use the same instance.
     */
    private static AesUtil mAesUtil = null;

    private Context mContext = null;
    /**
     * Receives message 4 after a successful or skipped registration and 5 after a failed one; when
     * null, the outcome is dropped.
     */
    private Handler mHandler = null;
    
    /**
     * At most one task of each kind is tracked; starting another of that kind cancels this one if
     * it has not finished.
     */
    private ContactManager.RegisterContactTask mRegisterContactTask = null;
    private ContactManager.UpdateContactTask mUpdateContactTask = null;
    private ContactManager.UpdatePhonebookTask mUpdatePhonebookTask = null;
    
    /**
     * The Context given here is used by makeEmailMap, makePhoneNumberMap and RegisterContactTask;
     * through getInstance this first Context stays in use for the life of the process.
     */
    public ContactManager(Context _context) {
	    mContext = _context;
        mPrefs = mContext.getSharedPreferences("shotly_preference", Context.MODE_PRIVATE);
        mPrefEditor = mPrefs.edit();
	}

    /**
     * The Handler is read only when RegisterContactTask or UpdatePhonebookTask reaches
     * onPostExecute, so it must be in place by then to receive the outcome.
     */
    public void setHandler(Handler _handler) {
        mHandler = _handler;
    }

	/**
	 * Lazily creates the shared instance; once it exists, later calls ignore their Context
	 * argument.
	 */
	public static ContactManager getInstance(Context _context) {
        if( mInstance == null ) mInstance = new ContactManager(_context);
        return mInstance;
    }

	/**
	 * Returns at once; reading, local inserts, upload and roster work happen later in
	 * UpdatePhonebookTask and then RegisterContactTask.
	 */
	public void sendPhonebookToWasServer(String _loginId, Context _context, boolean _isSignUp) {
		
		/* WAS에 전송 */
        executeUpdatePhonebookTask(_loginId, _context, _isSignUp);
    }

	/**
	 * Reads every address-book contact, joins it with the per-contact phone and email maps, and
	 * for each contact that has a phone or email and no matching local row inserts it and appends
	 * one JSON entry. Returns {"friend":[...]} with 1-based sequential ids, an empty string when
	 * the address book has no rows, or null when an exception reaches the outer handler. Local
	 * inserts are marked successful only after the loop and deleteContactUser both finish.
	 */
	public String updatePhonebook(String _loginId, Context _context, boolean isSignUp) {
		
		DBAdapter dbAdapter = null;
		Cursor cursor = null;
		Cursor c1 = null;
		String jsonRequest = "";
		
		String[] mFriendName;
		String[] mFriendPhone;
		String[] mFriendEmail;
		String[] mFriendPhoto;
		
		long startTime = System.currentTimeMillis();
		
		try {
			String[] projection = {
	                ContactsContract.Contacts._ID,
	                ContactsContract.Contacts.DISPLAY_NAME,
	                ContactsContract.Contacts.HAS_PHONE_NUMBER,
	                ContactsContract.Contacts.PHOTO_ID };
			
			// Sorted by display name with localized collation, so JSON ids follow the alphabetical
			// order of the included contacts.
			String sortOrder = ContactsContract.Contacts.DISPLAY_NAME
			            + " COLLATE LOCALIZED ASC";
			
			// Queries through the _context argument, while the phone and email maps query through
			// mContext.
			cursor = _context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, null, null, sortOrder);
			
			if (mAesUtil == null) {
				mAesUtil = new AesUtil();
			}
			
			if(!isSignUp) { // 회원 가입 시가 아닌 경우만 마지막에 저장된 instance를 가져옴
				try {
					Integer.parseInt(mPrefs.getString("contact_count", "0"));
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			// Both maps keep one value per contact id, so at most one phone number and one email
			// per contact are ever sent.
			HashMap<String, String> phoneNumMap = makePhoneNumberMap();
			HashMap<String, String> emailMap = makeEmailMap();
			
			// Arrays are sized to the total contact count but filled by index, which advances only
			// for included contacts, so a skipped contact's slot is overwritten by the next one.
			// With three contacts where the second has neither phone nor email, the first fills
			// slot 0 and gets id 1, and the third reuses slot 1 and gets id 2.
			int nCount = cursor.getCount();
			mFriendName = new String[nCount];
			mFriendPhone = new String[nCount];
			mFriendEmail = new String[nCount];
			mFriendPhoto = new String[nCount];
		    
			int index = 0;
			
			// For an empty cursor moveToFirst fails, so neither the JSON wrapper nor a DBAdapter
			// is created and the initial empty string is returned.
			if (cursor.moveToFirst()) {
				
				int idIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
				
				jsonRequest += "{\"friend\":[";
				
				dbAdapter = new DBAdapter(_context);
		        // One transaction covers every insert and the final deleteContactUser;
		        // endTransaction in the finally block closes it whether or not it was marked
		        // successful.
		        dbAdapter.beginTransaction();
				
		        do {
		        	// Reset because the slot may still hold values from a previous contact that
		        	// was skipped.
		        	mFriendName[index] = "";
		        	mFriendPhone[index] = "";
		        	mFriendEmail[index] = "";
		        	mFriendPhoto[index] = "";
		        	
		        	String id = cursor.getString(idIndex);
		        	
		        	// Columns 1 and 2 are read by position, so they depend on the projection
		        	// order: 1 is DISPLAY_NAME and 2 is HAS_PHONE_NUMBER.
		        	String phoneChk = cursor.getString(2);
		        	if ("1".equals(phoneChk)) {
		            	if(phoneNumMap.containsKey(id)) {
		                	mFriendPhone[index] = phoneNumMap.get(id);
		            	} else {
		            		mFriendPhone[index] = "";
		            	}
		        	}
		        	
	            	// A null name becomes empty, and apostrophes become spaces, so "O'Neil" is
	            	// stored and sent as "O Neil".
	            	String displayName = cursor.getString(1);
	            	if(displayName == null) {
		        		mFriendName[index] = ""; 
		        	} else {
		        		mFriendName[index] = cursor.getString(1); // 이름
		        		if(mFriendName[index].contains("'")) {
		        			mFriendName[index] = mFriendName[index].replaceAll("'", " ");
		        		}
		        	}
	            	
	            	if(emailMap.containsKey(id)) {
	            		mFriendEmail[index] = emailMap.get(id);
	            	} else {
	            		mFriendEmail[index] = "";
	            	}
	            	
	            	// A non-empty photo id becomes a Data content URI with the id appended, e.g.
	            	// id 42 gives Data.CONTENT_URI followed by /42; contacts without a photo keep
	            	// an empty string.
	            	String photoId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
	            	
	            	if(!TextUtils.isEmpty(photoId)) {
		            	Uri uri = Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, photoId);
		            	mFriendPhoto[index] = uri.toString();
	            	}
	            	
	            	// Dashes are stripped before country-code conversion, so "123-456" is passed
	            	// on as "123456".
	            	String tmpPhoneNum = ContryCodeHeadNumber.convertCountryNumber(mFriendPhone[index].replaceAll("-", ""), _context);
	            	
	            	// A contact is considered only when the converted number or the email is
	            	// non-empty; the lookup passes an empty user id, and only a zero-row result
	            	// leads to an insert and a JSON entry, so contacts the lookup already finds
	            	// are neither inserted nor sent.
	            	if (!"".equals( tmpPhoneNum ) || !"".equals( mFriendEmail[index])) {
		            	c1 = dbAdapter.selectShotlyUserCheck(_loginId, tmpPhoneNum, mFriendEmail[index], "");
		            	
		            	if (c1.getCount() == 0) {
		            		
		            		// contact friend insert
		            		dbAdapter.insertContact(_loginId, "", mFriendName[index], "", tmpPhoneNum, mFriendEmail[index], "", "",
										mFriendPhoto[index], "", "", "1", "", "0",
										true);
			            	
			            	// A comma precedes every entry but the first, keyed on index, which
			            	// counts entries already written rather than cursor rows.
			            	if (index > 0) {
			                    jsonRequest += ",";
			                }
			            	
			            	// Only non-empty numbers are encrypted, so an email-only contact is
			            	// sent with an empty phone string.
			            	if( !TextUtils.isEmpty(tmpPhoneNum) ) {
			            		try {
			    					tmpPhoneNum = mAesUtil.encrypt(tmpPhoneNum);
			    				} catch (Exception e) {
			    					e.printStackTrace();
			    				}
			            	}
			            	
			            	// Each entry wraps email and phone in one-element arrays and adds the
			            	// fixed facebookid -1 and version v2.
			            	jsonRequest += "\n{\"id\":"+(index+1)+",";
			            	jsonRequest += "\"email\":[\""+mFriendEmail[index]+"\"],";
			                jsonRequest += "\"phone\":[\"" + tmpPhoneNum + "\"],";
			                jsonRequest += "\"facebookid\":[\"-1\"],";
			                jsonRequest += "\"version\":\"v2\"}";
			                
			                index++;
		            	}
	            	}
	            	
	                // Closed per row so only one lookup cursor is open at a time; the finally
	                // block covers one left open by an exception.
	                if (c1 != null) {
	                    if (!c1.isClosed()) {
	                    	c1.close();
	                    }
	                }
	            	    
	            	
		        } while (cursor.moveToNext() || (index > nCount));
		        
		        jsonRequest += "]}";
		        
		        // Runs inside the same transaction, after every insert of this pass.
		        dbAdapter.deleteContactUser(_loginId);
		        
		        dbAdapter.setTransactionSuccessful();
	        	
			}
			
		} catch (Exception e) {
			// Any failure discards the whole request; UpdatePhonebookTask treats null like empty
			// and reports message 4 without contacting the server.
			jsonRequest = null;
			e.printStackTrace();
		} finally {
			
			if (cursor != null) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
			if (c1 != null) {
				if (!c1.isClosed()) {
					c1.close();
				}
			}
			
			// dbAdapter is created just before beginTransaction, so a non-null adapter has a
			// transaction to end before it is closed.
			if( dbAdapter != null ) {
				dbAdapter.endTransaction();
				dbAdapter.close();
			}
			
		}
		
		// Elapsed time for the whole pass is logged at verbose level under the tag dev.
		long endTime = System.currentTimeMillis();
		Log.v("dev", "insert 소요시간 : " + (endTime - startTime) + " ms");
		
		return jsonRequest;
	}
	
	@SuppressLint("NewApi")
    private void executeRegisterContactTask(String _id, String _jsonRequest, Context _context) {
        // An AsyncTask can be executed only once, so each run gets a fresh instance; from
        // Honeycomb on the thread-pool executor lets it run alongside the other tasks instead of
        // queuing on the serial default executor. The _context argument is not passed on; the task
        // uses the manager's Context.
        cancelRegisterContactTaskIfNotFinished();

        mRegisterContactTask = new RegisterContactTask(_id, _jsonRequest);
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mRegisterContactTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
            	mRegisterContactTask.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cancelRegisterContactTaskIfNotFinished() {
        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so a cancelled
        // registration sends no Handler message.
        if( mRegisterContactTask != null && mRegisterContactTask.getStatus() != AsyncTask.Status.FINISHED ) {
        	mRegisterContactTask.cancel(true);
        }
    }
    
    private HashMap<String, String> makeEmailMap(){
        // Maps each contact id to an email address from the Data table, queried by the email MIME
        // type and sorted by contact id; since put replaces earlier values, a contact with several
        // emails keeps the last row read. An exception, including one from a null cursor, leaves
        // whatever was collected so far, possibly nothing.
        HashMap<String, String> emailMap = new HashMap<String, String>();

        Cursor cursor = null;
        try{
            String emailColType = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
            String[] args = new String[1];
            args[0] = emailColType;
            cursor = mContext.getContentResolver().query
                    (ContactsContract.Data.CONTENT_URI,
                    null,
                    ContactsContract.Data.MIMETYPE + "=?",
                    args,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " ASC");
            int dataIdIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.CONTACT_ID);
            int dateEmailIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA);
            if(cursor != null && cursor.getCount() > 0){
                cursor.moveToFirst();
                do{
                    String key = cursor.getString(dataIdIndex);
                    String value = cursor.getString(dateEmailIndex);
                    emailMap.put(key, value);
                }while(cursor.moveToNext());
                return emailMap;
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(cursor != null){
                if(!cursor.isClosed()){
                    cursor.close();
                }
            }
        }
        return emailMap;
    }
    
    /**
     * 주소록의 전화번호 들을 얻어오는 메소드
     * @return 아이디 번호, 전화번호
     */
    private HashMap<String, String> makePhoneNumberMap(){
        // The query is unsorted, so for a contact with several numbers the one read last replaces
        // the others, and which that is depends on the provider's row order; an exception leaves
        // the entries read so far.
        HashMap<String, String> phoneNumberMap = new HashMap<String, String>();

        Cursor cursor = null;
        try{
            String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.CONTACT_ID };
            cursor = mContext.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    projection,    // Which columns to return
                    null,       // WHERE clause columns
                    null,       // WHERE clause value substitution
                    null); // Sort order
            int contactIdColIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
            int numberColIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            if(cursor != null && cursor.getCount() > 0){
                cursor.moveToFirst();
                do{
                    String key = cursor.getString(contactIdColIndex);
                    String value = cursor.getString(numberColIndex);
                    phoneNumberMap.put(key, value);
                }while(cursor.moveToNext());
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(cursor != null){
                if(!cursor.isClosed()){
                    cursor.close();
                }
            }
        }
        return phoneNumberMap;
    }
    
    /**
     * Method updateFriendInfo : 친구 정보를 set 한다. 
     *
     * @param _loginId
     *            :  나의 전화번호
     * @param _userId
     *            : 친구 전화번호
     * @param _domain
     *            : 친구 domain
     * @return void
     */
    public void updateFriendInfo(DBAdapter _dbAdapter, String _loginId,
            String _userId, String _domain, int _rowId) {
        // Loads the friend's vCard by the JID userId@domain and writes its email, name, image and
        // message into contact row _rowId, with nulls turned into empty strings; any failure, such
        // as a null profile, is logged and the row stays unchanged.
        try {
            mProfileManager = ProfileManager.getInstance();
            VcardVo vcardVo = new VcardVo();
            vcardVo = mProfileManager.getProfile(_userId + "@" + _domain);

            String mFriendEmail = vcardVo.getEmail();
            if (mFriendEmail == null) {
                mFriendEmail = "";
            }
            String mFriendName = vcardVo.getUserName();
            if (mFriendName == null) {
                mFriendName = "";
            }
            String mFriendPhoto = vcardVo.getProfileImg();
            if (mFriendPhoto == null) {
                mFriendPhoto = "";
            }
            String mFriendMsg = vcardVo.getMsg();
            if (mFriendMsg == null) {
                mFriendMsg = "";
            }
            
            _dbAdapter.updateContact(_loginId, _userId, _domain, mFriendEmail, mFriendName,
					mFriendPhoto, mFriendMsg, _rowId, true);
            
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Method insertFriendInfo 
     *
     * @param _loginId
     *            : 나의 전화번호
     * @param _userId
     *            : 친구의 id 값
     * @param _domain
     *            : 친구의 도메인
     * @param _screenName
     *            :친구의 이름 
     * @param _phoneNum
     *            : 친구의 핸드폰 번호
     * @return void
     */
    public void insertFriendInfo(DBAdapter _dbAdapter, String _loginId, String _userId,
            String _domain, String _screenName, String _phoneNum) {
        // Same vCard lookup and null handling as updateFriendInfo, but inserts a new row that
        // keeps the caller's screen name and phone number next to the vCard's name, email, image
        // and message.
        try {
            mProfileManager = ProfileManager.getInstance();
            VcardVo vcardvo = new VcardVo();
            vcardvo = mProfileManager.getProfile(_userId + "@" + _domain);

            String mFriendEmail = vcardvo.getEmail();
            if (mFriendEmail == null) {
                mFriendEmail = "";
            }
            String mFriendName = vcardvo.getUserName();
            if (mFriendName == null) {
                mFriendName = "";
            }
            String mFriendPhoto = vcardvo.getProfileImg();
            if (mFriendPhoto == null) {
                mFriendPhoto = "";
            }
            String mFriendMsg = vcardvo.getMsg();
            if (mFriendMsg == null) {
                mFriendMsg = "";
            }
            
            _dbAdapter.insertContact(_loginId, _userId, _screenName, mFriendName,
					_phoneNum, mFriendEmail, "", _domain, mFriendPhoto,
					mFriendMsg, "", "1", "", "1", false);

        } catch (Exception e) {

            e.printStackTrace();
        }
    }
    
    /**
     * WAS 친구 업데이트
     * @param _context
     */
    public void updateContactFriendsList(Context _context) {

        // Builds a request from the contacts stored for login_id and starts UpdateContactTask with
        // it. Unlike updatePhonebook, numbers only lose their dashes, with no country-code
        // conversion, and nothing is written to the database here.
        String jsonRequest = "";

        int countCheck = 0;

        Cursor c = null;

        // 친구등록 post 데이터
        if (mAesUtil == null) {
            mAesUtil = new AesUtil();
        }
        DBAdapter dbAdapter = null;
        try {
        	dbAdapter = new DBAdapter(_context);
            dbAdapter.openToRead();
            
            String myId = mPrefs.getString("login_id", "");
            
            jsonRequest += "{\"friend\":[";

            c = dbAdapter.selectContactFriendsList(myId);

            String mFriendPhone = "";
            String mFriendEmail = "";
            
            countCheck = c.getCount();

            if (c != null) {
                int i = 0;
                while (c.moveToNext()) {
                    // 이메일
                    mFriendEmail = c.getString(c
                            .getColumnIndex("email_address"));
                    mFriendPhone = c.getString(c
                            .getColumnIndex("phone_number"));
                    mFriendPhone = mFriendPhone.replaceAll("-","");

                    try {
                    	// Empty numbers stay empty in the JSON; all others are replaced by their
                    	// encrypted form.
                    	if( !TextUtils.isEmpty(mFriendPhone) ) mFriendPhone = mAesUtil.encrypt(mFriendPhone);
                    } catch (Exception e) {
                    	e.printStackTrace();
                    }
                    
                    if (i > 0) {
                    	jsonRequest += ",";
                    }
                    
                    // Ids count rows from 1 in cursor order, the same numbering as in
                    // updatePhonebook.
                    jsonRequest += "\n{\"id\":"+(i+1)+",";
                    jsonRequest += "\"email\":[\""+mFriendEmail+"\"],";
                    jsonRequest += "\"phone\":[\""+mFriendPhone+"\"],";
                    jsonRequest += "\"facebookid\":[\"-1\"],";
                    jsonRequest += "\"version\":\"v2\"}";
                    
                    i++;
                }
            }
            jsonRequest += "]}";
            
            // WAS 요청
            if ( countCheck > 0 ) {
            	// Skipped when the contact list is empty, so no request is sent and no task is
            	// started.
            	executeUpdateContactTask(myId, jsonRequest, _context);
            }

        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
            if (c != null) {
                if (!c.isClosed()) {
                	c.close();
                }
            }
            if( dbAdapter != null ) {
            	dbAdapter.close();
            }
        }
    }

    @SuppressLint("NewApi")
    private void executeUpdateContactTask(String _id, String _jsonRequest, Context _context) {
        // Same pattern as executeRegisterContactTask; the Context is handed to the task because,
        // being static, it cannot reach the manager's own.
        cancelUpdateContactTaskIfNotFinished();

        mUpdateContactTask = new UpdateContactTask(_id, _jsonRequest, _context);
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            	mUpdateContactTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
            	mUpdateContactTask.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
    private void cancelUpdateContactTaskIfNotFinished() {
        if( mUpdateContactTask != null && mUpdateContactTask.getStatus() != AsyncTask.Status.FINISHED ) {
        	mUpdateContactTask.cancel(true);
        }
    }
    
    @SuppressLint("NewApi")
    private void executeUpdatePhonebookTask(String _myId, Context _context, boolean _isSignUp) {
        // Cancels any unfinished phonebook pass before starting a new one, whose result then
        // chains into a registration run.
        cancelUpdatePhonebookTaskIfNotFinished();

        mUpdatePhonebookTask = new UpdatePhonebookTask(_myId, _context, _isSignUp);
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            	mUpdatePhonebookTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
            	mUpdatePhonebookTask.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cancelUpdatePhonebookTaskIfNotFinished() {
        if( mUpdatePhonebookTask != null && mUpdatePhonebookTask.getStatus() != AsyncTask.Status.FINISHED ) {
        	mUpdatePhonebookTask.cancel(true);
        }
    }
    
    /**
     * Posts a new-friend notification whose text formats _from into add_friend_push_msg; tapping
     * it opens ContactViewPagerActivity at position 0 and dismisses the notification.
     */
    public static void notiMessage(String _from, Context _context) {

        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(_context);

        notiBuilder.setTicker(_context.getString(R.string.new_friends));
        notiBuilder.setSmallIcon(R.drawable.ico_noti);

        Bitmap bm = BitmapFactory.decodeResource(_context.getResources(),
        R.drawable.ico_home);
        notiBuilder.setLargeIcon(bm);

        notiBuilder.setOnlyAlertOnce(true);

        notiBuilder.setDefaults(getNotiMode(_context));
        int color = _context.getResources().getColor(R.color.blue_light);
        // The blue light blinks one second on and one second off on devices that have a
        // notification light.
        notiBuilder.setLights(color, 1000, 1000);

        notiBuilder.setContentTitle(_context.getString(R.string.new_friends));
        notiBuilder.setContentText(String.format(
                _context.getString(R.string.add_friend_push_msg), _from));

        Intent intent = new Intent(_context, ContactViewPagerActivity.class);
        
        // If the activity is already in the task, CLEAR_TOP finishes the activities above it
        // before the launch is delivered.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        intent.putExtra("position", 0);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and
        // refreshes its extras each time.
        PendingIntent pIntent = PendingIntent.getActivity(_context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        notiBuilder.setContentIntent(pIntent).setAutoCancel(true);

        NotificationManager mNotificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each call replace the previous new-friend notification instead of
        // adding another.
        mNotificationManager.notify(0, notiBuilder.build());
    }
    
    /**
     * Method getNotiMode
     *
     * @param _context
     * @return int
     */
    private static int getNotiMode(Context _context) {

        // Maps set_notification to notification defaults: 0 (also the value when the key is
        // missing) or any negative value gives sound and vibration, 1 gives sound only, and any
        // value above 1 gives vibration only; e.g. 2 yields DEFAULT_VIBRATE.
        int setNotiMode = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
        SharedPreferences prefs = _context.getSharedPreferences("shotly_preference", Context.MODE_PRIVATE);

        int mode = prefs.getInt("set_notification", 0);

        if (mode > 0) {
            if (mode == 1) {
                setNotiMode = Notification.DEFAULT_SOUND;
            } else {
                setNotiMode = Notification.DEFAULT_VIBRATE;
            }
        }
        
        return setNotiMode;
    }
    
    /**
     * Posts the phonebook request and reconciles each returned friend with the XMPP roster and the
     * local database; as an inner class it uses the manager's Context and Handler. Its result is
     * "ok" or "fail", which onPostExecute turns into message 4 or 5.
     */
    private class RegisterContactTask extends AsyncTask<Void, Void, String> {

        String mId = "";
        String mJsonRequest = "";
        
        public RegisterContactTask(String _id, String _jsonRequest) {
            mId = _id;
            mJsonRequest = _jsonRequest;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {

        	DBAdapter dbAdapter = null;
        	
        	if( mAesUtil == null ) {
            	mAesUtil = new AesUtil();
            }
        	
            try {
                // An empty request counts as success without contacting the server.
                if( "".equals(mJsonRequest) ) {
                    return "ok";
                }
                
                WasManager wasManager = WasManager.getInstance();
                
                String response = wasManager.requestContactFriendList(mJsonRequest);
                JSONObject jsonObject = new JSONObject(response);
                // Both the JSONObject constructor and getJSONArray throw on a malformed response
                // or a missing friends array, which ends the task as fail.
                JSONArray friendsArray = jsonObject.getJSONArray("friends");
                
                
                if( friendsArray != null ) {
                    TXMPPConnection xmppConnection = TXMPPConnection.getInstance();
                    Roster roster = null;
                    
                    // Without a connected XMPP session the whole response is dropped and the task
                    // fails before any database work.
                    if(xmppConnection != null && xmppConnection.isConnected()){
                    	roster = xmppConnection.getRoster();
                    } else {
                    	return "fail";
                    }
                    
                    // accept_all makes the roster accept incoming subscription requests
                    // automatically.
                    roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
                    
                    dbAdapter = new DBAdapter(mContext);
                    Cursor c = null;
                    Cursor c1 = null;
                    int rowId = 0;
                    String friendId = "";
                    String mFriendPhone = "";
                    String mFriendEmail = "";
                    
                    for (int i = 0; i < friendsArray.length(); i++) {

                        final JSONObject friendObject = (JSONObject) friendsArray.get(i);
                        
                        // Phones arrive encrypted and are decrypted before the lookup; a
                        // decryption failure leaves the value as received.
                        String tempPhone = friendObject.getString("phone");
                        if( !TextUtils.isEmpty(tempPhone) ) {
                        	try {
    							tempPhone = mAesUtil.decrypt(tempPhone);
    						} catch (Exception e) {
    							e.printStackTrace();
    						}
                        }
                        
                        mFriendPhone = tempPhone;
                        mFriendEmail = friendObject.getString("email");
                        
                        // The lookup uses the decrypted phone, the email and the server user id;
                        // friends without a matching local row are skipped.
                        c = dbAdapter.selectShotlyUserCheck  (mId, mFriendPhone, mFriendEmail, friendObject.getString("userid"));
                        
                        if (c != null && c.getCount() > 0) {
                            c.moveToFirst();
                            rowId = c.getInt(c.getColumnIndex("_id"));
                            friendId = c.getString(c.getColumnIndex("friend_id"));

                            String friendJid = friendObject.getString("userid") + "@"+friendObject.getString("domain");
                            XMPPHelper xmphelper = XMPPHelper.getInstance(mContext);
                            // The friend type reported by XMPPHelper decides both whether a roster
                            // entry is created and which date is recorded.
                            String friend_type = xmphelper.getFriendsType(friendJid);
                            
                            SimpleDateFormat mDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                            GregorianCalendar cal = new GregorianCalendar();
                            Date date = null;
                            String dDate = "";
                            
                            // For "from" the recorded date is today, as adding 0 days leaves the
                            // calendar unchanged, and a roster entry named receiver in group
                            // Friend is created; other types record the day before today and
                            // create no entry. The yyyy-MM-dd date is stored only when
                            // selectFriendAddTime finds no row for the user id, so the first
                            // recorded date is kept.
                            if ("from".equals(friend_type)) {
                                cal.add(cal.DATE, 0);
                                date = cal.getTime();
                                dDate = mDate.format(date);

                                c1 = dbAdapter.selectFriendAddTime(friendObject.getString("userid"), "");
                                if (c1 != null && c1.getCount() == 0) {
                                    dbAdapter.insertFriendAddTime(
                                            friendObject.getString("userid"), dDate);
                                }
                                c1.close();
                                
                                roster.createEntry(friendJid, "receiver", new String[] { "Friend" });
                                
                            } else {
                                cal.add(cal.DATE, -1);
                                date = cal.getTime();
                                dDate = mDate.format(date);
                                
                                c1 = dbAdapter.selectFriendAddTime(friendObject.getString("userid"), "");
                                if (c1 != null && c1.getCount() == 0) {
                                    dbAdapter.insertFriendAddTime(
                                            friendObject.getString("userid"), dDate);
                                }
                                c1.close();
                            }
                            
                            // An empty friend_id updates the matched row with vCard data; a
                            // non-empty one inserts a new row carrying the matched row's screen
                            // name and phone number.
                            if ("".equals(friendId)) {
                                //friend vcard 정보 set
                            	updateFriendInfo(dbAdapter, mId, friendObject.getString("userid"), 
                                        friendObject.getString("domain"), rowId);
                            } else {
                                // friend 정보 set
                            	insertFriendInfo(dbAdapter, mId, friendObject.getString("userid"), 
                                        friendObject.getString("domain"),
                                        c.getString(c.getColumnIndex("screen_name")),
                                        c.getString(c.getColumnIndex("phone_number")));
                            }
                            
                        }
                        
                        if (c != null) {
                            if (!c.isClosed()) {
                                c.close();
                            }
                        }
                    }
                }
            } catch (Exception e) {
            	e.printStackTrace();
            	// Any exception partway through ends the task as fail; changes already made for
            	// earlier friends are not undone here.
            	return "fail";
            } finally {
            	if( dbAdapter != null ) {
            		try {
                    	dbAdapter.close();
                    } catch (Exception e) {
                    	e.printStackTrace();
                    }
            	}
            }
            
            return "ok";
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            // Runs on the main thread; message 4 covers both success and an empty request.
            if("ok".equals(result)) {
	        	if(mHandler != null) {
		            Message.obtain(mHandler, 4).sendToTarget(); // 저장 성공
	        	} 
            } else {
	        	if(mHandler != null) {
		            Message.obtain(mHandler, 5).sendToTarget(); // 저장 실패
	        	}
            }
        }
    }
    
    /**
     * A static nested class, so it reaches only the manager's static fields and keeps its own
     * Context. It posts the stored-contact request and, for each returned friend matching a local
     * row, updates or inserts the contact and then either adds the friend to the roster or records
     * a suggestion, depending on auto_add_friend. With no onPostExecute, callers get no completion
     * signal.
     */
    private static class UpdateContactTask extends AsyncTask<Void, Void, String> {

        String mMyId = "";
        String mJsonRequest = "";
        
        Context mContext = null;

        public UpdateContactTask(String _id, String _jsonRequest, Context _context) {
        	mMyId = _id;
            mJsonRequest = _jsonRequest;
            mContext = _context;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {

        	DBAdapter dbAdapter = null;
            Cursor c = null;
            Cursor c1 = null;
            Cursor c2 = null;
            
            try {
            	// Stored in the shared static field that updateFriendInfo and insertFriendInfo
            	// also assign.
            	mProfileManager = ProfileManager.getInstance();
                
                if( "".equals(mJsonRequest) ) {
                	return null;
                }
                
                // Defaults to true, so automatic adding stays on until the preference is set
                // false.
                boolean isFriendAutoAdd = mPrefs.getBoolean("auto_add_friend", true);
                
                WasManager wasManager = WasManager.getInstance();

                String response = wasManager.requestContactFriendList(mJsonRequest);
                
                JSONObject jsonObject = new JSONObject(response);
                final JSONArray friendsArray = jsonObject.getJSONArray("friends");
                
                if( mAesUtil == null ) {
                	mAesUtil = new AesUtil();
                }
                
                String mFriendPhone = "";
                String mFriendEmail = "";
                
                VcardVo vcardVo = null;
                
                if( friendsArray != null ) {
                    
                    /**
                     * list가  null이 아니면 DB에 insert
                     */
                    dbAdapter = new DBAdapter(mContext);
                    
                    
                    for( int i = 0; i < friendsArray.length(); i++ ) {
                    	
                        final JSONObject friendObject = (JSONObject) friendsArray.get(i);
                        
                        String tempPhone = friendObject.getString("phone");
                        if( !TextUtils.isEmpty(tempPhone) ) {
                        	try {
    							tempPhone = mAesUtil.decrypt(tempPhone);
    						} catch (Exception e) {
    							e.printStackTrace();
    						}
                        }
                        
                        mFriendPhone = tempPhone;
                        mFriendEmail = friendObject.getString("email");
                        
                        // Only friends matching a local row through selectShotlyNoFriendsList are
                        // processed; for the others only the two deletions at the end of the loop
                        // body run.
                        c = dbAdapter.selectShotlyNoFriendsList(mMyId, mFriendPhone, mFriendEmail);

                        if( c.getCount() > 0 ) {
                            c.moveToFirst();
                            
                            int rowId = c.getInt(c.getColumnIndex("_id"));
                            String friendId = c.getString(c.getColumnIndex("friend_id"));
                            
                            vcardVo = new VcardVo();
                            // Unlike updateFriendInfo, the vCard fields are passed on here without
                            // replacing nulls with empty strings.
                            vcardVo = mProfileManager.getProfile(friendObject.getString("userid") + "@" + friendObject.getString("domain"));
                            
                            // With an empty friend_id the matched row is updated and receives the
                            // auto-add flag; otherwise a row is inserted when selectContactFriend
                            // finds none for the user id, with shotly_user 1 under auto-add and 0
                            // without, and if one exists the matched row is updated with false.
                            if ("".equals(friendId)) {
                                //friend vcard 정보 set
                            	dbAdapter.updateContact(mMyId, friendObject.getString("userid"), friendObject.getString("domain"), vcardVo.getEmail(), vcardVo.getUserName(),
			 	    	        		vcardVo.getProfileImg(), vcardVo.getMsg(), rowId, isFriendAutoAdd);
                            } else {
                        		c2 = dbAdapter.selectContactFriend(friendObject.getString("userid")); 
                        		String shotly_user;
                        		if(isFriendAutoAdd) {
                        			shotly_user = "1";
                        		} else {
                        			shotly_user = "0";
                        		}
                        		if(c2 != null && c2.getCount() == 0) {
		                    		dbAdapter.insertContact(mMyId, friendObject.getString("userid"), "", vcardVo.getUserName(), mFriendPhone,
				 		        			friendObject.getString("email"), "", friendObject.getString("domain"),
				 		        			vcardVo.getProfileImg(), vcardVo.getMsg(), "", "1", "0", shotly_user, false);
                        		} else {
			                    	dbAdapter.updateContact(mMyId, friendObject.getString("userid"), friendObject.getString("domain"), vcardVo.getEmail(), vcardVo.getUserName(),
			                    	        vcardVo.getProfileImg(), vcardVo.getMsg(), rowId, false);
                        		}
                            }
                            
        	                // Looked up before the branch because both sides need it: auto-add
        	                // deletes an existing suggestion, while manual mode inserts or
        	                // refreshes one.
        	                c1 = dbAdapter.selectSuggestUser(mMyId, friendObject.getString("userid"));
        	                
        	                if(isFriendAutoAdd) {
        	                	
    			        		TXMPPConnection xmppConnection = TXMPPConnection.getInstance();
    			                Roster roster = null;
    			                
    			                if(xmppConnection != null && xmppConnection.isConnected()){
    			                	roster = xmppConnection.getRoster();
    			                }
    			                	if( roster == null ) {
    			                        // The toast is shown on the main thread: this runs in the background.
    			                        new Handler(Looper.getMainLooper()).post(new Runnable() {
    			                            public void run() {
    			                                Toast.makeText(mContext, "error", Toast.LENGTH_SHORT).show();
    			                            }
    			                        });
    			                        // break leaves the whole for loop, so the remaining
    			                        // friends and this friend's two deletions are skipped;
    			                        // the next sync takes the friends not yet added up again.
    			                        break;
    			                    }
    			                
    			                roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
    			                
        	                	// Adds userid@domain under the name receiver in group Friend, the
        	                	// same entry RegisterContactTask creates.
        	                	roster.createEntry(friendObject.getString("userid") + "@" + friendObject.getString("domain"), "receiver", new String[] {"Friend"});
        	                
        	                	// 친구 등록 순서 table 갱신
        	 	                SimpleDateFormat mDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        	                	// Unlike RegisterContactTask, auto-added friends always get
        	                	// today's date, stored only if no date exists yet for the user id.
        	                	Date currentTime = new Date();
        	                	String dDate = mDate.format(currentTime); 
        	                	Cursor c3 = dbAdapter.selectFriendAddTime(friendObject.getString("userid"), "");
        	                	if(c3 != null && c3.getCount() == 0) {
        	                		dbAdapter.insertFriendAddTime(friendObject.getString("userid"), dDate);
        	                	}
        	                	c3.close();
        	                	
        	                	// 친구 추천 user 정보 삭제
        	                	if(c1.getCount() > 0) {
        	                		dbAdapter.deleteSuggestUser(mMyId, friendObject.getString("userid"));
        	                	}
        	                } else {
        	                	// In manual mode the friend becomes a suggestion row, created on
        	                	// first sight and otherwise refreshed with the current facebookid;
        	                	// both calls pass 1 as the last argument.
        	                	if(c1.getCount() == 0) {
        	                		dbAdapter.insertSuggestContact(mMyId, friendObject.getString("userid")
        	                			, friendObject.getString("domain"), friendObject.getString("facebookid"), "1");
        	                	} else {
        	                		dbAdapter.updateSuggestContact(mMyId, friendObject.getString("userid"), friendObject.getString("facebookid"), "1");
        	                	}
        	                }
                        }
            	                
            	        // This runs after each friend, inside the loop. The next line removes any
            	        // suggestion whose friend id equals the user's own id.
            	        dbAdapter.deleteContactUser(mMyId);
            	        dbAdapter.deleteSuggestUser(mMyId, mMyId); // 본인 추천친구 삭제
                    }
                }
            } catch (Exception e) {
            	// A failure ends the loop for the remaining friends; with no onPostExecute it is
            	// visible only in the log.
            	e.printStackTrace();
            } finally {
            	if (c != null) {
                    if (!c.isClosed()) {
                    	c.close();
                    }
                }
            	
            	if (c1 != null) {
                    if (!c1.isClosed()) {
                    	c1.close();
                    }
                }
            	
            	if (c2 != null) {
                    if (!c2.isClosed()) {
                    	c2.close();
                    }
                }
             
                if( dbAdapter != null ) {
                	dbAdapter.close();
                }
            }

            return "";
        }
    }
    
    /**
     * Runs updatePhonebook on a worker thread and, back on the main thread, chains into
     * RegisterContactTask, so registration starts only after a phonebook pass that completed.
     */
    private class UpdatePhonebookTask extends AsyncTask<Void, Void, String> {
    	
    	String myId;
        /**
         * updatePhonebook uses this Context for the contacts query and its DBAdapter, while the
         * phone and email maps still use the manager's Context.
         */
        Context mContext = null;
        boolean isSignUp = false;

        public UpdatePhonebookTask(String _loginId, Context _context, boolean _isSignUp) {
            myId = _loginId;
            mContext = _context;
            isSignUp = _isSignUp;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids) {

        	// Yields null on failure and an empty string for an empty address book; onPostExecute
        	// handles both alike.
        	return updatePhonebook(myId, mContext, isSignUp);
        }

        @Override
        protected void onPostExecute(final String _jsonRequest) {

            super.onPostExecute(_jsonRequest);
            
            // Starting the registration here keeps the two stages in order; an empty or null
            // request skips the server and sends message 4 directly, the same code
            // RegisterContactTask uses for success.
            if (!TextUtils.isEmpty(_jsonRequest)) {
            	// WAS에 전화번호부에 관한 리퀘스트를 보낸다. 
            	executeRegisterContactTask(myId, _jsonRequest, mContext);
            	
            }else {
	        	if(mHandler != null) {
		            Message.obtain(mHandler, 4).sendToTarget(); // 저장 성공
	        	}
            }
        }
    }

}
