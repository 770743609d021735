package com.teltevex.necon.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteHelper extends SQLiteOpenHelper {
	// 데이타베이스 이름
	public static final String DB_NAME = "necon.db";
	/**
	 * Schema version handed to SQLiteOpenHelper; raising it makes onUpgrade run on existing
	 * databases, and onUpgrade only handles a database at version 1, so a new version needs its
	 * own step there.
	 */
	protected static int getVersion() {return 2;}
	
	// 리모콘 데이타 테이블
	public static String TABLE_REMOCON = "remocon";
	/**
	 * The key column is named _id, the name Android cursor adapters look for.
	 */
	public static final String C_REMOCON_IDX = "_id";
	public static final String C_REMOCON_ORDER = "rorder";
	public static final String C_REMOCON_UID = "uid";
	public static final String C_REMOCON_SID = "sid";
	public static final String C_REMOCON_RDID = "rdid";
	public static final String C_REMOCON_NAME = "rname";
	public static final String C_REMOCON_ID = "rid";
	public static final String C_REMOCON_ETC1 = "etc1";
	public static final String C_REMOCON_ETC2 = "etc2";
	public static final String C_REMOCON_ETC3 = "etc3";
	public static final String C_REMOCON_ETC4 = "etc4";
	public static final String C_REMOCON_ETC5 = "etc5";
	
	
	// 리모콘 버튼 데이타 테이블
	public static String TABLE_REMOCON_BTN = "remocon_btn";
	public static final String C_REMOCON_BTN_IDX = "_id";
	public static final String C_REMOCON_BTN_NAME = "bname";
	public static final String C_REMOCON_BTN_TAG = "tag";
	public static final String C_REMOCON_BTN_ORDER = "border";
	public static final String C_REMOCON_BTN_IRCODE = "ircode";
	
	// necon 데이타 테이블
	public static String TABLE_NECON = "necon";
	public static final String C_NECON_IDX = "_id";
	public static final String C_NECON_UID = "uid";
	public static final String C_NECON_SID = "sid";
	public static final String C_NECON_USID = "usid";	// necon 식별 고유 번호
	public static final String C_NECON_NAME = "name";
	public static final String C_NECON_IP = "ip";
	public static final String C_NECON_PORT = "port";
	public static final String C_NECON_GRADE = "grade";
	public static final String C_NECON_MEM_DATE = "mem_date";
	public static final String C_NECON_NEW_ALERT = "new_alert";
	public static final String C_NECON_IP_MATCHED = "ip_matched";
	public static final String C_NECON_SECU_MODE = "secu_mode";	// 시큐리티 모드
	public static final String C_NECON_IS_UPGRADE = "isupgrade";
	public static final String C_NECON_STATUS = "status";
	public static final String C_NECON_INTERNAL_IP = "internal_ip";
	public static final String C_NECON_ROUTER_MAC = "router_mac";
	public static final String C_NECON_MASTER_NAME = "master_name";
	public static final String C_NECON_ALIVE_TIME = "alive_time";
	/**
	 * Holds the same name as C_NECON_ETC1, so both constants address the single etc1 column;
	 * createNeconTable declares that column through this name.
	 */
	public static final String C_NECON_EXTRA_DEVICE = "etc1";	// 추가 기기 정보
	public static final String C_NECON_ETC1 = "etc1";		//추가 기기 정보
	public static final String C_NECON_ETC2 = "etc2";
	public static final String C_NECON_ETC3 = "etc3";
	public static final String C_NECON_ETC4 = "etc4";
	public static final String C_NECON_ETC5 = "etc5";
	
	// SecurityAlarm 데이타 테이블
	public static final String TABLE_SECURITY_ALARM = "secu_alarm";
	public static final String C_SECURITY_ALARM_IDX = "_id";
	public static final String C_SECURITY_ALARM_UID = "uid";
	public static final String C_SECURITY_ALARM_SID = "sid";
	public static final String C_SECURITY_ALARM_TIMES = "a_time";
	public static final String C_SECURITY_ALARM_TYPE = "a_type";
	public static final String C_SECURITY_ALARM_ENABLED = "enabled";
	public static final String C_SECURITY_ALARM_ETC1 = "etc1";
	public static final String C_SECURITY_ALARM_ETC2 = "etc2";
	public static final String C_SECURITY_ALARM_ETC3 = "etc3";
	public static final String C_SECURITY_ALARM_ETC4 = "etc4";
	public static final String C_SECURITY_ALARM_ETC5 = "etc5";
	
	protected Context mContext = null;
	/**
	 * Writable handle opened in the constructor and shared with subclasses; close releases it.
	 */
	protected SQLiteDatabase mDB;

	public SQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory cursor, int version) {
		// The database is always opened as DB_NAME at getVersion(), with the default cursor
		// factory.
		super(context, DB_NAME, null, getVersion());
		mContext = context;
		// Opening here makes SQLiteOpenHelper run onCreate or onUpgrade before the constructor
		// returns, so the tables exist once an instance is built; an open failure throws out of
		// the constructor.
		mDB = getWritableDatabase();
		mDB.execSQL("PRAGMA cache_size=6000");
		mDB.execSQL("PRAGMA synchronous=OFF");
		mDB.execSQL("PRAGMA count_changes=OFF");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createRemoconTable(db);
		createRemoconBtnTable(db);
		createNeconTable(db);
		createSecurityAlarmTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only a version-1 database is handled: it gains the secu_alarm table and keeps its other
		// tables and rows.
		if (oldVersion == 1) {
			createSecurityAlarmTable(db);
		}
	}
	
	@Override
    public synchronized void close() {
		// The held handle is closed first, then the superclass closes its own cached database.
		if(mDB != null)
			mDB.close();
		super.close();
	}
	
	//// 리모콘 데이타 테이블 생성
	//// 테이블명 : TABLE_REMOCON(remocon)
	protected void createRemoconTable(SQLiteDatabase db)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE " + TABLE_REMOCON + " (");
		// AUTOINCREMENT stops SQLite from reusing the id of a deleted row.
		sb.append(C_REMOCON_IDX + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, ");
		sb.append(C_REMOCON_ORDER + " INTEGER NOT NULL, ");
		sb.append(C_REMOCON_UID + " VARCHAR NOT NULL, ");
		sb.append(C_REMOCON_SID + " VARCHAR NOT NULL, ");
		sb.append(C_REMOCON_RDID + " INTEGER NOT NULL, ");
		sb.append(C_REMOCON_NAME + " VARCHAR NOT NULL )");
		
		db.execSQL(sb.toString());
		
	}
	
	//// 리모콘 버튼 데이타 테이블 생성
	//// 테이블명 : TABLE_REMOCON_BTN(remocon_btn)
	protected void createRemoconBtnTable(SQLiteDatabase db)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE " + TABLE_REMOCON_BTN + " (");
		sb.append(C_REMOCON_BTN_IDX + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, ");
		// Button rows store an integer under the rid name taken from the remocon constants, and an
		// optional etc1 column named by the necon constant.
		sb.append(C_REMOCON_ID + " INTEGER NOT NULL, ");
		sb.append(C_REMOCON_BTN_NAME + " VARCHAR NULL, ");
		sb.append(C_REMOCON_BTN_TAG + " VARCHAR NOT NULL, ");
		sb.append(C_REMOCON_BTN_ORDER + " INTEGER NOT NULL, ");
		sb.append(C_NECON_ETC1 + " VARCHAR NULL, ");
		sb.append(C_REMOCON_BTN_IRCODE + " VARCHAR NOT NULL)");
		
		db.execSQL(sb.toString());
		
	}
	
	protected void createNeconTable(SQLiteDatabase db)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE " +  TABLE_NECON + " (");
		sb.append(C_NECON_IDX + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, ");
		sb.append(C_NECON_UID + " VARCHAR NOT NULL, ");
		sb.append(C_NECON_SID + " VARCHAR NOT NULL, ");
		// usid is UNIQUE, so inserting a second row with the same usid fails with a constraint
		// error instead of adding a duplicate.
		sb.append(C_NECON_USID + " VARCHAR NOT NULL UNIQUE, ");
		sb.append(C_NECON_NAME + " VARCHAR NOT NULL, ");
		sb.append(C_NECON_IP + " VARCHAR NOT NULL, ");
		sb.append(C_NECON_PORT + " INTEGER NOT NULL, ");
		sb.append(C_NECON_GRADE + " VARCHAR NOT NULL, ");
		sb.append(C_NECON_MEM_DATE + " VARCHAR NOT NULL, ");
		sb.append(C_NECON_NEW_ALERT + " VARCHAR NOT NULL, ");
		sb.append(C_NECON_IP_MATCHED + " VARCHAR NOT NULL, ");
		sb.append(C_NECON_SECU_MODE + " VARCHAR NOT NULL, ");
		sb.append(C_NECON_IS_UPGRADE + " VARCHAR NOT NULL, ");
		sb.append(C_NECON_STATUS + " VARCHAR NOT NULL, ");
		sb.append(C_NECON_INTERNAL_IP + " VARCHAR NOT NULL, ");
		sb.append(C_NECON_ROUTER_MAC + " VARCHAR NOT NULL, ");
		sb.append(C_NECON_MASTER_NAME + " VARCHAR NOT NULL, ");
		sb.append(C_NECON_ALIVE_TIME + " VARCHAR NOT NULL, ");
		// Every column above is NOT NULL and must be given on insert; from here on the etc columns
		// are nullable and may be left out.
		sb.append(C_NECON_EXTRA_DEVICE + " VARCHAR NULL, ");
		sb.append(C_NECON_ETC2 + " VARCHAR NULL, ");
		sb.append(C_NECON_ETC3 + " VARCHAR NULL, ");
		sb.append(C_NECON_ETC4 + " VARCHAR NULL, ");
		sb.append(C_NECON_ETC5 + " VARCHAR NULL)");
		db.execSQL(sb.toString());
	}

	/**
	 * Called from onCreate and from onUpgrade on version-1 databases; the CREATE has no IF NOT
	 * EXISTS, so it fails if secu_alarm already exists.
	 */
	protected void createSecurityAlarmTable(SQLiteDatabase db) {
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE " + TABLE_SECURITY_ALARM + " (");
		sb.append(C_SECURITY_ALARM_IDX + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, ");
		sb.append(C_SECURITY_ALARM_UID + " VARCHAR NOT NULL, ");
		sb.append(C_SECURITY_ALARM_SID + " VARCHAR NOT NULL, ");
		sb.append(C_SECURITY_ALARM_TIMES + " VARCHAR NOT NULL, ");
		// The alarm type and enabled flag are stored as integers, while the time value is stored
		// as text.
		sb.append(C_SECURITY_ALARM_TYPE + " INTEGER NOT NULL, ");
		sb.append(C_SECURITY_ALARM_ENABLED + " INTEGER NOT NULL, ");
		sb.append(C_SECURITY_ALARM_ETC1 + " VARCHAR NULL, ");
		sb.append(C_SECURITY_ALARM_ETC2 + " VARCHAR NULL, ");
		sb.append(C_SECURITY_ALARM_ETC3 + " VARCHAR NULL, ");
		sb.append(C_SECURITY_ALARM_ETC4 + " VARCHAR NULL, ");
		sb.append(C_SECURITY_ALARM_ETC5 + " VARCHAR NULL)");
		db.execSQL(sb.toString());
	}

}
