package ly.shot.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ly.shot.manager.FileManager;
import ly.shot.smack.chathist.ChatHistoryRes;
import ly.shot.vo.MessageVo;
import ly.shot.vo.ShotVo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main DB adapter for using shotly db.
 * 
 */
public class DBAdapter {
    /**
     * The constant variable for logging.
     */
    private final String TAG = "DBAdapter";

    /**
     * The reentrant read write lock for synchronization.
     */
    private static ReentrantReadWriteLock mReentrantReadWriteLock = new ReentrantReadWriteLock();

    /**
     * The read lock.
     */
    private final static Lock mReadLock = mReentrantReadWriteLock.readLock();

    /**
     * The write lock.
     */
    private final static Lock mWriteLock = mReentrantReadWriteLock.writeLock();

    /**
     * The application context
     */
    private Context mContext = null;

    /**
     * The database helper instance. This is used for creating and upgrading detabase.
     */
    private DBHelper mHelper = null;

    /**
     * The instance of database. This is used for query with database.
     */
    private SQLiteDatabase mDB = null;

    /**
     * The login ID.
     */
    private String mMyId = "";

    /**
     * The login Domain.
     */
    private String mMyDomain = "";

    /**
     * The login JabberId.
     */
    private String mJid = "";

    /**
     * The constructor.
     * 
     * @param _context is app context.
     */
    public DBAdapter(Context _context) {
        mContext = _context;

        SharedPreferences sp = _context.getSharedPreferences("shotly_preference", Context.MODE_PRIVATE);
        mMyId = sp.getString("login_id", "");
        mMyDomain = sp.getString("login_host", "");
        // The jid is id@domain from the saved login. It is used to leave conversations with myself
        // out of the conversation list.
        mJid = mMyId + "@" + mMyDomain;
    }

    /**
     * Escapes single quotes so the value can be placed inside a quoted SQL literal.
     * 
     * @param _value is the raw value.
     * @return the escaped value.
     */
    private static String escape(String _value) {
        // String.valueOf turns null into the text "null", so a null argument matches the literal
        // string 'null'. Doubling quotes keeps a value such as O'Neil inside its literal as
        // O''Neil.
        return String.valueOf(_value).replace("'", "''");
    }

    /**
     * This opens database for writing.
     */
    private void openToWrite() {
        try {
            if (mHelper == null) {
                mHelper = new DBHelper(mContext);
            }
            // getWritableDatabase may create or upgrade the schema through DBHelper. On failure
            // the exception is only printed, and mDB keeps whatever it held before.
            mDB = mHelper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This opens database for reading.
     */
    public void openToRead() {
        try {
            if (mHelper == null) {
                mHelper = new DBHelper(mContext);
            }
            // On failure mDB keeps its previous value, which may still be a writable instance.
            mDB = mHelper.getReadableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This checks whether database is opened or not.
     * 
     * @return database open state.
     */
    public boolean isOpened() {
        boolean result = false;
        if (mDB != null) {
            if (mDB.isOpen()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * This closes database and database helper.
     */
    public void close() {
        // Only the helper is closed. mDB still points at the closed instance, so isOpened reports
        // false until the next open call.
        if (mHelper != null) {
            mHelper.close();
        }
    }

    /**
     * This inserts a message in database.
     * 
     * @param _myId is my loginId
     * @param _messageId is message id
     * @param _jid is receiver jid
     * @param _message is stamp image url
     * @param _time is time
     * @param _date is date
     * @param _transferType is message transfer type
     * @param _messageType is message type
     * @param _messageState is message state
     * @param _readState is message read state
     * @param _needDbLock is whether the write lock must be taken
     * @return insertion result.
     */
    public long insertChat(String _myId, String _messageId, String _jid, String _message, String _time, String _date,
            String _transferType, String _messageType, String _messageState, int _readState, boolean _needDbLock) {
        long result = -1;

        // With false, no lock is taken and mDB is not reopened. The caller must already hold the
        // write lock and an open database, as insertChatList does.
        if (_needDbLock) {
            mWriteLock.lock();
            openToWrite();
        }

        try {
            ContentValues values = new ContentValues();
            values.put("loginid", _myId);
            values.put("mid", _messageId);
            values.put("jid", _jid);
            values.put("message", _message);
            values.put("time", _time);
            values.put("date", _date);
            values.put("ttype", _transferType);
            values.put("mtype", _messageType);
            values.put("mstate", _messageState);
            values.put("mread", _readState);

            // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
            result = mDB.insert("tb_message", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (_needDbLock) {
                mWriteLock.unlock();
            }
        }
        return result;
    }

    /**
     * This inserts list of message in database.
     * 
     * @param _chatList insertion message list.
     */
    public void insertChatList(List<ChatHistoryRes.Chat> _chatList) {
        mWriteLock.lock();
        openToWrite();

        try {
            // All history rows go into one transaction. insertChat catches its own exceptions, so
            // a failed row is skipped and the rest still commit.
            mDB.beginTransaction();

            for (ChatHistoryRes.Chat c : _chatList) {
                List<ChatHistoryRes.FromTo> fromToList = c.getFromToList();
                for (ChatHistoryRes.FromTo fromTo : fromToList) {
                    String mid = "";
                    String expire = "";
                    try {
                        // The history message id is a JSON object holding "id" and "sec". When it
                        // is null or does not parse, both values stay "" and the row is still
                        // inserted. If "id" parses but "sec" is absent, mid keeps its value and
                        // expire stays "".
                        if (fromTo.getMsgId() != null) {
                            JSONObject stamp = new JSONObject(fromTo.getMsgId());
                            mid = stamp.getString("id");
                            expire = stamp.getString("sec");
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.toString());
                    }

                    String transType = fromTo.getType();
                    String jid = fromTo.getJid();
                    String dateTime = fromTo.getTime();
                    // The history status is ignored. Sent ("to") entries become "Opened" and all
                    // others "Destructed".
                    String messageState = convertState(transType, fromTo.getStatus());
                    // The expiry seconds go into the time column and the history timestamp into
                    // the date column. The message is stored empty and the row is marked read (1).
                    // false is passed because this method already holds the write lock and has
                    // opened mDB.
                    insertChat(mMyId, mid, jid, "", expire, dateTime, transType, "", messageState,
                            1, false);
                }
            }

            mDB.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.e(TAG, e.toString());
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached. Otherwise every
            // row inserted above is rolled back.
            mDB.endTransaction();
            mWriteLock.unlock();
        }
    }

    /**
     * This converts a history entry into a message state by its transfer type.
     * 
     * @param _transferType is message transfer type
     * @param _messageState is message state from the history (not used)
     * @return "Opened" for sent messages, otherwise "Destructed".
     */
    private String convertState(String _transferType, String _messageState) {
        String ret = "Destructed";

        if ("to".equals(_transferType)) {
            ret = "Opened";
        }

        return ret;
    }

    /**
     * This selects all conversation.
     * 
     * @return The selected conversation list.
     */
    public ArrayList<ShotVo> selectShotListForVo() {
        mReadLock.lock();
        openToRead();

        ArrayList<ShotVo> shotList;
        Cursor c;
        try {
            // One row per jid. tot_msg counts that jid's messages, and read_msg adds up mread (0
            // or 1). Three messages with two read give 3 and 2. MAX(_id) makes SQLite take _id,
            // date and mstate from the newest row of the group. Rows whose jid is my own jid are
            // left out.
            String sql = " SELECT _id, jid, datetime(date, 'localtime') AS date, mstate, COUNT(jid) AS tot_msg, SUM(mread) AS read_msg, MAX(_id) "
                    + " FROM tb_message WHERE loginid = '"
                    + escape(mMyId)
                    + "' "
                    + " AND jid != '"
                    + escape(mJid)
                    + "' "
                    + " GROUP BY jid "
                    + " ORDER BY date DESC ";
            c = mDB.rawQuery(sql, null);
            // An empty result returns null rather than an empty list, so callers must check for
            // null.
            if (c == null)
                return null;
            shotList = new ArrayList<ShotVo>();
            while (c.moveToNext()) {
                ShotVo shotVo = new ShotVo(c.getInt(c.getColumnIndex("_id")),
                        c.getString(c.getColumnIndex("jid")),
                        c.getString(c.getColumnIndex("date")),
                        c.getString(c.getColumnIndex("mstate")),
                        c.getInt(c.getColumnIndex("tot_msg")),
                        c.getInt(c.getColumnIndex("read_msg")));
                shotList.add(shotVo);
            }
            c.close();
            if (shotList.size() < 1)
                return null;

            return shotList;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            mReadLock.unlock();
        }
    }

    /**
     * This updates message state in RECEIVER mode after opening.
     * 
     * @param _messageId is message id to update.
     * @param _messageState is new message state.
     * @param _readState is new read state.
     * @return number of updated rows.
     */
    public int updateRead(String _messageId, String _messageState, int _readState) {
        mWriteLock.lock();
        openToWrite();

        // The stored message value is read before the update below blanks it, because it is the
        // only place the cached file's URL is kept.
        String sql = " SELECT * FROM tb_message WHERE mid='" + escape(_messageId) + "' " + " AND loginid = '" + escape(mMyId) + "'";

        Cursor c = mDB.rawQuery(sql, null);
        String msg = c.moveToFirst() ? c.getString(c.getColumnIndex("message")) : null;
        c.close();

        delFile(msg);
        String where = "mid = '" + escape(_messageId) + "' " + " AND loginid = '" + escape(mMyId) + "'";
        try {
            ContentValues values = new ContentValues();
            values.put("message", "");
            values.put("mstate", _messageState);
            values.put("mread", _readState);

            return mDB.update("tb_message", values, where, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mWriteLock.unlock();
        }

        return 0;
    }

    /**
     * This deletes the locally cached photo file of a message.
     * 
     * @param _url deletion url path.
     */
    private void delFile(String _url) {
        if (_url != null && _url.length() > 0) {
            // The name is what follows "upload/" (7 characters, "upload" plus the slash), so
            // ".../upload/a/b.jpg" becomes "a/b.jpg" under the cache's photo folder. Without
            // "upload", indexOf gives -1 and the name starts at character 6 of the URL.
            String fileName = _url.substring(_url.indexOf("upload") + 7);
            String filePath = mContext.getCacheDir() + "/photo/" + fileName;
            File file = new File(filePath);
            if (file.exists()) {
                // The file-manager entry is removed by the full URL, not by the local path, and
                // only when the cached file is still on disk.
                FileManager.getInstance(mContext).removeItem(_url);
                file.delete();
            }
        }
    }

    /**
     * This updates message state in SENDER mode.
     * 
     * @param _messageId is message id to update.
     * @param _messageState is update message state.
     * @return number of updated rows.
     */
    public int updateMessageState(String _messageId, String _messageState) {
        mWriteLock.lock();
        openToWrite();

        try {
            String where = "mid = '" + escape(_messageId) + "' " + " AND loginid = '" + escape(mMyId) + "' ";
            ContentValues values = new ContentValues();
            values.put("mstate", _messageState);

            return mDB.update("tb_message", values, where, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mWriteLock.unlock();
        }

        return 0;
    }

    /**
     * This selects all message.
     * 
     * @return selected all message.
     */
    public Cursor selectAllMessage() {
        // The caller owns the returned cursor and must close it. The read lock covers only
        // creating it, not reading rows from it.
        mReadLock.lock();
        openToRead();
        Cursor ret = null;
        try {
            String sql = " SELECT " + " * " + " FROM tb_message WHERE loginid = '" + escape(mMyId) + "' ";
            ret = mDB.rawQuery(sql, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mReadLock.unlock();
        }

        return ret;
    }

    /**
     * This deletes chat with specific user.
     * 
     * @param _jid is user jid
     * @return is succeed.
     */
    public boolean deleteShotWithJID(String _jid) {
        mWriteLock.lock();
        openToWrite();

        boolean ret = false;
        try {
            String where = "jid = '" + escape(_jid) + "' AND loginid = '" + escape(mMyId) + "'";
            int result = mDB.delete("tb_message", where, null);
            // false means either nothing matched or the delete failed.
            if (result > 0) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mWriteLock.unlock();
        }

        return ret;
    }

    /**
     * This deletes all the log.
     * 
     * @return deletion result.
     */
    public boolean deleteAllLog() {
        mWriteLock.lock();
        openToWrite();

        boolean ret = false;
        try {
            String where = "loginid = '" + escape(mMyId) + "'";
            int result = mDB.delete("tb_message", where, null);
            if (result > 0) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mWriteLock.unlock();
        }

        return ret;
    }

    /**
     * This selects conversation history with specific user.
     * 
     * @param _jid is user jid.
     * @return selected history.
     */
    public ArrayList<MessageVo> selectHistoryWithJid(String _jid) {
        mReadLock.lock();
        openToRead();
        ArrayList<MessageVo> msgList;
        Cursor c;
        try {
            String sql = " SELECT _id, loginid, mid, jid, message, time, datetime(date, 'localtime') AS date, ttype, mtype, mstate, mread "
                    + "FROM tb_message" + " WHERE jid = '"
                    + escape(_jid)
                    + "' "
                    + " AND loginid = '"
                    + escape(mMyId)
                    + "' "
                    + " ORDER BY date DESC ";
            c = mDB.rawQuery(sql, null);
            if (c == null)
                return null;
            msgList = new ArrayList<MessageVo>();
            while (c.moveToNext()) {
                MessageVo msgVo = new MessageVo(c.getInt(c.getColumnIndex("_id")),
                        c.getString(c.getColumnIndex("loginid")),
                        c.getString(c.getColumnIndex("mid")),
                        c.getString(c.getColumnIndex("jid")),
                        c.getString(c.getColumnIndex("message")),
                        c.getString(c.getColumnIndex("time")),
                        c.getString(c.getColumnIndex("date")),
                        c.getString(c.getColumnIndex("ttype")),
                        c.getString(c.getColumnIndex("mtype")),
                        c.getString(c.getColumnIndex("mstate")),
                        c.getInt(c.getColumnIndex("mread")));
                msgList.add(msgVo);
            }
            c.close();
            if (msgList.size() < 1)
                return null;

            return msgList;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            mReadLock.unlock();
        }
    }

    /**
     * This updates message state when message is expired.
     */
    public void updateExpiredMessage() {
        mWriteLock.lock();
        openToWrite();

        // received messages older than 10 days are marked as destructed
        String where = " date( 'now' ) > date( date, '+10 days' ) " + " AND ttype = 'from' ";
        ContentValues values = new ContentValues();
        values.put("mstate", "Destructed");
        values.put("mread", 1);

        try {
            mDB.update("tb_message", values, where, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mWriteLock.unlock();
        }
    }

    /**** BEGIN: CACHE: CONTACT ********************************************************************************************************/

    /**
     * This deletes all contact.
     * 
     * @return deletion result.
     */
    public boolean deleteAllContact() {
        mWriteLock.lock();
        openToWrite();

        boolean ret = false;
        try {
            // No user_id filter is applied, so contacts of every login are removed.
            int result = mDB.delete("tb_contact_list", null, null);
            if (result > 0) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mWriteLock.unlock();
        }

        return ret;
    }

    /**
     * This deletes all add.
     * 
     * @return deletion result.
     */
    public boolean deleteAllAdd() {
        mWriteLock.lock();
        openToWrite();

        boolean ret = false;
        try {
            int result = mDB.delete("tb_add_list", null, null);
            if (result > 0) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mWriteLock.unlock();
        }

        return ret;
    }

    /**
     * This deletes the contact entry of the user himself.
     * 
     * @param _myId is my loginId
     * @return deletion result.
     */
    public boolean deleteContactUser(String _myId) {
        mWriteLock.lock();
        openToWrite();

        boolean ret = false;
        try {
            String where = "user_id = '" + escape(_myId) + "' AND friend_id = '" + escape(_myId) + "'";
            int result = mDB.delete("tb_contact_list", where, null);
            if (result > 0) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mWriteLock.unlock();
        }

        return ret;
    }

    /**
     * This inserts contact in database.
     * 
     * @param _myId is my loginId
     * @param _friendId is friend id
     * @param _screenName is friend screen name
     * @param _fullName is full name
     * @param _userPhone is user phone number
     * @param _userEmail is user email
     * @param _snsEmail is sns email
     * @param _userDomain is user domain
     * @param _userPicture is user picture
     * @param _userProfile is user profile
     * @param _snsId is sns id
     * @param _isContactUser is contact user
     * @param _isSnsUser is sns user
     * @param _shotlyUser is shotly user
     * @param _isFirstNewUser is is first new user
     * @return insertion result.
     */
    public long insertContact(String _myId, String _friendId, String _screenName, String _fullName, String _userPhone,
            String _userEmail, String _snsEmail, String _userDomain, String _userPicture,
            String _userProfile, String _snsId, String _isContactUser, String _isSnsUser,
            String _shotlyUser, boolean _isFirstNewUser) {
        long mResult = -1;
        mWriteLock.lock();
        openToWrite();

        Cursor mCursor = null;

        // Get current date & time 
        SimpleDateFormat mDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat mTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()); // 24H
        Date currentTime = new Date();
        String dDate = mDate.format(currentTime);
        String dTime = mTime.format(currentTime);

        try {
            // look for an existing contact matching phone, screen name or email
            if (_isFirstNewUser) {
                boolean isAppend = false;
                StringBuffer buff = new StringBuffer();
                StringBuffer andBuff = new StringBuffer();

                buff.append(" SELECT * FROM tb_contact_list");
                buff.append(" WHERE user_id = '" + escape(_myId) + "'");

                // _screenName and _userEmail must be non-null; _userPhone may be null.
                if (_userPhone != null) {
                    if (!_userPhone.equals("")) {
                        isAppend = true;
                        // match phone_numbers.
                        andBuff.append("phone_number = '" + escape(_userPhone) + "' ");
                    }

                    if (!_userPhone.equals("") && !_screenName.equals("")) {
                        isAppend = true;
                        andBuff.append(" OR ");
                    }
                }

                if (!_screenName.equals("")) {
                    isAppend = true;
                    // match screen_name.
                    andBuff.append("screen_name = '" + escape(_screenName) + "'");
                }

                // Worked example: phone "p", screen name "", email "e" gives "AND (phone_number =
                // 'p'  OR email_address = 'e')". Phone and screen name together give "phone OR
                // screen_name", then " OR email" after the screen name.
                if (!_userEmail.equals("")) {
                    isAppend = true;
                    // match email_name
                    if (!_screenName.equals(""))
                        andBuff.append(" OR ");
                    if (_screenName.equals("") && _userPhone != null && !_userPhone.equals(""))
                        andBuff.append(" OR ");
                    andBuff.append("email_address = '" + escape(_userEmail) + "'");
                }
                // With phone, screen name and email all empty, no AND clause is added. Every
                // contact of _myId then matches, and the first one is updated.
                if (isAppend) {
                    buff.append(" AND (");
                    andBuff.append(")");
                    buff.append(andBuff.toString());
                }

                mCursor = mDB.rawQuery(buff.toString(), null);
                mCursor.moveToFirst();

                int rowId = -1;
                if (mCursor != null) {
                    if (mCursor.getCount() == 0) {

                        ContentValues values = new ContentValues();
                        values.put("user_id", _myId);
                        values.put("friend_id", _friendId);
                        values.put("screen_name", _screenName);
                        values.put("user_name", _fullName);
                        values.put("phone_number", _userPhone);
                        values.put("email_address", _userEmail);
                        values.put("facebook_email", _snsEmail);
                        values.put("domain", _userDomain);
                        values.put("user_pic", _userPicture);
                        values.put("user_profile", _userProfile);
                        values.put("facebook_id", _snsId);
                        values.put("contact_user", _isContactUser);
                        values.put("sns_user", _isSnsUser);
                        values.put("shotly_user", _shotlyUser);
                        values.put("date", dDate);
                        values.put("time", dTime);

                        mResult = mDB.insert("tb_contact_list", null, values);

                    } else {// existing contact
                        mCursor.moveToFirst();
                        rowId = mCursor.getInt(mCursor.getColumnIndex("_id"));

                        // for update shotly_user in my friends list 
                        String storedFriendId = mCursor.getString(mCursor.getColumnIndex("friend_id"));

                        if (rowId != -1) {
                            ContentValues values = new ContentValues();

                            values.put("user_id", _myId);

                            // Empty arguments leave these columns as stored. Screen name, phone,
                            // email, picture and contact_user below are always overwritten, even
                            // with "".
                            if (!_friendId.equals(""))
                                values.put("friend_id", _friendId);

                            if (!_fullName.equals(""))
                                values.put("user_name", _fullName);

                            if (!_snsEmail.equals(""))
                                values.put("facebook_email", _snsEmail);

                            if (!_userDomain.equals(""))
                                values.put("domain", _userDomain);

                            if (!_userProfile.equals(""))
                                values.put("user_profile", _userProfile);

                            if (!_snsId.equals(""))
                                values.put("facebook_id", _snsId);

                            if (!_isSnsUser.equals(""))
                                values.put("sns_user", _isSnsUser);

                            values.put("screen_name", _screenName);
                            values.put("phone_number", _userPhone);
                            values.put("email_address", _userEmail);
                            values.put("user_pic", _userPicture);
                            values.put("contact_user", _isContactUser);
                            // shotly_user and the add date and time are written only while the
                            // existing row has no friend_id. A contact that is already linked
                            // keeps its first add date.
                            if (storedFriendId.equals("")) {
                                values.put("shotly_user", _shotlyUser);
                                values.put("date", dDate);
                                values.put("time", dTime);
                            }

                            String where = "user_id = '" + escape(_myId) + "'" + " AND "
                                    + 
                                    "_id" + " = '" + rowId + "'";
                            // On this path mResult is the number of updated rows, not a row id as
                            // on the insert paths.
                            mResult = mDB.update("tb_contact_list", values, where, null);
                        }
                    }
                }
                mCursor.close();

            } else {
                ContentValues values = new ContentValues();
                values.put("user_id", _myId);
                values.put("friend_id", _friendId);
                values.put("screen_name", _screenName);
                values.put("user_name", _fullName);
                values.put("phone_number", _userPhone);
                values.put("email_address", _userEmail);
                values.put("facebook_email", _snsEmail);
                values.put("domain", _userDomain);
                values.put("user_pic", _userPicture);
                values.put("user_profile", _userProfile);
                values.put("facebook_id", _snsId);
                values.put("contact_user", _isContactUser);
                values.put("sns_user", _isSnsUser);
                values.put("shotly_user", _shotlyUser);
                values.put("date", dDate);
                values.put("time", dTime);

                mResult = mDB.insert("tb_contact_list", null, values);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a failed lookup, returns -1, the same value a failed insert
            // gives.
            return -1;
        } finally {
            mWriteLock.unlock();
        }

        return mResult;
    }

    /**
     * This inserts roster contact in database.
     * 
     * @param _myId is my loginId
     * @param _friendId is friend id
     * @param _screenName is friend screen name
     * @param _fullName is full name
     * @param _userPhone is user phone number
     * @param _userEmail is user email
     * @param _snsEmail is sns email
     * @param _userDomain is user domain
     * @param _userPicture is user picture
     * @param _userProfile is user profile
     * @param _snsId is sns id
     * @param _isContactUser is contact user
     * @param _isSnsUser is sns user
     * @param _isShotlyUser is shotly user
     * @return insertion result.
     */
    public long insertRosterContact(String _myId, String _friendId, String _screenName, String _fullName, String _userPhone,
            String _userEmail, String _snsEmail, String _userDomain, String _userPicture,
            String _userProfile, String _snsId, String _isContactUser, String _isSnsUser,
            String _isShotlyUser) {
        // Unlike insertContact, this always inserts without checking for an existing match, and
        // leaves date and time unset.
        long mResult = -1;
        mWriteLock.lock();
        openToWrite();

        try {
            ContentValues values = new ContentValues();
            values.put("user_id", _myId);
            values.put("friend_id", _friendId);
            values.put("screen_name", _screenName);
            values.put("user_name", _fullName);
            values.put("phone_number", _userPhone);
            values.put("email_address", _userEmail);
            values.put("facebook_email", _snsEmail);
            values.put("domain", _userDomain);
            values.put("user_pic", _userPicture);
            values.put("user_profile", _userProfile);
            values.put("facebook_id", _snsId);
            values.put("contact_user", _isContactUser);
            values.put("sns_user", _isSnsUser);
            values.put("shotly_user", _isShotlyUser);

            mResult = mDB.insert("tb_contact_list", null, values);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            mWriteLock.unlock();
        }

        return mResult;
    }

    /**
     * This selects add user.
     * 
     * @param _myId is my loginId
     * @param _friendId is friend id
     * @return selection result.
     */
    public Cursor selectSuggestUser(String _myId, String _friendId) {
        mReadLock.lock();
        openToRead();
        Cursor result = null;
        try {
            StringBuilder buff = new StringBuilder();
            buff.append(" SELECT * FROM tb_add_list");
            buff.append(" WHERE user_id = '" + escape(_myId) + "' ");
            // An empty _friendId lists every suggestion of _myId. A null one is not "" and is
            // escaped to the text null.
            if (!"".equals(_friendId))
                buff.append(" AND friend_id = '" + escape(_friendId) + "'");

            result = mDB.rawQuery(buff.toString(), null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mReadLock.unlock();
        }
        return result;
    }

    /**
     * This deletes suggest user.
     * 
     * @param _myId is my loginId
     * @param _friendId is friend id
     * @return deletion result.
     */
    public boolean deleteSuggestUser(String _myId, String _friendId) {
        mWriteLock.lock();
        openToWrite();

        boolean ret = false;
        try {
            String where = "user_id = '" + escape(_myId) + "' AND friend_id = '" + escape(_friendId) + "'";
            int result = mDB.delete("tb_add_list", where, null);
            if (result > 0) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mWriteLock.unlock();
        }

        return ret;
    }

    /**
     * This insert suggest contact in database.
     * 
     * @param _myId is my loginId
     * @param _friendId is friend id
     * @param _userDomain is user domain
     * @param _snsId is sns id
     * @param _isContactUser is contact user
     * @return insertion result.
     */
    public long insertSuggestContact(String _myId, String _friendId, String _userDomain, String _snsId,
            String _isContactUser) {
        mWriteLock.lock();
        openToWrite();

        try {
            ContentValues values = new ContentValues();
            values.put("user_id", _myId);
            values.put("friend_id", _friendId);
            values.put("domain", _userDomain);
            values.put("sns_id", _snsId);
            values.put("contact_user", _isContactUser);

            // Returns the new row id. -1 means the insert failed or threw.
            return mDB.insert("tb_add_list", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mWriteLock.unlock();
        }

        return -1;
    }

    /**
     * This updates suggest contact in database.
     * 
     * @param _myId is my loginId
     * @param _friendId is friend id
     * @param _snsId is sns id
     * @param _isContactUser is contact user
     * @return update result.
     */
    public long updateSuggestContact(String _myId, String _friendId, String _snsId, String _isContactUser) {
        mWriteLock.lock();
        openToWrite();

        try {
            ContentValues values = new ContentValues();
            values.put("sns_id", _snsId);
            values.put("contact_user", _isContactUser);

            String where = "user_id = '" + escape(_myId) + "' AND friend_id = '" + escape(_friendId) + "'";

            return mDB.update("tb_add_list", values, where, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mWriteLock.unlock();
        }

        return -1;
    }

    /**
     * This updates a contact.
     * 
     * @param _myId is my loginId
     * @param _friendId is friend id
     * @param _domain is user domain
     * @param _email is user email
     * @param _fullName is full name
     * @param _picUrl is profile picture url
     * @param _profile is user profile
     * @param _destIdx is user idx
     * @param _isAutoAdded is automatically added
     * @return update result.
     */
    public int updateContact(String _myId, String _friendId, String _domain, String _email, String _fullName,
            String _picUrl, String _profile, int _destIdx, boolean _isAutoAdded) {
        mWriteLock.lock();
        openToWrite();
        // Get current date & time 
        SimpleDateFormat mDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat mTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()); // 24H
        Date currentTime = new Date();
        String dDate = mDate.format(currentTime);
        String dTime = mTime.format(currentTime);

        try {
            ContentValues values = new ContentValues();
            values.put("friend_id", _friendId);
            values.put("domain", _domain);
            values.put("email_address", _email);
            values.put("user_name", _fullName);
            values.put("user_pic", _picUrl);
            values.put("user_profile", _profile);
            // Auto-added contacts get today's date and shotly_user "1". The date-filtered
            // selectContactFriendsList finds them by exactly these two values.
            if (_isAutoAdded) {
                values.put("date", dDate);
                values.put("time", dTime);
                values.put("shotly_user", "1");
            }

            // _id is numeric, so it is placed unquoted.
            String where = 
              "_id" + " = " + _destIdx + "  AND user_id = '" + escape(_myId) + "'";
            return mDB.update("tb_contact_list", values, where, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mWriteLock.unlock();
        }

        return 0;
    }

    /**
     * This updates profile in contact database.
     * 
     * @param _myId is my loginId
     * @param _friendId is friend id
     * @param _email is friend email
     * @param _fullName is friend full name
     * @param _picUrl is friend profile picture url
     * @param _profile is friend profile string
     * @param _updateDate is a day of profile update
     * @return update result.
     */
    public int updateProfile(String _myId, String _friendId, String _email, String _fullName, String _picUrl,
            String _profile, String _updateDate) {
        mWriteLock.lock();
        openToWrite();

        try {
            ContentValues values = new ContentValues();
            values.put("email_address", _email);
            values.put("user_name", _fullName);
            values.put("user_pic", _picUrl);
            values.put("user_profile", _profile);
            values.put("profile_update", _updateDate);

            String where = "friend_id = '" + escape(_friendId) + "'  AND user_id = '" + escape(_myId) + "'";

            return mDB.update("tb_contact_list", values, where, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mWriteLock.unlock();
        }

        return 0;
    }

    /**
     * This updates suggest user in contact.
     * 
     * @param _myId is my loginId
     * @param _friendId is friend id
     * @param _domain is friend domain
     * @param _snsEmail is sns email
     * @param _snsId is sns id
     * @param _isSnsUser is sns user
     * @param _fullName is friend full name (not used)
     * @param _picUrl is friend profile picture url (not used)
     * @param _profile is friend profile string (not used)
     * @return update result.
     */
    public int updateSuggestUser(String _myId, String _friendId, String _domain, String _snsEmail, String _snsId,
            String _isSnsUser, String _fullName, String _picUrl, String _profile) {
        mWriteLock.lock();
        openToWrite();

        try {
            ContentValues values = new ContentValues();
            values.put("friend_id", _friendId);
            values.put("domain", _domain);
            // The SNS email is written to email_address, not facebook_email.
            values.put("email_address", _snsEmail);
            values.put("facebook_id", _snsId);
            values.put("sns_user", _isSnsUser);

            String where = "friend_id = '" + escape(_friendId) + "'  AND user_id = '" + escape(_myId) + "'";

            return mDB.update("tb_contact_list", values, where, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mWriteLock.unlock();
        }

        return 0;
    }

    /**
     * This selects contact friend list.
     * 
     * @param _userId is user id
     * @return selection result.
     */
    public Cursor selectContactFriendsList(String _userId) {
        mReadLock.lock();
        openToRead();
        Cursor result = null;
        try {
            String condition = " WHERE user_id = '" + escape(_userId) + "' ";

            // shotly_user '0' lists contacts that are not app users. The three-argument overload
            // lists those set to '1'.
            String query = " SELECT * FROM tb_contact_list" + condition + " AND shotly_user = '0' ";

            result = mDB.rawQuery(query, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mReadLock.unlock();
        }

        return result;
    }

    /**
     * This selects contact friend list.
     * 
     * @param _userId is user id
     * @param _day is current date
     * @param _friendId is friend id
     * @return selection result.
     */
    public Cursor selectContactFriendsList(String _userId, String _day, String _friendId) {
        mReadLock.lock();
        openToRead();
        Cursor result = null;
        try {

            StringBuilder buff = new StringBuilder();
            buff.append(" SELECT * FROM tb_contact_list");
            buff.append(" WHERE user_id = '" + escape(_userId) + "' ");
            // TextUtils.isEmpty treats null and "" alike, so each filter is optional. GROUP BY
            // friend_id returns one row per friend.
            if (!TextUtils.isEmpty(_day)) {
                buff.append(" AND date = '" + escape(_day) + "' ");
            }
            if (!TextUtils.isEmpty(_friendId)) {
                buff.append(" AND friend_id = '" + escape(_friendId) + "' ");
            }
            buff.append(" AND shotly_user = '1' ");
            buff.append(" GROUP BY friend_id");

            result = mDB.rawQuery(buff.toString(), null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mReadLock.unlock();
        }

        return result;
    }

    /**
     * This selects my friend.
     * 
     * @param _friendId is friend id
     * @return selection result.
     */
    public Cursor selectContactFriend(String _friendId) {
        mReadLock.lock();
        openToRead();
        Cursor result = null;
        try {
            // No user_id filter is applied, so rows from every login can match. GROUP BY keeps one
            // row per friend_id.
            String condition = " WHERE friend_id = '" + escape(_friendId) + "' ";

            String query = " SELECT * FROM tb_contact_list" + condition + " GROUP BY friend_id";

            result = mDB.rawQuery(query, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mReadLock.unlock();
        }

        return result;
    }

    /**
     * This selects shotly no friend list.
     * 
     * @param _myId is login id
     * @param _phone is user phone number
     * @param _email is user email
     * @return selection result.
     */
    public Cursor selectShotlyNoFriendsList(String _myId, String _phone, String _email) {
        mReadLock.lock();
        openToRead();
        Cursor result = null;
        boolean existPhone = false;
        boolean existEmail = false;
        if (!TextUtils.isEmpty(_phone)) {
            existPhone = true;
        }
        if (!TextUtils.isEmpty(_email)) {
            existEmail = true;
        }
        try {
            StringBuilder buff = new StringBuilder();
            buff.append(" SELECT * FROM tb_contact_list");
            buff.append(" WHERE user_id = '" + escape(_myId) + "' ");
            // Phone and email give "AND (phone OR email)", email alone gives "AND email", and
            // neither lists every contact of _myId.
            if (existPhone) {
                buff.append(" AND (");
                buff.append("phone_number = '" + escape(_phone) + "'");
                if (existEmail) {
                    buff.append(" OR email_address = '" + escape(_email) + "'");
                }
                buff.append(")");
            } else {
                if (existEmail) {
                    buff.append(" AND email_address = '" + escape(_email) + "'");
                }
            }

            result = mDB.rawQuery(buff.toString(), null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mReadLock.unlock();
        }

        return result;
    }

    /**
     * This selects contacts matching phone number, email or friend id.
     * 
     * @param _userId is user id (not used)
     * @param _phones is user phone number
     * @param _emails is user email
     * @param _userIds is friend id
     * @return selection result.
     */
    public Cursor selectShotlyUserCheck(String _userId, String _phones, String _emails, String _userIds) {
        mReadLock.lock();
        openToRead();
        Cursor result = null;
        try {
            StringBuilder buff = new StringBuilder();
            buff.append(" SELECT * FROM tb_contact_list WHERE ");
            if (!TextUtils.isEmpty(_phones)) {
                buff.append("phone_number = '" + escape(_phones) + "' ");
            }
            if (!TextUtils.isEmpty(_emails)) {
                if (!TextUtils.isEmpty(_phones)) {
                    buff.append(" OR ");
                }
                buff.append("email_address = '" + escape(_emails) + "'");
            }
            if (!TextUtils.isEmpty(_userIds)) {
                if (!TextUtils.isEmpty(_phones) || !TextUtils.isEmpty(_emails)) {
                    buff.append(" OR ");
                }
                buff.append("friend_id = '" + escape(_userIds) + "'");
            }

            // At least one of the three values must be non-empty. Otherwise the statement ends at
            // "WHERE", rawQuery throws, and null is returned. Example: phone "p" and id "u" give
            // "phone_number = 'p'  OR friend_id = 'u'". No user_id filter is applied.
            result = mDB.rawQuery(buff.toString(), null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mReadLock.unlock();
        }

        return result;
    }

    /**
     * This loads the five most recent users I sent messages to.
     * 
     * @return selection result.
     */
    public ArrayList<String> selectRecentUser() {
        mReadLock.lock();
        openToRead();
        ArrayList<String> recentUserList = new ArrayList<String>();
        Cursor c;
        try {
            // date is not aggregated, so each jid is ordered by the date of one of its rows. At
            // most five jids are returned, and none gives null.
            String sql = " SELECT jid "
                    + " FROM tb_message "
                    + " WHERE loginid = '"
                    + escape(mMyId)
                    + "' "
                    + " AND ttype='to' "
                    + " GROUP BY jid "
                    + " ORDER BY date desc "
                    + " LIMIT 5 ";
            c = mDB.rawQuery(sql, null);
            if (c == null)
                return null;
            while (c.moveToNext()) {
                String jid = c.getString(c.getColumnIndex("jid"));
                if (jid != null) {
                    recentUserList.add(jid);
                }
            }
            c.close();
            if (recentUserList.size() < 1)
                return null;

            return recentUserList;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mReadLock.unlock();
        }

        return null;
    }

    /**
     * This updates the shotly user state of a contact.
     * 
     * @param _myId is my loginId
     * @param _friendId is friend id
     * @param _isShotlyUser is shotly user
     * @return update result.
     */
    public long updateContactUser(String _myId, String _friendId, String _isShotlyUser) {
        mWriteLock.lock();
        openToWrite();

        try {
            ContentValues values = new ContentValues();
            values.put("shotly_user", _isShotlyUser);

            String where = "user_id = '" + escape(_myId) + "' AND friend_id = '" + escape(_friendId) + "'";

            return mDB.update("tb_contact_list", values, where, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mWriteLock.unlock();
        }

        return -1;
    }

    /**
     * This gets suggest user list.
     * 
     * @return selection result.
     */
    public Cursor getNotiSendSuggestUser() {
        mReadLock.lock();
        openToRead();
        Cursor result = null;
        try {
            StringBuilder buff = new StringBuilder();
            buff.append(" SELECT * FROM tb_add_list");
            // Rows whose suggest_user is NULL are not returned, because NULL != '1' is not true in
            // SQL. updateSuggestUser(String) sets '1' to hide rows from this list.
            buff.append(" WHERE suggest_user != '1' ");
            buff.append(" ORDER BY _id ASC ");

            result = mDB.rawQuery(buff.toString(), null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mReadLock.unlock();
        }
        return result;
    }

    /**
     * This selects block user list.
     * 
     * @param _friendId is user id
     * @param _domain is user domain
     * @return selection result.
     */
    public Cursor selectBlockUser(String _friendId, String _domain) {
        mReadLock.lock();
        openToRead();
        Cursor result = null;
        try {
            StringBuilder buff = new StringBuilder();
            buff.append(" SELECT * FROM tb_block_list");
            // An empty _friendId lists the whole block list. Otherwise the domain is always
            // compared, even when empty.
            if (!TextUtils.isEmpty(_friendId)) {
                buff.append(" WHERE friend_id = '" + escape(_friendId) + "' ");
                buff.append(" AND domain = '" + escape(_domain) + "' ");
            }

            result = mDB.rawQuery(buff.toString(), null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mReadLock.unlock();
        }
        return result;
    }

    /**
     * This updates favorite user in contact.
     * 
     * @param _myId is login id
     * @param _friendId is friend id
     * @param _isFavoriteUser is favorite user
     * @return update result.
     */
    public long updateFavoriteUser(String _myId, String _friendId, String _isFavoriteUser) {
        mWriteLock.lock();
        openToWrite();

        try {
            ContentValues values = new ContentValues();
            values.put("bookmark", _isFavoriteUser);

            String where = "user_id = '" + escape(_myId) + "' AND friend_id = '" + escape(_friendId) + "'";

            return mDB.update("tb_contact_list", values, where, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mWriteLock.unlock();
        }

        return -1;
    }

    /**
     * This inserts a blocked user.
     * 
     * @param _friendId is user id
     * @param _domain is user domain
     * @return insertion result.
     */
    public long insertBlockUser(String _friendId, String _domain) {
        mWriteLock.lock();
        openToWrite();

        try {
            ContentValues values = new ContentValues();
            values.put("friend_id", _friendId);
            values.put("domain", _domain);

            return mDB.insert("tb_block_list", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mWriteLock.unlock();
        }

        return -1;
    }

    /**
     * This deletes a blocked user.
     * 
     * @param _friendId is user id
     * @param _domain is user domain
     * @return deletion result.
     */
    public boolean deleteBlockUser(String _friendId, String _domain) {
        mWriteLock.lock();
        openToWrite();

        boolean ret = false;
        try {
            String where = "friend_id = '" + escape(_friendId) + "' AND domain = '" + escape(_domain) + "'";
            int result = mDB.delete("tb_block_list", where, null);
            if (result > 0) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mWriteLock.unlock();
        }

        return ret;
    }

    /**
     * This deletes all blocked users.
     * 
     * @return deletion result.
     */
    public boolean deleteAllBlockUser() {
        mWriteLock.lock();
        openToWrite();

        boolean ret = false;
        try {
            int result = mDB.delete("tb_block_list", null, null);
            if (result > 0) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mWriteLock.unlock();
        }

        return ret;
    }

    // mark suggest users as notified: suggest_user = 1
    public long updateSuggestUser(String _myId) {
        mWriteLock.lock();
        openToWrite();
        try {
            ContentValues values = new ContentValues();
            values.put("suggest_user", "1");

            String where = "user_id = '" + escape(_myId) + "'";

            return mDB.update("tb_add_list", values, where, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mWriteLock.unlock();
        }

        return -1;
    }

    /**
     * Returns a cursor over my unread messages (mread = 0). The count is its getCount(), and the
     * caller must close it.
     */
    public Cursor newMessageCount() {
        mReadLock.lock();
        openToRead();
        Cursor result = null;
        try {
            String condition = " WHERE loginid = '" + escape(mMyId) + "' ";

            String query = " SELECT * FROM tb_message" + condition + " AND mread = 0 ";

            result = mDB.rawQuery(query, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mReadLock.unlock();
        }

        return result;
    }

    public Cursor selectFriendAddTime(String _friendId, String _addDate) {
        mReadLock.lock();
        openToRead();
        Cursor result = null;
        try {
            StringBuilder buff = new StringBuilder();
            buff.append(" SELECT * FROM tb_friend_add_time_list");

            // Pass at most one filter. Both together append a second WHERE, the query fails, and
            // null is returned. Neither returns the whole table.
            if (!TextUtils.isEmpty(_friendId)) {
                buff.append(" WHERE friend_id = '" + escape(_friendId) + "' ");
            }
            if (!TextUtils.isEmpty(_addDate)) {
                buff.append(" WHERE add_date = '" + escape(_addDate) + "' ");
            }

            result = mDB.rawQuery(buff.toString(), null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mReadLock.unlock();
        }
        return result;
    }

    /**
     * Each call adds a new row. The same friend can get several add dates.
     */
    public long insertFriendAddTime(String _friendId, String _date) {
        mWriteLock.lock();
        openToWrite();

        try {
            ContentValues values = new ContentValues();
            values.put("friend_id", _friendId);
            values.put("add_date", _date);

            return mDB.insert("tb_friend_add_time_list", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mWriteLock.unlock();
        }

        return -1;
    }

    public boolean deleteAllFriendAddTime() {
        mWriteLock.lock();
        openToWrite();

        boolean ret = false;
        try {
            int result = mDB.delete("tb_friend_add_time_list", null, null);
            if (result > 0) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mWriteLock.unlock();
        }

        return ret;
    }

    /**
     * These three open the database but take no lock. Each begin must be paired with
     * endTransaction, which rolls back unless setTransactionSuccessful was called in between.
     */
    public void beginTransaction() {
        openToWrite();
        if (mDB != null) {
            mDB.beginTransaction();
        }
    }

    public void setTransactionSuccessful() {
        openToWrite();
        if (mDB != null) {
            mDB.setTransactionSuccessful();
        }
    }

    public void endTransaction() {
        openToWrite();
        if (mDB != null) {
            mDB.endTransaction();
        }
    }

}
