/*
 * Stores security alarm schedules as rows of a secu_alarm table and keeps weekly repeating
 * AlarmManager broadcasts to SecurityAlarmReceiver in step with them. Each row holds a uid, a sid,
 * a comma-joined list of epoch-millisecond times, a type and an enabled flag. Each time becomes
 * one PendingIntent whose request code is the time modulo Integer.MAX_VALUE, so the cancel paths
 * can rebuild it from the stored times alone. The delete and update methods cancel broadcasts
 * before the row is removed or rewritten, since afterwards the old times can no longer be read.
 * refereshAlarms adds back missing broadcasts for enabled rows.
 */
package com.teltevex.necon.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.SQLiteHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class SecurityAlarmManager extends SQLiteHelper {

    private AlarmManager mAM;
    /**
     * Shared by every register and cancel call: PendingIntent matching ignores extras, so this one
     * instance with its fixed action and component finds an existing broadcast, while
     * registrations overwrite its extras just before use.
     */
    private Intent mIntent;
    private PendingIntent mPI;

    public SecurityAlarmManager(Context context) {
        super(context, "necon.db", null, getVersion());

        mAM = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mIntent = new Intent(context, SecurityAlarmReceiver.class);
        mIntent.setAction(SecurityAlarmReceiver.ACTION_SECURITY_ALARM);
    }

    /**
     * Cancels the broadcasts of every row of the uid, then deletes those rows; the FLAG_NO_CREATE
     * lookup only probes, so times that were never registered or were already cancelled are
     * skipped.
     */
    public void delAllAlarms(String uid) {
        for (SecurityAlarmVO s : getAll(uid, null)) {
            int rc;
            long[] timeArr = s.getTimes();
            for (long time : timeArr) {
                // The request code is the time folded into int range, e.g. 1500000000000 %
                // 2147483647 = 1056414394.
                rc = (int) (time % Integer.MAX_VALUE);
                if (PendingIntent.getBroadcast(mContext, rc, mIntent, PendingIntent.FLAG_NO_CREATE) != null) {
                    logDate(time, s.Id, rc, false);
                    // FLAG_CANCEL_CURRENT cancels the existing PendingIntent and returns a
                    // matching new one, which AlarmManager.cancel uses to drop the scheduled
                    // alarm.
                    mAM.cancel(PendingIntent.getBroadcast(mContext, rc, mIntent, PendingIntent.FLAG_CANCEL_CURRENT));
                }
            }
        }
        /**
         * delete alarm
         */
        String where = " WHERE uid = ? ";
        mDB.execSQL("DELETE FROM secu_alarm" + where, new Object[]{String.valueOf(uid)});
    }

    /**
     * Same steps as delAllAlarms, limited to rows that also match the sid.
     */
    public void delAlarms(String uid, String sid) {
        for (SecurityAlarmVO s : getAll(uid, sid)) {
            int rc;
            long[] timeArr = s.getTimes();
            for (long time : timeArr) {
                rc = (int) (time % Integer.MAX_VALUE);
                if (PendingIntent.getBroadcast(mContext, rc, mIntent, PendingIntent.FLAG_NO_CREATE) != null) {
                    logDate(time, s.Id, rc, false);
                    mAM.cancel(PendingIntent.getBroadcast(mContext, rc, mIntent, PendingIntent.FLAG_CANCEL_CURRENT));
                }
            }
        }
        /**
         * delete alarm
         */
        String where = " WHERE uid = ? ";
        String and = " AND sid = ? ";
        mDB.execSQL("DELETE FROM secu_alarm" + where + and,
                new Object[]{String.valueOf(uid), String.valueOf(sid)});
    }

    /**
     * Cancels the broadcasts of the row found through get, then deletes that row by _id.
     */
    public void del(int id) {
        int rc;
        long[] timeArr = get(id).getTimes();

        for (long time : timeArr) {
            rc = (int) (time % Integer.MAX_VALUE);
            if (PendingIntent.getBroadcast(mContext, rc, mIntent, PendingIntent.FLAG_NO_CREATE) != null) {
                logDate(time, id, rc, false);
                mAM.cancel(PendingIntent.getBroadcast(mContext, rc, mIntent, PendingIntent.FLAG_CANCEL_CURRENT));
            }
        }
        /**
         * delete alarm
         */
        mDB.execSQL("DELETE FROM secu_alarm WHERE _id = " + id);
    }

    /**
     * Removes every row of the uid whose SID is not in exceptSIDs; each goes through del, so its
     * broadcasts are cancelled as well.
     */
    public void delExceptStation(String uid, ArrayList<String> exceptSIDs) {
        for (SecurityAlarmVO s : getAll(uid, null)) {
            if (!exceptSIDs.contains(s.SID))
                del(s.Id);
        }
    }

    /**
     * Inserts a row when id is 0 and otherwise updates it, mirroring the change in AlarmManager;
     * rAs must hold at least one time, since rA[0] is read unconditionally.
     */
    public void set(String uid, String sid, int id, long[] rAs, int type, int enable) {
        long[] rA;
        /**
         * create data
         */
        rA = rAs;
        int max = rA.length;
        int i = 0;
        //Stringify LongArray
        String sRA = String.valueOf(rA[i]);
        for (i = 1; i < max; i++) {
            sRA += ("," + String.valueOf(rA[i]));
        }

        ContentValues cv = new ContentValues();
        cv.put("uid", uid);
        cv.put("sid", sid);

        cv.put("a_time", sRA);
        cv.put("a_type", type);
        cv.put("enabled", enable);

        if (id == 0) {
            // With CONFLICT_IGNORE a rejected insert returns -1, so no broadcast is registered for
            // it; a disabled row is stored but gets no broadcasts.
            long key = mDB.insertWithOnConflict("secu_alarm", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            if (key != -1 && enable == 1) {
                int rc;
                //RegisterAlarm
                for (i = 0; i < max; i++) {
                    // Times with equal request codes share one PendingIntent, and
                    // FLAG_UPDATE_CURRENT gives it the extras of the later registration.
                    rc = (int) (rA[i] % Integer.MAX_VALUE);
                    mIntent.putExtra("ID", (int) key);
                    mIntent.putExtra("TIME", rA[i]);
                    mIntent.putExtra("TYPE", type);
                    mIntent.putExtra("SID", sid);
                    mPI = PendingIntent.getBroadcast(mContext, rc, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // Repeats weekly from the given time with inexact delivery, which is why
                    // SecurityAlarmReceiver checks the weekday and minute before acting.
                    mAM.setInexactRepeating(AlarmManager.RTC_WAKEUP, rA[i], AlarmManager.INTERVAL_DAY * 7, mPI);
                    logDate(rA[i], (int) key, rc, true);
                }
            }
        } else {
            // On update, the stored row's old times are cancelled first if it was enabled, so
            // times removed or shifted by the edit stop firing.
            SecurityAlarmVO s = get(id);
            int rc;
            long[] timeArrOrigin;
            //UnregisterAlarm
            if (s.Enable == 1) {
                int maxOrigin;
                timeArrOrigin = s.getTimes();
                maxOrigin = timeArrOrigin.length;
                //CancelAlarm for modified
                for (i = 0; i < maxOrigin; i++) {
                    rc = (int) (timeArrOrigin[i] % Integer.MAX_VALUE);
                    if (PendingIntent.getBroadcast(mContext, rc, mIntent, PendingIntent.FLAG_NO_CREATE) != null) {
                        mAM.cancel(PendingIntent.getBroadcast(mContext, rc, mIntent, PendingIntent.FLAG_CANCEL_CURRENT));
                        logDate(timeArrOrigin[i], id, rc, false);
                    }
                }

            }
            /**
             * RegisterAlarm
             */
            if (enable == 1) {
                //RegisterAlarm
                for (i = 0; i < max; i++) {
                    rc = (int) (rA[i] % Integer.MAX_VALUE);
                    mIntent.putExtra("ID", s.Id);
                    mIntent.putExtra("TIME", rA[i]);
                    // On update, ID comes from the stored row and TYPE from the new value.
                    mIntent.putExtra("TYPE", type);
                    mIntent.putExtra("SID", sid);
                    mPI = PendingIntent.getBroadcast(mContext, rc, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mAM.setInexactRepeating(AlarmManager.RTC_WAKEUP, rA[i], AlarmManager.INTERVAL_DAY * 7, mPI);
                    logDate(rA[i], s.Id, rc, true);
                }
            }
            // The row keeps its _id, so the ID extra registered above still points at it.
            mDB.update("secu_alarm", cv, "_id=? ", new String[]{String.valueOf(id)});
        }
    }

    /**
     * Takes id, times, type and enabled flag from the value object; an Id of 0 inserts a new row.
     */
    public void set(String uid, String sid, SecurityAlarmVO vo) {
        set(uid, sid, vo.Id, vo.getTimes(), vo.Type, vo.Enable);
    }

    /**
     * get alarms ordered by ID asc
     *
     * @param uid
     * @return Cursor
     */
    public Cursor getAlarmCursor(String uid, String sid) {
        String w0 = "uid = ? ";
        String w1 = "sid = ? ";
        // The caller owns the returned cursor and must close it.
        return mDB.rawQuery("SELECT * FROM secu_alarm WHERE " + w0 + " AND " + w1 + " ORDER BY _id ASC",
                new String[]{String.valueOf(uid), String.valueOf(sid)});
    }

    /**
     * Counts the matching rows by running a full select and reading the cursor size.
     */
    public int getAlarmLength(String uid, String sid) {
        String w0 = "uid = ? ";
        String w1 = "sid = ? ";
        Cursor c = mDB.rawQuery("SELECT * FROM secu_alarm WHERE " + w0 + " AND " + w1,
                new String[]{String.valueOf(uid), String.valueOf(sid)});
        int i = c.getCount();
        c.close();
        return i;
    }

    /**
     * Returns null when no row has this id; the value object built here does not carry the uid.
     */
    public SecurityAlarmVO get(int id) {
        SecurityAlarmVO s = null;
        StringBuffer sbQuery = new StringBuffer();
        sbQuery.append("SELECT * FROM secu_alarm ");
        sbQuery.append("WHERE _id = " + "'" + id + "' ");

        Cursor c = mDB.rawQuery(sbQuery.toString(), null);
        String sid;
        int type;
        String times;
        int enable;

        if (c.moveToFirst()) {
            int index = c.getColumnIndex("sid");
            sid = c.getString(index);
            index = c.getColumnIndex("a_type");
            type = c.getInt(index);
            index = c.getColumnIndex("a_time");
            times = c.getString(index);
            index = c.getColumnIndex("enabled");
            enable = c.getInt(index);
            /**
             * make holder for UI
             */
            s = new SecurityAlarmVO(sid, id, type, times, enable);
        }
        c.close();
        return s;
    }

    /**
     * A null or empty sid returns every row of the uid. Any exception is printed, and the rows
     * gathered so far are returned instead of an error.
     */
    public ArrayList<SecurityAlarmVO> getAll(String uid, String sid) {
        ArrayList<SecurityAlarmVO> securityAlarms = new ArrayList<>();
        try {
            StringBuffer sbQuery = new StringBuffer();
            ArrayList<String> args = new ArrayList<>();
            sbQuery.append("SELECT * FROM secu_alarm ");
            sbQuery.append("WHERE " + "uid = ?");
            args.add(String.valueOf(uid));
            if (sid != null && !sid.isEmpty()) {
                sbQuery.append(" AND " + "sid = ? ");
                args.add(sid);
            }
            Cursor c = mDB.rawQuery(sbQuery.toString(), args.toArray(new String[0]));
            if (c.moveToFirst()) {
                do {
                    String rsid = c.getString(c.getColumnIndex("sid"));
                    int id = c.getInt(c.getColumnIndex("_id"));
                    String times = c.getString(c.getColumnIndex("a_time"));
                    int type = c.getInt(c.getColumnIndex("a_type"));
                    int enable = c.getInt(c.getColumnIndex("enabled"));
                    securityAlarms.add(new SecurityAlarmVO(rsid, id, type, times, enable));
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return securityAlarms;
    }

    /**
     * Re-registers the broadcasts of enabled rows. Disabled rows are skipped, and PendingIntents
     * that still exist are left as they are, so current schedules are not reset.
     */
    public void refereshAlarms(String uid) {
        for (SecurityAlarmVO s : getAll(uid, null)) {
            int rc;
            long[] timeArr;
            if (s.Enable == 1) {
                timeArr = s.getTimes();
                for (long time : timeArr) {
                    rc = (int) (time % Integer.MAX_VALUE);
                    // register only alarms that are not pending yet
                    if (PendingIntent.getBroadcast(mContext, rc, mIntent, PendingIntent.FLAG_NO_CREATE) == null) {
                        mIntent.putExtra("ID", s.Id);
                        mIntent.putExtra("TIME", time);
                        mIntent.putExtra("TYPE", s.Type);
                        mIntent.putExtra("SID", s.SID);
                        mPI = PendingIntent.getBroadcast(mContext, rc, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        mAM.setInexactRepeating(AlarmManager.RTC_WAKEUP, time, AlarmManager.INTERVAL_DAY * 7, mPI);
                        logDate(time, s.Id, rc, true);
                    }
                }
            }
        }
    }

    /**
     * Logs only when ApplicationClass.DEBUG is set; add selects the registration or the
     * cancellation format.
     */
    public void logDate(long time, int id, int rc, boolean add) {
        if (!ApplicationClass.DEBUG)
            return;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        if (add) {
            SimpleDateFormat sdf = new SimpleDateFormat("등록 : yy년 MM월 dd일 E요일 a hh:mm:ss.SSS", Locale.US);
            MLog.i("id:" + id, "rc:" + rc, sdf.format(c.getTime()));
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("삭제 : yy년 MM월 dd일 E요일 a hh:mm:ss.SSS", Locale.US);
            MLog.i("id:" + id, "rc:" + rc, sdf.format(c.getTime()));
        }
    }
}
