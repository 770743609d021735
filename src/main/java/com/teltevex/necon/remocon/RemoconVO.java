/*
 * Serializable holder for one remote control: a name, a device id, an original rid, and three
 * lists of button tags, button names and IR codes that are aligned by index. Every mutator here
 * changes the tag and IR code lists together. The name list is set only by the constructor and the
 * three-argument addButtons, so it can be shorter than the tag list; getButtonName and
 * removeButtonsByIndex allow for that. RemoconShare builds these from server data and passes them
 * on through an Intent extra.
 */
package com.teltevex.necon.remocon;

import java.io.Serializable;
import java.util.ArrayList;

public class RemoconVO implements Serializable{

	public static final String NO_TYPE = "NO_TYPE";
	public static final String NO_NAME = "NO_NAME";
	
	private ArrayList<String> mButtonTags;
	private ArrayList<String> mButtonNames;
	private ArrayList<String> mIRCodes;
	
	private String mRemoconName;
	private int mRemoconDID;
	private String mOriginalRID;
	
	public RemoconVO() {
		init();
	}
	
	/**
	 * Keeps the passed lists themselves rather than copies, unlike addButtons, which stores
	 * clones. Names come before tags in the parameter list.
	 */
	public RemoconVO(String remoconName, int remoconDID, String originalRID,
			ArrayList<String> buttonNames, ArrayList<String> buttonTags,
			ArrayList<String> irCodes) {
		
		init();
		
		mRemoconName = remoconName;
		setDeviceID(remoconDID);
		setOriginalRID(originalRID);
		
		mButtonTags = buttonTags;
		mButtonNames = buttonNames;
		mIRCodes = irCodes;
	}
	
	public ArrayList<String> getButtonTags() {
		return mButtonTags;
	}
	public ArrayList<String> getButtonNames() {
		return mButtonNames;
	}
	public ArrayList<String> getIRCodes() {
		return mIRCodes;
	}
	
	public void init() {

		mRemoconName = NO_NAME;
		
		mButtonTags = new ArrayList<String>();
		mButtonNames = new ArrayList<String>();
		mIRCodes = new ArrayList<String>();
	}
	
	public void setRemoconName(String remoconName) {
		mRemoconName = remoconName;
	}
	
	public String getRemoconName() {
		return mRemoconName;
	}
	
	/**
	 * Replaces tags and codes with shallow copies but leaves the current name list, so names may
	 * no longer match the new tags.
	 */
	public void addButtons(ArrayList<String> buttonTags, ArrayList<String> irCodes) {
		mButtonTags = (ArrayList<String>) buttonTags.clone();
		mIRCodes = (ArrayList<String>) irCodes.clone();
	}
	
	public void addButtons(ArrayList<String> buttonTags, ArrayList<String> buttonNames, ArrayList<String> irCodes) {
		mButtonTags = (ArrayList<String>) buttonTags.clone();
		mButtonNames = (ArrayList<String>) buttonNames.clone();
		mIRCodes = (ArrayList<String>) irCodes.clone();
	}
	
	/**
	 * Only the first matching tag is changed, and its name stays as it was. When oldTag is absent
	 * it returns false and changes nothing.
	 */
	public boolean changeButton(String oldTag, String newTag, String irCode) {
		int index = mButtonTags.indexOf(oldTag);
		if (index == -1) {
			return false;
		} else {
			mButtonTags.set(index, newTag);
			mIRCodes.set(index, irCode);
			
			return true;
		}
	}
	
	
	/**
	 * Only tags and codes are changed here, so names may end up shorter than
	 * tags.
	 */
	public void addButton(String tag, String irCode) {
		mButtonTags.add(tag);
		mIRCodes.add(irCode);
	}
	
	public void removeButtonByTag(String tag) {
		int index = mButtonTags.indexOf(tag);
		removeButtonsByIndex(index);
	}
	
	public void removeButtonsByIndex(int index) {
		mButtonTags.remove(index);
		mIRCodes.remove(index);
		// Name removal is guarded because the name list can be shorter than the tag list.
		if (index < mButtonNames.size()) {
			mButtonNames.remove(index);
		}
	}
	
	public int getButtonCount() {
		return mButtonTags.size();
	}
	
	public String getButtonTag(int index) {
		return mButtonTags.get(index);
	}
	
	public String getButtonName(int index) {
		// A position beyond the shorter name list gives "" instead of throwing.
		try {
			return mButtonNames.get(index);
		} catch (Exception e) {
			return "";
		}
	}
	
	public String getIRCode(int index) {
		return mIRCodes.get(index);
	}
	
	public int getDeviceID() {
		return mRemoconDID;
	}

	public void setDeviceID(int deviceID) {
		mRemoconDID = deviceID;
	}

	public void setOriginalRID(String originalRID) {
		this.mOriginalRID = originalRID;
	}
	
	public String getOriginalRID() {
		return mOriginalRID;
	}
}
