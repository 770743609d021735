/*
 * Plain holder for one sensor's name, type, number, value, date and four notification int
 * settings, exposed through getters and setters. Each constructor fills a different subset of
 * fields; whatever it leaves out keeps the Java default (null or 0).
 */
package com.teltevex.necon.sensor;

/**
 * 센서 정보를 담고 있는 데이터 정보
 *
 */
public class SensorVO {

	/**
	 * Marker used in place of a real value and date for a newly created device.
	 */
	public static final String NONE = "none";
	
	private String mName, mType, mNumber, mValue, mDate;
	private int mAlert , mNotiPopup , mNotiVibrate, mNotiSound; 
	
	public SensorVO(String type, String number, String value, String date) {
		mType = type;
		mNumber = number;
		// The name is the type and number joined with no separator, e.g. type "door" and number
		// "3" give "door3".
		mName = type+number;
		mValue = value;
		mDate = date;
	}
	
	public SensorVO(String type, String number, String value) {
		// This constructor sets no name or date, so getName and getDate return null until their
		// setters are called, and all four notification ints are 0.
		mType = type;
		mNumber = number;
		mValue = value;
	}

	public SensorVO(String name, String type, String number, String value, String date) {
		mType = type;
		mNumber = number;
		mName = name;
		mValue = value;
		mDate = date;
	}
	
	//새 기기 생성용 생성자 
	public SensorVO(String name, String type, String number, int noti , int sound , int vibrate , int popup) {
		mName = name;
		mType = type;
		mNumber = number;
		// Value and date start as NONE rather than null, so callers can compare them without a
		// null check.
		mValue = NONE;
		mDate = NONE;
		mAlert = noti;
		mNotiSound = sound;
		mNotiVibrate = vibrate;
		mNotiPopup = popup;
	}
	
	public String getDate() {
		return mDate;
	}

	public void setDate(String mDate) {
		this.mDate = mDate;
	}

	public String getName() {
		return mName;
	}

	public void setName(String mName) {
		this.mName = mName;
	}

	public String getType() {
		return mType;
	}

	public void setType(String mType) {
		this.mType = mType;
	}

	public String getNumber() {
		return mNumber;
	}

	public void setNumber(String mNumber) {
		this.mNumber = mNumber;
	}

	public String getValue() {
		return mValue;
	}

	public void setValue(String mValue) {
		this.mValue = mValue;
	}
	
	/**
	 * getNoti and setNoti read and write mAlert; no field is called noti.
	 */
	public int getNoti() {
		return mAlert;
	}

	public void setNoti(int noti) {
		this.mAlert = noti;
	}
	
	public int getSound() {
		return mNotiSound;
	}

	public void setSound(int sound) {
		this.mNotiSound = sound;
	}

	public int getVibrate() {
		return mNotiVibrate;
	}

	public void setVibrate(int vibed) {
		this.mNotiVibrate = vibed;
	}
	
	public int getPopup() {
		return mNotiPopup;
	}

	public void setPopup(int popup) {
		this.mNotiPopup = popup;
	}

}
