/*
 * Holds one secu_alarm row as SecurityAlarmManager reads and writes it, keeping the times as the
 * stored comma-joined text.
 */
package com.teltevex.necon.alarm;

public class SecurityAlarmVO {
    public String SID = "";
    public int Id = 0;
    public int Type;
    public String Times;
    public int Enable;

    public SecurityAlarmVO(String sid, int id, int type, String times, int enable) {
        SID = sid;
        Id = id;
        Type = type;
        Times = times;
        Enable = enable;
    }

    //Parsing LongArray
    public long[] getTimes() {
        // Splits on commas and parses each part, e.g. "1000,2000" gives {1000, 2000}; a
        // non-numeric part throws NumberFormatException.
        String stringArr[] = Times.split(",");
        int max = stringArr.length;
        long[] longArr = new long[max];

        for (int i = 0; i < max; i++) {
            longArr[i] = Long.valueOf(stringArr[i]);
        }
        return longArr;
    }
}
