/*
 * Holds one sensor's state as strings, together with public string constants for the keys, type
 * codes and values used when reading or comparing that state. All fields start null except mAlert
 * and mPopup, which start as "1". The constructor fills only ID, type, name and value, and the
 * rest come through setters. getType is the one accessor that changes state, since it replaces a
 * missing type with "0". The row views in this package read name, alert, battery, status and value
 * from an instance to draw a list row.
 */
package com.teltevex.necon.sensor;

public class Sensor {
	// sensor keys
	public static String TYPE = "TYPE";
	public static String ID = "ID";
	public static String NAME = "NAME";
	public static String VALUE = "VALUE";
	public static String TITLE_IMG = "TITLE_IMG";
	public static String BATTERY = "BATTERY";

	// sensor type
	public static String TYPE_STATION = "0";
	/**
	 * Type codes are consecutive decimal strings from "0" to "24"; "0" is also what getType
	 * substitutes for a missing type.
	 */
	public static String TYPE_MOTION = "1";
	public static String TYPE_DOOR = "2";
	public static String TYPE_FIRE = "3";
	public static String TYPE_TEMP = "4";
	public static String TYPE_DOOR_LOCK = "5";
	public static String TYPE_SMART_PLUG = "6";
	public static String TYPE_GAS_BREAKER = "7";
	public static String TYPE_LIGHT_SWITCH_THREE_LINE = "8";
	public static String TYPE_SMART_PLUG_WALL = "9";
	public static String TYPE_EMERGENCY_BELL = "10";
	public static String TYPE_GPIO_CONTROLL = "11";
	public static String TYPE_ZIGBEE_TO_ZIGBEE = "12";
	public static String TYPE_ZIGBEE_TO_IR = "13";
	public static String TYPE_ZIGBEE_LED = "14";
	public static String TYPE_CHERISH_DOOR_LOCK = "15";
	public static String TYPE_HASTECH_MOTION = "16";
	public static String TYPE_HASTECH_DOOR = "17";
	public static String TYPE_ZIGBEE_PET_FEEDER = "18";
	public static String TYPE_SMART_DOOR_LOCK = "19";
	public static String TYPE_CHERISH_MOTION_BED = "20";
	public static String TYPE_RECLINER_SOFA = "21";
	public static String TYPE_LIGHT_SWITCH_TWO_LINE = "22";
    public static String TYPE_SOMPY_CURTAIN = "23";
    public static String TYPE_SOMPY_BLIND = "24";
    
    // sensor value
    public static String VALUE_ON = "1";
	/**
	 * VALUE_OFF is "0", the same string as TYPE_STATION and IPCAM_AUTOACTION_TYPE_NONE, so a bare
	 * string means one of these only in context.
	 */
	public static String VALUE_OFF = "0";
	public static String VALUE_PUSH_OFF = "off";
	public static String VALUE_PUSH_ON  = "on";
	public static String VALUE_PUSH_AH_OFF = "ah_off";
	public static String VALUE_PUSH_AH_ON  = "ah_on";
	public static String VALUE_PUSH_AH_DIS  = "dis";
	public static String VALUE_REG = "reg";
	public static String VALUE_DEL = "del";
	public static String VALUE_LOW = "low";
	public static String VALUE_BREAKING = "16";
	public static String VALUE_OPEN_CASE = "33";
	public static String VALUE_RESTORE = "17";
	/**
	 * Each has two colon-separated fields: the first is "1" in the OPEN constant and "0" in each
	 * CLOSED one, and the second differs per constant.
	 */
	public static String GAS_OPEN_BY_OFFLINE = "1:1";
	public static String GAS_CLOSED_BY_APP = "0:1";
	public static String GAS_CLOSED_BY_OFFLINE = "0:2";
	public static String GAS_CLOSED_BY_TIMER = "0:3";
	public static String GAS_CLOSED_BY_TEMP_LIMIT = "0:4";

	public static String LIGHT_SWITCH_VALUE_ALL_OFF = "2";
	public static String LIGHT_SWITCH_VALUE_ALL_ON = "3";

	public static String IPCAM_AUTOACTION_TYPE_NONE = "0";
	public static String IPCAM_AUTOACTION_TYPE_PICTURE = "1";
	public static String IPCAM_AUTOACTION_TYPE_VIDEO = "2";

	// sensor variable
	private String mID = null; // sensor id
	private String mUname = null;
	private String mName = null; // human readable name of sensor
	private String mSensorType = null; // sensor type
	private String mStatus = null;
	private String mValue = null; // sensor value
	/**
	 * With the default "1", the row view's check for "off" does not match, so the notification
	 * icon keeps its layout visibility.
	 */
	private String mAlert = "1"; // alert user to display notification
	private String mPopup = "1";
	private String mAutoActionType = null;
	private String mBattery = null;
	private String mCreated = null;
	private String mIsSchedule = null;



	/**
	 * Only these four fields are set, so status and battery stay null.
	 * SensorListItemAbstract.setSensor calls equals on both, so set them before binding the sensor
	 * to a row.
	 */
	public Sensor(String ID, String SensorType, String Name, String Value) {

		this.mID = ID;
		this.mSensorType = SensorType;
		this.mName = Name;
		this.mValue = Value;
	}

	public String getCreated() {
		return mCreated;
	}

	public void setCreated(String created) {
		mCreated = created;
	}

	public String getID() {
		return mID;
	}

	public void setID(String ID) {
		this.mID = ID;
	}

	public String getAlert() {
		return mAlert;
	}

	public void setAlert(String Alert) {
		this.mAlert = Alert;
	}

	public String getName() {
		return mName;
	}

	public void setName(String Name) {
		this.mName = Name;
	}

	public String getUname() {
		return mUname;
	}

	public void setUname(String Uname) {
		this.mUname = Uname;
	}

	/**
	 * Writes "0" back when the type is null or empty, so the field stays normalised for later
	 * calls; e.g. a sensor built with type "" returns "0" here and on every call after.
	 */
	public String getType() {
		if (mSensorType == null || mSensorType.isEmpty()) {
			mSensorType = "0";
		}
		
		return mSensorType;
	}

	public void setType(String Type) {
		this.mSensorType = Type;
	}

	public String getValue() {
		return mValue;
	}

	public void setValue(String Value) {
		this.mValue = Value;
	}

	public String getPopup() {
		return mPopup;
	}

	public void setPopup(String Popup) {
		this.mPopup = Popup;
	}

	public String getAutoAction() {
		return mAutoActionType;
	}

	public void setAutoAction(String AutoAction) {
		this.mAutoActionType = AutoAction;
	}

	public void setStatus(String status) {
		this.mStatus = status;
	}

	public String getStatus() {
		return this.mStatus;
	}

	public void setBattery(String battery) {
		this.mBattery = battery;
	}

	public String getBattery() {
		return this.mBattery;
	}

	public void setIsSchedule(String is_sch) {
		this.mIsSchedule = is_sch;
	}

	public String getIsSchedule() {
		return mIsSchedule;
	}
	
	
	
}
