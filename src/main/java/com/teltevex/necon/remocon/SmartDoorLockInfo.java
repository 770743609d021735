/*
 * Holds one smart door lock's state as parsed from a JSON object, keeping every field as a string.
 * setResponse reads thirteen keys in order through the setters, which turn null into "". If a key
 * is missing, getString throws and the exception is printed; that field and all later ones keep
 * their previous values, which are null on a new object. The status helpers read the flags as
 * follows: "1" in door means open, "1" in lock means unlocked, and "1" in battery means low
 * battery. getDoorNLockStatus folds the door and lock flags into one of four DOOR_STATUS codes.
 */
package com.teltevex.necon.remocon;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartDoorLockInfo {

	/**
	 * Codes returned by getLockStatus; it returns 0 when lock is neither "1" nor "0".
	 */
	public static final int LOCK_OPEN = 1;
	public static final int LOCK_CLOSE = 2;

	/**
	 * Codes from getDoorNLockStatus, one for each combination of isDoorOpen and isLockOpen.
	 */
	public static final int DOOR_STATUS_DOOR_OPEN = 1;
	public static final int DOOR_STATUS_DOORLOCK_OPEN = 2;
	public static final int DOOR_STATUS_DOORLOCK_CLOSE = 3;
	public static final int DOOR_STATUS_DOORLOCK_CLOSE_DOOR_OPEN = 4;
	
	
	
	public static final String ALERT_ON = "on";
	public static final String ALERT_OFF = "off";
	
	/**
	 * Raw flag values compared against the parsed strings; isLowBattery also tests battery against
	 * OPEN.
	 */
	public static final String OPEN = "1";
	public static final String CLOSE = "0";
	
	private String mSensor_id;
	private String mName;
	private String mAlert;
	private String mDoor_alert;
	private String mLock_alert;
	private String mDoor;
	private String mLock;
	private String mDead;
	private String mOut;
	private String mDouble_Lock;
	private String mInvasion;
	private String mFire;
	private String mBattery;
	
	
	public void setResponse(JSONObject resLocklistObject){
		setDataParsing(resLocklistObject);
	}
	
	private void setDataParsing(JSONObject resData){
		try {			
			setmSensor_id(resData.getString("sensor_id"));
			setmName(resData.getString("name"));
			setmAlert(resData.getString("alert"));
			setmDoor_alert(resData.getString("door_alert"));
			setmLock_alert(resData.getString("lock_alert"));
			setmDoor(resData.getString("door"));
			setmLock(resData.getString("lock"));
			setmDead(resData.getString("dead"));
			setmOut(resData.getString("out"));
			setmDouble_Lock(resData.getString("double_lock"));
			setmInvasion(resData.getString("invasion"));
			setmFire(resData.getString("fire"));
			setmBattery(resData.getString("battery"));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Joins every field with its label for logging; fields not yet parsed print as null.
	 */
	public String toString(){
		String value = "";
		value += " mSensor_id : "+getmSensor_id();
		value += " mName : "+getmName();
		value += " mAlert : "+getmAlert();
		value += " mDoor_alert : "+getmDoor_alert();
		value += " mLock_alert : "+getmLock_alert();
		value += " mDoor : "+getmDoor();
		value += " mLock : "+getmLock();
		value += " mDead : "+getmDead();
		value += " mOut : "+getmOut();
		value += " mDouble_Lock : "+getmDouble_Lock();
		value += " mInvasion : "+getmInvasion();
		value += " mFire : "+getmFire();
		value += " mBattery : "+getmBattery();
		
		return value;
	}
	
	/**
	 * For example, door "0" and lock "1" give DOOR_STATUS_DOORLOCK_OPEN (2), while door "1" and
	 * lock "0" give DOOR_STATUS_DOORLOCK_CLOSE_DOOR_OPEN (4). Any value other than "1", including
	 * "" or null, counts as closed for the door and as locked for the lock.
	 */
	public int getDoorNLockStatus(){
		if(isDoorOpen() && isLockOpen()){
			return DOOR_STATUS_DOOR_OPEN;
		}
		else if(!isDoorOpen() && isLockOpen()){
			return DOOR_STATUS_DOORLOCK_OPEN;
		}
		else if(!isLockOpen() && !isDoorOpen()){
			return DOOR_STATUS_DOORLOCK_CLOSE;
		}
		else if(!isLockOpen() && isDoorOpen()){
			return DOOR_STATUS_DOORLOCK_CLOSE_DOOR_OPEN;
		}
		else
			return 0;
	}
	
	/**
	 * Unlike isLockOpen, this separates an explicit "0" from unknown values, which give 0.
	 */
	public int getLockStatus(){
		if(OPEN.equals(getmLock()))
			return LOCK_OPEN;
		else if(CLOSE.equals(getmLock()))
			return LOCK_CLOSE;
		else
			return 0;
	}
	
	/**
	 * equals is called on the constant, so a field that is still null returns false instead of
	 * throwing.
	 */
	public boolean isDoorOpen(){
		if(OPEN.equals(getmDoor()))
			return true;
		else
			return false;
	}
	
	public boolean isLockOpen(){
		if(OPEN.equals(getmLock()))
			return true;
		else
			return false;
	}
	
	public boolean isLowBattery(){
		if(OPEN.equals(getmBattery()))
			return true;
		else
			return false;
	}
	
	
	
	public String getmSensor_id() {
		return mSensor_id;
	}

	public void setmSensor_id(String mSensor_id) {
		this.mSensor_id = checkNullOrEmpty(mSensor_id);
	}

	public String getmName() {
		return mName;
	}

	public void setmName(String mName) {
		this.mName = checkNullOrEmpty(mName);
	}

	public String getmAlert() {
		return mAlert;
	}

	public void setmAlert(String mAlert) {
		this.mAlert = checkNullOrEmpty(mAlert);
	}

	public String getmDoor_alert() {
		return mDoor_alert;
	}

	public void setmDoor_alert(String mDoor_alert) {
		this.mDoor_alert = checkNullOrEmpty(mDoor_alert);
	}

	public String getmLock_alert() {
		return mLock_alert;
	}

	public void setmLock_alert(String mLock_alert) {
		this.mLock_alert = checkNullOrEmpty(mLock_alert);
	}

	public String getmDoor() {
		return mDoor;
	}

	public void setmDoor(String mDoor) {
		this.mDoor = checkNullOrEmpty(mDoor);
	}

	public String getmLock() {
		return mLock;
	}

	public void setmLock(String mLock) {
		this.mLock = checkNullOrEmpty(mLock);
	}

	public String getmDead() {
		return mDead;
	}

	public void setmDead(String mDead) {
		this.mDead = checkNullOrEmpty(mDead);
	}

	public String getmOut() {
		return mOut;
	}

	public void setmOut(String mOut) {
		this.mOut = checkNullOrEmpty(mOut);
	}

	public String getmDouble_Lock() {
		return mDouble_Lock;
	}

	public void setmDouble_Lock(String mDouble_Lock) {
		this.mDouble_Lock = checkNullOrEmpty(mDouble_Lock);
	}

	public String getmInvasion() {
		return mInvasion;
	}

	public void setmInvasion(String mInvasion) {
		this.mInvasion = checkNullOrEmpty(mInvasion);
	}

	public String getmFire() {
		return mFire;
	}

	public void setmFire(String mFire) {
		this.mFire = checkNullOrEmpty(mFire);
	}

	public String getmBattery() {
		return mBattery;
	}

	public void setmBattery(String mBattery) {
		this.mBattery = checkNullOrEmpty(mBattery);
	}

	/**
	 * Only null is replaced; an empty string passes through unchanged. Every setter stores its
	 * value through this.
	 */
	private String checkNullOrEmpty(String str) {
		return null == str ? "" : str;
	}
	
}
