package com.teltevex.necon.schedule;

/**
 * One scheduled action as get_schedule_list.php returns it. Type and date type keep the server's
 * int codes; the time is local "HH:mm", and dateWeek is a 7-char Sun-first week mask for a
 * repeating schedule or a local "yyyy-MM-dd" date otherwise.
 */
public class Schedule {
    // type: what the schedule acts on
    public static final int TYPE_REMOCON = 1;
    public static final int TYPE_SENSOR = 2;

    // date_type: 1 D-day, 2 weekly repeat, 3 timer
    public static final int DATE_TYPE_D_DAY = 1;
    public static final int DATE_TYPE_REPEAT = 2;
    public static final int DATE_TYPE_TIMER = 3;

    /**
     * No day selected. Pickers compare against it to find an empty selection.
     */
    public static final String WEEK_ZERO = "0000000";

    private String mScheduleID;
    private int mType;
    private String mDateWeek;
    private String mTime;
    private String mActionName;
    private int mDateType;
    private boolean mIsPush;

    // type-specific payload ("value" in the list)
    private String mIrCode;
    private String mSensorID;
    private String mSensorType;
    private String mSensorCommand;
    private int mSecurityMode;
    private String mIpcamID;
    private int mIpcamPresetNum;

    /**
     * isPush is the enabled flag (is_enable "1").
     */
    public Schedule(String id, int type, String dateWeek, String time, String actionName, int dateType, boolean isPush) {
        mScheduleID = id;
        mType = type;
        mDateWeek = dateWeek;
        mTime = time;
        mActionName = actionName;
        mDateType = dateType;
        mIsPush = isPush;
    }

    public String getScheduleID() {
        return mScheduleID;
    }

    public int getType() {
        return mType;
    }

    public int getDateTypeMode() {
        return mDateType;
    }

    public String getDateWeek() {
        return mDateWeek;
    }

    public String getTime() {
        return mTime;
    }

    public String getActionName() {
        return mActionName;
    }

    public boolean isPush() {
        return mIsPush;
    }

    public void setIrCode(String irCode) {
        mIrCode = irCode;
    }

    public void setSensorID(String sensorID) {
        mSensorID = sensorID;
    }

    public void setSensorType(String sensorType) {
        mSensorType = sensorType;
    }

    public void setSensorCommand(String command) {
        mSensorCommand = command;
    }

    public void setSecurityMode(int mode) {
        mSecurityMode = mode;
    }

    public void setIpcamID(String ipcamID) {
        mIpcamID = ipcamID;
    }

    public void setIpcamPresetNum(int presetNum) {
        mIpcamPresetNum = presetNum;
    }
}
