/*
 * Creates and upgrades the app's SQLite database, shotly.db, with five tables: messages, contacts,
 * an add list, a block list and friend add dates. Table and column names are public constants, so
 * queries elsewhere can use the same strings that onCreate builds with. SQLiteOpenHelper calls
 * onCreate on the first open and onUpgrade when the stored version is below DB_VERSION. onUpgrade
 * either alters the schema in place or drops every table and rebuilds it with onCreate.
 */
package ly.shot.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class DBHelper extends SQLiteOpenHelper {
	public static final String DB_NAME             = "shotly.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version; onUpgrade has
	 * branches only for old versions 1 to 5.
	 */
	public static final int    DB_VERSION          = 6;
	
	public static final String TABLE_MESSAGE       = "tb_message";
	/**
	 * BaseColumns._ID is "_id", the key column name that Android's CursorAdapter expects.
	 */
	public static final String FIELD_ID            = BaseColumns._ID;
	public static final String FIELD_LOGINID       = "loginid";
	public static final String FIELD_MID           = "mid";
	public static final String FIELD_JID           = "jid";
	public static final String FIELD_MESSAGE       = "message";
	public static final String FIELD_TIME          = "time";
	public static final String FIELD_DATE          = "date";
	public static final String FIELD_TTYPE         = "ttype";
	public static final String FIELD_MTYPE         = "mtype";
	public static final String FIELD_MSTATE        = "mstate";
	public static final String FIELD_MREAD         = "mread";
	
	public static final String FIELD_USER_ID          = "user_id";
	public static final String FIELD_USER_NAME        = "user_name";
	public static final String FIELD_SCREEN_NAME      = "screen_name";
	public static final String FIELD_USER_EMAIL       = "email_address";
	public static final String FIELD_USER_PHONE       = "phone_number";
	public static final String FIELD_USER_DOMAIN      = "domain";
	public static final String FIELD_USER_PICTURE     = "user_pic";
	/**
	 * The column is named "facebook_id" in the contact table, while the add table's SNS id column
	 * is "sns_id" (ADD_SNS_ID).
	 */
	public static final String FIELD_SNS_ID           = "facebook_id";
	public static final String FIELD_SNS_EMAIL        = "facebook_email";
	public static final String FIELD_BOOKMARK         = "bookmark";
	public static final String FIELD_USER_PROFILE     = "user_profile";
	public static final String FIELD_CONTACT_USER     = "contact_user";
	public static final String FIELD_SNS_USER     	  = "sns_user";
	public static final String FIELD_SHOTLY_USER      = "shotly_user";
	public static final String FIELD_PROFILE_UPDATE   = "profile_update";
	public static final String FIELD_FRIEND_ID        = "friend_id";
	
	/**
	 * Same column name "friend_id" as FIELD_FRIEND_ID, FRIEND_ID and BLOCK_FRIEND_ID. Changing one
	 * constant renames the column only in the tables built with it.
	 */
	public static final String ADD_USER_ID            = "friend_id";
	
	public static final String ADD_CONTACT_USER       = "contact_user";
	public static final String ADD_SUGGEST_USER       = "suggest_user";
	public static final String ADD_SNS_ID             = "sns_id";
	/**
	 * Same "domain" column name as FIELD_USER_DOMAIN and BLOCK_FRIEND_DOMAIN.
	 */
	public static final String ADD_USER_DOMAIN        = "domain";
	
	public static final String FRIEND_ID              = "friend_id";
	
	public static final String FRIEND_ADD_DATE        = "add_date";
	
	public static final String BLOCK_FRIEND_ID        = "friend_id";
	public static final String BLOCK_FRIEND_DOMAIN    = "domain";
	
	public static final String FRIEND_TABLE_NAME      = "tb_contact_list";
	public static final String ADD_TABLE_NAME         = "tb_add_list";
	public static final String BLOCK_TABLE_NAME         = "tb_block_list";
	
	public static final String FRIEND_ADD_TIME_TABLE_NAME         = "tb_friend_add_time_list";
	
	
	/**
	 * The database file is not opened or created here, only on the first getReadableDatabase or
	 * getWritableDatabase call.
	 */
	public DBHelper(Context _context) {
		super(_context, DB_NAME, null, DB_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase _db) {
		// Message columns have no defaults, so missing values are stored as NULL; only mread is
		// INTEGER.
		_db.execSQL("CREATE TABLE " + TABLE_MESSAGE + " ( " +
				FIELD_ID      + " INTEGER PRIMARY KEY AUTOINCREMENT," +
				FIELD_LOGINID + " TEXT," +
				FIELD_MID     + " TEXT," +
				FIELD_JID     + " TEXT," +
				FIELD_MESSAGE + " TEXT," +
				FIELD_TIME    + " TEXT," +
	            FIELD_DATE    + " TEXT," +
				FIELD_TTYPE   + " TEXT," +
				FIELD_MTYPE   + " TEXT," +
				FIELD_MSTATE  + " TEXT," +
				FIELD_MREAD   + " INTEGER " +
			");");
		
		// SQLite gives VARCHAR2(n) text affinity and does not enforce n. Defaults are strings: ' '
		// for names and sns_user, '-1' for the SNS id, '0' for flags, and placeholder date and
		// time values.
		_db.execSQL("CREATE TABLE " + FRIEND_TABLE_NAME + " ( " +
				FIELD_ID           + " INTEGER PRIMARY KEY AUTOINCREMENT," +
				FIELD_USER_ID      + " VARCHAR2(50)   DEFAULT ' '   , " +
				FIELD_FRIEND_ID    + " VARCHAR2(50)   DEFAULT ' '   , " +
				FIELD_USER_NAME    + " VARCHAR2(50)   DEFAULT ' '   , " +
				FIELD_SCREEN_NAME  + " VARCHAR2(50)   DEFAULT ' '   , " +
				FIELD_USER_EMAIL   + " VARCHAR2(50)   DEFAULT ' '   , " +
				FIELD_USER_PHONE   + " VARCHAR2(20)   DEFAULT ' '   , " +
				FIELD_USER_DOMAIN  + " VARCHAR2(50)   DEFAULT ' '   , " +
				FIELD_USER_PICTURE + " TEXT," +
				FIELD_SNS_ID       + " VARCHAR2(50)   DEFAULT '-1'  , " +
				FIELD_SNS_EMAIL    + " VARCHAR2(50)   DEFAULT ' '  , " +
				FIELD_BOOKMARK     + " VARCHAR2(1)    DEFAULT '0'   , " +
				FIELD_USER_PROFILE + " TEXT," +
				FIELD_CONTACT_USER + " VARCHAR2(1)    DEFAULT '0'   , " +
				FIELD_SNS_USER     + " VARCHAR2(1)    DEFAULT ' '   , " +
				FIELD_SHOTLY_USER  + " VARCHAR2(1)    DEFAULT '0'   , " +
				FIELD_DATE         + " VARCHAR2(10)   DEFAULT '0000-00-00'   , " +
				FIELD_TIME         + " VARCHAR2(8)    DEFAULT '00:00:00'\t , " +
				FIELD_PROFILE_UPDATE + " TEXT " +
		");");
		
		// Each row pairs a user_id with a friend_id; suggest_user defaults to '0' only in tables
		// made here.
		_db.execSQL("CREATE TABLE " + ADD_TABLE_NAME + " ( " +
				FIELD_ID           + " INTEGER PRIMARY KEY AUTOINCREMENT," +
				FIELD_USER_ID      + " VARCHAR2(50)   DEFAULT ' '   , " +
				ADD_USER_ID        + " VARCHAR2(50)   DEFAULT ' '   , " +
				ADD_USER_DOMAIN    + " VARCHAR2(50)   DEFAULT ' '   , " +
				ADD_SNS_ID         + " VARCHAR2(50)   DEFAULT ' '   , " +
				ADD_CONTACT_USER   + " VARCHAR2(50)   DEFAULT '0'   , " + 
				ADD_SUGGEST_USER   + " VARCHAR2(50)   DEFAULT '0'   " +
		");");
		
		// Holds only an id and domain per row, with no owning user column.
		_db.execSQL("CREATE TABLE " + BLOCK_TABLE_NAME + " ( " +
				FIELD_ID           + " INTEGER PRIMARY KEY AUTOINCREMENT," +
				BLOCK_FRIEND_ID    + " VARCHAR2(50)   DEFAULT ' '   , " +
				BLOCK_FRIEND_DOMAIN + " VARCHAR2(50)   DEFAULT ' '  " +
		");");
		
		// The same statement appears in both in-place upgrade branches below, so a change to this
		// table must be made in all three places.
		_db.execSQL("CREATE TABLE " + FRIEND_ADD_TIME_TABLE_NAME + " ( " +
				FIELD_ID           + " INTEGER PRIMARY KEY AUTOINCREMENT," +
				FRIEND_ID          + " VARCHAR2(50)   DEFAULT ' '   , " +
				FRIEND_ADD_DATE    + " VARCHAR2(10)   DEFAULT '0000-00-00'  " +
		");");
		
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
		// Each branch tests the old version exactly, so one upgrade runs at most one branch. From
		// 3 the database goes to 6 in a single step; versions 1, 2 and 4 have no known steps, so
		// their tables are built anew. The first two branches both create tb_friend_add_time_list,
		// so running them one after the other would fail because the table already exists.
		if(_oldVersion == 3){
			// The new column has no default, matching onCreate, so existing rows read NULL.
			_db.execSQL("ALTER TABLE "+ FRIEND_TABLE_NAME + " ADD COLUMN " + FIELD_PROFILE_UPDATE + " TEXT");
			// Unlike onCreate, this column gets no DEFAULT '0', so rows that existed before the
			// upgrade, and inserts that leave it out, hold NULL.
			_db.execSQL("ALTER TABLE "+ ADD_TABLE_NAME + " ADD COLUMN " + ADD_SUGGEST_USER + " VARCHAR2(50)");
			_db.execSQL("CREATE TABLE " + FRIEND_ADD_TIME_TABLE_NAME + " ( " +
					FIELD_ID           + " INTEGER PRIMARY KEY AUTOINCREMENT," +
					FRIEND_ID          + " VARCHAR2(50)   DEFAULT ' '   , " +
					FRIEND_ADD_DATE    + " VARCHAR2(10)   DEFAULT '0000-00-00'  " +
			");");
		}
		
		// From version 5 only the friend add date table is added; other tables and their rows stay
		// as they are.
		if(_oldVersion == 5){
			_db.execSQL("CREATE TABLE " + FRIEND_ADD_TIME_TABLE_NAME + " ( " +
					FIELD_ID           + " INTEGER PRIMARY KEY AUTOINCREMENT," +
					FRIEND_ID          + " VARCHAR2(50)   DEFAULT ' '   , " +
					FRIEND_ADD_DATE    + " VARCHAR2(10)   DEFAULT '0000-00-00'  " +
			");");
		}
		
		// Every stored row is lost in these cases; DROP TABLE IF EXISTS lets the loop run whatever
		// subset of tables the old schema had.
		if(_oldVersion == 1 || _oldVersion == 2 || _oldVersion == 4){
			for(String table : new String[] {TABLE_MESSAGE, FRIEND_TABLE_NAME, ADD_TABLE_NAME, BLOCK_TABLE_NAME, FRIEND_ADD_TIME_TABLE_NAME}){
				_db.execSQL("DROP TABLE IF EXISTS " + table);
			}
			// Rebuilds all five tables in the current layout, with the defaults onCreate sets.
			onCreate(_db);
		}
	}
}
