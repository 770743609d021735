/*
 * Plain holder for a drawer entry's title, icon resource id and did value; the no-argument
 * constructor leaves the title null and both ints zero.
 */
package com.teltevex.necon.drawer;

public class RemoconDrawerItem {
	private String mTitle = null;
	private int mIcon;
	private int mDid;
	
	public RemoconDrawerItem()
	{
		
	}
	
	public RemoconDrawerItem(int did, String title, int icon)
	{
		setDid(did);
		mTitle = title;
		mIcon = icon;
	}
	
	public String getTitle()
	{
		return mTitle;
	}
	
	public int getIcon()
	{
		return mIcon;
	}
	
	public void setTitle(String title)
	{
		mTitle = title;
	}
	
	public void setIcon(int icon)
	{
		mIcon = icon;
	}

	public int getDid() {
		return mDid;
	}

	public void setDid(int did) {
		mDid = did;
	}
}
