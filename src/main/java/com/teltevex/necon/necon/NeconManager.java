/*
 * Stores device records in a SQLite table through the inherited mDB handle, one row per user and
 * device. Each row is keyed by uid and sid, and also by usid, their plain concatenation. set
 * inserts a row, or updates the row with the same usid when the insert is ignored on a constraint
 * conflict. The rename and sid-change methods update rows in place. Read methods select by uid and
 * turn each row into a NECON, reading every column by name, or return a cursor or row ids. Cursors
 * opened here are closed before returning, except the one getNeconCursor hands back.
 */
package com.teltevex.necon.necon;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.teltevex.necon.util.SQLiteHelper;

import java.util.ArrayList;

/**
 * NECON 정보들을 정리해주는 매니저 클래스
 */
public class NeconManager extends SQLiteHelper {

    /**
     * 생성자
     *
     * @param context
     */
    public NeconManager(Context context) {
        // Opens necon.db with the version number that getVersion returns.
        super(context, "necon.db", null, getVersion());
    }

    /**
     * 네콘 별칭 변경
     *
     * @param sid NECON SID
     * @param name NECON 별칭
     */
    public void changeName(String sid, String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);

        // Matches on sid alone, so the name changes in every row with that sid, whatever its uid;
        // updateNeconName limits the change to one user.
        mDB.update(TABLE_NECON, values, "sid=? ",
                new String[]{sid});
    }

    /**
     * 네콘 전체 삭제
     */
    public void delNecons() {
        // There is no where clause, so this removes the rows of all users.
        mDB.delete(TABLE_NECON, null, null);

    }

    /**
     * 네콘 한개 저장
     *
     * @param uid UID
     * @param sid NECON ID
     * @param name NECON명
     * @param ip NECON IP
     * @param port NECON PORT
     * @param grade 사용자 등급
     * @param memdate 서버에 등록된 일자
     * @param pushrcv 새 알림 여부
     * @param ipMatched
     * @param isupgrade 펌웨어 업그레이드 여부
     * @param secuMode 보안 모드 여부
     * @param status 네콘 상태
     * @param internalIP
     * @param routerMAC
     * @param masterName 마스터 이름
     * @param aliveTime
     * @param etc1 NECON Extra Device 정보
     */
    public void set(String uid, String sid, String name, String ip, int port, String grade, String memdate, String pushrcv,
                    String ipMatched, String isupgrade, String secuMode, String status, String internalIP, String routerMAC, String masterName,
                    String aliveTime, String etc1) {

        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("sid", sid);
        // The conflict key for the update below; for example, uid "u1" and sid "AB12" give
        // "u1AB12".
        values.put("usid", uid + sid);
        values.put("name", name);
        values.put("ip", ip);
        values.put("port", port);
        values.put("grade", grade);
        values.put("mem_date", memdate);
        values.put("new_alert", pushrcv);
        values.put("ip_matched", ipMatched);
        values.put("secu_mode", secuMode);
        values.put("isupgrade", isupgrade);
        values.put("status", status);
        values.put("internal_ip", internalIP);
        values.put("router_mac", routerMAC);
        values.put("master_name", masterName);
        values.put("alive_time", aliveTime);
        values.put("etc1", etc1);

        // With CONFLICT_IGNORE, insertWithOnConflict returns -1 instead of throwing when a
        // constraint is hit; -1 also comes back on other insert errors.
        long rowId = mDB.insertWithOnConflict(TABLE_NECON,
                null,
                values,
                SQLiteDatabase.CONFLICT_IGNORE);

        // 이미 있으면 갱신
        if (rowId == -1) {
            // Rewrites every column from values, uid and sid included, on the row found by usid;
            // if no row has that usid, nothing changes.
            mDB.update(TABLE_NECON,
                    values,
                    "usid=? ",
                    new String[]{uid + sid});
        }
    }

    /**
     * 네콘 이름을 업데이트 한다.
     * @param uid
     * @param sid
     * @param name
     * @return 변경된 행 수
     */
    public int updateNeconName(String uid, String sid, String name) {
        // Builds usid the same way set does, so only rows for this uid and sid pair are renamed,
        // and 0 comes back when none exist.
        String[] params = new String[] {uid + sid};

        ContentValues values = new ContentValues();
        values.put("name", name);

        return mDB.update(TABLE_NECON, values,"usid=? ", params);
    }

    /**
     * Virtual NECON ID 를 업데이트 한다.
     * @param oldSID
     * @param newSID
     * @return 변경된 행 수
     */
    public int updateVirtualNecon(String oldSID, String newSID) {
        String[] params = new String[] {oldSID};

        ContentValues values = new ContentValues();
        // Every row with oldSID changes, whatever its uid. usid is rebuilt as uid + newSID.
        values.put("sid", newSID);

        // rowCnt counts only the rows renamed by this statement.
        int rowCnt = mDB.update(TABLE_NECON, values,
                "sid=? ", params);
        // Must run after the sid update, because it recomputes usid from the new sid. It also
        // touches rows that already had newSID, and it runs even when rowCnt is 0.
        mDB.execSQL("UPDATE " + TABLE_NECON + " SET usid = uid || sid WHERE sid = ?", new Object[]{newSID});

        return rowCnt;
    }

    /**
     * 네콘 목록 Cursor
     *
     * @param uid UID
     * @return Cursor
     */
    public Cursor getNeconCursor(String uid) {
        StringBuffer query = new StringBuffer()
                .append("SELECT * FROM " + TABLE_NECON)
                .append(" WHERE uid = ? ")
                .append("ORDER BY _id ASC");

        // String.valueOf turns a null uid into the text "null", so the query then matches only
        // rows whose uid is literally "null". The caller owns the returned cursor and must close
        // it.
        return mDB.rawQuery(query.toString(), new String[]{String.valueOf(uid)});
    }

    /**
     * 네콘 개수
     *
     * @param uid UID
     * @return 개수
     */
    public int getNeconLength(String uid) {
        StringBuffer query = new StringBuffer()
                .append("SELECT * FROM " + TABLE_NECON)
                .append(" WHERE uid = ? ");

        Cursor cursor = mDB.rawQuery(query.toString(), new String[]{String.valueOf(uid)});
        // Counts by loading the matching rows and taking the cursor size.
        int length = cursor.getCount();
        cursor.close();

        return length;
    }

    /**
     * 네콘 하나 정보 반환
     * @param uid UID
     * @param sid SID
     * @return NECON 객체
     */
    public NECON get(String uid, String sid) {
        StringBuffer query = new StringBuffer()
                .append("SELECT * FROM " + TABLE_NECON + " ")
                .append("WHERE uid = ? ")
                .append("AND sid = ? ");

        NECON necon = null;

        Cursor cursor = mDB.rawQuery(query.toString(), new String[]{String.valueOf(uid), String.valueOf(sid)});
        // Only the first matching row is used; with no match, necon stays null.
        if(cursor.moveToFirst()) {
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String ip = cursor.getString(cursor.getColumnIndex("ip"));
            int port = cursor.getInt(cursor.getColumnIndex("port"));
            String grade = cursor.getString(cursor.getColumnIndex("grade"));
            String memDate = cursor.getString(cursor.getColumnIndex("mem_date"));
            String pushrcv = cursor.getString(cursor.getColumnIndex("new_alert"));
            String ipMatched = cursor.getString(cursor.getColumnIndex("ip_matched"));
            String secuMode = cursor.getString(cursor.getColumnIndex("secu_mode"));
            String isUpgrade = cursor.getString(cursor.getColumnIndex("isupgrade"));
            String status = cursor.getString(cursor.getColumnIndex("status"));
            String internalIP = cursor.getString(cursor.getColumnIndex("internal_ip"));
            String routerMAC = cursor.getString(cursor.getColumnIndex("router_mac"));
            String masterName = cursor.getString(cursor.getColumnIndex("master_name"));
            String aliveTime = cursor.getString(cursor.getColumnIndex("alive_time"));
            String etc1 = cursor.getString(cursor.getColumnIndex("etc1"));
            // sid comes from the argument, not the row, unlike getFirstNecon and getAll.
            necon = new NECON(sid, name, ip, port, grade, memDate, pushrcv, ipMatched,
                    secuMode, isUpgrade, status, internalIP, routerMAC, masterName, aliveTime, etc1);
        }

        cursor.close();

        return necon;
    }

    /**
     * 첫 번째 네콘 정보 반환
     * @param uid UID
     * @return NECON 객체
     */
    public NECON getFirstNecon(String uid) {
        // There is no ORDER BY, so which row comes first follows SQLite's scan order, not the _id
        // order that getAll uses.
        StringBuffer query = new StringBuffer()
                .append("SELECT * FROM " + TABLE_NECON + " ")
                .append("WHERE uid = ? ");

        NECON necon = null;

        Cursor cursor = mDB.rawQuery(query.toString(), new String[]{String.valueOf(uid)});
        try {

            // Any exception while reading columns is caught below and the method returns null,
            // since necon is assigned only after every column is read.
            if (cursor.moveToFirst()) {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String sid = cursor.getString(cursor.getColumnIndex("sid"));
                String ip = cursor.getString(cursor.getColumnIndex("ip"));
                int port = cursor.getInt(cursor.getColumnIndex("port"));
                String grade = cursor.getString(cursor.getColumnIndex("grade"));
                String memDate = cursor.getString(cursor.getColumnIndex("mem_date"));
                String pushrcv = cursor.getString(cursor.getColumnIndex("new_alert"));
                String ipMatched = cursor.getString(cursor.getColumnIndex("ip_matched"));
                String secuMode = cursor.getString(cursor.getColumnIndex("secu_mode"));
                String isUpgrade = cursor.getString(cursor.getColumnIndex("isupgrade"));
                String status = cursor.getString(cursor.getColumnIndex("status"));
                String internalIP = cursor.getString(cursor.getColumnIndex("internal_ip"));
                String routerMAC = cursor.getString(cursor.getColumnIndex("router_mac"));
                String masterName = cursor.getString(cursor.getColumnIndex("master_name"));
                String aliveTime = cursor.getString(cursor.getColumnIndex("alive_time"));
                String etc1 = cursor.getString(cursor.getColumnIndex("etc1"));

                necon = new NECON(sid, name, ip, port, grade, memDate, pushrcv, ipMatched,
                        secuMode, isUpgrade, status, internalIP, routerMAC, masterName, aliveTime, etc1);

            }
        } catch (Exception e) {
            // 조회 실패 시 null 반환
            Log.w("NeconManager", "getFirstNecon failed", e);
        } finally {
            // Closed in finally, so the cursor is released even when reading throws.
            cursor.close();
        }

        return necon;
    }

    /**
     * 네콘 정보 배열 반환
     *
     * @param uid UID
     * @return NECON 객체 목록
     */
    public ArrayList<NECON> getAll(String uid) {
        // A null or empty uid returns an empty list without querying, unlike getNeconCursor and
        // get.
        if (uid == null || uid.isEmpty()) {
            return new ArrayList<NECON>();
        }

        StringBuffer query = new StringBuffer()
                .append("SELECT * FROM " + TABLE_NECON + " ")
                .append("WHERE uid = ? ")
                .append("ORDER BY _id ASC");

        Cursor cursor = mDB.rawQuery(query.toString(), new String[]{uid});

        ArrayList<NECON> necons = new ArrayList<NECON>();

        // moveToFirst is false on an empty result, so the do-while body never runs and an empty
        // list is returned.
        if (cursor.moveToFirst()) {
            do {
                String sid = cursor.getString(cursor.getColumnIndex("sid"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String ip = cursor.getString(cursor.getColumnIndex("ip"));
                int port = cursor.getInt(cursor.getColumnIndex("port"));
                String grade = cursor.getString(cursor.getColumnIndex("grade"));
                String memdate = cursor.getString(cursor.getColumnIndex("mem_date"));
                String pushrcv = cursor.getString(cursor.getColumnIndex("new_alert"));
                String ipMatched = cursor.getString(cursor.getColumnIndex("ip_matched"));
                String secuMode = cursor.getString(cursor.getColumnIndex("secu_mode"));
                String isUpgrade = cursor.getString(cursor.getColumnIndex("isupgrade"));
                String status = cursor.getString(cursor.getColumnIndex("status"));
                String internalIP = cursor.getString(cursor.getColumnIndex("internal_ip"));
                String routerMAC = cursor.getString(cursor.getColumnIndex("router_mac"));
                String masterName = cursor.getString(cursor.getColumnIndex("master_name"));
                String aliveTime = cursor.getString(cursor.getColumnIndex("alive_time"));
                String etc1 = cursor.getString(cursor.getColumnIndex("etc1"));

                NECON necon = new NECON(sid, name, ip, port, grade, memdate, pushrcv, ipMatched, secuMode, isUpgrade, status, internalIP,
                        routerMAC, masterName, aliveTime, etc1);

                necons.add(necon);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return necons;
    }

    /**
     * Returns each row's _id for this uid as a decimal string, in ascending _id order, or an empty
     * list for a null or empty uid.
     */
    public ArrayList<String> getIndexAll(String uid) {
        if (uid == null || uid.isEmpty()) {
            return new ArrayList<String>();
        }

        StringBuffer query = new StringBuffer()
                .append("SELECT _id , sid FROM " + TABLE_NECON + " ")
                .append("WHERE uid = ? ")
                .append("ORDER BY _id ASC");

        Cursor cursor = mDB.rawQuery(query.toString(), new String[]{uid});

        ArrayList<String> indices = new ArrayList<String>();

        if (cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndex("_id"));

                indices.add(String.valueOf(id));
            } while (cursor.moveToNext());
        }

        cursor.close();

        return indices;
    }
}
