/*
 * Holds the name and description text of one external device as two mutable strings, filled by the
 * constructor and read or replaced through the getters and setters.
 */
package com.teltevex.necon.setting;

public class SettingNeconGuideExtraDevice {
	
	/*************************************************
	 *   
	 *    Private Globals
	 *    
	 *************************************************/
	
	private String mDeviceInfo;
	
	/*************************************************
	 *
	 *    Getters
	 *
	 *************************************************/
	
	public String getDeviceInfo() {
		return mDeviceInfo;
	}
	
	/*************************************************
	 *
	 *    Setters
	 *
	 *************************************************/
	
	public void setDeviceInfo(String deviceInfo) {
		mDeviceInfo = deviceInfo;
	}
	
	/*************************************************
	 *   
	 *    Private Globals
	 *    
	 *************************************************/
	
	private String mDeviceName;
	
	/*************************************************
	 *
	 *    Getters
	 *
	 *************************************************/
	
	public String getDeviceName() {
		return mDeviceName;
	}
	
	/*************************************************
	 *
	 *    Setters
	 *
	 *************************************************/
	
	public void setDeviceName(String deviceName) {
		mDeviceName = deviceName;
	}
	
	/*************************************************
	 *
	 *    Constructor
	 *
	 *************************************************/
	
	public SettingNeconGuideExtraDevice(String deviceName, String deviceInfo) {
		// Both fields go through the setters, so null or empty strings are stored as given, with
		// no checks.
		setDeviceName(deviceName);
		setDeviceInfo(deviceInfo);
	}
}
